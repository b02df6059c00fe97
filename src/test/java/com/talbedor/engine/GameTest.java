/*
 * Robolectric tests of how App hosts the game: the full-screen start, the GL frame loop,
 * accelerometer tilt, touches, keys and focus on pause and resume. Each begins with Host.start,
 * which builds the activity and gives the renderer a 480 by 800 surface, then drives renderer and
 * view callbacks by hand, since nothing runs a GL thread. The game's calls are read as PocketFarm
 * log lines, one per callback, its arguments separated by spaces.
 */
package com.talbedor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.talbedor.pocketfarm.Start;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;

/** The start, the frame loop, tilt, touch, keys, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {

	@Test
	public void startShowsTheGameFullScreen() {
		Start start = Host.start().get();
		ViewGroup content = start.findViewById(android.R.id.content);
		// Content holds App's view group, whose first child is the App view itself.
		assertSame(App.instance.viewGroup, content.getChildAt(0));
		assertSame(App.instance, App.instance.viewGroup.getChildAt(0));
		assertTrue((start.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue(start.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue(Host.game().get(0).startsWith("onInit "));
		assertEquals(List.of("onStartSession YOUR_FLURRY_API_KEY"), Host.lines("Flurry"));
	}

	@Test
	public void frameLoopRunsThrottledAndReloadsImagesAfterANewContext() {
		ActivityController<Start> start = Host.start();
		assertEquals(480, App.screenWidth);
		assertEquals(800, App.screenHeight);
		// onInit gets the surface's width and height and the app's files directory.
		assertEquals(List.of("onInit 480 800 " + start.get().getFilesDir().getAbsolutePath()), Host.game());
		ShadowLog.clear();
		App.renderer.onDrawFrame(Host.GL);
		App.renderer.onDrawFrame(Host.GL);
		List<String> frames = Host.game();
		assertEquals(2, frames.size());
		for (String frame : frames) {
			// Back-to-back frames still report at least 0.039 s each, so the loop spaces frames
			// about 40 ms apart; each must also stay under 1 s.
			float seconds = Float.parseFloat(frame.split(" ")[1]);
			assertTrue(frame, seconds >= 0.039f && seconds < 1);
		}

		ShadowLog.clear();
		// Pause reports onLostFocus, and a frame drawn while paused does not reach the game.
		start.pause();
		App.renderer.onDrawFrame(Host.GL);
		assertEquals(List.of("onLostFocus"), Host.game());

		start.resume();
		// The first frame after a new surface calls reloadImages instead of onRun; the next runs
		// the game again, and get(1) skips the reloadImages line still logged.
		App.renderer.onSurfaceCreated(Host.GL, null);
		ShadowLog.clear();
		App.renderer.onDrawFrame(Host.GL);
		assertEquals(List.of("reloadImages"), Host.game());
		App.renderer.onDrawFrame(Host.GL);
		assertTrue(Host.game().get(1).startsWith("onRun "));
	}

	@Test
	public void tiltReachesTheGameInGWithSignsReversed() {
		Host.start();
		Sensor accelerometer = Host.sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// 9.80665 m/s² on z is one standard gravity; the onRun line carries x, y, z in g at words
		// 2 to 4, signs flipped, so z arrives as -1.
		shadowOf(Host.sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 0, 0, 9.80665f }).build());
		ShadowLog.clear();
		App.renderer.onDrawFrame(Host.GL);
		String[] run = Host.game().get(0).split(" ");
		assertEquals(0, Float.parseFloat(run[2]), 0.001);
		assertEquals(0, Float.parseFloat(run[3]), 0.001);
		assertEquals(-1, Float.parseFloat(run[4]), 0.001);
	}

	@Test
	public void touchesReachTheGameAndOffScreenOnesAreClamped() {
		ActivityController<Start> start = Host.start();
		ShadowLog.clear();
		App.instance.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// x 500 is past the 480-pixel width, so it is clamped to 479 and sent with state 0.
		App.instance.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 500, 200, 0));
		start.pause();
		// While paused the view declines touches, returning false with nothing sent to the game.
		assertFalse(App.instance.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0)));
		assertEquals(List.of("onMouse 0 1 100 200", "onMouse 0 0 479 200", "onLostFocus"), Host.game());
	}

	@Test
	public void twoFingersReachTheGameWithTheirIds() {
		Host.start();
		ShadowLog.clear();
		touch(MotionEvent.ACTION_DOWN, 0, 10, 20);
		// Index 1 in the action means the second finger went down; the move then reports both
		// fingers with state 2, and each up reports only its own finger with state 0.
		touch(MotionEvent.ACTION_POINTER_DOWN, 1, 10, 20, 30, 40);
		touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 31, 41);
		touch(MotionEvent.ACTION_POINTER_UP, 1, 11, 21, 31, 41);
		touch(MotionEvent.ACTION_UP, 0, 11, 21);
		assertEquals(List.of("onMouse 0 1 10 20", "onMouse 1 1 30 40", "onMouse 0 2 11 21", "onMouse 1 2 31 41",
				"onMouse 1 0 31 41", "onMouse 0 0 11 21"), Host.game());
	}

	/** A touch event with pointer i at points[2i], points[2i + 1] and id i. */
	private static void touch(int action, int index, float... points) {
		// Points come in x, y pairs, one pair per pointer.
		int count = points.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = points[2 * i];
			coords[i].y = points[2 * i + 1];
		}
		// The pointer index is packed above the action bits, where getActionIndex reads it back.
		App.instance.onTouchEvent(MotionEvent.obtain(0, 0, action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void keysReachTheGameUnlessLeftForTheSystem() {
		Host.start();
		ShadowLog.clear();
		// The first number is the keycode, 29 for A and 4 for Back, and the third is 1 for down
		// and 0 for up.
		App.instance.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		App.instance.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		// Volume keys are left to the system and give no line; Back reaches the game.
		App.instance.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		App.instance.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(List.of("onKey 29 97 1 0", "onKey 29 97 0 0", "onKey 4 0 1 0"), Host.game());
	}

	@Test
	public void pauseLosesFocusOnceAndResumeRegainsIt() {
		ActivityController<Start> start = Host.start();
		ShadowLog.clear();
		start.pause();
		// Pause and the focus loss that follows give onLostFocus only once.
		start.windowFocusChanged(false);
		assertEquals(List.of("onLostFocus"), Host.game());
		// The accelerometer listener is removed while paused and added back on resume.
		assertFalse(shadowOf(Host.sensors()).hasListener(App.instance));
		start.resume();
		start.windowFocusChanged(true);
		assertEquals(List.of("onLostFocus", "onFocus"), Host.game());
		assertTrue(shadowOf(Host.sensors()).hasListener(App.instance));

		// Before the first surface a resume does not give focus back.
		start = Robolectric.buildActivity(Start.class).setup();
		ShadowLog.clear();
		start.pause().resume();
		assertEquals(List.of("onLostFocus"), Host.game());
	}
}
