/*
 * Robolectric tests for the calls the game makes into App: text input, web requests, intents, time
 * and language, dialogs, vibration, analytics and exit. Each test starts the activity and its
 * first GL surface through Host.start, then checks results through Robolectric shadows and the
 * log. What the game receives is read from the PocketFarm log tag, so ShadowLog.clear just before
 * an action leaves only the lines that action caused.
 */
package com.talbedor.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;
import com.talbedor.pocketfarm.Start;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

/** The engine's calls for the game. */
@RunWith(RobolectricTestRunner.class)
public class EngineCallsTest {

	@Test
	public void textInputFiltersAndSendsTheText() {
		Host.start();
		// Clears the start's onInit and Flurry lines so only the text-input result is left to
		// check.
		ShadowLog.clear();
		App.showTextInput("Farm", 10, 300, true);
		// A second request while the editor is open is ignored: the text stays Farm and the group
		// still holds just the game view and one editor.
		App.showTextInput("Other", 10, 300, true);
		EditText edit = App.instance.editText;
		assertEquals(2, App.instance.viewGroup.getChildCount());
		assertEquals("Farm", edit.getText().toString());
		// Neither character of x! gets in, while the chunk ab-1 with its leading space comes
		// through upper-cased, giving Farm AB-1.
		edit.getText().append("x!");
		edit.getText().append(" ab-1");
		assertEquals("Farm AB-1", edit.getText().toString());
		// Done hands the text to the game as onTextInputEnd and removes the editor, leaving one
		// child.
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(List.of("onTextInputEnd Farm AB-1"), Host.game());
		assertEquals(1, App.instance.viewGroup.getChildCount());
	}

	/** Serves /fixed with a length, /chunked without one, /post echoing its body and /image. */
	private static HttpServer serve(byte[] chunked, byte[] image, String[] posted) throws Exception {
		// Port 0 lets the system pick a free port, which the test reads back with getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// Any path other than /chunked and /image, /fixed included, answers crops; /post
			// replaces it below.
			byte[] body = path.equals("/chunked") ? chunked : path.equals("/image") ? image : "crops".getBytes();
			if (path.equals("/post")) {
				// The one-element array carries the body from the server's handler thread back to
				// the test.
				posted[0] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				body = ("got " + posted[0]).getBytes();
			}
			// A length of 0 makes HttpServer send a chunked body with no Content-Length, so the
			// client cannot rely on a declared size.
			exchange.sendResponseHeaders(200, path.equals("/chunked") ? 0 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	@Test
	public void webCallsReturnTheBodyAndItsLength() throws Exception {
		Host.start();
		// 70000 bytes, more than 64 KiB, cycling through all 256 byte values, so a body cut short
		// or misassembled across reads fails the array check.
		byte[] chunked = new byte[70000];
		for (int i = 0; i < chunked.length; i++) {
			chunked[i] = (byte) i;
		}
		// A 3 by 2 PNG, transparent except pixel (1, 1), which is opaque 0xFFCC3311.
		BufferedImage png = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
		png.setRGB(1, 1, 0xFFCC3311);
		ByteArrayOutputStream image = new ByteArrayOutputStream();
		ImageIO.write(png, "png", image);
		String[] posted = new String[1];
		HttpServer server = serve(chunked, image.toByteArray(), posted);
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		int[] size = new int[1];

		// The returned buffer may be longer than the body, so only its first size[0] bytes count;
		// here 5 for crops.
		assertEquals("crops", new String(App.loadWebBuffer(address + "/fixed", size), 0, size[0]));
		assertEquals(5, size[0]);
		byte[] data = App.loadWebBuffer(address + "/chunked", size);
		assertEquals(70000, size[0]);
		assertArrayEquals(chunked, Arrays.copyOf(data, size[0]));

		// The space in the form body reaches the server as +, so the text is form-encoded on the
		// way out.
		data = App.sendHttpPostRequest(address + "/post", "name=A B&score=10", size);
		assertEquals("name=A+B&score=10", posted[0]);
		assertEquals("got name=A+B&score=10", new String(data, 0, size[0]));

		int[] w = new int[1], h = new int[1];
		int[] pixels = App.loadImageOutFromUrl(address + "/image", w, h);
		assertEquals(3, w[0]);
		assertEquals(2, h[0]);
		// Pixels come row by row, so (1, 1) is at 1 * 3 + 1 = 4.
		assertEquals(0xFFCC3311, pixels[4]);

		// With the server gone the load fails, giving null and a size of 0.
		server.stop(0);
		assertNull(App.loadWebBuffer(address + "/fixed", size));
		assertEquals(0, size[0]);
	}

	@Test
	public void emailAndWebPageStartTheirActivities() {
		Start start = Host.start().get();
		App.sendEmail("farmer@example.com", "Harvest", "<b>ready</b>");
		// The mail goes out as ACTION_SEND wrapped in a chooser; the inner intent sits in
		// EXTRA_INTENT.
		Intent chooser = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertArrayEquals(new String[] { "farmer@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Harvest", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The HTML body is sent as styled text, so its plain string is ready without the tags.
		assertEquals("ready", send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());

		App.openUrl("http://example.com/farm");
		Intent view = shadowOf(start).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://example.com/farm"), view.getData());
	}

	/**
	 * The fr qualifier runs the test under a French locale, which getCurrentSystemLanguage reports
	 * as fr.
	 */
	@Test
	@Config(qualifiers = "fr")
	public void dateTimeAndLanguage() {
		Host.start();
		Calendar before, after;
		int[] now;
		// Retries until the calendars read before and after the call fall in the same second, so
		// before's fields match what App read.
		do {
			before = Calendar.getInstance();
			now = App.getCurrentDateTime();
			after = Calendar.getInstance();
		} while (before.getTimeInMillis() / 1000 != after.getTimeInMillis() / 1000);
		// App gives year, month counted from 1 (Calendar counts from 0), week of year, day, hour
		// in 24-hour form, minute and second.
		assertArrayEquals(new int[] { before.get(Calendar.YEAR), before.get(Calendar.MONTH) + 1, before.get(Calendar.WEEK_OF_YEAR),
				before.get(Calendar.DAY_OF_MONTH), before.get(Calendar.HOUR_OF_DAY), before.get(Calendar.MINUTE),
				before.get(Calendar.SECOND) }, now);
		assertEquals("fr", App.getCurrentSystemLanguage());
	}

	@Test
	public void ratePromptShowsOnceDueUntilNoThanks() {
		Start start = Host.start().get();
		// The rate prompt keeps its launch count, first-launch date and opt-out in these
		// preferences.
		SharedPreferences prefs = start.getSharedPreferences("com.talbedor.pocketfarm.apprater", 0);
		// Each call counts one launch; after two the count is 2 and the first-launch date is
		// stored, yet no dialog shows.
		App.checkIfPlayerShouldRateApp(1, 1, null, null, null, null, null, null);
		App.checkIfPlayerShouldRateApp(0, 3, null, null, null, null, null, null);
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(2, prefs.getLong("launchCount", 0));
		assertTrue(prefs.getLong("dateFirstLaunch", 0) > 0);

		// The third call, with 3 as its second argument, is the first to show the dialog; with
		// null texts it uses its built-in title and labels.
		App.checkIfPlayerShouldRateApp(0, 3, null, null, null, null, null, null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Rate Pocket Farm", shadowOf(dialog).getTitle());
		String[] buttons = { "Rate Pocket Farm", "Remind me later", "No, thanks" };
		for (int i = 0; i < buttons.length; i++) {
			assertEquals(buttons[i], button(dialog, i).getText().toString());
		}
		// Rate closes the dialog and opens the store page for the app's package.
		button(dialog, 0).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(Uri.parse("market://details?id=com.talbedor.pocketfarm"), shadowOf(start).getNextStartedActivity().getData());

		App.checkIfPlayerShouldRateApp(0, 3, null, null, null, null, null, null);
		dialog = ShadowDialog.getLatestDialog();
		// No, thanks stores dontShowAgain, after which a call shows no new dialog, so the latest
		// stays the same one.
		button(dialog, 2).performClick();
		assertTrue(prefs.getBoolean("dontShowAgain", false));
		App.checkIfPlayerShouldRateApp(0, 3, null, null, null, null, null, null);
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	/** The rate dialog's button i, below its text. */
	private static Button button(Dialog dialog, int i) {
		// The dialog's content holds one layout whose child 0 is the text, so button i is child i
		// + 1; No, thanks, i = 2, is child 3.
		ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return (Button) layout.getChildAt(i + 1);
	}

	@Test
	public void loadingDialogShowsAndCloses() {
		Host.start();
		// The loading dialog is an indeterminate progress dialog that closeLoadingDialog
		// dismisses.
		App.drawLoadingDialog();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(dialog.isIndeterminate());
		App.closeLoadingDialog();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void vibrateRunsTheVibrator() {
		Start start = Host.start().get();
		// vibrate takes milliseconds and passes them straight to the Vibrator.
		App.vibrate(120);
		Vibrator vibrator = (Vibrator) start.getSystemService(Context.VIBRATOR_SERVICE);
		assertTrue(shadowOf(vibrator).isVibrating());
		assertEquals(120, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void analyticsReachFlurryOnlyWhenUsed() {
		Host.start();
		ShadowLog.clear();
		// With analytics on, each call maps to one agent call: a session start with the
		// placeholder key, the event with no parameters, then the session end.
		App.flurryAction(true);
		App.flurryEvent("harvest");
		App.flurryAction(false);
		assertEquals(List.of("onStartSession YOUR_FLURRY_API_KEY", "onEvent harvest null", "onEndSession"), Host.lines("Flurry"));
		// With flurryUse off, the same three calls never reach the agent.
		App.flurryUse = false;
		ShadowLog.clear();
		App.flurryAction(true);
		App.flurryEvent("harvest");
		App.flurryAction(false);
		assertTrue(Host.lines("Flurry").isEmpty());
	}

	@Test
	public void exitAndDestroyTellTheGame() {
		ActivityController<Start> start = Host.start();
		ShadowLog.clear();
		// exit ends the analytics session, tells the game onExit and kills the process, which
		// ShadowProcess records instead of doing.
		App.exit();
		assertEquals(List.of("onEndSession"), Host.lines("Flurry"));
		assertEquals(List.of("onExit"), Host.game());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		ShadowLog.clear();
		// Tearing the activity down reports lost focus on pause, then onExit.
		start.pause().stop().destroy();
		assertEquals(List.of("onLostFocus", "onExit"), Host.game());
	}
}
