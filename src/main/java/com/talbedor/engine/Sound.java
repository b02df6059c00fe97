/*
 * Keeps sound effects in a static table indexed by id, each a Wave loaded with its looping and
 * volume. Every other call acts only when the slot holds a sound.
 */
package com.talbedor.engine;

public class Sound {
	private static final int SFX_MAX = 256;
	private static Wave[] sfxGlobal = new Wave[SFX_MAX+1];	
	
	public static void soundLoad(String filename, int id, boolean looping, int volume) {
		// Only ids 0 to SFX_MAX fit, hence the table size of SFX_MAX+1. Larger ids are dropped
		// here, but the other methods index the table without this check.
		if (id>SFX_MAX) return;
		Wave aux = new Wave(filename);
		aux.setLooping(looping);
		aux.setVolume(volume);		
		// A sound already in the slot is freed, as nothing could reach it once replaced.
		soundUnload(id);
		sfxGlobal[id] = aux;
	}

	public static boolean soundIsPlaying(int id) {
		return sfxGlobal[id]!=null && sfxGlobal[id].isPlaying();
	}
	
	public static void soundPlay(int id) {
		if (sfxGlobal[id]!=null) sfxGlobal[id].play();
	}
	
	public static void soundStop(int id) {
		if (sfxGlobal[id]!=null && sfxGlobal[id].isPlaying()) sfxGlobal[id].stop();
	}
	
	public static void soundPause(int id) {
		if (sfxGlobal[id]!=null) sfxGlobal[id].pause();
	}
	
	public static void soundResume(int id) {
		if (sfxGlobal[id]!=null) sfxGlobal[id].resume();
	}
	
	public static void soundSetVolume(int id, int volume) {
		if (sfxGlobal[id]!=null) sfxGlobal[id].setVolume(volume);
	}
	
	public static void soundUnload(int id) {
		if (sfxGlobal[id]!=null) {
			sfxGlobal[id].release();
			sfxGlobal[id] = null;
		}
	}
			
}
