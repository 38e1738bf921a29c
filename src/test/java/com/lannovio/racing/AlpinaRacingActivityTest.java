package com.lannovio.racing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.sun.net.httpserver.HttpServer;

import engine.Engine;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class AlpinaRacingActivityTest {
	private ActivityController<AlpinaRacingActivity> controller;
	private AlpinaRacingActivity activity;

	/**
	 * These statics persist across tests in one JVM, so each is reset here before the activity is
	 * built. prepareDevice also runs before setup, so the accelerometer and media player behaviour
	 * are in place when the activity is created and resumed.
	 */
	@Before
	public void startGame() {
		AlpinaRacingActivity.player = null;
		AlpinaRacingActivity.playerNeedPause = false;
		Engine.allowNavigation = true;
		Engine.calls.clear();
		AlpinaRacingLaunch.prepareDevice();
		// setup() takes the activity through create, start and resume, so each test begins with a
		// running game.
		controller = Robolectric.buildActivity(AlpinaRacingActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * The first view under android.R.id.content, used to tell whether the game view or the web
	 * view is in front.
	 */
	private Object content() {
		return ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * The calls made by opening a page, onDestroyGLContext and onBrowserState true, are cleared so
	 * the caller sees only what follows.
	 */
	private WebView openPage(String url) {
		activity.openUrl(url);
		Engine.calls.clear();
		return activity.mWebView;
	}

	private WebViewClient client() {
		return shadowOf(activity.mWebView).getWebViewClient();
	}

	/**
	 * True only while the latest dialog is a showing ProgressDialog; a dismissed progress dialog,
	 * or an alert shown after it, both count as not loading.
	 */
	private static boolean loading() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	@Test
	public void startCopiesScenesAndInitsEngineUnderTheGlView() throws Exception {
		assertSame(activity.mGLView, content());
		assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
		// Only the prefix is matched, the APK path then the files directory, so anything recorded
		// after them is not checked.
		assertTrue(Engine.calls.get(0).startsWith(
				"nativeInit " + activity.getApplicationInfo().sourceDir + " " + activity.getFilesDir()));

		String[] scenes = activity.getAssets().list("scenes");
		// All twelve scene assets must be copied byte for byte into the files directory under the
		// same names.
		assertEquals(12, scenes.length);
		for (String scene : scenes) {
			InputStream asset = activity.getAssets().open("scenes/" + scene);
			assertArrayEquals(scene, asset.readAllBytes(),
					Files.readAllBytes(new File(activity.getFilesDir(), scene).toPath()));
			asset.close();
		}
	}

	@Test
	public void frameLoopInitsResizesAndRendersUnlessPaused() {
		AlpinaRenderer renderer = activity.mGLView.mRenderer;
		Engine.calls.clear();
		// The renderer is called directly with null GL arguments, standing in for the GL thread.
		// One frame sends the accelerometer reading before nativeRender. With no sensor event yet,
		// the reading is zeros negated, which prints as -0.0.
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 800, 480);
		renderer.onDrawFrame(null);
		assertEquals(Arrays.asList("nativeInit", "nativeResize 800 480",
				"nativeSetAccelerometer -0.0 -0.0 -0.0", "nativeRender"), Engine.calls);

		// Once the view is paused, a drawn frame records no calls at all.
		activity.mGLView.onPause();
		Engine.calls.clear();
		renderer.onDrawFrame(null);
		assertTrue(Engine.calls.isEmpty());
	}

	@Test
	public void tiltReachesNextFrameNegated() {
		SensorManager sensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		// Values 1.5, 9.8, -0.3 are expected on the next frame as -1.5, -9.8, 0.3, so each axis is
		// negated.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {1.5f, 9.8f, -0.3f}).build());
		Engine.calls.clear();
		activity.mGLView.mRenderer.onDrawFrame(null);
		assertEquals(Arrays.asList("nativeSetAccelerometer -1.5 -9.8 0.3", "nativeRender"), Engine.calls);
	}

	@Test
	public void touchesReachEngineAsIntegerPixels() {
		Engine.calls.clear();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			// x is 120.7, 121.7 and 122.7 across the three events and is expected as 120, 121 and
			// 122, so coordinates are truncated, not rounded; rounding would give 121 first. y
			// 340.2 becomes 340.
			activity.mGLView.onTouchEvent(MotionEvent.obtain(0, 0, actions[i], 120.7f + i, 340.2f, 0));
		}
		assertEquals(Arrays.asList("onTouchBegin 120 340", "onMove 121 340", "onTouchEnd 122 340"), Engine.calls);
	}

	@Test
	public void pauseReleasesGlContextAndResumeHandsItBack() {
		Engine.calls.clear();
		controller.pause();
		// Pause tells the renderer to pause and then drops the GL context; resume does the same
		// two steps with the opposite values.
		assertEquals(Arrays.asList("nativeSetPaused true", "onDestroyGLContext"), Engine.calls);
		Engine.calls.clear();
		controller.resume();
		assertEquals(Arrays.asList("nativeSetPaused false", "onRestoreGLContext"), Engine.calls);

		// While a page is shown, a pause and resume make no engine calls.
		openPage("http://localhost/page");
		controller.pause().resume();
		assertTrue(Engine.calls.isEmpty());
	}

	@Test
	public void playMusicLoopsAnAssetAndLogsAMissingOne() {
		activity.playMusic("intro", true);
		// Idling the main looper runs anything the call posted to the main thread before the
		// player's state is read.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowMediaPlayer player = shadowOf(AlpinaRacingActivity.player);
		assertEquals(State.STARTED, player.getState());
		assertTrue(AlpinaRacingActivity.player.isLooping());

		// A missing asset is expected to be logged under the AlpinaRacing tag with its path
		// audio/<name>.mp3, without finishing the activity.
		activity.playMusic("none", false);
		assertTrue(ShadowLog.getLogsForTag("AlpinaRacing").stream()
				.anyMatch(log -> log.msg.equals("Failed to open music:audio/none.mp3")));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void pausedMusicStaysPausedOnResume() {
		activity.playMusic("intro", true);
		shadowOf(Looper.getMainLooper()).idle();
		activity.pauseMusic(true);
		// An activity pause and resume must not restart music the game paused itself; only
		// pauseMusic(false) starts it again.
		controller.pause().resume();
		assertEquals(State.PAUSED, shadowOf(AlpinaRacingActivity.player).getState());
		activity.pauseMusic(false);
		assertEquals(State.STARTED, shadowOf(AlpinaRacingActivity.player).getState());
	}

	@Test
	public void openUrlShowsPageWithLoadingDialogUntilFinished() {
		Engine.calls.clear();
		activity.openUrl("http://localhost/page?x=1");
		assertSame(activity.mWebView, content());
		// Opening a page drops the GL context before telling the engine the browser is on.
		assertEquals(Arrays.asList("onDestroyGLContext", "onBrowserState true"), Engine.calls);
		assertEquals("http://localhost/page?x=1", shadowOf(activity.mWebView).getLastLoadedUrl());
		assertTrue(loading());

		shadowOf(activity.mWebView).getWebChromeClient().onProgressChanged(activity.mWebView, 50);
		ProgressBar bar = activity.getWindow().getDecorView().findViewById(
				Resources.getSystem().getIdentifier("progress_horizontal", "id", "android"));
		// Progress 50 is expected as 5000 on the window's horizontal progress bar. That is the
		// percentage scaled by 100 onto the window progress range, which ends at 10000.
		assertEquals(5000, bar.getProgress());

		client().onPageFinished(activity.mWebView, "http://localhost/page?x=1");
		assertFalse(loading());

		activity.navigateUrl("http://localhost/dir");
		assertTrue(loading());
		// The finished URL gains a trailing slash, as a server redirect would give. The test
		// expects the dialog to close even so.
		client().onPageFinished(activity.mWebView, "http://localhost/dir/");
		assertFalse(loading());
	}

	@Test
	public void telOpensDialerAndKeepsGame() {
		// A tel link is expected to start the dialer rather than load a page, leaving the game
		// view in front.
		activity.openUrl("tel:123");
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:123", dial.getDataString());
		assertSame(activity.mGLView, content());
	}

	@Test
	public void engineDecidesWhichLinksLoad() {
		WebView page = openPage("http://localhost/page");
		// Finishing the first load clears its dialog, so the loading() check below sees the dialog
		// of the new navigation.
		client().onPageFinished(page, "http://localhost/page");

		// shouldOverrideUrlLoading returns true whether or not the engine allows the link. An
		// allowed link is loaded by the activity itself; when onBeforeNavigate answers false, the
		// last loaded URL stays the previous one.
		assertTrue(client().shouldOverrideUrlLoading(page, "http://localhost/next"));
		assertEquals("http://localhost/next", shadowOf(page).getLastLoadedUrl());
		assertTrue(loading());

		Engine.allowNavigation = false;
		assertTrue(client().shouldOverrideUrlLoading(page, "http://localhost/away"));
		assertEquals("http://localhost/next", shadowOf(page).getLastLoadedUrl());
		assertEquals(Arrays.asList("onBeforeNavigate http://localhost/next", "onBeforeNavigate http://localhost/away"), Engine.calls);
	}

	@Test
	public void pageErrorClearsDialogAndOffersWirelessSettings() {
		WebView page = openPage("http://localhost/page");
		// A host lookup error must close the loading dialog. It then shows the not connected box,
		// whose positive button opens wireless settings once the main looper runs.
		client().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://localhost/page");
		assertFalse(loading());

		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Internet is not connected.", shadowOf(box).getMessage());
		box.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	private void back() {
		// A full press is sent, down then up.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backClosesPageThenLeavesGame() {
		AlpinaGLSurfaceView game = activity.mGLView;
		openPage("http://localhost/page");
		back();
		// The first back from a page only tells the engine the browser is off. A new game view
		// replaces the old one and becomes the content, and the activity keeps running.
		assertEquals(Arrays.asList("onBrowserState false"), Engine.calls);
		assertNotSame(game, activity.mGLView);
		assertSame(activity.mGLView, content());
		assertFalse(activity.isFinishing());

		back();
		// With the game in front, back finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void messageBoxShowsTextAndIsNotCancelable() {
		activity.messageBox("Race won");
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Race won", shadowOf(box).getMessage());
		assertEquals("OK", box.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		assertFalse(shadowOf(box).isCancelable());
	}

	@Test
	public void httpRequestReturnsBodyOnlyOn200() throws Exception {
		// Port 0 lets the system pick a free port. The handler sends the same body with 200 for
		// /ok and 404 otherwise, so only the status decides whether the body is returned.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "track data".getBytes();
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		server.start();
		// A wifi-only tablet has no mobile network at all.
		ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile has no NetworkInfo while wifi is connected; the request is still expected to go
		// through, so a missing mobile entry does not count as offline.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			assertEquals("track data", activity.httpRequest(base + "/ok"));
			// A finished request leaves no loading dialog showing.
			assertFalse(loading());
			// A 404 gives an empty string, not the body.
			assertEquals("", activity.httpRequest(base + "/missing"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void httpRequestFailuresShowBoxAndReturnEmpty() throws Exception {
		// A port is taken from the system and released so nothing listens on it; the request then
		// fails to connect, giving an empty result and the failed connection box.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		String closedPort = "http://127.0.0.1:" + socket.getLocalPort() + "/";
		socket.close();
		assertEquals("", activity.httpRequest(closedPort));
		assertEquals("Internet connection failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		// With no network no request is tried, so the box is not the failed connection's.
		ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals("", activity.httpRequest(closedPort));
		assertEquals("Internet is not connected.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void hardwareIdIsKeptPerInstallation() {
		String id = activity.hardwareId();
		assertFalse(id.isEmpty());
		assertEquals(id, activity.hardwareId());
		// recreate builds a new activity instance, and the id must survive it.
		controller.recreate();
		assertEquals(id, controller.get().hardwareId());

		// Deleting every file in the files directory makes the next call give a different id, so
		// the id is kept there.
		for (File file : activity.getFilesDir().listFiles()) {
			file.delete();
		}
		assertNotEquals(id, controller.get().hardwareId());
	}
}
