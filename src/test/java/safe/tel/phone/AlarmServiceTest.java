/*
 * Drives the alarm service the way a real alarm would. Each test arms the app from the main
 * screen, takes the intent held by the scheduled alarm, and starts the service with it. It then
 * feeds fake accelerometer readings and checks the ringtone, the vibrator and the registered
 * sensor listeners. setUpPhone runs before every test, so the sensor and ringtone exist before
 * armAndFire. Some tests sleep in real time to wait for the service's timed stop.
 */
package safe.tel.phone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AlarmServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	private final Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	private Activity activity;

	// The phone: an accelerometer, a default ringtone and the ringer turned up
	@Before
	public void setUpPhone() {
		// Registers the accelerometer so that getDefaultSensor in move finds one to stamp on each
		// event.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// Gives the default ringtone URI a 60000 ms duration and no preparation delay, so the
		// shadow media player can play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_RINGTONE_URI),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_RING, audio.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
	}

	// Arms the app with the given options and starts the service with the intent that its alarm holds
	private ServiceController<AlarmService> armAndFire(int alarmType, int stop) throws Exception {
		// Options are saved before launch because the screen reads them when it starts.
		MainActivityTest.save("ALARMTYPE", alarmType);
		MainActivityTest.save("STOP", stop);
		activity = MainActivityTest.launch().get();
		activity.findViewById(R.id.imgAction).performClick();
		// The saved intent of the alarm's pending intent is exactly what the alarm would deliver,
		// extras included.
		Intent intent = shadowOf(MainActivityTest.alarm(activity).operation).getSavedIntent();
		// Start flags 0 and start id 1; later calls in a test use other ids.
		return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
	}

	private void move(float x, float y, float z) {
		// Reaches only the listeners that are registered at the time, so once the service stops
		// listening, later moves have no effect.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, z}).build());
	}

	private static boolean ringing(AlarmService service) throws Exception {
		// Throws NoSuchFieldException if the field is renamed, and fails with a null pointer if
		// the ringtone was never created.
		Field field = AlarmService.class.getDeclaredField("ringtone");
		field.setAccessible(true);
		return ((Ringtone) field.get(service)).isPlaying();
	}

	@Test
	public void moveAlongXOrYRaisesTheAlarmByType() throws Exception {
		// Rows are indexed by alarm type and hold the expected ringing and vibrating states: type
		// 0 only rings, 1 only vibrates, 2 does both.
		boolean[][] expected = {{true, false}, {false, true}, {true, true}};
		for (int type = 0; type < 3; type++) {
			ServiceController<AlarmService> controller = armAndFire(type, 3);
			move(0, 0, 0);
			// Against the first reading this is a change of 2.5 on y, enough to raise the alarm.
			move(0, 2.5f, 0);
			assertEquals(expected[type][0], ringing(controller.get()));
			assertEquals(expected[type][1], shadowOf(vibrator).isVibrating());
			// Once the alarm is raised, the service is expected to stop listening.
			assertTrue(shadowOf(sensors).getListeners().isEmpty());
			// Destroying the service after each type lets the next iteration start from a fresh
			// service.
			controller.destroy();
		}
	}

	@Test
	public void smallMovesAndZRaiseNothing() throws Exception {
		ServiceController<AlarmService> controller = armAndFire(2, 3);
		move(0, 0, 0);
		// A change of 1.9 on x and on y stays under the trigger, and so does the jump on z.
		move(1.9f, -1.9f, 0);
		move(0, 0, 9);
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(ringing(controller.get()));
		assertFalse(shadowOf(sensors).getListeners().isEmpty());
		// A change of exactly 2 on x, with z unchanged, is enough.
		move(2, 0, 9);
		assertTrue(shadowOf(vibrator).isVibrating());
		controller.destroy();
	}

	// A killed service is started again with the intent that armed it; one stopped before a move stops listening
	@Test
	public void restartGetsTheIntentAgainAndStopEndsListening() throws Exception {
		ServiceController<AlarmService> controller = armAndFire(1, 0);
		// Asking again with start id 2 must return START_REDELIVER_INTENT, so a killed service
		// gets its arming intent back.
		assertEquals(Service.START_REDELIVER_INTENT, controller.get().onStartCommand(controller.getIntent(), 0, 2));
		controller.destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}

	@Test
	public void stopTimeEndsTheAlarmAndResetsTheScreen() throws Exception {
		// Stop option 0 is the shortest stop time, which the timings below place between 9 and 13
		// seconds.
		ServiceController<AlarmService> controller = armAndFire(2, 0);
		move(0, 0, 0);
		move(3, 0, 0);
		assertTrue(ringing(controller.get()));
		Thread.sleep(9000);
		assertTrue(shadowOf(vibrator).isVibrating());
		// Polls for up to 40 × 100 ms = 4 s more, since the stop comes from the service's own
		// timing.
		for (int i = 0; i < 40 && !shadowOf(controller.get()).isStoppedBySelf(); i++) Thread.sleep(100);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(ringing(controller.get()));
		// Runs the work posted to the main thread, so the screen reacts to the service's stop
		// before it is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.drawable.start, MainActivityTest.icon(activity));
		assertEquals(0, MainActivityTest.notifications(activity));
	}

	@Test
	public void endlessRingsUntilDisarmed() throws Exception {
		// Stop option 3 is Endless, so the 11 s sleep goes past the 10 s stop time without ending
		// the alarm.
		ServiceController<AlarmService> controller = armAndFire(2, 3);
		move(0, 0, 0);
		move(0, 3, 0);
		Thread.sleep(11000);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertTrue(ringing(controller.get()));
		// A second click on the action image disarms, and the screen asks for the service to stop.
		activity.findViewById(R.id.imgAction).performClick();
		assertEquals(AlarmService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		// The shadow only records the stop request, so the service is destroyed by hand.
		controller.destroy();
		assertFalse(shadowOf(vibrator).isVibrating());
		assertFalse(ringing(controller.get()));
	}
}
