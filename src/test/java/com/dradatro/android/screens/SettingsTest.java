package com.dradatro.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradatro.android.AppTest;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.User;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.pro.R;
import com.dradatro.android.service.IVoiceService;
import com.dradatro.android.service.VoiceTracker;
import com.dradatro.android.service.VoiceTrackerTest;
import com.dradatro.net.HttpCallback;
import com.dradatro.net.ws.LoginListener;
import com.dradatro.net.ws.WebService;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import stubserver.StandInServer;

/** The settings jobs: the options, logout and login, exit, About and Help; the profile; voice feedback. */
public class SettingsTest extends AppTest {

	/**
	 * Read when the instance is built, so before a test body runs; JUnit builds one instance per
	 * test, so this is the zone that test started with.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	/**
	 * Runs after every test, so the Honolulu zone set by the profile test cannot move the dates
	 * computed by later tests in the same JVM.
	 */
	@After
	public void restoreTimeZone() {
		TimeZone.setDefault(zone);
	}

	/**
	 * The same password registers the account and is typed at every login, so logging in again
	 * after logout matches the account.
	 */
	private static final String PASSWORD = "orbit1992";

	/**
	 * Sets every option once, checks the stored values, logs out and in again, and expects the
	 * screen to show the same choices read back from that user's file.
	 */
	@Test
	public void optionsStoredPerUserAndShownAgainAfterLogoutAndLogin() throws Exception {
		StandInServer.Account account = loggedIn("mae.j18@example.org");
		Settings settings = openSettings();
		settings.findViewById(R.id.sport_type).performClick();
		// The label is read before the click so it can be compared with the preview after the
		// second login.
		String sport = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[2].toString();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		settings.findViewById(R.id.unit_system).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// Clicking this row turns online mode off; this also clears AltitudeService, which is
		// checked among the false keys below.
		settings.findViewById(R.id.online_back).performClick();
		settings.findViewById(R.id.auto_upload).performClick();
		settings.findViewById(R.id.linearlayout_countdown).performClick();
		settings.findViewById(R.id.chkGeoTaggingPause).performClick();
		settings.findViewById(R.id.llGeoTaggingNotice).performClick();

		// Options live in a file named after the account id, so they survive logout.
		SharedPreferences prefs = app.getSharedPreferences("dradatro" + account.id, 0);
		assertTrue(prefs.getInt("SportType", -1) >= 0);
		// Picking item index 1 is expected to store 2.
		assertEquals(2, prefs.getInt("UnitSystem", 1));
		// The default true makes a missing key fail, so each key must have been written false by
		// its click.
		for (String key : new String[] { "Online", "AltitudeService", "AutoUpload", "CountdownOnStart", "GeoTaggingPause", "GeoTaggingNotice" })
			assertFalse(key, prefs.getBoolean(key, true));

		settings.findViewById(R.id.about).performClick();
		assertEquals("Dradatro Pro version 1.0", text(startNext(About.class), R.id.txtAppVersion));
		settings.findViewById(R.id.help).performClick();
		assertTrue(shows(startNext(Help.class).getWindow().getDecorView(), app.getString(R.string.help_intro)));

		settings.findViewById(R.id.logout).performClick();
		// Peeked rather than taken, so startNext on the next line still gets this Login intent.
		assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		logIn(startNext(Login.class), "mae.j18@example.org");
		settings = openSettings();
		// The same id proves the options shown next come from this user's file, not from defaults.
		assertEquals(account.id, GlobalSettings.getInstance(app).getUserId());
		assertEquals(sport, text(settings, R.id.sport_type_preview));
		assertEquals(app.getResources().getStringArray(R.array.settings_unit_systems)[1], text(settings, R.id.unit_system_preview));
		assertEquals(app.getString(R.string.gps), text(settings, R.id.altitude_service_preview));
		assertEquals(app.getString(R.string.settings_logout), text(settings, R.id.logout_text));
		for (int id : new int[] { R.id.online, R.id.auto_upload, R.id.checkbox_countdown, R.id.chkGeoTaggingPause, R.id.chkGeoTaggingNotice })
			assertFalse(((CheckBox) settings.findViewById(id)).isChecked());
		screenshot(settings, "settings-options");

		// Exit goes to the home screen, stops the voice service and kills the app's own process,
		// which Robolectric only records.
		settings.findViewById(R.id.exit).performClick();
		assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
		assertEquals(VoiceTracker.class.getName(), lastStoppedService());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	/**
	 * Edits the profile in feet and pounds, then checks that the server receives metric values and
	 * the screen shows the chosen units again.
	 */
	@Test
	public void profileEditedInFeetAndPoundsStoredAndUploaded() throws Exception {
		// ten hours behind UTC, where the birthday is kept
		TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Honolulu"));
		StandInServer.Account account = loggedIn("mae.j19@example.org");
		Settings settings = openSettings();
		settings.findViewById(R.id.user_data).performClick();
		// Settings opens the profile for a result with request code 1, and the profile is built
		// from that same intent.
		ShadowActivity.IntentForResult request = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(1, request.requestCode);
		SettingsUserData profile = Robolectric.buildActivity(SettingsUserData.class, request.intent).setup().get();
		assertEquals("Nan", text(profile, R.id.first_name));
		// The registered birthday is kept at UTC midnight; ten hours behind, local time would fall
		// on the day before, yet the preview shows the registered day.
		assertEquals("1.7.1980", text(profile, R.id.birthday_preview));

		pickBirthday(profile, 1956, Calendar.OCTOBER, 17);
		((Spinner) profile.findViewById(R.id.country_spinner)).setSelection(
				Arrays.asList(app.getResources().getStringArray(R.array.countries_short)).indexOf("US"));
		// null means no refusal dialog appeared.
		assertNull(save(profile, "Mae", "Jemison", "5.75", false, "130", false));
		assertEquals(1, shadowOf(profile).getResultCode());
		// Hands the profile's result back to Settings the way the system would, which starts the
		// upload.
		shadowOf(settings).receiveResult(request.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
		waitFor(() -> "Mae".equals(account.profile.get("firstName")));
		assertEquals("Jemison", account.profile.get("lastName"));
		assertEquals("F", account.profile.get("gender"));
		assertEquals("US", account.profile.get("countryCode"));
		// The server stores metres and kilograms: 5.75 / 3.28084 gives about 1.7526 m, and 130 /
		// 2.2046 gives about 58.97 kg.
		assertEquals(5.75 / 3.28084, (Double) account.profile.get("height"), 0.001);
		assertEquals(130 / 2.2046, (Double) account.profile.get("weight"), 0.01);
		// The birthday travels as epoch milliseconds whose UTC date is the picked day, whatever
		// the default zone is.
		assertEquals(LocalDate.of(1956, 10, 17), Instant.ofEpochMilli((Long) account.profile.get("birthday")).atZone(ZoneOffset.UTC).toLocalDate());
		SharedPreferences prefs = app.getSharedPreferences("dradatro" + account.id, 0);
		// False means feet and pounds were chosen; the true default makes a missing key fail.
		assertFalse(prefs.getBoolean("HeightCm", true));
		assertFalse(prefs.getBoolean("WeightKg", true));
		assertEquals(1956, prefs.getInt("Year", 0));

		// Opened again without an intent, the screen converts the stored metric values back, for
		// example 1.7526 m * 3.28084 = 5.75 ft.
		profile = Robolectric.buildActivity(SettingsUserData.class).setup().get();
		assertEquals(5.75f, Float.parseFloat(text(profile, R.id.height)), 0.001f);
		assertEquals(130f, Float.parseFloat(text(profile, R.id.weight)), 0.01f);
		assertEquals("17.10.1956", text(profile, R.id.birthday_preview));
		screenshot(profile, "settings-profile");

		// a login the server refuses reaches the upload's caller
		List<Integer> refused = Collections.synchronizedList(new ArrayList<>());
		// Error statuses are negated so one list can tell onError from onSuccess.
		WebService.uploadUserData(new LoginCredentials("mae.j19@example.org", "wrong1992"), GlobalSettings.getInstance(app).getUserData(), new HttpCallback() {
			public void onSuccess(int status, String response, Hashtable<String, String> headers) {
				refused.add(status);
			}

			public void onError(int status, Exception e, String response, Hashtable<String, String> headers) {
				refused.add(-status);
			}
		});
		waitFor(() -> !refused.isEmpty());
		// -402 means onError was called with status 402.
		assertEquals("invalid credentials", -402, (int) refused.get(0));
	}

	/**
	 * Checks that the voice options are stored and shown again, and that each sample icon plays
	 * its clip sequence through the service.
	 */
	@Test
	public void voiceFeedbackOptionsStoredAndSamplesPlayTheirClips() throws Exception {
		// The service is created and its binder registered before the screen opens, so the
		// screen's bind reaches it.
		ServiceController<VoiceTracker> voice = voiceTracker();
		// Collects the names of the clips the app plays, in order.
		List<String> played = VoiceTrackerTest.recordClips(app);
		ActivityController<Settings> settingsController = Robolectric.buildActivity(Settings.class).setup();
		settingsController.get().findViewById(R.id.voice_modus).performClick();
		SettingsVoiceFeedback screen = startNext(SettingsVoiceFeedback.class);
		// The screen asks for the service to be started; the starts are delivered here by hand.
		deliverStarts(voice);

		// the pro build has the voice feature: the switch turns off without the Market offer
		screen.findViewById(R.id.chk_voice_feedback_enabled).performClick();
		// No dialog of any kind was shown.
		assertNull(ShadowDialog.getLatestDialog());
		// Index 0 is the master switch, which was already clicked above, so the loop starts at 1.
		int[] toggled = { R.id.chk_voice_feedback_enabled, R.id.chk_time_enabled, R.id.chk_distance_enabled, R.id.chk_sound_on_distance,
				R.id.chk_say_time, R.id.chk_say_distance, R.id.chk_say_pace, R.id.chk_say_speed, R.id.chk_say_calories, R.id.chk_say_system_events };
		for (int i = 1; i < toggled.length; i++)
			screen.findViewById(toggled[i]).performClick();
		((SeekBar) screen.findViewById(R.id.sb_time_interval)).setProgress(9);
		((SeekBar) screen.findViewById(R.id.sb_distance_interval)).setProgress(4);
		// Done saves the options and closes the screen.
		screen.findViewById(R.id.button_done).performClick();
		assertTrue(screen.isFinishing());

		// Nobody is logged in, so the options go to the "dradatro-1" file.
		SharedPreferences prefs = app.getSharedPreferences("dradatro-1", 0);
		String[] keys = { "vf_enabled", "vf_time_enabled", "vf_distance_enabled", "vf_sound_on_distance", "vf_say_time", "vf_say_distance",
				"vf_say_pace", "vf_say_speed", "vf_say_calories", "vf_say_system_events" };
		// Each box was clicked once, so every stored value is the opposite of its default;
		// getBoolean's default is the opposite too, so a missing key fails.
		boolean[] stored = { false, true, false, true, false, false, true, true, true, false };
		for (int i = 0; i < keys.length; i++)
			assertEquals(keys[i], stored[i], prefs.getBoolean(keys[i], !stored[i]));
		// SeekBar progress 9 is stored as 10 and progress 4 as 5, so the stored interval is
		// progress plus one.
		assertEquals(10, prefs.getInt("vf_time_interval", 0));
		assertEquals(5, prefs.getInt("vf_distance_interval", 0));
		// Settings refreshes its previews on resume, so pausing and resuming shows the new voice
		// mode.
		settingsController.pause().resume();
		assertEquals(app.getString(R.string.settings_voice_modus_off), text(settingsController.get(), R.id.voice_modus_preview));

		settingsController.get().findViewById(R.id.voice_modus).performClick();
		screen = startNext(SettingsVoiceFeedback.class);
		deliverStarts(voice);
		// All ten boxes, master included, now come back checked as they were stored.
		for (int i = 0; i < toggled.length; i++)
			assertEquals(keys[i], stored[i], ((CheckBox) screen.findViewById(toggled[i])).isChecked());
		assertEquals("10 min", text(screen, R.id.tv_time_interval));
		assertEquals("5 km", text(screen, R.id.tv_distance_interval));
		screenshot(screen, "settings-voice-feedback");

		// The binder's interface lets the test poll whether the service is still speaking.
		IVoiceService service = IVoiceService.Stub.asInterface(voice.get().onBind(null));
		// Each pair is a sample icon and the space-separated clip names it must play.
		Object[][] samples = {
				{ R.id.ImageView_sound, "beep" },
				{ R.id.ImageView_distance, "distance num_020 kilometers" },
				{ R.id.ImageView_duration, "duration num_002 hours num_005 minutes num_020 seconds" },
				{ R.id.ImageView_pace, "pace num_003 minutes num_025 seconds" },
				{ R.id.ImageView_speed, "speed num_008 point num_005 kph" },
				{ R.id.ImageView_calories, "num_005 hundred num_040 kcal" } };
		for (Object[] sample : samples) {
			played.clear();
			screen.findViewById((Integer) sample[0]).performClick();
			// The word count is the expected clip count; the pace sample has 5.
			int clips = ((String) sample[1]).split(" ").length;
			// Waiting for the count and for the service to finish keeps a late clip from landing
			// in the next sample's list.
			waitFor(() -> played.size() == clips && !service.isVoiceFeedbackInProgress());
			assertEquals(sample[1], String.join(" ", played));
		}
		// Destroyed so the service does not outlive the test.
		voice.destroy();
	}

	/**
	 * Each save is refused until all fields are within the limits, and a refused save writes
	 * nothing.
	 */
	@Test
	public void profileRefusesNamesHeightWeightAndAgeOutsideItsLimitsInBothUnits() throws Exception {
		SettingsUserData profile = Robolectric.buildActivity(SettingsUserData.class).setup().get();
		// A first name of only a space counts as missing.
		assertEquals(app.getString(R.string.name_required), save(profile, " ", "Jemison", "170", true, "60", true));
		String height = app.getString(R.string.wrong_height), weight = app.getString(R.string.wrong_weight);
		// 119.9 and 220.1 cm lie just outside 120 to 220 cm.
		assertEquals(String.format(height, "120 cm", "220 cm"), save(profile, "Mae", "Jemison", "119.9", true, "60", true));
		assertEquals(String.format(height, "120 cm", "220 cm"), save(profile, "Mae", "Jemison", "220.1", true, "60", true));
		// The feet limits are the same heights: 120 / 30.48 is about 3.937, shown as 3.94, and 220
		// / 30.48 is about 7.218, shown as 7.22.
		assertEquals(String.format(height, "3.94 ft", "7.22 ft"), save(profile, "Mae", "Jemison", "3.9", false, "60", true));
		assertEquals(String.format(height, "3.94 ft", "7.22 ft"), save(profile, "Mae", "Jemison", "7.3", false, "60", true));
		assertEquals(String.format(weight, "30 kg", "250 kg"), save(profile, "Mae", "Jemison", "170", true, "29.9", true));
		assertEquals(String.format(weight, "30 kg", "250 kg"), save(profile, "Mae", "Jemison", "170", true, "250.1", true));
		// 30 kg is about 66.1 lb, shown as 67, so 66 lb is refused; 250 kg is about 551.2 lb, so
		// 552 is refused.
		assertEquals(String.format(weight, "67 lb", "551 lb"), save(profile, "Mae", "Jemison", "170", true, "66", false));
		assertEquals(String.format(weight, "67 lb", "551 lb"), save(profile, "Mae", "Jemison", "170", true, "552", false));
		// an empty field is out of the limits too
		assertEquals(String.format(height, "120 cm", "220 cm"), save(profile, "Mae", "Jemison", "", true, "60", true));
		// An empty weight gets the weight refusal, the same as an empty height.
		assertEquals(String.format(weight, "30 kg", "250 kg"), save(profile, "Mae", "Jemison", "170", true, "", true));
		// Today's date in UTC, 13 years back and one day on, is a birthday one day short of age
		// 13.
		Calendar thirteen = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		thirteen.add(Calendar.YEAR, -13);
		thirteen.add(Calendar.DAY_OF_MONTH, 1);
		pickBirthday(profile, thirteen.get(Calendar.YEAR), thirteen.get(Calendar.MONTH), thirteen.get(Calendar.DAY_OF_MONTH));
		// Height 220 and weight 250 are the upper limits and pass, so only the birthday is
		// refused; the message is formatted with 13.
		assertEquals(app.getString(R.string.wrong_birthday, 13), save(profile, "Mae", "Jemison", "220", true, "250", true));
		// A refused save leaves the screen open and stores no first name.
		assertFalse(profile.isFinishing());
		assertFalse(app.getSharedPreferences("dradatro-1", 0).contains("FirstName"));

		// the limits themselves pass: 13 years old today, 120 cm in feet, 67 lb
		thirteen.add(Calendar.DAY_OF_MONTH, -1);
		pickBirthday(profile, thirteen.get(Calendar.YEAR), thirteen.get(Calendar.MONTH), thirteen.get(Calendar.DAY_OF_MONTH));
		// 3.9370081 ft * 0.3048 is 1.2000 m, exactly the lower limit, and 67 lb is about 30.39 kg.
		assertNull(save(profile, "Mae", "Jemison", "3.9370081", false, "67", false));
		assertTrue(profile.isFinishing());
		User user = GlobalSettings.getInstance(app).getUserData();
		// Height is stored in metres whichever unit was typed.
		assertEquals(1.20f, user.getHeight(), 0.001f);
		assertEquals(67 / 2.2046f, user.getWeight(), 0.01f);
		assertEquals(thirteen.get(Calendar.YEAR), app.getSharedPreferences("dradatro-1", 0).getInt("Year", 0));
	}

	/**
	 * Online mode lets the altitude service be chosen freely; offline mode forces GPS.
	 */
	@Test
	public void onlineModeSetsTheAltitudeServiceAndOfflineKeepsGps() throws Exception {
		ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class).setup();
		Settings settings = controller.get();
		GlobalSettings global = GlobalSettings.getInstance(app);
		// A fresh install is online and uses the online altitude service.
		assertEquals(app.getString(R.string.online), text(settings, R.id.altitude_service_preview));
		// online mode may still measure altitude by GPS
		altitudeService(settings, 0);
		// The preview is refreshed on resume, so pausing and resuming shows the new choice.
		controller.pause().resume();
		assertEquals(app.getString(R.string.gps), text(settings, R.id.altitude_service_preview));
		assertTrue(global.isOnlineModus());

		// offline turns the online service off, and a later choice of it is undone on return
		settings.findViewById(R.id.online).performClick();
		// Going offline switches the online altitude service off at once.
		assertFalse(global.isUseOnlineAltitudeService());
		// Item 1 switches it on in GlobalSettings straight away; only the next resume undoes it.
		altitudeService(settings, 1);
		assertTrue(global.isUseOnlineAltitudeService());
		controller.pause().resume();
		assertEquals(app.getString(R.string.gps), text(settings, R.id.altitude_service_preview));
		// The undo on resume is also written to the file, not only shown.
		assertFalse(app.getSharedPreferences("dradatro-1", 0).getBoolean("AltitudeService", true));

		// back online, the online service comes with it
		settings.findViewById(R.id.online_back).performClick();
		// The online_back row checks the same box that R.id.online shows.
		assertTrue(((CheckBox) settings.findViewById(R.id.online)).isChecked());
		assertTrue(global.isUseOnlineAltitudeService());
		assertEquals(app.getString(R.string.online), text(settings, R.id.altitude_service_preview));
	}

	/**
	 * Logout clears identity and credentials but keeps the user's options and profile in that
	 * user's file.
	 */
	@Test
	public void logoutForgetsUserAndCredentialsButKeepsTheUsersSettings() throws Exception {
		StandInServer.Account account = loggedIn("mae.logout@example.org");
		Settings settings = openSettings();
		settings.findViewById(R.id.unit_system).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		settings.findViewById(R.id.logout).performClick();

		GlobalSettings global = GlobalSettings.getInstance(app);
		// -1 marks no user; the default 0 makes a missing key fail.
		assertEquals(-1, app.getSharedPreferences("GlobalUserId", 0).getLong("GlobalUserId", 0));
		assertFalse(global.isUserLoggedIn());
		assertNull(global.getLoginCredentials());
		assertNull(global.getUserData());
		assertNull(((DradatroApplication) app).getLoginCredentials());
		// The Facebook session is ended too.
		assertFalse(((DradatroApplication) app).getFacebook(settings).isSessionValid());
		SharedPreferences prefs = app.getSharedPreferences("dradatro" + account.id, 0);
		// The credentials are blanked to empty strings, and the null default would catch a removed
		// key.
		assertEquals("", prefs.getString("Password", null));
		assertEquals("", prefs.getString("EMail", null));
		// The unit choice and profile made before logout remain.
		assertEquals(2, prefs.getInt("UnitSystem", 1));
		assertEquals("Nan", prefs.getString("FirstName", null));
		// Takes the Login start that logout queued.
		startNext(Login.class);

		// logged out, the row offers login and the account screens are refused
		settings = Robolectric.buildActivity(Settings.class).setup().get();
		// While logged out, the logout row reads as login.
		assertEquals(app.getString(R.string.settings_login), text(settings, R.id.logout_text));
		for (int id : new int[] { R.id.user_data, R.id.socialnetworkaccounts }) {
			settings.findViewById(id).performClick();
			assertEquals(app.getString(R.string.not_logged_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		}
		// Neither refused row started an activity.
		assertNull(shadowOf(app).peekNextStartedActivity());
		settings.findViewById(R.id.logout).performClick();
		// While logged out, the same row leads to Login.
		startNext(Login.class);
	}

	/** An account registered through the app's web service, then logged in on the Login screen. */
	private StandInServer.Account loggedIn(String email) throws Exception {
		// the launcher sets up the settings (and with them the app secret) before any request
		GlobalSettings.getInstance(app);
		// These are the profile values the tests later read back, such as the first name and
		// gender F.
		User user = new User();
		user.setFirstName("Nan");
		user.setLastName("Jemison");
		user.setGender("F");
		user.setHeight(1.70f);
		user.setWeight(62f);
		user.setCountryCode("AT");
		// The birthday is built in UTC so its stored instant is UTC midnight.
		user.setBirthday(new Calendar.Builder().setTimeZone(TimeZone.getTimeZone("UTC")).setDate(1980, Calendar.JULY, 1).build().getTime());
		// The listener is called on another thread, hence the synchronized list.
		List<Object> result = Collections.synchronizedList(new ArrayList<>());
		WebService.registerUser(new LoginCredentials(email, PASSWORD), user, new LoginListener() {
			public void onSuccess(User registered) {
				result.add(registered);
			}

			public void onError(int httpStatus, String response) {
				result.add(httpStatus);
			}
		});
		waitFor(() -> !result.isEmpty());
		// The failure message shows an error status if registration was refused.
		assertTrue("registered: " + result, result.get(0) instanceof User);
		logIn(Robolectric.buildActivity(Login.class).setup().get(), email);
		// get() throws if the server holds no account for this email.
		return server.getAccounts().stream().filter(a -> email.equals(a.email)).findFirst().get();
	}

	/**
	 * Types the email and shared password, then waits until the app starts its next activity,
	 * which is how a finished login shows here.
	 */
	private void logIn(Login login, String email) throws Exception {
		((EditText) login.findViewById(R.id.e_mail)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.login).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
	}

	/** From the training screen that login leads to, through the bottom menu. */
	private Settings openSettings() {
		// Login has already queued the training screen, so it is taken here.
		startNext(SessionTraining.class).findViewById(R.id.bottom_menu_settings).performClick();
		return startNext(Settings.class);
	}

	/** The voice service as the system runs it: the app's binds reach its binder. */
	private ServiceController<VoiceTracker> voiceTracker() {
		// Created only; starts come later through deliverStarts.
		ServiceController<VoiceTracker> voice = Robolectric.buildService(VoiceTracker.class).create();
		// Any bind the app makes to VoiceTracker gets this instance's binder, so screen and test
		// talk to the same service.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VoiceTracker.class), voice.get().onBind(null));
		return voice;
	}

	/** Hands the service the starts the app asked for, as the system does. */
	private void deliverStarts(ServiceController<VoiceTracker> voice) {
		// Drains every queued start, passing flags 0 and start id 1 to each.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null;)
			voice.withIntent(start).startCommand(0, 1);
		// Runs work that the service or the screen posted to the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/**
	 * Drains the queue of stopped services and returns the class of the last one, or null if none
	 * was stopped.
	 */
	private String lastStoppedService() {
		String name = null;
		for (Intent stopped; (stopped = shadowOf(app).getNextStoppedService()) != null;)
			name = stopped.getComponent().getClassName();
		return name;
	}

	/**
	 * Opens the altitude chooser and picks the item at that index.
	 */
	private static void altitudeService(Settings settings, int item) {
		settings.findViewById(R.id.altitude_service).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/**
	 * month is zero-based, as in the Calendar constants; the looper is idled so the picked date
	 * reaches the preview.
	 */
	private static void pickBirthday(SettingsUserData profile, int year, int month, int day) {
		profile.findViewById(R.id.birthday).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Fills the profile and saves; returns the message of the refusal, or null. */
	private static String save(SettingsUserData profile, String first, String last, String height, boolean cm, String weight, boolean kg) {
		((EditText) profile.findViewById(R.id.first_name)).setText(first);
		((EditText) profile.findViewById(R.id.last_name)).setText(last);
		// Gender is always set to female, which the upload test expects as F.
		profile.findViewById(R.id.female).performClick();
		// The unit buttons are clicked before the numbers are typed.
		profile.findViewById(cm ? R.id.cm : R.id.ft).performClick();
		profile.findViewById(kg ? R.id.kg : R.id.lb).performClick();
		((EditText) profile.findViewById(R.id.height)).setText(height);
		((EditText) profile.findViewById(R.id.weight)).setText(weight);
		// Clears older dialogs so an earlier refusal is not mistaken for this save's.
		ShadowAlertDialog.reset();
		profile.findViewById(R.id.save).performClick();
		AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
		// No dialog means the save passed.
		return refusal == null ? null : shadowOf(refusal).getMessage().toString();
	}

	/**
	 * Fails with a ClassCastException if the view is not a TextView.
	 */
	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Searches the view tree depth-first for a TextView whose text equals text exactly.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (shows(((ViewGroup) view).getChildAt(i), text))
				return true;
		return false;
	}
}
