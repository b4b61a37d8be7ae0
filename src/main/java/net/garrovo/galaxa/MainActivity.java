/*
 * Hosts the game: onCreate sets up a full-screen portrait window, the GL view, vibrator,
 * accelerometer, SoundManager and Settings, and hands itself to NativeLib before starting the
 * native side, so native callbacks find those objects ready. Lifecycle methods pass pause, resume
 * and shutdown to NativeLib and the GL view, stop and restart the music, and attach the
 * accelerometer only while resumed. Input reaches the GL thread through static NativeLib fields:
 * tilt goes to xOfs and the back key to backPressed. The static licenseAccepted flag holds back
 * game updates until the first-run dialog is accepted.
 */
package net.garrovo.galaxa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class MainActivity extends Activity {

	private GLSurfaceView glView;
	private Vibrator vibrator;
	private SensorManager sensorManager;
	private SoundManager soundManager;
	private Settings settings;
	
	public SoundManager getSoundManager() {
		return soundManager;
	}

	public Settings getSettings() {
		return settings;
	}
	
	/**
	 * Static handle to the current activity, read by NativeLib.getData and by
	 * requestRatingHandler. It is set in both onCreate and onResume so that it points at the live
	 * instance.
	 */
	public static MainActivity instance = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        // Force portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keep fullscreen
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before setContentView, because Android rejects
        // window features once content is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        instance = this;
        
        setContentView(R.layout.activity_main);
                
        glView = findViewById(R.id.surfaceview);
        
        vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    	NativeLib.setActivity(this);
        soundManager = new SoundManager(this);
        settings = new Settings();
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // startup comes last so that everything NativeLib's callbacks reach through the activity
        // already exists.
        NativeLib.startup();
        
    	// The license screen
    	SharedPreferences settings = getSharedPreferences(Settings.PREFERENCE_NAME, Context.MODE_PRIVATE);
    	// This local preferences object shadows the settings field. The key is written true only
    	// by the dialog's positive button, so the dialog shows on every launch until it is
    	// accepted.
    	boolean licenseShown = settings.getBoolean("licenseScreenShown", false);
    	
    	if(!licenseShown) {
    		// Keeps SurfaceView's renderer from calling NativeLib.update until the user accepts,
    		// although touch and back flags are still consumed meanwhile.
    		licenseAccepted = false;
    		
	    	new AlertDialog.Builder(this)
	    		.setTitle(R.string.welcome_dialog_title)
	    		.setPositiveButton(R.string.welcome_dialog_button, new DialogInterface.OnClickListener() {
	        		@Override
	        		public void onClick(DialogInterface dialog, int which) {
	        			SharedPreferences preferences = getSharedPreferences(Settings.PREFERENCE_NAME, Context.MODE_PRIVATE);
		        		SharedPreferences.Editor editor = preferences.edit();
		        		editor.putBoolean("licenseScreenShown", true);
		        		editor.commit();
		        		licenseAccepted = true;
	        		}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Dismissing the dialog without pressing its button closes the activity,
						// so the game never runs without acceptance.
						finish();
					}			
				})
	    		.setMessage(R.string.welcome_dialog_text)
	    		.show();
    	}
    	else{
    		licenseAccepted = true;
    	}
    }
    
    /**
     * Starts as true, and onCreate sets it on each launch. The GL thread reads it in
     * Renderer.onDrawFrame.
     */
    public static boolean licenseAccepted = true;
    
    public void vibrate(int ms) {
    	vibrator.vibrate(ms);
    }
    
    @Override
    protected void onDestroy() {
    	// Lets the native side release its state before the activity is torn down.
    	NativeLib.shutdown();
    	super.onDestroy();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	glView.onPause();
    	NativeLib.pause();
    	// The listener is attached only between onResume and onPause, so xOfs stops changing while
    	// the game is paused.
    	sensorManager.unregisterListener(sensorListener);
    }
        
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	instance = this;
    	
    	glView.onResume();
        NativeLib.resume();
        
        // Takes the first accelerometer the system lists. SENSOR_DELAY_GAME asks for a rate suited
        // to games.
        Sensor s = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0);
        sensorManager.registerListener(sensorListener, s, SensorManager.SENSOR_DELAY_GAME);
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Only the looping music stream is stopped. Its id is kept, so onRestart can start the
    	// music again.
    	soundManager.stop();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    	// The music that onStop stopped plays again.
    	soundManager.restartMusic();
    }
    
    private final SensorEventListener sensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
 
        // The reading is negated and doubled: an x reading of -1.5 gives xOfs 3, which
        // NativeLib.getInput then shapes into movement.
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Update xOfs with the current accelerometer value
        	NativeLib.xOfs = -event.values[0]*2;
        }
    };
    
    @Override
    public boolean onKeyDown (int keyCode, KeyEvent event) {
    	if( keyCode == KeyEvent.KEYCODE_BACK){
    		// Renderer.onDrawFrame consumes the flag on the GL thread and calls the native
    		// backPressed. Returning true stops the default back handling from finishing the
    		// activity.
    		NativeLib.backPressed = true;
    		return true;
    	}
    	return false;
    }
   
    // Called from a non-GUI thread. Bridge to the GUI thread.
    final static Handler requestRatingHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {    	    	
	    	// The dialog is built on MainActivity.instance, the last activity to run onCreate or
	    	// onResume.
	    	AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
	    	builder.setTitle("Thanks for playing!")
	    		   .setMessage("If you enjoy this game, please take a moment to rate/review it on Google Play.")    		  		       
	    	       .setPositiveButton("Rate game", new DialogInterface.OnClickListener() {
	    	           @Override
	    	           public void onClick(DialogInterface dialog, int id) {
	    	               // Take the user to Google Play so they can leave a review
	    	        	    Intent intent = new Intent(Intent.ACTION_VIEW);
	    	                // Opens the store page through a market: URI and records gameRated,
	    	                // which NativeLib.requestRating checks before asking again.
	    	                intent.setData(Uri.parse("market://details?id=" + "net.garrovo.galaxa"));
	    	                instance.startActivityForResult(intent, 1);
	    	                
	    	                // Write preference
	    	                SharedPreferences settings = instance.getSharedPreferences(Settings.PREFERENCE_NAME, Context.MODE_PRIVATE);
	    	        		SharedPreferences.Editor editor = settings.edit();
	    	        		editor.putBoolean("gameRated", true);
	    	        		editor.commit();
	    	           }
	    	       })
	    	       .setNegativeButton("Later", new DialogInterface.OnClickListener() {
	    	           @Override
	    	           public void onClick(DialogInterface dialog, int id) {
	    	               // User chose to rate later
	    	        	   // So nothing to do here
	    	           }
	    	       })
	    	       .setCancelable(false);
	    	
	    	// Because setCancelable(false) is set above, the back key cannot dismiss the dialog;
	    	// only its two buttons close it.
	    	final AlertDialog dialog = builder.create();
	    	
	    	// Let touches outside reach the game and don't dim it
			Window w = dialog.getWindow();
			w.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    	
        	dialog.show();
        }
    };
}
