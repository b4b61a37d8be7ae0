/*
 * Holds the audio, vibration and high-score values in memory and copies them to and from the app's
 * private preference file through read and write. ratedApp has only a getter and a setter, and
 * neither method stores it.
 */
package net.garrovo.galaxa;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	private boolean audioEnabled;
	private boolean vibrationEnabled;
	private boolean ratedApp;
	private int highScore;
	
	public static final String PREFERENCE_NAME = "GalaxaPreferences";
	
	void write(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("audioEnabled", audioEnabled);
		editor.putBoolean("vibrationEnabled", vibrationEnabled);
		editor.putInt("highScore", highScore);
		// commit writes synchronously, so the values are stored by the time write returns.
		editor.commit();
	}
	
	void read(Context context)
	{
		SharedPreferences settings = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// These are the defaults when nothing is stored yet: audio and vibration on, high score 0.
		audioEnabled = settings.getBoolean("audioEnabled", true);
		vibrationEnabled = settings.getBoolean("vibrationEnabled", true);
		highScore = settings.getInt("highScore", 0);
	}
	
	boolean getAudioEnabled(){
		return audioEnabled;
	}
	void setAudioEnabled(boolean v){
		audioEnabled = v;
	}
	
	boolean getVibrationEnabled(){
		return vibrationEnabled;
	}
	void setVibrationEnabled(boolean v){
		vibrationEnabled = v;
	}
	
	
	boolean getRatedApp(){
		return ratedApp;
	}
	void setRatedApp(boolean v){
		ratedApp = v;
	}
	
	int getHighScore(){
		return highScore;
	}
	
	void setHighScore(int v){
		highScore = v;
	}
}
