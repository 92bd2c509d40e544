/*
 * Runs in the background, waits for the accelerometer to report movement, then vibrates, plays the
 * default ringtone, or both. onStartCommand reads the stop index and alarm type from the intent
 * and registers the sensor listener. The listener calls raiseAlarm on the first qualifying change.
 * raiseAlarm unregisters the listener, starts the outputs and, for a finite stop index, schedules
 * StopServiceTask. That task silences everything, broadcasts SERVICE_STATUS false locally and
 * stops the service, while onDestroy releases the timer, vibration, ringtone and listener.
 */
package safe.tel.phone;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.content.LocalBroadcastManager;

import java.util.Timer;
import java.util.TimerTask;

public class AlarmService extends Service {
    private Timer mTimer = null;
    private int stop;
	private boolean isVibrate,isRingtone,isFirst;
	private Vibrator vibe;
    private Ringtone ringtone;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private float mLastX, mLastY, mLastZ;
    private boolean mInitialized;
    private final float NOISE = 2.0f;
    private final int ENDLESS_STOP = 3;
    private int alarmType;
    final int[] stopIntervals=new int[] {10000,30000,60000};

	
	/**
	 * Both outputs default to on, and alarm type 2 leaves them untouched later, so type 2 means
	 * melody and vibration. The ringtone is resolved once here from the default ringtone URI.
	 */
	public void onCreate() {
		isVibrate = true;
		isRingtone = true;
		isFirst = true;
		mInitialized = false;
		vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
	}

	public int onStartCommand(Intent intent, int flags, int startId) {
		// A missing STOP extra falls back to ENDLESS_STOP (3), which skips the auto-stop timer;
		// values 0 to 2 index stopIntervals.
		stop = intent.getIntExtra("STOP", ENDLESS_STOP);
		alarmType= intent.getIntExtra("ALARMTYPE", 2);
		// Only types 0 and 1 change the flags, so on the same service instance a later start with
		// type 2 keeps whatever an earlier 0 or 1 set.
		switch(alarmType){
			case 0: 
				isVibrate = false;
				isRingtone = true;
				break;
			case 1:
				isVibrate = true;
				isRingtone = false;
				break;
		}
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	    mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
	    mSensorManager.registerListener(listener, mAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
		// With START_REDELIVER_INTENT the system restarts a killed service with the same intent,
		// so the extras read above are available again.
		return START_REDELIVER_INTENT; 
	}

	public void onStart(Intent intent, int startid) {}

	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onDestroy() {
		if(mTimer != null)mTimer.cancel();
		vibe.cancel();
		if(ringtone.isPlaying()) ringtone.stop();
		if(mSensorManager != null) mSensorManager.unregisterListener(listener);
		stopSelf();
	}
	 
	// Raises the alarm as soon as the phone is moved along X or Y
	SensorEventListener listener = new SensorEventListener() {
	    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
	    public void onSensorChanged(SensorEvent event) {
	      float x = event.values[0];
	      float y = event.values[1];
	      float z = event.values[2];
	      float deltaX = 0,deltaY = 0,deltaZ = 0;
	      // The first reading only records a baseline, so no alarm can fire before a second event.
	      if (!mInitialized) {
	        mLastX = x;
	        mLastY = y;
	        mLastZ = z;
	        mInitialized = true;
	      } else {
	        deltaX = Math.abs(mLastX - x);
	        deltaY = Math.abs(mLastY - y);
	        deltaZ = Math.abs(mLastZ - z);
	        // X and Y changes under NOISE (2.0) are zeroed: X moving 1.5 and Y moving 2.5 gives
	        // deltaX 0 and deltaY 2.5, which raises the alarm, while deltaZ is computed but never
	        // compared.
	        if (deltaX < NOISE) deltaX = 0;
	        if (deltaY < NOISE) deltaY = 0;
	        mLastX = x;
	        mLastY = y;
	        mLastZ = z;
	        // The comparisons are strict, so equal deltas, including both filtered to zero, raise
	        // nothing.
	        if(deltaX > deltaY){
	        	raiseAlarm();
	        }else if (deltaY > deltaX){
	        	raiseAlarm();
	        }
	      }
	    }
	};

	private void raiseAlarm(){
		// Unregistering first stops further motion from calling raiseAlarm again, and any earlier
		// timer is cancelled before a new one is made.
		mSensorManager.unregisterListener(listener);
		if(mTimer != null)mTimer.cancel();
		// No initial delay, 400 ms on, 500 ms off; repeat index 0 loops the pattern until
		// vibe.cancel.
		long[] pattern = {0, 400, 500};
		if(isVibrate) vibe.vibrate(pattern,0);
		if(isRingtone && !ringtone.isPlaying())ringtone.play();
		if(stop < ENDLESS_STOP){
			mTimer = new Timer();
			// Example: stop 1 gives 30000 ms, so the task runs at once and then 30 seconds later.
			int interval = stopIntervals[stop];
			mTimer.scheduleAtFixedRate(new StopServiceTask(), 0, interval);
		}
	}

	// The first run fires immediately and is skipped; the second one stops the alarm
	class StopServiceTask extends TimerTask { 
	    public void run() {
	    	if(!isFirst){
	    		isFirst = true;
	        	mTimer.cancel();
	        	vibe.cancel();
	        	if(ringtone.isPlaying()) ringtone.stop();
	        	// MainActivity's receiver filters on ACTION_MAIN, and the false status makes it
	        	// clear its started flag and stop the service.
	        	Intent mainIntent = new Intent(Intent.ACTION_MAIN).putExtra("SERVICE_STATUS", false); 
	        	LocalBroadcastManager.getInstance(AlarmService.this).sendBroadcast(mainIntent);
	        	
	        	stopSelf();
	    	}else isFirst = false;
	    }
	}
}
