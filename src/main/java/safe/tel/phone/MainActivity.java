/*
 * Main screen for setting up and arming the motion alarm. The start-delay index, stop index and
 * alarm type load from default shared preferences, setOptions shows them, and single-choice
 * dialogs change and save them. Tapping the action image toggles the alarm. Arming posts a
 * notification and schedules AlarmService through AlarmManager after the chosen delay. Disarming,
 * activity destruction or a local ACTION_MAIN broadcast from the service all run stopAlarmService,
 * which cancels the pending start, stops the service and removes the notification. The screen also
 * loads a banner and an interstitial ad, showing the interstitial as soon as it loads.
 */
package safe.tel.phone;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Calendar;

public class MainActivity extends Activity {
	/**
	 * start indexes startTimes and startIntervals, stop indexes stopTimes and is passed unchanged
	 * to the service's stopIntervals, and alarmType indexes alarmTypes.
	 */
	private int start,stop,alarmType;
	private Dialog dialog ;
	private ImageView imgAction;
	private TextView txtStart,txtStop,txtAlarmType;
	private BroadcastReceiver mReceiver;
	private PendingIntent pendingIntent;
	private boolean started;
	private InterstitialAd interstitial;
	private AdView adView;
	SharedPreferences preferences ;
	/**
	 * These arrays run in parallel: startTimes[i] labels startIntervals[i] seconds, and the last
	 * stopTimes entry, index 3, matches the service's ENDLESS_STOP.
	 */
	final CharSequence[] startTimes = { "10 seconds", "30 seconds", "1 minute", "5 minutes" };
	final CharSequence[] stopTimes = { "10 seconds", "30 seconds", "1 minutes", "Endless" };
	final CharSequence[] alarmTypes = { "Melody", "Vibration" , "Melody And Vibration" };
	final int[] startIntervals=new int[] {10,30,60,300};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		started = false;
		// The defaults are a 10-second start, a 10-second stop and type 2 (both outputs); saved
		// values must stay inside the array bounds because setOptions indexes the arrays directly.
		start = preferences.getInt("START", 0);
		stop = preferences.getInt("STOP", 0);
		alarmType = preferences.getInt("ALARMTYPE", 2);
		setOptions();
		imgAction = findViewById(R.id.imgAction);
		imgAction.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// started records whether the alarm is armed; the toggle and the service's
				// broadcast both change it.
				if(!started){
					started =true;
					imgAction.setImageResource(R.drawable.stop);
					showNotification();
					Intent mIntent = new Intent(MainActivity.this,AlarmService.class);
					mIntent.putExtra("START", start);
					mIntent.putExtra("STOP", stop);
					mIntent.putExtra("ALARMTYPE", alarmType);
					// FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0
					// so the new extras are used, and FLAG_ONE_SHOT lets it fire only once.
					pendingIntent=PendingIntent.getService (MainActivity.this, 0, mIntent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_ONE_SHOT);
					AlarmManager alarmManager=(AlarmManager)getSystemService (ALARM_SERVICE);
					Calendar calendar=Calendar.getInstance ();
					calendar.setTimeInMillis (System.currentTimeMillis ());
					// Example: start 3 adds 300 seconds, so RTC_WAKEUP launches the service five
					// minutes from now, waking the device if needed.
					calendar.add(Calendar.SECOND,startIntervals[start]);
					alarmManager.set (AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis (), pendingIntent);	
				}else {
					started =false;
					stopAlarmService();
				}
			}
		});
		RelativeLayout alarm_type = findViewById(R.id.alarmtype);
		alarm_type.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				dialog = onCreateAlarmTypeDialog();
				dialog.show();
			}
		});
		RelativeLayout start_time = findViewById(R.id.start_time);
		start_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				dialog = onCreateStartTimeDialog();
				dialog.show();
			}
		});
		RelativeLayout stop_time = findViewById(R.id.stop_time);
		stop_time.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick (View v) {
				dialog = onCreateStopTimeDialog();
				dialog.show();
			}
		});
		adView = findViewById(R.id.adView); 
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(getString(R.string.admob_intersititial));
		// The emulator is registered as a test device for both ad requests.
		AdRequest adRequest = new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
		adView.loadAd(adRequest);
		interstitial.loadAd(adRequest);
		interstitial.setAdListener(new AdListener() {
	        public void onAdLoaded() {
	            // The interstitial is shown the moment it finishes loading, on top of the main
	            // screen.
	            if (interstitial.isLoaded()) {
	            	interstitial.show();                
	            }
	        }
	        public void onAdOpened(){
	        }
			@Override
			public void onAdFailedToLoad(int errorCode) {
			}
	    });

	}
	
	@Override
	protected void onDestroy() {
		// Destroying the activity also disarms the alarm, and the receiver registered in onResume
		// is removed here.
		stopAlarmService();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// The guard registers the receiver only once per activity instance; it stays registered
		// through pauses until onDestroy.
		if(mReceiver != null) return;
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MAIN);
	    mReceiver = new BroadcastReceiver(){
	        @Override
	        public void onReceive(Context context, Intent intent) {
	        	// The service always sends false, so the next tap arms the alarm again.
	        	started = intent.getBooleanExtra("SERVICE_STATUS", false);
	        	stopAlarmService();
	        }
	    };
	    LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	private void setOptions() {
		txtAlarmType = findViewById(R.id.txtAlarmType);
		txtAlarmType.setText( alarmTypes[alarmType]);
		txtStart = findViewById(R.id.txtStart);
		txtStart.setText("After " + startTimes[start]);		
		txtStop = findViewById(R.id.txtStop);
		// The last stop choice, "Endless", is shown without the "After" prefix.
		if(stop==stopTimes.length-1 ){
			txtStop.setText(stopTimes[stop]);
		}else{
			txtStop.setText("After " + stopTimes[stop]);	
		}
	}
	public void showNotification() {
		Intent intent = new Intent( this, MainActivity.class ); 
		// Tapping the notification reopens this activity.
		PendingIntent pIntent = PendingIntent.getActivity( this, 0, intent, 0 );
		Notification mNotification = new NotificationCompat.Builder( this )
			.setContentTitle( "Phone Alarm is running")
			.setTicker( "Phone Alarm is starting")
			.setWhen(System.currentTimeMillis())
			.setContentIntent( pIntent )
			.setDefaults( Notification.DEFAULT_SOUND )
			.setSmallIcon( R.drawable.ic_launcher )
			.build();
		NotificationManager notificationManager = 
			  (NotificationManager) getSystemService( NOTIFICATION_SERVICE );
			// Notification id 0 matches the id that stopAlarmService passes to cancelNotification.
			notificationManager.notify( 0, mNotification );
	}

	public void cancelNotification(int notificationId) {
	    if (Context.NOTIFICATION_SERVICE != null) {
	        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
	        nMgr.cancel(notificationId);
	    }
	}
	
	private void updatePreferenceValue(String key,int value){
		SharedPreferences.Editor edit = preferences.edit();
	    edit.putInt(key, value);
	    // commit writes synchronously, so the value is stored before the dialog closes.
	    edit.commit();
	}
	
	private void stopAlarmService(){
		imgAction.setImageResource(R.drawable.start);
		AlarmManager alarmManager=(AlarmManager)getSystemService (ALARM_SERVICE);
		// Cancelling the pending intent stops a start that has not fired yet, and stopService ends
		// the service if it is already running.
		alarmManager.cancel (pendingIntent);
		stopService(new Intent(MainActivity.this, AlarmService.class));
		cancelNotification(0);
	}
	
	public Dialog onCreateAlarmTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Alarm Type")
		.setSingleChoiceItems(alarmTypes, alarmType,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The new choice updates the field, the label and preferences together; it reaches
				// the service only at the next arming, because the extras are copied at that
				// moment.
				alarmType = which;
				txtAlarmType.setText(alarmTypes[alarmType]);
				updatePreferenceValue("ALARMTYPE",alarmType);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	public Dialog onCreateStartTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Start After")
		.setSingleChoiceItems(startTimes, start,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A new start delay changes only later armings and leaves an already scheduled
				// alarm time as it is.
				start = which;
				txtStart.setText("After " + startTimes[start]);
				updatePreferenceValue("START",start);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	public Dialog onCreateStopTimeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Stop After")
		.setSingleChoiceItems(stopTimes, stop, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    stop = which;
				// The "Endless" label rule matches the one in setOptions.
				if(stop==stopTimes.length-1 ){
					txtStop.setText(stopTimes[stop]);
				}else{
					txtStop.setText("After " + stopTimes[stop]);	
				}
				updatePreferenceValue("STOP",stop);
				dialog.dismiss();
			}
		});
		return builder.create();
	}
}
