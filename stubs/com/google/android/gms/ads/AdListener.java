// Stand-in for the Google Mobile Ads SDK, which no registry here serves: callbacks that the stand-in never calls.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdOpened() {}

    public void onAdFailedToLoad(int errorCode) {}
}
