/*
 * Stands in for the device and the GL thread so the engine runs under Robolectric, and reads back
 * what the engine logged. start must come first in a test: it adds an accelerometer, builds and
 * resumes the activity, then makes the surface calls the tests' onDrawFrame calls depend on.
 */
package com.talbedor.engine;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.talbedor.pocketfarm.Start;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * Plays the host's parts that Robolectric leaves out: a device with an accelerometer, the GL
 * thread with a GL10 that does nothing, and the main thread's message loop.
 */
public class Host {
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	public static SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	/** Android starts the game; then the GL thread gets its first surface, 480 x 800. */
	public static ActivityController<Start> start() {
		// Adds the accelerometer only when missing, so repeated starts do not register it twice.
		if (sensors().getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		ActivityController<Start> start = Robolectric.buildActivity(Start.class).setup();
		// Created, then changed to 480 by 800, the order a GL thread uses; tests read these sizes
		// back.
		App.renderer.onSurfaceCreated(GL, null);
		App.renderer.onSurfaceChanged(GL, 480, 800);
		return start;
	}

	/** The messages logged under tag, in order. */
	public static List<String> lines(String tag) {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			lines.add(item.msg);
		}
		return lines;
	}

	/** What the game stand-in got. */
	public static List<String> game() {
		return lines("PocketFarm");
	}

	/** Runs the main thread's messages until done holds. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds with 10 ms sleeps, about five seconds, before failing.
		for (int i = 0; i < 500; i++) {
			// Runs posted main-thread messages; the sleep gives other threads time to post more.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
