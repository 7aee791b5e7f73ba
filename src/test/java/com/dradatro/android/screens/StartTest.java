/*
 * Checks the Splashscreen launcher on a fresh install: it reports one app event to the server,
 * runs the database migration to dbVersion 2, and opens Login. With a stored user id it opens
 * SessionTraining instead, and only once. The second test holds the migration's AsyncTask on a
 * paused executor, so the progress dialog is still up when the activity is recreated.
 */
package com.dradatro.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.dradatro.android.AppTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start: the launcher activity routes a fresh install to Login, a known user to training. */
public class StartTest extends AppTest {

	@Test
	public void freshInstallShowsLoginThenLaterTrainingAndStoredLoginTraining() throws Exception {
		// The count is taken first, so the later check only counts events this test caused.
		int events = server.getAppEvents().size();
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		screenshot(splash, "start-splashscreen");
		// Both conditions are awaited because either the screen start or the event can arrive
		// first.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && server.getAppEvents().size() > events);
		Login login = startNext(Login.class);
		// The value 0 is the default, returned if the migration never wrote a version.
		assertEquals("the db version check ran its migration", 2, app.getSharedPreferences("Database", 0).getInt("dbVersion", 0));
		screenshot(login, "start-login");

		login.findViewById(com.dradatro.android.pro.R.id.later).performClick();
		screenshot(startNext(SessionTraining.class), "start-later-training");

		// With a stored user id the splash skips Login.
		app.getSharedPreferences("GlobalUserId", 0).edit().putLong("GlobalUserId", 7L).commit();
		// paused and resumed within the delay: one screen opens, and the splash is done
		splash = Robolectric.buildActivity(Splashscreen.class).setup().pause().resume().get();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		screenshot(startNext(SessionTraining.class), "start-stored-login-training");
		// Idling two seconds lets any delayed start the splash posted run. None may appear, so the
		// pause and resume scheduled no second screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(splash.isFinishing());
		// The second launch must add no event.
		assertEquals("the install event is reported once", events + 1, server.getAppEvents().size());
	}

	@Test
	public void splashTurnedWhileTheDatabaseIsUpdatedShowsTheDialogAgainUntilTheEnd() throws Exception {
		PausedExecutorService migration = new PausedExecutorService();
		// Until runAll is called, the migration task cannot finish, so the dialog stays open
		// across the recreate.
		ShadowPausedAsyncTask.overrideExecutor(migration);
		ActivityController<Splashscreen> splash = Robolectric.buildActivity(Splashscreen.class).setup();
		Dialog before = ShadowDialog.getLatestDialog();
		splash.recreate();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The dialog of the destroyed activity is no longer showing.
		assertFalse(before.isShowing());
		assertTrue("the turned screen shows the dialog", dialog.isShowing());
		migration.runAll();
		// runAll runs only the background work. Idling the main looper then delivers the result
		// that closes the dialog.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals(2, app.getSharedPreferences("Database", 0).getInt("dbVersion", 0));
	}
}
