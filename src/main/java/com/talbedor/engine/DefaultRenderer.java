/*
 * Drives the engine's frame loop on the GL thread. onSurfaceChanged sets up a pixel-sized 2D,
 * alpha-blended, textured state and calls App.onInit. onDrawFrame waits out the target frame time,
 * then passes elapsed seconds and the negated accelerometer axes, in units of gravity, to
 * App.onRun. A surface created after the first one sets a flag, so the next frame reloads images
 * instead of running.
 */
package com.talbedor.engine;

import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DefaultRenderer implements GLSurfaceView.Renderer {
	
	public static boolean firstCreation;
	private boolean needsReloadingImages;
	private static int TARGET_TIMEDELTA = 0;
	
	public DefaultRenderer(int FPS) {
		// Target milliseconds per frame; an FPS of 30 gives 1000 / 30 = 33. An FPS of 0 throws
		// ArithmeticException.
		TARGET_TIMEDELTA = 1000 / FPS;
	}
			
	public void onDrawFrame(GL10 gl) {
		// Nothing runs while the engine is paused or a video is showing.
		if (App.isPaused || App.video!=null) return;
		
		if (needsReloadingImages) {
			needsReloadingImages = false;								
			synchronized (this) {
				App.reloadImages();
			} 
			return;
		}
		
		// Throttle to the target frame time
		long lastTimeFrameDelta = System.currentTimeMillis() - App.lastTime;
		if (lastTimeFrameDelta < TARGET_TIMEDELTA) {
			try {
				// Sleeps one millisecond short of the target: 10 ms after the last frame, with a
				// target of 33, it sleeps 22 ms.
				Thread.sleep(TARGET_TIMEDELTA - lastTimeFrameDelta - 1);
			} catch (Exception e) {}
		}
		
		long wallClock = System.currentTimeMillis();
		// Measured after the sleep, so the delta includes it; 40 ms elapsed gives 0.04.
		float deltaTime = (wallClock - App.lastTime) / 1000.0f;
		App.lastTime = wallClock;
										
		synchronized (this) {
			App.onRun(deltaTime, -(App.acceleration[0]/SensorManager.GRAVITY_EARTH), -(App.acceleration[1]/SensorManager.GRAVITY_EARTH) ,-(App.acceleration[2]/SensorManager.GRAVITY_EARTH));				
		}	
	}
	
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		App.screenWidth = width;
		App.screenHeight = height;
		
		gl.glMatrixMode(GL10.GL_PROJECTION);		
		gl.glLoadIdentity();
		// Puts the origin at the bottom-left corner, with one unit per pixel.
		gl.glOrthof(0, width, 0, height, -1, 1);
		
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glViewport(0, 0, width, height);
		gl.glScissor(0, 0, width, height);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
				
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);		
		gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST );
				
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);		
		gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);	        
        gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
               
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_DITHER);
		gl.glClearColor(1, 1, 1, 1);
		gl.glShadeModel(GL10.GL_SMOOTH);
		
		App.onInit(width, height, App.activity.getFilesDir().getAbsolutePath());
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A set firstCreation is only cleared here; any other creation marks images for reload on
		// the next frame.
		if (firstCreation) {
			firstCreation = false;
		}
		else {
			needsReloadingImages = true;
		}
	}
}
