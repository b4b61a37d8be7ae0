/*
 * Loads short sounds into a SoundPool from a list in assets and plays them at a volume scaled by
 * both the system music volume and a game volume. The constructor maps each sfx.xml index to a
 * pool sample id. playSound looks that index up, and for looping sounds it remembers the stream as
 * the music, which pauseMusic, resumeMusic, stop and restartMusic then act on. setVolume also
 * updates a playing music stream.
 */
package net.garrovo.galaxa;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoundManager {
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	private AudioManager audioManager;
    private AssetManager assetManager;
	private float volume;
    private static final String TAG = "SoundManager";

	
	SoundManager(Context context) { 
		soundPoolMap = new HashMap<Integer, Integer>(); 
		assetManager = context.getAssets();
		// Allows up to 16 simultaneous streams on the music stream, which the activity routes the
		// volume keys to.
		soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC,0);
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE); 

		// Parse the sound descriptor xml file
        try (InputStream istr = context.getAssets().open("sfx/sfx.xml")) {
	        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
	        XmlPullParser xpp = factory.newPullParser();
	        xpp.setInput(istr, "UTF-8");
	        // The first next moves past the document start, so the loop begins at the first real
	        // event.
	        xpp.next();
	        int eventType = xpp.getEventType();
	        // An XML or I/O error leaves the loop for the empty catch. Sounds mapped before the
	        // error stay usable, and later indexes play nothing.
	        while(eventType != XmlPullParser.END_DOCUMENT) 
	        {
	         if(eventType == XmlPullParser.START_TAG) 
	         {
	          if(xpp.getName().equals("resource"))
	          {
	        	  // Each resource element needs a numeric index and a filename relative to assets.
	        	  // A later element with the same index replaces the earlier mapping.
	        	  int index = Integer.parseInt(xpp.getAttributeValue(null, "index"));
	        	  String filename = xpp.getAttributeValue(null, "filename");
	        	  
	              Log.d(TAG, "Index: " + index + ", Filename: " + filename);
	              AssetFileDescriptor fd = assetManager.openFd(filename);
	              int id = soundPool.load(fd, 1);
	              fd.close();
	              soundPoolMap.put(index, id); 
	          }
	         } 
	         eventType = xpp.next(); 
	        }
		} catch (XmlPullParserException | IOException e) {
		}

		volume = 1.0f;
    } 

	
	public void setVolume(float newVolume){
		if( newVolume < 0.0f) newVolume = 0.0f;
		if( newVolume > 1.0f) newVolume = 1.0f;
		
		volume = newVolume;
		
		if( musicStreamID != 0){
			// Uses the same scaling as playSound: a game volume of 0.5 with the system volume at
			// 10 of 15 gives about 0.33.
			float streamVolume = volume * audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			soundPool.setVolume(musicStreamID, streamVolume, streamVolume);
		}
	}
	
	/**
	 * Id of the latest looping stream; 0 means none has started. musicIndex is its sfx.xml index.
	 */
	int musicStreamID = 0;
	int musicIndex = 0;
	
	public int playSound(int index, boolean loop) {
	    float streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC); 
	    streamVolume = streamVolume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC); 
	    
	    if( soundPool == null){
	        Log.e(TAG, "SOUNDPOOL IS NULL!");
	    }
	    if( soundPoolMap == null){
	        Log.e(TAG, "SOUNDPOOLMAP IS NULL!");
	    }	    
	    
	    streamVolume *= volume;    
	    
	    Log.d(TAG, "Index: " + index + " ID: " + soundPoolMap.get(index));
	    
	    int res = 0;
	    if (soundPoolMap.get(index) != null) {
	    	// A loop value of -1 repeats until stopped and 0 plays once; priority 1 and rate 1f
	    	// give normal playback. An unmapped index returns 0.
	    	res = soundPool.play(soundPoolMap.get(index), streamVolume, streamVolume, 1, loop ? -1 : 0, 1f);
	    	if( loop){
	    		// Any looping sound becomes the music, replacing the previous stream id without
	    		// stopping that stream.
	    		musicStreamID = res;
	    		musicIndex = index;
	    	}
	    }
	    return res;
	} 
	
	public void pauseMusic() { 
		if( musicStreamID != 0)
			soundPool.pause(musicStreamID); 
	}
	
	public void resumeMusic() {
		if( musicStreamID != 0)
			soundPool.resume(musicStreamID); 
		}
	
	public void stop() {
		if( musicStreamID != 0)
			soundPool.stop(musicStreamID);
	}	
	
	// Plays the music that stop() ended again, from the start, as a new stream.
	public void restartMusic() {
		// Requires an earlier looping sound. The new stream then replaces the old id.
		if( musicStreamID != 0)
			playSound(musicIndex, true);
	}
}
