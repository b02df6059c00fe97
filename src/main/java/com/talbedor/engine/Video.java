/*
 * Shows a full-screen video from an asset, built through messages to App.videoHandler. prepare
 * asks for the surface view and polls until the surface is created and sized. It then asks for the
 * player and polls until createPlayer finishes. Playback ends on completion, on a touch-down or on
 * a failed play, each leading to MSG_STOP_VIDEO. The surface callbacks set the flags prepare waits
 * on and restart a resumed video once its surface returns.
 */
package com.talbedor.engine;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

public class Video implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener, View.OnTouchListener {
	public static final int MSG_CREATE_VIDEO_SURFACE = 0;
	public static final int MSG_CREATE_VIDEO_PLAYER = 1;
	public static final int MSG_STOP_VIDEO = 2;
	
	private MediaPlayer mediaPlayer;
	private SurfaceView videoView ;		
	private String fileName;
	// prepare polls these from its own thread while the UI thread sets them.
	private volatile boolean surfaceCreated;
	private volatile boolean surfaceSizeSet;
	private boolean shouldResume;
	private volatile boolean playerCreated;
	
	

	public Video(String fileName) {
		this.fileName = fileName;
		surfaceCreated = false;
		surfaceSizeSet = false;
		playerCreated = false;
	}
	
	public void prepare() {
		// The wait below ends only through surfaceCreated and surfaceChanged, which fire once
		// createView has installed the view.
		sendMessage(MSG_CREATE_VIDEO_SURFACE);
		
		// Wait until the surface exists and has a size
		while (!surfaceCreated || !surfaceSizeSet) {
			try {
				Thread.sleep(10);
			} catch (Exception e) { }
		}
		
		sendMessage(MSG_CREATE_VIDEO_PLAYER);
		
		// createPlayer sets playerCreated even when loading fails, so this wait can end with
		// mediaPlayer null.
		while (!playerCreated) {
			try {
				Thread.sleep(10);
			} catch (Exception e) { }
		}
	}
	
	public SurfaceView getView() {
		return videoView;
	}
	
	private void sendMessage(int message) {
		Message msg = new Message();
		msg.what = message;
		App.videoHandler.sendMessage(msg);
	}
	
	protected void createView() {
		videoView = new SurfaceView(App.activity);
		videoView.getHolder().addCallback(this);
		videoView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		videoView.setOnTouchListener(this);
		App.activity.setContentView(videoView);
	}
	
	protected void createPlayer() {
		MediaPlayer aux = new MediaPlayer();
		AssetFileDescriptor afd = null;
		try {
			afd = App.activity.getAssets().openFd(fileName);
			aux.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Needs the surface from createView, which is why prepare waits for it first.
			aux.setDisplay(videoView.getHolder());
			aux.setScreenOnWhilePlaying(true);
			aux.prepare();
			afd.close();
			mediaPlayer = aux;
			mediaPlayer.setOnCompletionListener(this);
		} catch (Exception e) {
			try { afd.close(); } catch (Exception e2) {}
			aux.release();
			e.printStackTrace();
			mediaPlayer = null;
		}		
		// Set on both paths, so prepare's wait always ends.
		playerCreated = true;
	}
	
	public void play() {
		play(false);
	}
	
	public void play(boolean looping) {		
		try {
			mediaPlayer.setLooping(looping);
			// Rewinds so that each play starts from the beginning.
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		} catch (Exception e) {
			e.printStackTrace();
			// Without a player stop sends nothing, so the video is ended here.
			if (mediaPlayer == null) sendMessage(MSG_STOP_VIDEO);
			else stop();
		}
	}
		
	public void pause() {
		try {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.pause();
			}
		} catch (Exception e) {}		
	}

	public void resume() {
		try {
			if (surfaceCreated) mediaPlayer.start();
			else {
				// Resumed once the surface is recreated
				shouldResume = true;
			}
		} catch (Exception e) {}		
	}

	public void stop() {
		if (mediaPlayer != null){
			// Each call sits in its own try, so release still runs if stop throws.
			try { mediaPlayer.stop(); } 
			catch (Exception e) { e.printStackTrace(); }
			try { mediaPlayer.release(); } 
			catch (Exception e) { e.printStackTrace(); }
			// Cleared before the message, so a second stop, from completion and a touch together,
			// sends nothing more.
			mediaPlayer = null;
			sendMessage(MSG_STOP_VIDEO);
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceCreated = true;
		
		if (mediaPlayer != null && shouldResume) {
			try {
				// The player is rebuilt for the new surface and resumed from the saved position.
				int pos = mediaPlayer.getCurrentPosition();
				mediaPlayer.release();		
				createPlayer();
				mediaPlayer.seekTo(pos);
				mediaPlayer.start();
			} 
			catch (Exception e) { e.printStackTrace(); }
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceCreated = false;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceSizeSet = true;
	}
	
	public void onCompletion(MediaPlayer mp) {        
		stop();
    }

	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction()==MotionEvent.ACTION_DOWN) stop();  
		// Returning true consumes every touch, so none reach other listeners.
		return true;
	}
	
}
