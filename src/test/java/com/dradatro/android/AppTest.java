/*
 * Base class for the app's Robolectric tests, which draw with native graphics. Before each test,
 * permissions are granted and the server is started once. After each test, pending HTTP work is
 * awaited, the main looper drained, the database closed, and static singletons and listener lists
 * cleared by reflection. Subclasses use runService, accountOnServer, startNext, waitFor and
 * screenshot to drive services, accounts, screens and captures.
 */
package com.dradatro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.dradatro.android.database.SessionManager;
import com.dradatro.android.logic.AppEventReporter;
import com.dradatro.android.logic.GlobalSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StandInServer;

/**
 * Base of the app's Robolectric tests: the host grants the manifest's permissions (as an install
 * of this old-target app does), the stand-in server runs, and the app's singletons start afresh
 * for each test, as in a new process.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	/**
	 * Static, so the server started by the first test serves every later one; nothing here stops
	 * it.
	 */
	protected static StandInServer server;

	protected Application app;

	@Before
	public void startApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// requestedPermissions holds every permission the manifest asks for, and all of them are
		// granted.
		shadowOf(app).grantPermissions(app.getPackageManager()
				.getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS).requestedPermissions);
		if (server == null)
			server = StandInServer.start();
	}

	@After
	public void endProcess() throws Exception {
		// requests still under way belong to this test: their answers arrive before it ends
		waitFor(() -> {
			Thread requests = (Thread) getStatic(com.dradatro.net.ws.HttpRequestThread.class, "mThread");
			return ((java.util.List<?>) getStatic(com.dradatro.net.ws.HttpRequestThread.class, "tasks")).isEmpty()
					&& (requests == null || !requests.isAlive() || requests.getState() == Thread.State.WAITING);
		});
		// Runs the main-thread callbacks those answers posted before any state is torn down.
		shadowOf(Looper.getMainLooper()).idle();
		// The database file is closed while SessionManager's instance is still reachable, before
		// its field is cleared.
		SessionManager.getInstance().closeDatabaseFile();
		setStatic(GlobalSettings.class, "mInstance", null);
		setStatic(SessionManager.class, "mSessionManager", null);
		setStatic(AppEventReporter.class, "instance", null);
		setStatic(com.dradatro.android.logic.HeartRateManager.class, "mInstance", null);
		// screens left resumed by a test must not hear the next test's Facebook sign-in
		for (String listeners : new String[] { "sAuthListeners", "sLogoutListeners" }) {
			Field f = com.dradatro.android.facebook.SessionEvents.class.getDeclaredField(listeners);
			f.setAccessible(true);
			((java.util.List<?>) f.get(null)).clear();
		}
	}

	/**
	 * Reflection reaches private statics; a renamed field fails with NoSuchFieldException.
	 */
	private static Object getStatic(Class<?> cls, String name) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field f = cls.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/**
	 * Creates and starts one of the app's services in this process, as Android does on startService,
	 * and hands its binder to every later bindService for it.
	 */
	protected <T extends android.app.Service> T runService(Class<T> cls) {
		Intent intent = new Intent(app, cls);
		// create runs onCreate; startCommand(0, 1) runs onStartCommand with no flags and start id
		// 1.
		T service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
		// After this, bindService for the intent delivers the service's own binder, so
		// Stub.asInterface on the client side gets the service object.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new android.content.ComponentName(app, cls), service.onBind(intent));
		return service;
	}

	/** Runs the main looper until the condition holds; background threads (HTTP, db) go on meanwhile. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 500 rounds, each advancing the main looper by 20 ms and sleeping 20 ms, so it
		// gives up after about 10 s of real time.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("condition not met in time");
	}

	/** An account made on the server beforehand, as another device would; userData is the profile's JSON. */
	protected static StandInServer.Account accountOnServer(String email, String password, String userData) throws Exception {
		String appKey = "com.dradatro.android.pro", date = new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm:ss").format(new java.util.Date());
		java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL("http://services.example:5180/webapps/services/auth/register").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("X-App-Key", appKey);
		connection.setRequestProperty("X-Date", date);
		// The token is computed from the same app key and date sent in the headers above.
		connection.setRequestProperty("X-Auth-Token", StandInServer.authToken(appKey, StandInServer.DEFAULT_APP_SECRET, date));
		try (java.io.OutputStream out = connection.getOutputStream()) {
			// email and password are inserted into JSON without escaping, so they must hold no
			// quotes or backslashes; userData goes in as raw JSON.
			out.write(("{\"email\":\"" + email + "\",\"password\":\"" + password + "\",\"userData\":" + userData + "}")
					.getBytes(java.nio.charset.StandardCharsets.UTF_8));
		}
		assertEquals(200, connection.getResponseCode());
		// get throws NoSuchElementException if no account has this e-mail.
		return server.getAccounts().stream().filter(a -> email.equals(a.email)).findFirst().get();
	}

	/** Starts the activity that the app asked for last, checking its class. */
	protected <T extends Activity> T startNext(Class<T> expected) {
		// getNextStartedActivity takes the intent off the queue, so each started activity is seen
		// once.
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected static void screenshot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// At least 1x1, as createBitmap rejects a zero size, which a view not yet laid out would
		// give.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		File dir = new File("target");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
