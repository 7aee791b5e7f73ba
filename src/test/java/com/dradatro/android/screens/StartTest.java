package com.dradatro.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dradatro.android.AppTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the launcher activity routes a fresh install to Login, a known user to training. */
public class StartTest extends AppTest {

	@Test
	public void freshInstallShowsLoginThenLaterTrainingAndStoredLoginTraining() throws Exception {
		int events = server.getAppEvents().size();
		Splashscreen splash = Robolectric.buildActivity(Splashscreen.class).setup().get();
		screenshot(splash, "start-splashscreen");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null && server.getAppEvents().size() > events);
		Login login = startNext(Login.class);
		assertEquals("the db version check ran its migration", 2, app.getSharedPreferences("Database", 0).getInt("dbVersion", 0));
		screenshot(login, "start-login");

		login.findViewById(com.dradatro.android.pro.R.id.later).performClick();
		screenshot(startNext(SessionTraining.class), "start-later-training");

		app.getSharedPreferences("GlobalUserId", 0).edit().putLong("GlobalUserId", 7L).commit();
		// paused and resumed within the delay: one screen opens, and the splash is done
		splash = Robolectric.buildActivity(Splashscreen.class).setup().pause().resume().get();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		screenshot(startNext(SessionTraining.class), "start-stored-login-training");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(splash.isFinishing());
		assertEquals("the install event is reported once", events + 1, server.getAppEvents().size());
	}
}
