/*
 * Opens every listed activity through Robolectric's full setup with the explicit intent for its
 * class. It takes a screenshot of each and checks that its view tree has more than five views.
 * First, a manual session of 10 km ending now and lasting an hour is stored and made the current
 * session id, so screens that show one have data.
 */
package com.dradatro.android.screens;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.dradatro.android.AppTest;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.twitter.TwitterLoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Every activity of the manifest opens from the intent that the app uses, and shows its controls. */
public class ScreensTest extends AppTest {

	/**
	 * Counts the view plus all its descendants recursively; a leaf view counts as 1.
	 */
	private static int countViews(View view) {
		int n = 1;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				n += countViews(((ViewGroup) view).getChildAt(i));
		return n;
	}

	@Test
	public void everyScreenOpens() throws Exception {
		// The data file is selected before the session is added, as the training tests also do.
		SessionManager.getInstance().switchDataFile(-1, app);
		Session session = new Session(1);
		session.setType(Session.MANUAL);
		session.setStartTime(System.currentTimeMillis() - 3600000);
		session.setEndTime(System.currentTimeMillis());
		session.setDistance(10000);
		SessionManager.getInstance().addSession(session);
		GlobalSettings.getInstance(app).setSessionId(session.getId());

		Class<?>[] screens = { Splashscreen.class, Login.class, SessionTraining.class, Settings.class, About.class,
				PromoCode.class, Help.class, SettingsHeartRate.class, SettingsSocialNetworkAccounts.class,
				SettingsUserData.class, SettingsVoiceFeedback.class, History.class, HistoryDetails.class,
				HistoryHistory.class, HistoryMap.class, Map.class, SessionMap.class, SessionHistory.class,
				SessionCompass.class, ManualSession.class, AdditionalInfo.class, Geotag.class, SyncSessions.class,
				UploadSession.class, TwitterLoginActivity.class };
		for (Class<?> screen : screens) {
			Intent intent = new Intent(app, screen);
			// This activity gets a "URL" extra, here empty, and is the only one exempt from the
			// view count.
			if (screen == TwitterLoginActivity.class)
				intent.putExtra("URL", "");
			@SuppressWarnings("unchecked")
			Activity activity = Robolectric.buildActivity((Class<Activity>) screen, intent).setup().get();
			waitFor(() -> true);
			screenshot(activity, "screen-" + screen.getSimpleName());
			// A screen whose decor view holds five views or fewer fails with its class name in the
			// message.
			assertTrue(screen.getSimpleName() + " shows no controls",
					screen == TwitterLoginActivity.class || countViews(activity.getWindow().getDecorView()) > 5);
		}
	}
}
