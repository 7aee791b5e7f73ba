/*
 * Exercises upload, sharing and sync end to end against StandInServer, which records what arrives
 * per user. Helpers register and log in a user, record a GPS session through SessionManager, or
 * upload a session as another device would. The tests then compare the server's records with the
 * local database. Shared state is the SessionManager singleton, GlobalSettings (session id,
 * credentials, appSecret) and the inherited server. Each test calls logIn first, since it switches
 * SessionManager to that user's data file.
 */
package com.dradatro.android.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dradatro.android.AppTest;
import com.dradatro.android.data.GeotaggedPhoto;
import com.dradatro.android.data.GpsCoordinate;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.User;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.heartrate.data.HeartRateData;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.pro.R;
import com.dradatro.net.ws.LoginListener;
import com.dradatro.net.ws.ProgressListener;
import com.dradatro.net.ws.TinyUrl;
import com.dradatro.net.ws.WebService;
import com.dradatro.util.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

/** Upload and share (J16) and sync (J17) against the stand-in server, and the trace encoding they rest on. */
public class UploadSyncTest extends AppTest {

	/**
	 * The same password is used to register and to log in. It is also set back after the refused
	 * upload.
	 */
	private static final String PASSWORD = "secret42";

	@Test
	public void gpsSessionUploadsWithHeartRateInfoAndPhotoThenSharesOnFacebookTwitterAndMail() throws Exception {
		long userId = logIn("ada.j16@example.org");
		Session session = record(System.currentTimeMillis() - 300000, 120, 185, 150);
		connectFacebookAndTwitter();

		// HistoryDetails shows the session whose id is in GlobalSettings.
		GlobalSettings.getInstance(app).setSessionId(session.getId());
		HistoryDetails details = Robolectric.buildActivity(HistoryDetails.class).setup().get();
		// The session loads in the background, and the upload button needs it.
		waitFor(() -> details.mCurrentSession != null);
		details.findViewById(R.id.button_upload).performClick();
		UploadSession upload = startNext(UploadSession.class);
		waitFor(() -> upload.findViewById(R.id.linearlayout_social_sharing).getVisibility() == View.VISIBLE);
		// After a successful upload the status offers a retransmit.
		assertEquals(app.getString(R.string.uploadsession_retransmit), text(upload, R.id.textview_uploadstatustext));

		StandInServer.RunSession sent = sessionsOf(userId).get(0);
		// The MIME decoder accepts line breaks in the Base64. The first big-endian int of the
		// trace is the point count, which is 25 as recorded.
		assertEquals(25, ByteBuffer.wrap(Base64.getMimeDecoder().decode((String) sent.upload.get("gpsTrace"))).getInt());
		// The server's map holds whole numbers as Long.
		assertEquals(700L, sent.upload.get("distance"));
		assertEquals(185L, sent.heartRate.get("maxHeartRate"));
		assertEquals("Windy at the top", sent.additionalInfo.get("notes"));
		assertEquals(3L, sent.additionalInfo.get("surfaceId"));
		StandInServer.Photo photo = sent.photos.get(0);
		GeotaggedPhoto taken = session.getGeotaggedPhotos().get(0);
		// The photo bytes must arrive unchanged under the stored file's name.
		assertArrayEquals(Files.readAllBytes(new File(taken.getFileName()).toPath()), photo.data);
		assertEquals("Most przy m\u0142ynie", photo.fields.get("description"));
		assertEquals(new File(taken.getFileName()).getName(), photo.fileName);
		// The photo carries the server's run session id as a string field, so it can only go out
		// once that id is known.
		assertEquals(String.valueOf(sent.id), photo.fields.get("runSessionId"));

		// Reading back through SessionManager checks that the upload result was written locally:
		// the online flag, the server id and update time, and the photo's uploaded flag.
		Session stored = SessionManager.getInstance().getSessionById(session.getId());
		assertTrue(stored.isOnline());
		assertEquals(sent.id, stored.getServerSessionId());
		assertEquals(sent.updatedAt, stored.getServerUpdatedAt());
		assertTrue(stored.getGeotaggedPhotos().get(0).isUploaded());

		upload.findViewById(R.id.linearlayout_facebook).performClick();
		waitFor(() -> app.getString(R.string.uploadsession_share_fb_done).equals(text(upload, R.id.upload_fbtext)));
		upload.findViewById(R.id.linearlayout_twitter).performClick();
		waitFor(() -> app.getString(R.string.uploadsession_share_tw_done).equals(text(upload, R.id.upload_twtext)));
		String tweet = server.getLastTwitterStatus();
		assertTrue(tweet, tweet.startsWith("Just finished a "));
		// The short link is the last word of the tweet. Reading its redirect without following it
		// shows the session page it points to.
		String link = tweet.substring(tweet.lastIndexOf(' ') + 1);
		HttpURLConnection shortLink = (HttpURLConnection) new URL(link).openConnection();
		shortLink.setInstanceFollowRedirects(false);
		assertEquals("http://sportsapp.example/sport_sessions/" + sent.id, shortLink.getHeaderField("Location"));
		// a link with a query and a space of its own is shortened whole
		String own = "http://sportsapp.example/search?q=morning run&sport=1";
		// The shortener is called directly, outside the screen.
		shortLink = (HttpURLConnection) new URL(TinyUrl.getTinyUrl(own)).openConnection();
		shortLink.setInstanceFollowRedirects(false);
		assertEquals(own, shortLink.getHeaderField("Location"));

		upload.findViewById(R.id.linearlayout_mail).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(app).getNextStartedActivity();
		// Mail goes through a chooser, and the SEND intent itself travels in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// The mail body ends with the same short link, after a blank line.
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\n" + link));
		screenshot(upload, "upload-shared");
	}

	@Test
	public void uploadTappedWhileLoadingThenAnotherSessionShownBeforeTheUploadEndsSavesTheUploadedOne() throws Exception {
		logIn("barbara.j16@example.org");
		Session first = record(System.currentTimeMillis() - 600000), other = record(System.currentTimeMillis() - 300000);
		GlobalSettings.getInstance(app).setSessionId(first.getId());
		// While this thread holds the manager's monitor, the load cannot complete. The null check
		// below shows the tap happens mid-load.
		synchronized (SessionManager.getInstance()) { // the session is still loading
			HistoryDetails details = Robolectric.buildActivity(HistoryDetails.class).setup().get();
			assertNull(details.mCurrentSession);
			details.findViewById(R.id.button_upload).performClick();
		}
		// A tap during loading starts UploadSession with autoupload set.
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("autoupload", false));

		// The test builds the screen itself with autoupload false, so the upload starts only from
		// the row click.
		ActivityController<UploadSession> controller = Robolectric.buildActivity(UploadSession.class,
				new Intent(app, UploadSession.class).putExtra("autoupload", false)).setup();
		View row = controller.get().findViewById(R.id.linearlayout_upload);
		// The row is enabled once the session has loaded.
		waitFor(row::isEnabled);
		row.performClick();
		// Pausing, changing the session id and resuming makes the screen load the other session.
		// Holding the lock keeps that load pending, and the row disabled, while the first upload
		// ends.
		synchronized (SessionManager.getInstance()) { // shown again with another session, still loading as the upload ends
			controller.pause();
			GlobalSettings.getInstance(app).setSessionId(other.getId());
			controller.resume();
			assertFalse(row.isEnabled());
			waitFor(() -> app.getString(R.string.uploadsession_retransmit).equals(text(controller.get(), R.id.textview_uploadstatustext)));
		}
		// The checks below show the online flag went to the uploaded session, not to the one shown
		// at the end.
		SessionManager.getInstance().closeDatabaseFile(); // read back from the file
		assertTrue(SessionManager.getInstance().getSessionById(first.getId()).isOnline());
		assertFalse(SessionManager.getInstance().getSessionById(other.getId()).isOnline());
	}

	@Test
	public void uploadRefusalsShowTheirMessagesThenManualSessionUploads() throws Exception {
		String email = "grace.j16@example.org";
		long userId = logIn(email);
		// The saved manual session becomes the GlobalSettings session read at the end: 45 minutes
		// and 8000 m.
		ManualSession manual = Robolectric.buildActivity(ManualSession.class).setup().get();
		((EditText) manual.findViewById(R.id.edittext_duration_m)).setText("45");
		((EditText) manual.findViewById(R.id.edittext_distance)).setText("8000");
		manual.findViewById(R.id.button_save).performClick();

		// the password was changed elsewhere: the upload that AdditionalInfo starts is refused at the login
		GlobalSettings.getInstance(app).setLoginCredentials(new LoginCredentials(email, "changed99"));
		Intent intent = new Intent(app, UploadSession.class).putExtra("autoupload", true);
		ActivityController<UploadSession> controller = Robolectric.buildActivity(UploadSession.class, intent);
		// Here setup itself starts the upload, because autoupload is true.
		assertEquals(app.getString(R.string.invalid_user_or_password_relogin), message(dialogAfter(controller::setup)));
		UploadSession upload = controller.get();
		assertEquals(app.getString(R.string.uploadsession_retransmit), text(upload, R.id.textview_uploadstatustext));
		upload.findViewById(R.id.linearlayout_twitter).performClick();
		// Sharing before any upload succeeds only shows a toast.
		assertEquals(app.getString(R.string.uploadsession_uploadfirst), ShadowToast.getTextOfLatestToast());

		// any other refusal (here a wrong request signature) is a network error
		GlobalSettings.getInstance(app).setLoginCredentials(new LoginCredentials(email, PASSWORD));
		// appSecret is static and shared. The finally block restores it so later requests sign
		// correctly.
		String secret = GlobalSettings.appSecret;
		try {
			GlobalSettings.appSecret = "not-the-app-secret";
			assertEquals(app.getString(R.string.network_error), message(dialogAfter(() -> upload.findViewById(R.id.linearlayout_upload).performClick())));
		} finally {
			GlobalSettings.appSecret = secret;
		}
		assertEquals(View.GONE, upload.findViewById(R.id.linearlayout_social_sharing).getVisibility());
		// After both refusals nothing is shared and the server holds no session for the user.
		assertTrue(sessionsOf(userId).isEmpty());

		upload.findViewById(R.id.linearlayout_upload).performClick();
		waitFor(() -> upload.findViewById(R.id.linearlayout_social_sharing).getVisibility() == View.VISIBLE);
		StandInServer.RunSession sent = sessionsOf(userId).get(0);
		assertTrue(sent.manual);
		assertEquals(8000L, sent.upload.get("distance"));
		// 45 minutes is 45 × 60 × 1000 = 2700000 ms.
		assertEquals(2700000L, sent.upload.get("duration"));
		assertEquals(sent.id, SessionManager.getInstance().getSessionById(GlobalSettings.getInstance(app).getSessionId()).getServerSessionId());
	}

	@Test
	public void syncDownloadsTheShownRangesThenNothingAndStopsWhenAborted() throws Exception {
		long userId = logIn("alan.j17@example.org");
		// another device of the user has uploaded sessions of the last days, weeks and years, each at
		// 00:30; the first on this week's Monday, the first day of the week's range (the locale's week
		// starts on Sunday)
		int monday = 0;
		// The loop counts days back to the latest Monday: 0 on a Monday, 3 on a Thursday.
		for (Calendar day = Calendar.getInstance(); day.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY; day.add(Calendar.DAY_OF_MONTH, -1))
			monday++;
		int[] daysAgo = { monday, 3, 20, 100, 400 };
		List<Session> elsewhere = new ArrayList<>();
		for (int days : daysAgo) {
			Calendar start = Calendar.getInstance();
			start.add(Calendar.DAY_OF_MONTH, -days);
			start.set(Calendar.HOUR_OF_DAY, 0);
			start.set(Calendar.MINUTE, 30);
			Session session = new Session(3);
			session.setType(Session.MANUAL);
			session.setStartTime(start.getTimeInMillis());
			session.setEndTime(start.getTimeInMillis() + 1800000);
			// Distance is 1000 m per day ago, so the session from 100 days ago has 100000 m, as
			// checked below.
			session.setDistance(1000 * days);
			uploadElsewhere(session, null, null);
			elsewhere.add(session);
		}

		History history = Robolectric.buildActivity(History.class).setup().get();
		Set<Long> expected = new TreeSet<>();
		// The ranges widen from week to all, so the expected set only grows. Each pass adds the
		// sessions starting on or after that range's first day.
		for (int range : new int[] { R.id.radiobutton_week, R.id.radiobutton_month, R.id.radiobutton_year, R.id.radiobutton_all }) {
			SyncSessions sync = openSync(history);
			// the range starts on the day its button shows
			String shown = text(sync, range);
			// A button's second line reads "from - to". The start date is the text between the
			// newline and " - ". The all range has no start date.
			String from = range == R.id.radiobutton_all ? "" : shown.substring(shown.indexOf('\n') + 1, shown.indexOf(" - "));
			for (Session session : elsewhere) {
				// Both sides go through dayOf, so only the day is compared, not the 00:30 start
				// time.
				if (from.isEmpty() || !dayOf(session.getStartTime()).before(dayOf(from)))
					expected.add(session.getServerSessionId());
			}
			sync.findViewById(range).performClick();
			sync.findViewById(R.id.button_sync).performClick();
			waitFor(sync::isFinishing);
			// The equality fails if a session outside the range was fetched or one inside it was
			// missed.
			assertEquals(shown, expected, localServerIds());
		}
		// The sync must carry over the session from 100 days ago with its start time, distance and
		// 30-minute run time of 1800000 ms.
		Session hundred = localSessions().stream().filter(s -> s.getServerSessionId() == elsewhere.get(3).getServerSessionId()).findFirst().get();
		assertEquals(100000, hundred.getDistance());
		assertEquals(elsewhere.get(3).getStartTime(), hundred.getStartTime());
		assertEquals(1800000, hundred.getRunTime());
		assertTrue(hundred.isOnline() && hundred.isSessionTypeManual());

		// nothing new: the server answers 204 and the screen closes
		SyncSessions again = openSync(history);
		again.findViewById(R.id.button_sync).performClick();
		waitFor(again::isFinishing);
		assertEquals(5, localSessions().size());

		// a new session elsewhere, but the user stops the sync before it is fetched
		Session fresh = new Session(1);
		fresh.setType(Session.MANUAL);
		fresh.setEndTime(fresh.getStartTime() + 600000);
		uploadElsewhere(fresh, null, null);
		history.findViewById(R.id.imgSync).performClick();
		// The screen is built from the started intent by hand so the test keeps its controller for
		// the pause and resume.
		ActivityController<SyncSessions> shown = Robolectric.buildActivity(SyncSessions.class, shadowOf(app).getNextStartedActivity()).setup();
		SyncSessions stopped = shown.get();
		stopped.findViewById(R.id.radiobutton_all).performClick();
		Button button = stopped.findViewById(R.id.button_sync);
		button.performClick();
		shown.pause().resume(); // the display turned off and on
		// After pause and resume the button still reads stop, so the running sync survived.
		assertEquals(app.getString(R.string.sync_stop), button.getText().toString());
		button.performClick();
		// A stop click shows a wait dialog until the running download ends.
		AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sync_stop_wait), shadowOf(wait).getMessage().toString());
		waitFor(() -> !wait.isShowing());
		assertEquals(app.getString(R.string.sync_download_sessions), button.getText().toString());
		assertFalse(stopped.isFinishing());
		// The stopped sync stored nothing, and the screen stays open.
		assertEquals(5, localSessions().size());
		screenshot(stopped, "sync-stopped");

		button.performClick();
		waitFor(stopped::isFinishing);
		assertTrue(localServerIds().contains(fresh.getServerSessionId()));
		// The server counts six sessions: the five from before plus the fresh one.
		assertEquals(6, sessionsOf(userId).size());
	}

	@Test
	public void tracesComeBackAsUploadedAndAReSyncedSessionTakesTheServersTraces() throws Exception {
		logIn("edsger.j17@example.org");
		long start = System.currentTimeMillis() - 3600000;
		Session session = new Session(1);
		session.setStartTime(start);
		session.setEndTime(start + 250000);
		session.setDistance(700);
		Vector<GpsData> points = new Vector<>();
		// The points are not stored locally, so they carry session id -1.
		for (int i = 0; i < 25; i++)
			points.add(point(start, i, -1));
		// heart rates above 127 do not fit a signed byte
		Vector<HeartRateData> beats = new Vector<>();
		// Values up to 255 must come back unchanged.
		int[] rates = { 96, 127, 128, 185, 203, 255 };
		for (int i = 0; i < rates.length; i++)
			beats.add(new HeartRateData(rates[i], start + i * 40000, i * 40000, i * 110, -1));
		uploadElsewhere(session, points, beats);

		History history = Robolectric.buildActivity(History.class).setup().get();
		syncAll(history);
		Session local = localSessions().get(0);
		assertEquals(session.getServerSessionId(), local.getServerSessionId());
		assertTraces(points, beats, local);
		assertEquals(start, local.getStartTime());
		assertEquals(700, local.getDistance());

		// the session changes on the server: the other device sends it again, longer, with more beats
		session.setEndTime(start + 300000);
		session.setDistance(840);
		for (int i = 25; i < 30; i++)
			points.add(point(start, i, -1));
		beats.add(new HeartRateData(190, start + 290000, 290000, 830, -1));
		// The second upload is longer: it ends at 300 s with 840 m, has five more points, and one
		// more beat at 290 s.
		uploadElsewhere(session, points, beats);
		syncAll(history);
		// The re-sync replaces the local copy instead of adding a second one.
		assertEquals(1, localSessions().size());
		assertEquals(840, localSessions().get(0).getDistance());
		assertTraces(points, beats, localSessions().get(0));
		// Id -1 marks an unsaved session. No point is left under it, so the replaced traces were
		// stored under the local session's id.
		assertTrue("no points without their session", SessionManager.getInstance().getGpsTrace(-1).isEmpty());
	}

	/** Registers through the app's web service, then logs in on the Login screen; the user's database is opened as History opens it. */
	private long logIn(String email) throws Exception {
		// 0 means no answer yet. A success writes the user id; an error writes the negated HTTP
		// status, so a failure also ends the wait.
		long[] userId = { 0 };
		User profile = GlobalSettings.getInstance(app).getUserData();
		WebService.registerUser(new LoginCredentials(email, PASSWORD), profile, new LoginListener() {
			public void onSuccess(User user) {
				userId[0] = user.getId();
			}

			public void onError(int httpStatus, String response) {
				userId[0] = -httpStatus;
			}
		});
		waitFor(() -> userId[0] != 0);
		assertTrue(userId[0] > 0);
		ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
		Login login = controller.get();
		((EditText) login.findViewById(R.id.e_mail)).setText(email);
		((EditText) login.findViewById(R.id.password)).setText(PASSWORD);
		login.findViewById(R.id.login).performClick();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		// Clearing the queue leaves later starts for the test to read.
		shadowOf(app).clearNextStartedActivities();
		// training comes to the front
		controller.pause().stop();
		assertEquals(userId[0], GlobalSettings.getInstance(app).getUserId());
		// This opens the user's database, with the id cast to int, before any session is stored or
		// read.
		SessionManager.getInstance().switchDataFile((int) userId[0], app);
		return userId[0];
	}

	/**
	 * A GPS session stored as the tracker stores one: the points through the buffer, the belt's beats,
	 * a geotagged photo, the stop; then the additional info as AdditionalInfo saves it.
	 */
	private Session record(long start, int... rates) throws Exception {
		SessionManager manager = SessionManager.getInstance();
		Session session = new Session(1);
		session.setStartTime(start);
		manager.startSession(session, app);
		// startSession assigns the id in the background. The points and beats need it, so the loop
		// waits until it is no longer -1.
		waitFor(() -> session.getId() != -1);
		for (int i = 0; i < 25; i++)
			manager.addLocation(point(start, i, session.getId()));
		for (int i = 0; i < rates.length; i++) {
			// The beats are one minute apart, with the distance 170 m more each time.
			HeartRateData beat = new HeartRateData(rates[i], start + i * 60000, i * 60000, i * 170, session.getId());
			session.addHeartRateData(beat);
			manager.saveHeartRateData(beat);
		}
		File dir = new File(app.getFilesDir(), "GeotaggedPhotos");
		dir.mkdirs();
		// The file is named by start time, so sessions recorded in one test get different photos.
		File jpeg = new File(dir, start + ".jpg");
		Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(40, 120, 200));
		try (FileOutputStream out = new FileOutputStream(jpeg)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		session.addGeotaggedPhoto(new GeotaggedPhoto(start + 120000, 64, 48, (int) jpeg.length(), jpeg.getPath(), "Most przy m\u0142ynie", start + 120000,
				120000, 336, false, new GpsCoordinate(16.3712f, 48.2082f, 182f)));
		session.setEndTime(start + 250000);
		session.setDistance(700);
		session.setCalories(61);
		session.setMaxSpeed(11.5f);
		manager.endSession(session, app);

		Session info = manager.getSessionById(session.getId());
		info.setNote("Windy at the top");
		info.setFeelingId(2);
		info.setSurfaceId(3);
		info.setTemperature(12.5f);
		manager.updateSession(info, false);
		return session;
	}

	private static GpsData point(long start, int i, long sessionId) {
		// Every value steps with i and timestamps are 10 s apart from start, so a lost or
		// reordered point shows up in assertTraces.
		return new GpsData(16.3700f + i * 0.0001f, 48.2080f + i * 0.00005f, 170 + i, 4 + i % 3, i * 10000, i * 28, start + i * 10000,
				2.8f + i * 0.01f, i / 2, i / 5, sessionId);
	}

	/** Facebook through its button in the social accounts settings; Twitter through its sign-in, whose redirect the browser follows. */
	private void connectFacebookAndTwitter() throws Exception {
		// The permission URL's redirect is read without being followed. Its Location is the app
		// callback, and opening the accounts screen with it completes the Twitter sign-in.
		HttpURLConnection authorize = (HttpURLConnection) new URL(((DradatroApplication) app).getTwitter(app).getPermissionURL()).openConnection();
		authorize.setInstanceFollowRedirects(false);
		Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")));
		SettingsSocialNetworkAccounts accounts = Robolectric.buildActivity(SettingsSocialNetworkAccounts.class, callback).setup().get();
		accounts.findViewById(R.id.settings_fbbutton).performClick();
		assertTrue(((DradatroApplication) app).getTwitter(app).isSessionValid());
	}

	/** Sends the session as another device of the same user does, through the app's web service; nothing is stored here. */
	private void uploadElsewhere(Session session, Vector<GpsData> points, Vector<HeartRateData> beats) throws Exception {
		// 0 means pending, 1 success, -1 error. A failure thus ends the wait and fails the check.
		int[] result = { 0 };
		// Points and beats may be null; the manual sessions pass null.
		WebService.uploadSessionAdditionalInfoAndGeotaggedPhotos(session, points, beats, new ProgressListener() {
			public void updateStatusText(int textId, String text) {
			}

			public void updateProgress(int progress) {
			}

			public void updateProgress(int current, int max) {
			}

			public void onSuccess(int status, String response) {
				result[0] = 1;
			}

			public void onError(int status, Exception e, String response) {
				result[0] = -1;
			}
		}, app);
		waitFor(() -> result[0] != 0);
		assertEquals(1, result[0]);
	}

	private SyncSessions openSync(History history) {
		history.findViewById(R.id.imgSync).performClick();
		return startNext(SyncSessions.class);
	}

	private void syncAll(History history) throws Exception {
		SyncSessions sync = openSync(history);
		sync.findViewById(R.id.radiobutton_all).performClick();
		sync.findViewById(R.id.button_sync).performClick();
		waitFor(sync::isFinishing);
	}

	private static void assertTraces(Vector<GpsData> points, Vector<HeartRateData> beats, Session local) {
		Vector<GpsData> gps = SessionManager.getInstance().getGpsTrace(local.getId());
		assertEquals(points.size(), gps.size());
		for (int i = 0; i < points.size(); i++) {
			GpsData a = points.get(i), b = gps.get(i);
			assertEquals(a.getTimestamp(), b.getTimestamp());
			// A delta of 0 demands exact float values after the round trip.
			assertEquals(a.getLongitude(), b.getLongitude(), 0f);
			assertEquals(a.getLatitude(), b.getLatitude(), 0f);
			assertEquals(a.getAltitude(), b.getAltitude(), 0f);
			assertEquals(a.getSpeed(), b.getSpeed(), 0f);
			// Five fields are joined with "/" so one assertion checks them all and a failure shows
			// each one.
			assertEquals(a.getAccuracy() + "/" + a.getRunTime() + "/" + a.getDistance() + "/" + a.getElevationGain() + "/" + a.getElevationLoss(),
					b.getAccuracy() + "/" + b.getRunTime() + "/" + b.getDistance() + "/" + b.getElevationGain() + "/" + b.getElevationLoss());
		}
		Vector<HeartRateData> hr = SessionManager.getInstance().getHeartRateTrace(local.getId());
		assertEquals(beats.size(), hr.size());
		for (int i = 0; i < beats.size(); i++) {
			HeartRateData a = beats.get(i), b = hr.get(i);
			assertEquals(a.getHeartRate() + "/" + a.getTimestamp() + "/" + a.getDuration() + "/" + a.getDistance(),
					b.getHeartRate() + "/" + b.getTimestamp() + "/" + b.getDuration() + "/" + b.getDistance());
		}
	}

	private static List<Session> localSessions() {
		return SessionManager.getInstance().getSessions();
	}

	private static Set<Long> localServerIds() {
		// A TreeSet keeps the ids ordered for the failure message in the range check.
		return localSessions().stream().map(Session::getServerSessionId).collect(Collectors.toCollection(TreeSet::new));
	}

	private static List<StandInServer.RunSession> sessionsOf(long userId) {
		// The server keeps every user's sessions, so they are filtered by owner.
		return server.getRunSessions().stream().filter(s -> s.userId == userId).collect(Collectors.toList());
	}

	private static Calendar dayOf(long time) {
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(time);
		// Formatting to the app's date string and parsing it back drops the time of day.
		return dayOf(StringUtil.calendarToDateString(day));
	}

	private static Calendar dayOf(String date) {
		// The string is read as day.month.year, split on dots.
		String[] parts = date.split("\\.");
		Calendar day = Calendar.getInstance();
		// clear() zeroes the time fields, and the month is lowered by one because Calendar months
		// start at 0.
		day.clear();
		day.set(Integer.parseInt(parts[2]), Integer.parseInt(parts[1]) - 1, Integer.parseInt(parts[0]));
		return day;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private interface Step {
		void run() throws Exception;
	}

	/** Runs the step, then waits for the next dialog other than a progress dialog. */
	private static AlertDialog dialogAfter(Step step) throws Exception {
		// The dialog shown before the step is remembered, so an older one is never taken.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		step.run();
		waitFor(() -> {
			AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
			// Progress dialogs are AlertDialogs too, so they are skipped explicitly.
			return latest != null && latest != before && !(latest instanceof android.app.ProgressDialog) && latest.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}
}
