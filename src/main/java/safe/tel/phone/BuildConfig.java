package safe.tel.phone;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
