/*
 * Drives the Login, SettingsUserData, PromoCode, ManualSession and Settings activities under
 * Robolectric against AppTest's server. It checks what ends up in GlobalSettings, the per-user
 * SharedPreferences and the server's own records. Network work finishes asynchronously, so
 * dialogAfter runs a UI step and waits for the next real AlertDialog, and waitFor polls for
 * started activities, files or preferences. account creates server accounts beforehand; logIn,
 * register and redeem fill in the forms and press their buttons.
 */
package com.dradatro.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.dradatro.android.AppTest;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.Dialogs;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.pro.R;
import com.dradatro.util.ComputationUtil;

import java.io.File;
import java.time.Instant;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StandInServer;

/** The account jobs: e-mail login, registration, Facebook login, promotion codes, and their refusals. */
public class AccountTest extends AppTest {

	/**
	 * Unlike Runnable, this lets the lambdas given to dialogAfter throw checked exceptions.
	 */
	private interface Step {
		void run() throws Exception;
	}

	@Test
	public void emailLoginStoresUserAndImportsSessionsRecordedWithoutAccount() throws Exception {
		// The account exists on the server before the app has ever logged in.
		StandInServer.Account account = account("ada.j2@example.org", "secret42");
		// a session entered by hand before logging in goes to user -1, as after "later"
		SessionManager.getInstance().switchDataFile(-1, app);
		// A 30-minute, 5000 m session is saved into the file of user -1.
		ManualSession manual = Robolectric.buildActivity(ManualSession.class).setup().get();
		((EditText) manual.findViewById(R.id.edittext_duration_m)).setText("30");
		((EditText) manual.findViewById(R.id.edittext_distance)).setText("5000");
		manual.findViewById(R.id.button_save).performClick();
		// Clears what ManualSession started, so that later checks see only what the login starts.
		shadowOf(app).clearNextStartedActivities();

		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// Spaces around the e-mail address do not stop the login. The offer names one session to
		// import.
		AlertDialog offer = dialogAfter(() -> logIn(login, " ada.j2@example.org ", "secret42"));
		assertEquals(app.getString(R.string.import_database, 1), message(offer));
		// the screens that follow the login hold the new user's file open meanwhile
		SessionManager.getInstance().switchDataFile((int) account.id, app);
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The import is finished once the -1 user's database file has been removed.
		waitFor(() -> !new File(app.getFilesDir(), "db-1").exists());

		GlobalSettings settings = GlobalSettings.getInstance(app);
		assertEquals(account.id, settings.getUserId());
		assertEquals("Ada", settings.getUserData().getFirstName());
		// The server profile gives height as the string "1.65" in metres; it is stored as a float.
		assertEquals(1.65f, settings.getUserData().getHeight(), 0.001f);
		// Each user's preferences file is "dradatro" followed by the user id.
		SharedPreferences prefs = app.getSharedPreferences("dradatro" + account.id, 0);
		assertEquals("ada.j2@example.org", prefs.getString("EMail", null));
		assertEquals("secret42", prefs.getString("Password", null));
		assertEquals("Lovelace", prefs.getString("LastName", null));
		SessionManager.getInstance().switchDataFile((int) account.id, app);
		// The imported session, with its 5000 m, now sits in the new user's file.
		assertEquals(5000, SessionManager.getInstance().getSessions().get(0).getDistance());
		screenshot(startNext(SessionTraining.class), "account-login-training");
	}

	@Test
	public void registerThroughUserDataThenLogsIn() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.new_user).performClick();
		// Checking new_user switches the login button's text to the register label.
		assertEquals(app.getString(R.string.register), ((TextView) login.findViewById(R.id.login)).getText().toString());
		// 6 characters or more, letters only, are taken
		((EditText) login.findViewById(R.id.re_password)).setText("birchwood");
		logIn(login, "grace.j3@example.org", "birchwood");

		// Login opens SettingsUserData for a result with request code 1 before anything reaches
		// the server.
		ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		shadowOf(app).clearNextStartedActivities();
		// Built from the very intent Login sent, so the screen sees the registration data.
		SettingsUserData userData = Robolectric.buildActivity(SettingsUserData.class, request.intent).setup().get();
		((EditText) userData.findViewById(R.id.first_name)).setText("Grace");
		((EditText) userData.findViewById(R.id.last_name)).setText("Hopper");
		userData.findViewById(R.id.female).performClick();
		((EditText) userData.findViewById(R.id.height)).setText("170");
		((EditText) userData.findViewById(R.id.weight)).setText("60");
		userData.findViewById(R.id.save).performClick();
		assertTrue(userData.isFinishing());

		// Handing the user data result back to Login is what sends the registration to the server.
		AlertDialog registered = dialogAfter(() -> shadowOf(login).receiveResult(request.intent, shadowOf(userData).getResultCode(), shadowOf(userData).getResultIntent()));
		assertEquals(app.getString(R.string.user_register_success), message(registered));
		StandInServer.Account account = server.getAccounts().stream().filter(a -> "grace.j3@example.org".equals(a.email)).findFirst().get();
		assertEquals("Hopper", account.profile.get("lastName"));
		assertEquals("F", account.profile.get("gender"));
		// The 170 cm typed in reaches the server as 1.70 m.
		assertEquals(1.70, (Double) account.profile.get("height"), 0.001);
		assertEquals(60.0, (Double) account.profile.get("weight"), 0.001);

		// Confirming the dialog logs the new account in and starts the next screen.
		registered.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(account.id, GlobalSettings.getInstance(app).getUserId());
		assertEquals("Grace", GlobalSettings.getInstance(app).getUserData().getFirstName());
		startNext(SessionTraining.class);
	}

	@Test
	public void facebookLoginSendsTheTokenAndStoresIt() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.login_fbbutton).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

		String token = ((DradatroApplication) app).getFacebook(login).getAccessToken();
		// The server's token begins with the account's fbUser and a dot, which is how the account
		// is found.
		StandInServer.Account account = server.getAccounts().stream().filter(a -> token.startsWith(a.fbUser + ".")).findFirst().get();
		GlobalSettings settings = GlobalSettings.getInstance(app);
		assertEquals(account.id, settings.getUserId());
		// Login type 2 marks this path, as against e-mail login.
		assertEquals(2, settings.getLoginCredentials().getLoginType());
		assertEquals(token, app.getSharedPreferences("dradatro" + account.id, 0).getString("FB_ACCESS_TOKEN", null));
		startNext(SessionTraining.class);

		// logged out, the same Facebook user signs in to the same account
		Robolectric.buildActivity(Settings.class).setup().get().findViewById(R.id.logout).performClick();
		// Logging out leads back to Login.
		login = startNext(Login.class);
		login.findViewById(R.id.login_fbbutton).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(account.id, GlobalSettings.getInstance(app).getUserId());
	}

	@Test
	public void promoCodeRedeemedStoredAndListed() throws Exception {
		PromoCode promo = Robolectric.buildActivity(PromoCode.class).setup().get();
		// The code is typed in lower case.
		AlertDialog done = dialogAfter(() -> redeem(promo, "geotag2030"));
		assertEquals(app.getString(R.string.promocode_successful), message(done));

		SharedPreferences prefs = app.getSharedPreferences("dradatro", 0);
		assertTrue(prefs.getBoolean("features.geoTagging.enabled", false));
		// Only the redeemed feature is stored; others get no keys at all.
		assertFalse(prefs.contains("features.noAds.enabled"));
		long validTo = prefs.getLong("features.geoTagging.validTo", 0);
		// validTo is the last millisecond before the server's expiry instant.
		assertEquals(Instant.parse("2031-01-01T00:00:00Z").toEpochMilli() - 1, validTo);
		assertEquals("* Geotagging (valid until " + ComputationUtil.formatDate(new Date(validTo)) + ")\n",
				((TextView) promo.findViewById(R.id.tvPromoActiveFeatures)).getText().toString());
		// The server recorded the code in upper case, so it is upper-cased before sending.
		assertTrue(server.getRedemptions().stream().anyMatch(r -> "GEOTAG2030".equals(r.get("code"))));
		screenshot(promo, "account-promocode");
	}

	@Test
	public void loginChecksAndRefusedPasswordShowTheirErrors() throws Exception {
		account("alan.j2@example.org", "enigma39");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		// A missing @ is caught locally, before any request.
		assertEquals(app.getString(R.string.invalid_email), message(dialogAfter(() -> logIn(login, "alan.example.org", "enigma39"))));
		// A four-character password gets this message from the local check.
		assertEquals(app.getString(R.string.provide_email_and_password), message(dialogAfter(() -> logIn(login, "alan.j2@example.org", "enig"))));
		// A wrong password is refused by the server.
		assertEquals(app.getString(R.string.invalid_user_or_password), message(dialogAfter(() -> logIn(login, "alan.j2@example.org", "enigma40"))));
		// After all three refusals no user is logged in and no screen has started.
		assertEquals(-1, GlobalSettings.getInstance(app).getUserId());
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void registerChecksAndServerRefusalsShowTheirErrors() throws Exception {
		account("taken.j3@example.org", "taken123");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.findViewById(R.id.new_user).performClick();
		// Differing passwords and passwords under six characters are caught locally, in that order
		// of checks.
		assertEquals(app.getString(R.string.passwords_differ), message(dialogAfter(() -> register(login, "new.j3@example.org", "abc123", "abc124"))));
		assertEquals(app.getString(R.string.passwords_length), message(dialogAfter(() -> register(login, "new.j3@example.org", "abc12", "abc12"))));
		// the server's refusals come back after the user data screen
		String[][] refused = { { "taken.j3@example.org", "taken123", app.getString(R.string.user_already_exists) },
				{ "new j3@example.org", "abc123", app.getString(R.string.user_register_failed) } };
		for (String[] r : refused) {
			// Server refusals surface only once the user data screen returns. receiveResult passes
			// result code 1 with no data.
			register(login, r[0], r[1], r[1]);
			ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
			assertEquals(r[2], message(dialogAfter(() -> shadowOf(login).receiveResult(request.intent, 1, null))));
			// After a refusal the form stays in registration mode, ready for another try.
			assertTrue("back in registration mode", ((android.widget.CheckBox) login.findViewById(R.id.new_user)).isChecked());
		}
		// Neither refused registration left an account on the server.
		assertFalse(server.getAccounts().stream().anyMatch(a -> a.email != null && a.email.startsWith("new")));
	}

	@Test
	public void wrongAuthTokenRefusedAndEachStatusShowsItsMessage() throws Exception {
		account("grace.token@example.org", "token123");
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		String secret = GlobalSettings.appSecret;
		try {
			// appSecret is static, so a wrong value makes the login fail, and the finally block
			// restores it for the retry and later tests.
			GlobalSettings.appSecret = "not-the-app-secret";
			assertEquals(app.getString(R.string.user_login_failed), message(dialogAfter(() -> logIn(login, "grace.token@example.org", "token123"))));
		} finally {
			GlobalSettings.appSecret = secret;
		}
		assertEquals(-1, GlobalSettings.getInstance(app).getUserId());
		// The same credentials succeed once the secret is correct again.
		logIn(login, "grace.token@example.org", "token123");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertTrue(GlobalSettings.getInstance(app).isUserLoggedIn());

		// statuses the stand-in gives only on failures that cannot be made here
		int[] codes = { 0, -1, 401, 450, 461, 500 };
		int[] messages = { R.string.network_error, R.string.network_error, R.string.not_logged_in, R.string.user_login_failed,
				R.string.passwords_length, R.string.app_internal_error };
		for (int i = 0; i < codes.length; i++) {
			// showError maps each status to a message: 0 and -1 to a network error, 401 to not
			// logged in, 450 to login failed, 461 to password length, 500 to an internal error.
			Dialogs.showError(login, codes[i]);
			assertEquals(app.getString(messages[i]), message(ShadowAlertDialog.getLatestAlertDialog()));
		}
	}

	@Test
	public void promoCodeRefusalsShowTheirMessages() throws Exception {
		PromoCode promo = Robolectric.buildActivity(PromoCode.class).setup().get();
		assertEquals(app.getString(R.string.promocode_unknown), message(dialogAfter(() -> redeem(promo, "NOSUCHCODE"))));
		assertEquals(app.getString(R.string.promocode_successful), message(dialogAfter(() -> redeem(promo, "NOADS2030"))));
		// The same code in lower case counts as already used, so codes match regardless of case.
		assertEquals(app.getString(R.string.promocode_used), message(dialogAfter(() -> redeem(promo, "noads2030"))));
		assertEquals(app.getString(R.string.promocode_failure), message(dialogAfter(() -> redeem(promo, "EXPIRED2010"))));
		// The refused codes left no voiceFeedback feature behind.
		assertFalse(app.getSharedPreferences("dradatro", 0).contains("features.voiceFeedback.enabled"));

		// left while the code is checked: the screen closes; the answer is stored and shows no dialog on it
		ActivityController<PromoCode> left = Robolectric.buildActivity(PromoCode.class).setup();
		redeem(left.get(), "HEARTRATE2030");
		// The dialog shown while the code is checked.
		AlertDialog checking = ShadowAlertDialog.getLatestAlertDialog();
		// Pausing the screen closes the checking dialog.
		left.pause();
		assertFalse(checking.isShowing());
		// The answer is still stored after the screen has gone.
		waitFor(() -> app.getSharedPreferences("dradatro", 0).getBoolean("features.heartRate.enabled", false));
		// No new dialog appeared for the answer.
		assertSame(checking, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** An account made on the server beforehand, as another device would. */
	private static StandInServer.Account account(String email, String password) throws Exception {
		// The profile uses the server's format: height as a string in metres, and birthday as
		// negative epoch milliseconds.
		return accountOnServer(email, password, "{\"firstName\":\"Ada\",\"lastName\":\"Lovelace\","
				+ "\"gender\":\"F\",\"height\":\"1.65\",\"weight\":\"58\",\"birthday\":-4000000000000,\"countryCode\":\"GB\"}");
	}

	private static void logIn(Login login, String email, String password) {
		((EditText) login.findViewById(R.id.e_mail)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	private static void register(Login login, String email, String password, String repeated) {
		((EditText) login.findViewById(R.id.re_password)).setText(repeated);
		logIn(login, email, password);
	}

	private static void redeem(PromoCode promo, String code) {
		((EditText) promo.findViewById(R.id.edittext_promocode)).setText(code);
		promo.findViewById(R.id.button_submit_promocode).performClick();
	}

	/** Runs the step, then waits for the next dialog other than a progress dialog. */
	private static AlertDialog dialogAfter(Step step) throws Exception {
		// The earlier latest dialog is remembered, so an old dialog is never taken as the answer.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		step.run();
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so progress dialogs are skipped explicitly, and
			// only a dialog that is showing counts.
			return latest != null && latest != before && !(latest instanceof ProgressDialog) && latest.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
