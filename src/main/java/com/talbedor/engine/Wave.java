/*
 * Plays one sound through a MediaPlayer that reads a slice of a packed asset. The constructor
 * looks the name up in App's file tables and points the player at that entry's offset and size. A
 * failed lookup or load leaves the player null. isPlaying, setLooping, setVolume and stop check
 * for that, and the rest rely on catching the exception.
 */
package com.talbedor.engine;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

public class Wave {
	private MediaPlayer mediaPlayer;
	
	public Wave(String filename) {
		mediaPlayer = createPlayer(filename);
	}
	
	private MediaPlayer createPlayer(String filename) {
		MediaPlayer aux = null;
		
		// Sounds are stored at an offset inside packed asset files
		for (int i=0; i<App.filesNumber; i++) {
			// Exact, case-sensitive match; the first matching entry wins.
			if (App.filesNames[i].compareTo(filename)==0) {
				aux = new MediaPlayer();
				AssetFileDescriptor afd = null;
				try {
					afd = App.activity.getAssets().openFd("f" + App.filesId[i] + ".vth.jpg");
					// The entry's offset is added to the descriptor's own start offset, because
					// the asset itself starts partway into its file.
					aux.setDataSource(afd.getFileDescriptor(), afd.getStartOffset() + App.filesOffset[i], App.filesSize[i]);
					aux.prepare();
					afd.close();
				} catch (Exception e) {
					try { afd.close(); } catch (Exception e2) {}
					aux.release();
					e.printStackTrace();
					System.out.println("create player error: " + e.toString());
					aux = null;
				}				
				break;
			}
		}		
		return aux;
	}
	
	public void play() {				
		try {
			// stop pauses and rewinds, so playing a sound that is still playing restarts it.
			stop();
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		} 
		catch (Exception e) {
			e.printStackTrace();
			System.out.println("sound play error: " + e.toString());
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
			mediaPlayer.start();			
		} catch (Exception e) {}		
	}

	public void stop() {
		if (mediaPlayer != null){
			try { 
				if (mediaPlayer.isPlaying()) mediaPlayer.pause(); 
			} 
			catch (Exception e) {}
			try { mediaPlayer.seekTo(0); } 
			catch (Exception e) {}
		}
	}
	
	public void release() {		
		try { 
			mediaPlayer.stop(); 
		} 
		catch (Exception e) {}
		try { 
			mediaPlayer.release(); 
		} 
		catch (Exception e) {}
		mediaPlayer = null;
	}
	
	public boolean isPlaying() {
		return (mediaPlayer != null && mediaPlayer.isPlaying());        
    }
	
	public void setLooping(boolean value) {
		if (mediaPlayer != null) mediaPlayer.setLooping(value);
	}
	
	public void setVolume(int volume) {
		if (mediaPlayer!=null) {
			// Volume is a percentage: 50 gives 0.5 on both channels.
			float actualVolume = volume / 100.0f;
			mediaPlayer.setVolume(actualVolume, actualVolume);
		}
	}
	
}
