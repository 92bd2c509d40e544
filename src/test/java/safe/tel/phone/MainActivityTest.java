/*
 * Checks the main screen and supplies static helpers that AlarmServiceTest reuses. Options live in
 * the default shared preferences under ALARMTYPE, START and STOP. The screen reads them at launch,
 * and the armed alarm's intent carries them as extras. Tests cover the default labels, picking
 * options in dialogs, arming and disarming, and how the screen reacts to the service's local stop
 * broadcast.
 */
package safe.tel.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// Starts the app as the launcher does: the activity that the manifest names for MAIN/LAUNCHER
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolves the launcher activity from the manifest; with none, the intent is null and the
		// next line throws.
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<?> type = Class.forName(intent.getComponent().getClassName());
		// setup takes the activity through create, start and resume, so its views are ready.
		return Robolectric.buildActivity((Class<Activity>) type, intent).setup();
	}

	static void save(String key, int value) {
		// commit writes synchronously, so the value is stored before the next launch reads it.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt(key, value).commit();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static int icon(Activity activity) {
		// Returns the resource id the drawable was made from, so it compares directly with
		// R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(R.id.imgAction)).getDrawable()).getCreatedFromResId();
	}

	static ScheduledAlarm alarm(Activity activity) {
		// Null when no alarm is scheduled, which the disarm check relies on.
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
	}

	static int notifications(Activity activity) {
		// Counts notifications still posted, so a cancelled one no longer counts.
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
	}

	@Test
	public void opensWithDefaultOptionsAndClosesUnarmed() throws Exception {
		ActivityController<Activity> controller = launch();
		Activity activity = controller.get();
		assertEquals("Melody And Vibration", text(activity, R.id.txtAlarmType));
		assertEquals("After 10 seconds", text(activity, R.id.txtStart));
		assertEquals("After 10 seconds", text(activity, R.id.txtStop));
		assertEquals(R.drawable.start, icon(activity));
		assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
		controller.pause().stop().destroy();
	}

	// However often the screen resumes, the service's stop is heard once, and not after the screen is gone
	@Test
	public void serviceStopIsHeardOnceAndNotAfterDestroy() throws Exception {
		ActivityController<Activity> controller = launch();
		Activity activity = controller.get();
		// SERVICE_STATUS false is the message the screen treats as the service having stopped.
		Intent stopped = new Intent(Intent.ACTION_MAIN).putExtra("SERVICE_STATUS", false);
		// Resuming twice must not leave two receivers, or the stop would be handled twice.
		controller.pause().resume();
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(stopped);
		assertNotNull(shadowOf(activity).getNextStoppedService());
		// getNextStoppedService consumes each record, so null here proves the stop was requested
		// only once.
		assertNull(shadowOf(activity).getNextStoppedService());
		controller.pause().stop().destroy();
		// Destroying the screen itself asks for the service to stop once.
		assertNotNull(shadowOf(activity).getNextStoppedService());
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(stopped);
		// After destroy, the broadcast must not reach the screen any more.
		assertNull(shadowOf(activity).getNextStoppedService());
	}

	static void pick(Activity activity, int row, String title, int item) {
		activity.findViewById(row).performClick();
		// Takes the dialog opened by the click, checks its title, and chooses the item by index.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle());
		shadowOf(dialog).clickOnItem(item);
	}

	@Test
	public void pickedOptionsAreShownAndKeptForTheNextStart() throws Exception {
		Activity activity = launch().get();
		pick(activity, R.id.alarmtype, "Alarm Type", 0);
		// Start index 3 shows "After 5 minutes", and stop index 3 shows "Endless"; stop index 1
		// shows "After 30 seconds".
		pick(activity, R.id.start_time, "Start After", 3);
		pick(activity, R.id.stop_time, "Stop After", 3);
		assertEquals("Melody", text(activity, R.id.txtAlarmType));
		assertEquals("After 5 minutes", text(activity, R.id.txtStart));
		assertEquals("Endless", text(activity, R.id.txtStop));
		pick(activity, R.id.stop_time, "Stop After", 1);
		assertEquals("After 30 seconds", text(activity, R.id.txtStop));

		// A second launch in the same test reads back the stored choices.
		Activity next = launch().get();
		assertEquals("Melody", text(next, R.id.txtAlarmType));
		assertEquals("After 5 minutes", text(next, R.id.txtStart));
		assertEquals("After 30 seconds", text(next, R.id.txtStop));
	}

	@Test
	public void armSetsTheAlarmAndDisarmCancelsIt() throws Exception {
		// START 1 means a 30000 ms delay, checked below.
		save("START", 1);
		save("STOP", 2);
		save("ALARMTYPE", 0);
		Activity activity = launch().get();
		// Taking the time before the click bounds the trigger between before + 30000 and the time
		// after + 30000.
		long before = System.currentTimeMillis();
		activity.findViewById(R.id.imgAction).performClick();
		assertEquals(R.drawable.stop, icon(activity));
		assertEquals(1, notifications(activity));
		ScheduledAlarm alarm = alarm(activity);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertTrue(alarm.triggerAtTime >= before + 30000 && alarm.triggerAtTime <= System.currentTimeMillis() + 30000);
		Intent intent = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmService.class.getName(), intent.getComponent().getClassName());
		// Resolving proves the manifest declares the service the alarm targets.
		assertNotNull(activity.getPackageManager().resolveService(intent, 0));
		assertEquals(1, intent.getIntExtra("START", -1));
		assertEquals(2, intent.getIntExtra("STOP", -1));
		assertEquals(0, intent.getIntExtra("ALARMTYPE", -1));

		activity.findViewById(R.id.imgAction).performClick();
		assertEquals(R.drawable.start, icon(activity));
		assertNull(alarm(activity));
		assertEquals(0, notifications(activity));
	}
}
