/*
 * Drives the social accounts screen for a user whose stored GlobalUserId is 5, and reads the
 * tokens from the preferences file "dradatro5". It first opens the screen from Settings. It then
 * tries the Twitter sign-in with the server stopped, and again with it running. Next it follows
 * the authorize page's redirect back into the app as a VIEW intent. Finally it checks that
 * connecting and disconnecting Twitter and Facebook write and remove the stored tokens.
 */
package com.dradatro.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dradatro.android.AppTest;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.pro.R;
import com.dradatro.android.twitter.TwitterLoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.StandInServer;

/** The social accounts of a logged-in user: Twitter through its OAuth round trip, and Facebook. */
public class SocialTest extends AppTest {

	@Test
	public void twitterSignInStoresTokensAndDisconnectsAndFacebookButtonConnects() throws Exception {
		// The id must be stored before any screen is built, because the screens read it when they
		// start.
		app.getSharedPreferences("GlobalUserId", 0).edit().putLong("GlobalUserId", 5L).commit();
		SharedPreferences prefs = app.getSharedPreferences("dradatro5", 0);
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.findViewById(R.id.socialnetworkaccounts).performClick();
		SettingsSocialNetworkAccounts accounts = startNext(SettingsSocialNetworkAccounts.class);

		// with no network the request token fails: the login page opens on no address
		server.stop();
		// The finally block restarts the server even if the click throws. The field gets the new
		// instance, so later steps and tests reach a running server.
		try {
			accounts.findViewById(R.id.settings_linearlayout_twitter).performClick();
		} finally {
			server = StandInServer.start();
		}
		// The login WebView is the first child of the content view. Since the request token
		// failed, it has loaded no URL at all.
		assertNull(shadowOf((WebView) ((ViewGroup) startNext(TwitterLoginActivity.class).findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl());

		// Twitter: the login page opens the authorize URL; the browser follows it to the app's callback
		accounts.findViewById(R.id.settings_linearlayout_twitter).performClick();
		TwitterLoginActivity page = startNext(TwitterLoginActivity.class);
		String authorize = shadowOf((WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0)).getLastLoadedUrl();
		assertTrue(authorize, authorize.startsWith("http://twitter.com/oauth/authorize?oauth_token="));
		// Following redirects is turned off so that the 302 and its Location header can be read
		// rather than fetched.
		HttpURLConnection connection = (HttpURLConnection) new URL(authorize).openConnection();
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(connection.getHeaderField("Location")));
		// The package manager resolves the callback URI to this screen, so the redirect really
		// lands back in the app.
		assertEquals(SettingsSocialNetworkAccounts.class.getName(), app.getPackageManager().resolveActivity(callback, 0).activityInfo.name);

		// shown, then shown again as on the way back from another screen: one copy of the layout
		accounts = Robolectric.buildActivity(SettingsSocialNetworkAccounts.class, callback).setup().pause().resume().get();
		// A count of 1 shows that resuming does not inflate the layout a second time.
		assertEquals(1, ((ViewGroup) accounts.findViewById(R.id.main_content)).getChildCount());
		TextView status = accounts.findViewById(R.id.settings_textview_twitterstatus);
		assertEquals(app.getString(R.string.settings_socialnetworkaccounts_connectedwithtwitter), status.getText().toString());
		assertNotNull(prefs.getString("TW_ACCESS_TOKEN", null));
		// The secret kept in preferences must equal the one held by the application's Twitter
		// object.
		assertEquals(((DradatroApplication) app).getTwitter(accounts).getTokenSecret(), prefs.getString("TW_TOKEN_SECRET", null));
		screenshot(accounts, "social-twitter-connected");

		// A click on the row while connected disconnects: the label switches back and the access
		// token is removed.
		accounts.findViewById(R.id.settings_linearlayout_twitter).performClick();
		assertEquals(app.getString(R.string.settings_socialnetworkaccounts_connectwithtwitter), status.getText().toString());
		assertNull(prefs.getString("TW_ACCESS_TOKEN", null));

		// Facebook: shown for an e-mail login; signing in keeps the token for this user, signing out drops it
		View facebook = accounts.findViewById(R.id.settings_fbbutton);
		assertEquals(View.VISIBLE, facebook.getVisibility());
		facebook.performClick();
		assertEquals(((DradatroApplication) app).getFacebook(accounts).getAccessToken(), prefs.getString("FB_ACCESS_TOKEN", null));
		// The equality check above would also pass if both tokens were null, so this check rules
		// that out.
		assertNotNull(prefs.getString("FB_ACCESS_TOKEN", null));
		// A second click signs out.
		facebook.performClick();
		assertNull(prefs.getString("FB_ACCESS_TOKEN", null));
	}
}
