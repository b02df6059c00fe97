/*
 * Robolectric tests for loading images and sounds from the app's assets and for playing a movie
 * over the game. The MediaPlayer shadow is set up before the activity starts, with every source
 * lasting one second, and each new player is kept in a list so tests can inspect those Sound or
 * the movie created. The movie tests wait on the main looper through Host.idleUntil and hand the
 * video view its surface themselves.
 */
package com.talbedor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Images and sounds from the pack, and a movie asset. */
@RunWith(RobolectricTestRunner.class)
public class PackTest {
	private final List<MediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// The device's media framework: every source lasts a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Collects each player as it is created, in order, so tests can inspect the ones Sound and
		// the movie made.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		Host.start();
	}

	@Test
	public void imageFromThePackGivesItsPixels() {
		int[] w = new int[1], h = new int[1];
		// A 16 by 16 image gives 256 ARGB ints; a missing file gives null.
		int[] pixels = App.loadImageOut("images/placeholder.png", w, h);
		assertEquals(16, w[0]);
		assertEquals(16, h[0]);
		assertEquals(256, pixels.length);
		assertEquals(0xFF3C9A3C, pixels[0]);
		assertNull(App.loadImageOut("images/missing.png", w, h));
	}

	@Test
	public void soundPlaysStopsTakesVolumeAndUnloads() {
		// Loads id 1 looping at volume 100, which the player holds as 1.0.
		Sound.soundLoad("sounds/placeholder.wav", 1, true, 100);
		assertEquals(1, players.size());
		MediaPlayer player = players.get(0);
		assertTrue(player.isLooping());
		assertEquals(1f, shadowOf(player).getLeftVolume(), 0);
		Sound.soundPlay(1);
		assertTrue(Sound.soundIsPlaying(1));
		Sound.soundPause(1);
		assertFalse(Sound.soundIsPlaying(1));
		Sound.soundResume(1);
		assertTrue(Sound.soundIsPlaying(1));
		Sound.soundStop(1);
		assertFalse(Sound.soundIsPlaying(1));
		// Volume is a percentage: 50 sets both channels to 0.5.
		Sound.soundSetVolume(1, 50);
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0);
		assertEquals(0.5f, shadowOf(player).getRightVolume(), 0);
		Sound.soundPlay(1);
		// Unloading a playing sound stops it.
		Sound.soundUnload(1);
		assertFalse(Sound.soundIsPlaying(1));

		// A missing file creates no player, and its id reports not playing.
		Sound.soundLoad("sounds/missing.wav", 2, false, 100);
		assertEquals(1, players.size());
		assertFalse(Sound.soundIsPlaying(2));
	}

	@Test
	public void moviePlaysUntilATapBringsTheGameBack() throws InterruptedException {
		ViewGroup content = App.activity.findViewById(android.R.id.content);
		App.playMovie("movie.mp4");
		// playMovie works through the main thread, so the test waits for the video view to appear.
		Host.idleUntil(() -> App.video.getView() != null);
		SurfaceView view = giveSurface();
		Host.idleUntil(() -> !players.isEmpty() && players.get(0).isPlaying());
		// While the movie plays its view replaces the game's in the content, and frames do not
		// reach the game.
		assertSame(view, content.getChildAt(0));
		ShadowLog.clear();
		App.renderer.onDrawFrame(Host.GL);
		assertTrue(Host.game().isEmpty());

		// A tap ends the movie, puts the game's view group back and lets frames run the game
		// again.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Host.idleUntil(() -> App.video == null);
		assertSame(App.instance.viewGroup, content.getChildAt(0));
		App.renderer.onDrawFrame(Host.GL);
		assertTrue(Host.game().get(0).startsWith("onRun "));
	}

	@Test
	public void movieThatCannotBeOpenedGivesTheGameBack() throws InterruptedException {
		// A movie that cannot be opened is torn down once its surface exists, and the game's view
		// comes back.
		App.playMovie("missing.mp4");
		Host.idleUntil(() -> App.video.getView() != null);
		giveSurface();
		Host.idleUntil(() -> App.video == null);
		ViewGroup content = App.activity.findViewById(android.R.id.content);
		assertSame(App.instance.viewGroup, content.getChildAt(0));
	}

	/** The window system gives the video view its surface. */
	private SurfaceView giveSurface() {
		SurfaceView view = App.video.getView();
		SurfaceHolder holder = view.getHolder();
		// Robolectric makes no real surface, so each registered callback is told one exists, 480
		// by 800.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(holder);
			callback.surfaceChanged(holder, PixelFormat.RGB_565, 480, 800);
		}
		return view;
	}
}
