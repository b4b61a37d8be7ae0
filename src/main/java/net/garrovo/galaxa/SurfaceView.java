/*
 * A GL view whose renderer runs the game loop on the GL thread. Each frame it runs the native
 * update in fixed 16 ms steps, forwarding pending touch and back events first, then renders using
 * the leftover fraction of a step. Touch handling on the UI thread stores positions and flags in
 * NativeLib for that loop to pick up.
 */
package net.garrovo.galaxa;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class SurfaceView extends GLSurfaceView {
	
	private static class Renderer implements GLSurfaceView.Renderer
	{
        final long UPDATE_INTERVAL = 16;

        // Time variables
        private long currentTime;
        private long accumulator = 0;

    	int width = 0;
    	int height = 0;
    	
	    @Override
	    public void onSurfaceCreated(GL10 gl, EGLConfig config) {	
		}

	    @Override
	    public void onSurfaceChanged(GL10 gl, int width, int height) {
	    	// Update the screen size, set up surface
	    	NativeLib.surfaceChanged(width,  height);
	    	NativeLib.glContextCreated();
	    	
	    	this.width = width;
	    	this.height = height;
	    	
	    	// Resetting the clock here keeps time spent before the surface existed from being
	    	// counted as part of the first frame.
	    	currentTime = System.currentTimeMillis();	    	
	    }

	    @Override
	    public void onDrawFrame(GL10 gl) {
	        long newTime = System.currentTimeMillis();
	        long frameTime = newTime - currentTime;
	        currentTime = newTime;
	        accumulator += frameTime;
	        
	        // A 40 ms frame runs two steps and leaves 8 ms. A 10 ms frame runs none and carries
	        // the 10 ms over.
	        while(accumulator >= UPDATE_INTERVAL)
	        {	        	
	            // Update game state
	    		if( NativeLib.pressed){
	    			// Input is consumed only inside a step, so it waits for a frame with at least
	    			// 16 ms accumulated.
	    			NativeLib.onPress(NativeLib.pressX, NativeLib.pressY);
	    			NativeLib.pressed = false;
	    		}
	    		if( NativeLib.backPressed ){
	    			NativeLib.backPressed();
	    			NativeLib.backPressed = false;
	    		}
	    		// Until the license is accepted, the game state does not advance, yet presses and
	    		// back events are still consumed.
	    		if( MainActivity.licenseAccepted )
            		NativeLib.update();
	    		
	    		// The remainder below 16 ms carries over to the next frame. Divided by 16, it
	    		// becomes the interpolation passed to render, so 8 ms gives 0.5.
	    		accumulator -= UPDATE_INTERVAL;
	        }
	        
	        // Interpolation factor between fixed updates
	        float interpolation = accumulator/(float)UPDATE_INTERVAL;
	        
	        // Draw 
	        NativeLib.render(interpolation);	        
	        
	        // Sleep a bit
			try {
				// A brief sleep each frame gives up the CPU.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	Renderer renderer = new Renderer();
	
    public SurfaceView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        // Set the renderer to the GLSurfaceView's renderer. 
        // Internally, it creates a GLThread and starts it
        setRenderer(renderer);
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

    @Override
    public boolean onTouchEvent(MotionEvent e) {
    	if( e.getAction() == MotionEvent.ACTION_DOWN){
    		// fire sets slot 1 of getInput for as long as the finger stays down.
    		NativeLib.fire = true;
    		if( renderer.width != 0 && renderer.height != 0){
	    		// Maps screen pixels to a 250 by 322 grid: on a 500-pixel-wide view, x 100 gives
	    		// 50, and the integer division truncates. The mapping is skipped while the size is
	    		// still 0, before the first onSurfaceChanged, which keeps the previous
	    		// coordinates.
	    		NativeLib.pressX = (int)(e.getX() * 250) / renderer.width;
	    		NativeLib.pressY = (int)(e.getY() * 322) / renderer.height;
    		}
    		// Flagged after the coordinates, so the GL thread never takes the press at old ones.
    		NativeLib.pressed = true;
    	}
    	if( e.getAction() == MotionEvent.ACTION_UP){
    		NativeLib.fire = false;
    	}
        return true;
    }
}
