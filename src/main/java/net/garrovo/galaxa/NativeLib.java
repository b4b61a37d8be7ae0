/*
 * Bridges Java and the native galaxa library. It declares the native entry points that the
 * activity and the GL renderer drive, and static methods the native side calls back for input,
 * asset bytes, sound, vibration, settings, URLs and quitting. Input is shared through static
 * fields that UI and sensor callbacks write and the GL thread reads. Callbacks go through the
 * activity passed to setActivity, so setActivity must run before startup.
 */
package net.garrovo.galaxa;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NativeLib {
	static {
		// The library loads when the class is first used, before any native method can run.
		System.loadLibrary("galaxa");
	}
	
	public native static void startup();
	public native static void glContextCreated();
	public native static void glContextDestroyed();
	public native static void shutdown();
	public native static void surfaceChanged(int cx, int cy);
	public native static void render(float interpolation);
	public native static void update();
	public native static void onPress(int x, int y);
	public native static void pause();
	public native static void resume();
	public native static void backPressed();

	private static MainActivity activity;
	
	public static void setActivity(MainActivity a) {
		activity = a;
	}
	
	/**
	 * The UI thread sets this flag, and the renderer clears it after passing the event to native
	 * code.
	 */
	public static boolean backPressed = false;
	public static volatile boolean pressed = false;
	public static int pressX = 0;
	public static int pressY = 0;
	public static boolean fire = false;
	public static float xOfs = 0.0f;
	
	// Called from native side
	public static float[] getInput() {
		// Slot 0 holds horizontal movement, slot 1 is 1 while a touch is held, and slot 2 stays
		// zero.
		float[] ret = new float[3];
		
    	float x = xOfs;

		// Integrate to movement
		if( x > 0){
			// Squaring keeps the sign but makes small tilts weak and large ones strong: xOfs 3
			// gives 4.5, and xOfs -1 gives -0.5.
			x = x*x/2.0f;
		}
		else{
			x = -(x*x)/2.0f;
		}

		// Dead zone
		if( Math.abs(x) < 1){
			// Values under 1 in magnitude, meaning |xOfs| below about 1.41, count as no movement,
			// so the -0.5 above becomes 0.
			x = 0;
		}
		
		// Clamp
		if( x < -5) x = -5;
		// Caps movement at 5 either way, which is reached once |xOfs| exceeds about 3.16.
		if( x> 5) x = 5;
		
		ret[0] = x;
		ret[1] = fire?1:0;
		return ret;
	}
	
	// Called from native side
	public static byte[] getData(String filename){
		
		// Reads through the activity's asset manager and loads the whole file into memory in 16
		// KiB reads until read returns -1.
		Context context = MainActivity.instance;
		try (InputStream stream = context.getResources().getAssets().open(filename)) {
			// Open asset and read all data into memory
			ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buf[] = new byte[16384];
            do {
              int numRead = stream.read(buf, 0, buf.length);
              if (numRead == -1)
                break;
              out.write(buf, 0, numRead);
            } while (true);
            out.flush();
            
            // Wrap as byte buffer
            return out.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			// If opening or reading fails, the native side gets null.
			return null;
		}

	}
	
	// Called from native side
	public static void playSound(int id, boolean looping) {
		activity.getSoundManager().playSound(id, looping);
	}
	
	// Called from native side
	public static void pauseMusic() {
		activity.getSoundManager().pauseMusic();
	}
	
	// Called from native side
	public static void resumeMusic() {
		activity.getSoundManager().resumeMusic();
	}
	
	// Called from native side
	public static void vibrate(int ms) {
		activity.vibrate(ms);
	}
	
	// Called from native side
	public static void setVolume(float volume) {
		activity.getSoundManager().setVolume(volume);
	}
	
	// Called from native side
	public static void quit() {
		activity.finish();
	}
	
	// Called from native side
	public static void launchURL(String url) {
		Intent launcher = new Intent(Intent.ACTION_VIEW);
		launcher.setData(Uri.parse(url));
		activity.startActivity(launcher);
	}

	// Called from native side
	public static void writeSettings(boolean audioEnabled, boolean vibrationEnabled, int highScore) {
		// Copies the values into the shared Settings object and persists them at once.
		Settings settings = activity.getSettings();
		settings.setAudioEnabled(audioEnabled);
		settings.setVibrationEnabled(vibrationEnabled);
		settings.setHighScore(highScore);
		settings.write(activity);
	}
	
	// Called from native side
	public static int[] readSettings() {
		
		// The order is audio, vibration, high score, with booleans as 1 or 0. read reloads from
		// preferences first, so a fresh install gives 1, 1, 0.
		int ret[] = new int[3];
		
		Settings settings = activity.getSettings();
		settings.read(activity);
		
		ret[0] = settings.getAudioEnabled() ? 1 : 0;
		ret[1] = settings.getVibrationEnabled() ? 1 : 0;
		ret[2] = settings.getHighScore(); 
		
		return ret;
	}
	
	public static void requestRating() {
		SharedPreferences sp = activity.getSharedPreferences(Settings.PREFERENCE_NAME, Context.MODE_PRIVATE);
		
		// Increase number of games finished
		int numGamesFinished = sp.getInt("gamesFinished", 0);
		++numGamesFinished;
		
		// The count is saved before the check, so every finished game counts even when no dialog
		// follows.
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("gamesFinished", numGamesFinished);
		editor.commit();
		
		// Get whether game is already rated
		boolean gameRated = sp.getBoolean("gameRated", false);
		
		// Check if we should be asking for a rating
		if(!gameRated && (numGamesFinished == 5 || numGamesFinished == 15 || ((numGamesFinished - 10) % 20) == 0))
		{
		    // This is reached at 5, 10 and 15, then at 30, 50, 70 and so on: (n-10)%20 is 0 for
		    // 10, 30 and 50, while 20 gives 10. It never fires again once the dialog's rate button
		    // has set gameRated.
		    Message msg = MainActivity.requestRatingHandler.obtainMessage();
		    MainActivity.requestRatingHandler.sendMessage(msg);
		}
	}
}
