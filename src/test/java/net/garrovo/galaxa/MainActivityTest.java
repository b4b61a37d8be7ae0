/*
 * Drives the game's real activity under Robolectric and plays the native engine's part by calling
 * NativeLib's static entry points and fields directly. Each test starts from launch(), which
 * registers an accelerometer, builds the activity through its whole start-up and keeps its surface
 * view and renderer. Most tests then accept the welcome dialog before anything else, because the
 * activity opens with it. The shared helpers idle the main looper, click a dialog's positive
 * button, read the game's preferences and send touches to the surface view.
 */
package net.garrovo.galaxa;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * The game's jobs through the real MainActivity, NativeLib, Settings, SoundManager and SurfaceView,
 * with the engine's calls into Java made as the native engine would make them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private SensorManager sensors;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private SurfaceView view;
	private GLSurfaceView.Renderer renderer;

	/**
	 * Clears the NativeLib input statics first: they are static, so a value left by an earlier
	 * test would otherwise carry into this one.
	 */
	@Before
	public void launch() {
		NativeLib.pressed = NativeLib.backPressed = NativeLib.fire = false;
		NativeLib.xOfs = 0;
		sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The sensor is added before setup() so that the activity finds an accelerometer when it
		// starts and registers for it.
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = (SurfaceView) activity.findViewById(R.id.surfaceview);
		renderer = view.renderer;
	}

	/**
	 * Runs every task waiting on the main looper, such as dialog clicks and work the engine's
	 * calls post to the UI thread, so assertions see their effects.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Clicks the positive button of whichever alert dialog was shown last, then idles so the
	 * click's handler has run.
	 */
	private void accept() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private SharedPreferences preferences() {
		return activity.getSharedPreferences(Settings.PREFERENCE_NAME, 0);
	}

	private void touch(int action, float x, float y) {
		// Arguments are down time, event time, action, x, y and meta state; both times are zero
		// because only position and action matter here.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	@Test
	public void startsPortraitFullScreenWithoutTitle() {
		accept();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		assertSame(activity, MainActivity.instance);
		assertNotNull(NativeLib.readSettings());
	}

	@Test
	public void welcomeDialogShowsOnFirstLaunchOnly() {
		// No accept() call first: the welcome dialog from launch() must still be showing.
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals("Welcome", shadowOf(welcome).getTitle());
		assertFalse(MainActivity.licenseAccepted);

		accept();
		assertFalse(welcome.isShowing());
		assertTrue(MainActivity.licenseAccepted);
		assertTrue(preferences().getBoolean("licenseScreenShown", false));

		// A second activity, built after acceptance, must not open another welcome dialog, so the
		// shown-dialog count stays at one.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertTrue(MainActivity.licenseAccepted);
	}

	@Test
	public void backingOutOfWelcomeFinishesAndAsksAgain() {
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle();
		assertTrue(activity.isFinishing());
		// Backing out must not store the acceptance, so the next launch asks again.
		assertFalse(preferences().contains("licenseScreenShown"));
	}

	@Test
	public void frameHandsOnInputOnlyWhenAStepRuns() throws InterruptedException {
		accept();
		renderer.onSurfaceChanged(null, 480, 800);
		NativeLib.pressed = NativeLib.backPressed = true;
		// This frame comes straight after onSurfaceChanged, so no step runs yet and both flags
		// stay set for the engine.
		renderer.onDrawFrame(null);
		assertTrue(NativeLib.pressed);
		assertTrue(NativeLib.backPressed);

		// After 20 ms a step is due, and the frame that runs it hands the flags over and clears
		// them.
		Thread.sleep(20);
		renderer.onDrawFrame(null);
		assertFalse(NativeLib.pressed);
		assertFalse(NativeLib.backPressed);
	}

	@Test
	public void touchFiresAndScalesToGrid() {
		accept();
		// With a 500 by 644 surface, a touch at (100, 322) comes out as (50, 161): both
		// coordinates are halved for this size.
		renderer.onSurfaceChanged(null, 500, 644);
		touch(MotionEvent.ACTION_DOWN, 100, 322);
		assertTrue(NativeLib.fire);
		assertTrue(NativeLib.pressed);
		assertEquals(50, NativeLib.pressX);
		assertEquals(161, NativeLib.pressY);

		touch(MotionEvent.ACTION_UP, 100, 322);
		assertFalse(NativeLib.fire);
	}

	@Test
	public void pressBeforeSurfaceSizeKeepsLastPosition() {
		accept();
		// pressX is set before any onSurfaceChanged call, so the press is recorded but its
		// position is not rescaled and 7 is kept.
		NativeLib.pressX = 7;
		touch(MotionEvent.ACTION_DOWN, 100, 322);
		assertTrue(NativeLib.pressed);
		assertEquals(7, NativeLib.pressX);
	}

	@Test
	public void tiltBecomesSpeed() {
		accept();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// An accelerometer x of 1.5 becomes an xOfs of -3, negated and doubled, and getInput turns
		// -3 into a speed of -4.5.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, 0, 0}).build());
		assertEquals(-3f, NativeLib.xOfs, 0);
		assertEquals(-4.5f, NativeLib.getInput()[0], 0);
	}

	@Test
	public void inputSquaresWithSignDeadZoneClampAndFire() {
		float[] speeds = new float[5];
		// Worked values, with speed = sign(x)·x²/2: 3 gives 9/2 = 4.5; ±1.4 gives 0.98, which
		// falls in the dead zone and reads as 0; ±10 gives 50, clamped to ±5.
		float[] tilts = {3, 1.4f, -1.4f, 10, -10};
		for (int i = 0; i < tilts.length; i++) {
			NativeLib.xOfs = tilts[i];
			speeds[i] = NativeLib.getInput()[0];
		}
		assertArrayEquals(new float[] {4.5f, 0, 0, 5, -5}, speeds, 0);
		// The second entry of getInput is the fire flag as a float, 0 or 1.
		assertEquals(0, NativeLib.getInput()[1], 0);
		NativeLib.fire = true;
		assertEquals(1, NativeLib.getInput()[1], 0);
	}

	@Test
	public void backIsConsumedOtherKeysAreNot() {
		accept();
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(NativeLib.backPressed);
		// Only Back is consumed, and it only sets backPressed; Menu is left to the platform and
		// returns false.
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
	}

	@Test
	public void settingsAreKept() {
		accept();
		// The arguments are audio on, a second on/off flag and the high score; readSettings
		// returns the same three values as ints, with 1 for on.
		NativeLib.writeSettings(false, true, 1234);
		assertFalse(preferences().getBoolean("audioEnabled", true));
		assertEquals(1234, preferences().getInt("highScore", 0));
		// Setting a lower score afterwards leaves 1234 in place, which the last assertion
		// confirms.
		activity.getSettings().setHighScore(0);
		assertArrayEquals(new int[] {0, 1, 1234}, NativeLib.readSettings());
	}

	@Test
	public void missingSettingsReadAsOnOnZero() {
		accept();
		// With nothing stored, both flags read as on and the score as zero.
		assertArrayEquals(new int[] {1, 1, 0}, NativeLib.readSettings());
	}

	@Test
	public void soundsPlayByIndexAndMusicLoops() {
		accept();
		SoundManager sounds = activity.getSoundManager();
		// Sound index 0 gets stream id 1 from the shadow SoundPool, but only a looping sound is
		// kept as the music stream, so musicStreamID stays 0.
		assertEquals(1, sounds.playSound(0, false));
		assertEquals(0, sounds.musicStreamID);
		NativeLib.playSound(5, true);
		assertEquals(1, sounds.musicStreamID);
		NativeLib.pauseMusic();
		NativeLib.resumeMusic();
		// The shadow SoundPool's list of played sounds is read by reflection; it is the live list,
		// so later plays show up in it.
		List<?> played = ReflectionHelpers.getField(shadowOf((SoundPool) ReflectionHelpers.getField(sounds, "soundPool")), "playedSounds");
		int plays = played.size();
		// Going through pause, stop and restart plays exactly one more sound, the looping music
		// started again.
		controller.pause().stop().restart();
		assertEquals(plays + 1, played.size());
	}

	@Test
	public void volumeClampsAndUnknownSoundPlaysNothing() {
		accept();
		NativeLib.setVolume(2);
		assertEquals(1f, (float) ReflectionHelpers.getField(activity.getSoundManager(), "volume"), 0);
		NativeLib.setVolume(-1);
		assertEquals(0f, (float) ReflectionHelpers.getField(activity.getSoundManager(), "volume"), 0);
		// Index 3 has no loaded sound, so the call plays nothing and returns stream id 0.
		assertEquals(0, activity.getSoundManager().playSound(3, false));
	}

	@Test
	public void ratingPromptOpensStoreAndStopsOnceRated() {
		accept();
		// Five requests are enough to show the rating prompt.
		for (int i = 0; i < 5; i++) NativeLib.requestRating();
		idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Thanks for playing!", shadowOf(prompt).getTitle());
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals("market://details?id=net.garrovo.galaxa", store.getDataString());
		assertTrue(preferences().getBoolean("gameRated", false));

		for (int i = 0; i < 5; i++) NativeLib.requestRating();
		idle();
		// Once the game is rated, further requests show no new dialog, so the latest dialog is
		// still the earlier prompt.
		assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void ratingAsksAtThresholdsUntilRated() {
		accept();
		List<Integer> asked = new ArrayList<>();
		for (int games = 1; games <= 50; games++) {
			int shown = ShadowDialog.getShownDialogs().size();
			NativeLib.requestRating();
			idle();
			// A rise in the shown-dialog count means this request asked; declining with the
			// negative button leaves the game unrated so that asking goes on.
			if (ShadowDialog.getShownDialogs().size() > shown) {
				asked.add(games);
				ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				idle();
			}
		}
		// Over 50 requests, declining each time, the prompt comes at requests 5, 10, 15, 30 and
		// 50.
		assertEquals(Arrays.asList(5, 10, 15, 30, 50), asked);
		assertFalse(preferences().contains("gameRated"));
	}

	@Test
	public void assetDataIsReadOrNull() throws Exception {
		accept();
		// The bytes must match the asset file on disk exactly; a path with no asset gives null
		// rather than an exception.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/sfx/sfx.xml")), NativeLib.getData("sfx/sfx.xml"));
		assertNull(NativeLib.getData("sfx/missing.xml"));
	}

	@Test
	public void engineVibratesLaunchesUrlsAndQuits() {
		accept();
		NativeLib.vibrate(40);
		// The shadow vibrator records the duration of the last vibration in milliseconds.
		assertEquals(40, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		NativeLib.launchURL("https://example.com/");
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://example.com/", page.getDataString());
		NativeLib.quit();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pauseAndResumeReachTheAccelerometer() {
		accept();
		controller.pause();
		// Pausing unregisters the accelerometer listener, and resuming registers exactly one
		// again.
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		controller.resume();
		assertEquals(1, shadowOf(sensors).getListeners().size());
		controller.pause().stop().destroy();
		assertTrue(activity.isDestroyed());
	}
}
