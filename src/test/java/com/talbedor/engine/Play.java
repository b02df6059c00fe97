/*
 * Runs a short scripted session under Robolectric and prints every log line to the console, from
 * the start through frames, a tap, a tilt, a key, a pause and resume, to teardown. It asserts
 * nothing; it is for reading what the game receives.
 */
package com.talbedor.engine;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.talbedor.pocketfarm.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: runs the game as its host would and shows on the console what the game got.
 * mvn -q test -Dtest=Play
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

	@Test
	public void play() {
		// Sends all log lines, game and analytics alike, to standard output.
		ShadowLog.stream = System.out;
		ActivityController<Start> start = Host.start();
		for (int i = 0; i < 3; i++) {
			App.renderer.onDrawFrame(Host.GL);
		}
		App.instance.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		App.instance.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 200, 0));
		Sensor accelerometer = Host.sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// A tilt of 1 and 2 m/s² on x and y with gravity on z; the next frame's onRun carries it.
		shadowOf(Host.sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 1, 2, 9.80665f }).build());
		App.renderer.onDrawFrame(Host.GL);
		App.instance.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		App.instance.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		start.pause();
		start.resume();
		App.renderer.onDrawFrame(Host.GL);
		// The teardown shows the lost focus and exit lines.
		start.pause().stop().destroy();
	}
}
