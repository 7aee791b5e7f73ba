package com.dradatro.android.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.dradatro.android.AppTest;
import com.dradatro.android.data.GeotaggedPhoto;
import com.dradatro.android.data.GpsCoordinate;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.SportType;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.heartrate.data.HeartRateData;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.util.DatabaseUtils;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

/** J12-J15: the session list, one session's pages, a manual session and its additional info. */
public class HistoryTest extends AppTest {

	private static final double LAT = 48.2082, LON = 16.3738;
	/** 100 m northwards in degrees of latitude. */
	private static final double STEP = 100 / 111195.0;

	// ---- sessions as the app stores them ----

	private static long at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	/**
	 * Records a session the way SessionTracker, HeartRateManager and Geotag store one: 26 fixes 100 m and
	 * 30 s apart (12 km/h), 30 m up then 30 m down, a pulse with each fix rising to 145, one photo.
	 */
	private Session record(int sportType, long start) {
		SessionManager db = SessionManager.getInstance();
		Session session = new Session(sportType);
		session.setStartTime(start);
		db.addSession(session);
		for (int i = 0; i <= 25; i++) {
			Location fix = new Location(LocationManager.GPS_PROVIDER);
			fix.setLatitude(LAT + i * STEP);
			fix.setLongitude(LON);
			fix.setAltitude(i <= 15 ? 200 + 2 * i : 230 - 3 * (i - 15));
			fix.setAccuracy(5);
			fix.setSpeed(100 / 30f);
			fix.setTime(start + i * 30000L);
			db.addLocation(new GpsData(fix, i * 30000, i * 100, 2 * Math.min(i, 15), 3 * Math.max(0, i - 15), session.getId()));
			HeartRateData beat = new HeartRateData(120 + i, start + i * 30000L, i * 30000, i * 100, session.getId());
			session.addHeartRateData(beat);
			db.saveHeartRateData(beat);
		}
		session.addGeotaggedPhoto(new GeotaggedPhoto(start + 60000, 800, 600, 4000, "photo.jpg", "bridge", start + 60000, 60000, 200, false,
				new GpsCoordinate((float) LON, (float) (LAT + 2 * STEP), 204)));
		session.setEndTime(start + 750000);
		session.setDistance(2500);
		session.setElevationGain(30);
		session.setElevationLoss(30);
		session.setMaxSpeed(14.4f);
		session.setCalories(180);
		db.endSession(session, app);
		return session;
	}

	/** Opens the session list from the bottom menu of the training screen. */
	private History openHistory() throws Exception {
		SessionTraining training = Robolectric.buildActivity(SessionTraining.class).setup().get();
		training.findViewById(R.id.bottom_menu_history).performClick();
		History history = startNext(History.class);
		waitFor(() -> history.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		return history;
	}

	/** Fills ManualSession: the sport from its list, then distance and duration, then start date and time. */
	private static void enter(ManualSession manual, int sportType, String distance, String h, String m, String s, long start) {
		sport(manual, sportType);
		((EditText) manual.findViewById(R.id.edittext_distance)).setText(distance);
		((EditText) manual.findViewById(R.id.edittext_duration_h)).setText(h);
		((EditText) manual.findViewById(R.id.edittext_duration_m)).setText(m);
		((EditText) manual.findViewById(R.id.edittext_duration_s)).setText(s);
		if (start > 0) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(start);
			manual.findViewById(R.id.linearlayout_time).performClick();
			DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
			date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
			date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
			time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
			time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void sport(ManualSession manual, int sportType) {
		manual.findViewById(R.id.linearlayout_activity).performClick();
		AlertDialog sports = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(sports).getItems();
		for (int i = 0; i < items.length; i++)
			if (items[i].toString().equals(SportType.toString(manual, sportType)))
				shadowOf(sports).clickOnItem(i);
	}

	/** Enters a manual session from the list and saves it; returns the AdditionalInfo screen that follows. */
	private AdditionalInfo addManual(History history, int sportType, String distance, String h, String m, String s, long start) {
		history.findViewById(R.id.linearlayout_addmanualsession).performClick();
		ManualSession manual = startNext(ManualSession.class);
		enter(manual, sportType, distance, h, m, s, start);
		manual.findViewById(R.id.button_save).performClick();
		assertTrue(manual.isFinishing());
		return startNext(AdditionalInfo.class);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	private static View row(History history, int index) {
		return ((ViewGroup) history.findViewById(R.id.history_list)).getChildAt(index);
	}

	private static int image(View parent, int id) {
		return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** Counts the records of a class in the user's database file. */
	private int stored(Class<?> type) {
		SessionManager.getInstance().closeDatabaseFile();
		ObjectContainer db = Db4o.openFile(app.getFilesDir() + "/db" + GlobalSettings.getInstance(app).getUserId());
		try {
			com.db4o.query.Query query = db.query();
			query.constrain(type);
			return query.execute().size();
		} finally {
			db.close();
		}
	}

	private static String cell(ViewGroup table, int row, int column) {
		ViewGroup cell = (ViewGroup) ((ViewGroup) table.getChildAt(row)).getChildAt(column);
		return ((TextView) cell.getChildAt(0)).getText().toString();
	}

	private static void swipe(Activity activity, float dx) {
		View content = activity.findViewById(R.id.main_content);
		long t = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 5, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 160 + dx, 8, 0));
	}

	private void assertStarted(Class<?> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertNotNull("nothing started, expected " + expected.getSimpleName(), intent);
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	/** An e-mail account on the server, logged in on this device. */
	private void logIn(String email) throws Exception {
		long id = accountOnServer(email, "secret42", "{\"gender\":\"M\",\"height\":\"1.8\",\"weight\":\"75\",\"birthday\":0}").id;
		GlobalSettings settings = GlobalSettings.getInstance(app);
		settings.setUserId(id);
		settings.setLoginCredentials(new LoginCredentials(email, "secret42"));
	}

	// ---- J12 ----

	@Test
	public void listShowsSessionsNewestFirstAndDeleteRemovesOnlyThatSessionWithItsData() throws Exception {
		History history = openHistory();
		addManual(history, SportType.CYCLING, "10000", "1", "2", "3", at(2024, 5, 6, 18, 0)).findViewById(R.id.button_save).performClick();
		Session kept = record(SportType.RUNNING, at(2024, 5, 3, 7, 30));
		Session deleted = record(SportType.RUNNING, at(2024, 5, 4, 7, 30));
		history = openHistory();
		screenshot(history, "history-list");

		String[][] rows = { { "Cycling", "10.00 km", "06.05.2024", "1h 2m 3s" }, { "Running", "2.50 km", "04.05.2024", "12m 30s" },
				{ "Running", "2.50 km", "03.05.2024", "12m 30s" } };
		assertEquals(3, ((ViewGroup) history.findViewById(R.id.history_list)).getChildCount());
		for (int i = 0; i < rows.length; i++) {
			View row = row(history, i);
			assertEquals(rows[i][0], text(row, R.id.sport_type));
			assertEquals(rows[i][1], text(row, R.id.distance));
			assertEquals(rows[i][2], text(row, R.id.date));
			assertEquals(rows[i][3], text(row, R.id.duration));
			assertEquals(R.drawable.syncicon_not_synced_20x20, image(row, R.id.update_image));
		}
		assertEquals(SportType.getIconResId(SportType.CYCLING), image(row(history, 0), R.id.session_image));

		// delete mode: cancel keeps the session, OK deletes it
		history.findViewById(R.id.imgDeleteSession).performClick();
		assertEquals(app.getString(R.string.tap_delete), ShadowToast.getTextOfLatestToast());
		row(history, 1).findViewById(R.id.item).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.history_delete), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		final History list = history;
		waitFor(() -> ((ViewGroup) list.findViewById(R.id.history_list)).getChildCount() == 3);
		row(history, 1).findViewById(R.id.item).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ((ViewGroup) list.findViewById(R.id.history_list)).getChildCount() == 2);
		assertEquals("03.05.2024", text(row(history, 1), R.id.date));

		SessionManager db = SessionManager.getInstance();
		assertNull(db.getSessionById(deleted.getId()));
		assertEquals(0, db.getGpsTrace(deleted.getId()).size());
		assertEquals(0, db.getHeartRateTrace(deleted.getId()).size());
		assertEquals(26, db.getGpsTrace(kept.getId()).size());
		assertEquals(26, db.getHeartRateTrace(kept.getId()).size());
		assertEquals("only the kept session's photo is left", 1, stored(GeotaggedPhoto.class));
		assertEquals(2, stored(Session.class));
	}

	@Test
	public void databaseCopyGoesToTheAppsOwnFolder() throws Exception {
		SessionManager.getInstance().switchDataFile(-1, app);
		record(SportType.RUNNING, at(2024, 5, 4, 7, 30));
		SessionManager.getInstance().closeDatabaseFile();
		DatabaseUtils.copyDataBase(app);
		assertFalse("not on the storage that all apps share", new File(Environment.getExternalStorageDirectory(), "db-1").exists());
		assertArrayEquals(Files.readAllBytes(new File(app.getFilesDir(), "db-1").toPath()),
				Files.readAllBytes(new File(app.getExternalFilesDir(null), "db-1").toPath()));
	}

	// ---- J13 ----

	@Test
	public void sessionDetailsTableGraphAndTrackThroughArrowsSwipesAndMenu() throws Exception {
		openHistory();
		Session session = record(SportType.RUNNING, at(2024, 5, 4, 7, 30));
		History history = openHistory();
		row(history, 0).findViewById(R.id.item).performClick();
		assertEquals(session.getId(), GlobalSettings.getInstance(app).getSessionId());
		HistoryDetails details = startNext(HistoryDetails.class);
		waitFor(() -> details.mCurrentSession != null);
		screenshot(details, "history-details");
		assertEquals("Running", text(details, R.id.title));
		assertEquals("04.05.24 07:30", text(details, R.id.date_time));
		assertEquals("00h 12m 30s", text(details, R.id.duration));
		assertEquals("2.50 km", text(details, R.id.distance));
		assertEquals("30 m / 30 m", text(details, R.id.elevation_gain_loss));
		assertEquals("14.4 km/h", text(details, R.id.max_speed));
		assertEquals("12.0 km/h", text(details, R.id.avg_speed));
		assertEquals("05:00 min/km", text(details, R.id.avg_pace));
		assertEquals("180 kcal", text(details, R.id.calories));
		assertEquals(app.getString(R.string.heart_rate_avg_max), text(details, R.id.pause_header));
		assertEquals("\u00D8 132 / max. 145", text(details, R.id.pause));

		// left arrow: the section table and the graph
		details.findViewById(R.id.left).performClick();
		HistoryHistory graph = startNext(HistoryHistory.class);
		waitFor(() -> graph.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		screenshot(graph, "history-graph");
		ViewGroup table = (ViewGroup) ((ViewGroup) graph.findViewById(R.id.statitic)).getChildAt(0);
		assertEquals("header and three km", 4, table.getChildCount());
		assertEquals("2.5", cell(table, 1, 0));
		assertEquals("1", cell(table, 3, 0));

		// left arrow: the track on the map, fitted into the view
		graph.findViewById(R.id.left).performClick();
		HistoryMap map = startNext(HistoryMap.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		screenshot(map, "history-map");
		MapView mapView = (MapView) map.findViewById(R.id.session_map);
		Point first = mapView.getProjection().toPixels(new GeoPoint((int) (LAT * 1e6), (int) (LON * 1e6)), null);
		Point last = mapView.getProjection().toPixels(new GeoPoint((int) ((LAT + 25 * STEP) * 1e6), (int) (LON * 1e6)), null);
		assertTrue("track fits the view", first.y < mapView.getHeight() && last.y > 0 && first.y - last.y > mapView.getHeight() / 3);
		int zoom = mapView.getZoomLevel();
		Menu menu = new RoboMenu(map);
		map.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.center).isVisible());
		assertFalse(menu.findItem(R.id.surface).isVisible());
		map.onOptionsItemSelected(menu.findItem(R.id.satellite));
		assertTrue(menu.findItem(R.id.surface).isVisible());
		assertFalse(menu.findItem(R.id.satellite).isVisible());
		map.onOptionsItemSelected(menu.findItem(R.id.surface));
		assertTrue(menu.findItem(R.id.satellite).isVisible());
		mapView.getController().setZoom(5);
		map.onOptionsItemSelected(menu.findItem(R.id.zoomToFit));
		assertEquals(zoom, mapView.getZoomLevel());

		// the arrows and the swipes (but on the map) go round the three pages; back returns to the list
		map.findViewById(R.id.left).performClick();
		assertStarted(HistoryDetails.class);
		map.findViewById(R.id.right).performClick();
		assertStarted(HistoryHistory.class);
		graph.findViewById(R.id.right).performClick();
		assertStarted(HistoryDetails.class);
		details.findViewById(R.id.right).performClick();
		assertStarted(HistoryMap.class);
		swipe(details, 120);
		assertStarted(HistoryHistory.class);
		swipe(graph, 120);
		assertStarted(HistoryMap.class);
		swipe(details, -120);
		assertStarted(HistoryMap.class);
		swipe(graph, -120);
		assertStarted(HistoryDetails.class);
		swipe(map, 120);
		assertNull("the map pans under the finger", shadowOf(app).getNextStartedActivity());
		details.findViewById(R.id.button_back).performClick();
		assertStarted(History.class);

		// upload without login only says so; the menu opens the additional info
		details.findViewById(R.id.button_upload).performClick();
		assertEquals(app.getString(R.string.not_logged_in), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		shadowOf(details).clickMenuItem(R.id.edit_additional_info);
		AdditionalInfo info = startNext(AdditionalInfo.class);
		assertEquals("132", text(info, R.id.edittext_avg_pulse));
		assertEquals("145", text(info, R.id.edittext_max_pulse));
	}

	// ---- J14 ----

	@Test
	public void manualSessionIsStoredWithItsValuesThenAdditionalInfoOpens() throws Exception {
		History history = openHistory();
		history.findViewById(R.id.linearlayout_addmanualsession).performClick();
		ManualSession manual = startNext(ManualSession.class);
		assertEquals("Running", text(manual, R.id.textview_activity_preview));
		assertEquals("m", text(manual, R.id.textview_distance_unit));
		enter(manual, SportType.RUNNING, "10000", "0", "40", "0", at(2024, 5, 2, 18, 0));
		// corrected after the start was picked: the start stays, the calories follow the sport and the distance
		((EditText) manual.findViewById(R.id.edittext_duration_m)).setText("45");
		sport(manual, SportType.CYCLING);
		assertEquals("calories of cycling 13.3 km/h over 45 min", "197", text(manual, R.id.edittext_calories));
		((EditText) manual.findViewById(R.id.edittext_distance)).setText("12500");
		assertEquals("Cycling", text(manual, R.id.textview_activity_preview));
		assertEquals("02.05.2024 18:00", text(manual, R.id.textview_time_preview));
		assertEquals("calories of 16.7 km/h over 45 min for 75 kg", "255", text(manual, R.id.edittext_calories));
		screenshot(manual, "history-manual-session");
		manual.findViewById(R.id.button_save).performClick();

		AdditionalInfo info = startNext(AdditionalInfo.class);
		assertTrue(manual.isFinishing());
		Session stored = SessionManager.getInstance().getSessions().get(0);
		assertEquals(stored.getId(), GlobalSettings.getInstance(app).getSessionId());
		assertTrue(stored.isSessionTypeManual());
		assertEquals(SportType.CYCLING, stored.getSportType());
		assertEquals(12500, stored.getDistance());
		assertEquals("start in the picked minute", at(2024, 5, 2, 18, 0) / 60000, stored.getStartTime() / 60000);
		assertEquals(45 * 60000, stored.getRunTime());
		assertEquals(255, stored.getCalories());
		assertEquals("", text(info, R.id.edittext_avg_pulse));
		assertEquals("", text(info, R.id.edittext_temperature));
		assertEquals("\u00B0C", text(info, R.id.textview_temperature_unit));
		screenshot(info, "history-additional-info");
	}

	@Test
	public void manualSessionListsHandballCheckedWhenItIsTheDefault() throws Exception {
		GlobalSettings.getInstance(app).setDefaultSportType(SportType.HANDBALL);
		openHistory().findViewById(R.id.linearlayout_addmanualsession).performClick();
		ManualSession manual = startNext(ManualSession.class);
		manual.findViewById(R.id.linearlayout_activity).performClick();
		ListView sports = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals("Handball", sports.getItemAtPosition(sports.getCheckedItemPosition()).toString());
	}

	@Test
	public void manualSessionRefusesDistanceOver200000AndDurationOver24hOrZeroAndTakesMilesInImperial() throws Exception {
		History history = openHistory();
		history.findViewById(R.id.linearlayout_addmanualsession).performClick();
		ManualSession manual = startNext(ManualSession.class);
		String[][] refused = { { "200001", "1", "0", "0", "manualsession_max_distance" }, { "-1", "1", "0", "0", "manualsession_max_distance" },
				{ "5000", "24", "0", "1", "manualsession_max_duration" }, { "5000", "0", "0", "0", "manualsession_provide_info" },
				{ "5000", "", "", "", "manualsession_provide_info" } };
		for (String[] r : refused) {
			enter(manual, SportType.RUNNING, r[0], r[1], r[2], r[3], 0);
			manual.findViewById(R.id.button_save).performClick();
			int message = app.getResources().getIdentifier(r[4], "string", app.getPackageName());
			assertEquals(r[0] + " " + r[1] + ":" + r[2] + ":" + r[3], app.getString(message), ShadowToast.getTextOfLatestToast());
			assertFalse(manual.isFinishing());
		}
		assertEquals(0, SessionManager.getInstance().getSessions().size());
		// the limits themselves are allowed; fields may overflow their range
		enter(manual, SportType.RUNNING, "200000", "23", "59", "60", 0);
		manual.findViewById(R.id.button_save).performClick();
		assertTrue(manual.isFinishing());
		assertEquals(24 * 3600000, SessionManager.getInstance().getSessions().get(0).getRunTime());

		// imperial: the distance is typed in miles
		GlobalSettings.getInstance(app).setUnitSystem(2);
		ManualSession miles = Robolectric.buildActivity(ManualSession.class).setup().get();
		assertEquals("mi", text(miles, R.id.textview_distance_unit));
		enter(miles, SportType.RUNNING, "3.1", "0", "30", "0", 0);
		assertEquals("calories of 6.2 mph", "379", text(miles, R.id.edittext_calories));
		miles.findViewById(R.id.button_save).performClick();
		assertEquals("3.1 mi in m", 4988, SessionManager.getInstance().getSessionById(GlobalSettings.getInstance(app).getSessionId()).getDistance());
	}

	// ---- J15 ----

	private static void fill(AdditionalInfo info, String avg, String max, String note, int feeling, int surface, int weather, String temperature) {
		((EditText) info.findViewById(R.id.edittext_avg_pulse)).setText(avg);
		((EditText) info.findViewById(R.id.edittext_max_pulse)).setText(max);
		((EditText) info.findViewById(R.id.edittext_note)).setText(note);
		for (int id : new int[] { feeling, surface, weather })
			if (id != 0)
				((RadioButton) info.findViewById(id)).setChecked(true);
		((EditText) info.findViewById(R.id.edittext_temperature)).setText(temperature);
	}

	private static StandInServer.RunSession onServer() {
		long id = current().getServerSessionId();
		return server.getRunSessions().stream().filter(s -> s.id == id).findFirst().orElse(null);
	}

	private static Session current() {
		return SessionManager.getInstance().getSessionById(GlobalSettings.getInstance(RuntimeEnvironment.getApplication()).getSessionId());
	}

	@Test
	public void additionalInfoIsStoredInCelsiusUploadedWithTheSessionThenAloneOnceOnline() throws Exception {
		logIn("j15@example.org");
		GlobalSettings.getInstance(app).setUnitSystem(2);
		AdditionalInfo info = addManual(openHistory(), SportType.RUNNING, "5", "0", "40", "0", at(2024, 5, 5, 9, 0));
		assertEquals("\u00B0F", text(info, R.id.textview_temperature_unit));
		fill(info, "140", "172", "windy", R.id.radiobutton_feeling_2, R.id.radiobutton_surface_3, R.id.radiobutton_weather_4, "50");
		info.findViewById(R.id.button_save).performClick();
		Session stored = current();
		assertEquals(140, stored.getAvgPulse());
		assertEquals(172, stored.getMaxPulse());
		assertEquals("windy", stored.getNote());
		assertEquals(2, stored.getFeelingId());
		assertEquals(3, stored.getSurfaceId());
		assertEquals(4, stored.getWeatherId());
		assertEquals("50 \u00B0F in \u00B0C", 10f, stored.getTemperature(), 0.001f);

		// auto upload is on: the session goes up with its additional info
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(UploadSession.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("autoupload", false));
		assertTrue(info.isFinishing());
		UploadSession upload = Robolectric.buildActivity(UploadSession.class, next).setup().get();
		waitFor(() -> current().isOnline() && onServer().additionalInfo != null);
		StandInServer.RunSession online = onServer();
		assertTrue(online.manual);
		Map<String, Object> sent = online.additionalInfo;
		assertEquals(140, ((Number) sent.get("pulseAvg")).intValue());
		assertEquals(172, ((Number) sent.get("pulseMax")).intValue());
		assertEquals("windy", sent.get("notes"));
		assertEquals(2, ((Number) sent.get("feelingId")).intValue());
		assertEquals(3, ((Number) sent.get("surfaceId")).intValue());
		assertEquals(4, ((Number) sent.get("weatherId")).intValue());
		assertEquals(10.0, ((Number) sent.get("temperature")).doubleValue(), 0.001);

		// later, from the details' menu: only the additional info goes up
		upload.findViewById(R.id.button_done).performClick();
		HistoryDetails details = startNext(HistoryDetails.class);
		shadowOf(details).clickMenuItem(R.id.edit_additional_info);
		info = startNext(AdditionalInfo.class);
		assertEquals("50.0", text(info, R.id.edittext_temperature));
		assertTrue(((RadioButton) info.findViewById(R.id.radiobutton_weather_4)).isChecked());
		fill(info, "140", "172", "windy, then rain", 0, 0, R.id.radiobutton_weather_3, "50");
		info.findViewById(R.id.button_save).performClick();
		assertTrue(info.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		waitFor(() -> "windy, then rain".equals(onServer().additionalInfo.get("notes")));
		assertEquals(3, ((Number) onServer().additionalInfo.get("weatherId")).intValue());
		assertEquals("no new upload of the session", online.updatedAt, onServer().updatedAt);
		assertEquals(1, server.getRunSessions().stream().filter(s -> s.userId == online.userId).count());
		assertEquals("the list shows it synced", R.drawable.syncicon_20x20, image(row(openHistory(), 0), R.id.update_image));
	}

	@Test
	public void additionalInfoRefusesPulsesOutside50To249AndTemperaturesOutside60CelsiusOr140Fahrenheit() throws Exception {
		AdditionalInfo info = addManual(openHistory(), SportType.RUNNING, "5000", "0", "30", "0", 0);
		String pulse = app.getString(R.string.additionalinfo_max_min_pulse, 50, 249);
		String celsius = app.getString(R.string.additionalinfo_max_min_temperature, -60, "\u00B0C", 60, "\u00B0C");
		String[][] refused = { { "49", "", "", pulse }, { "250", "", "", pulse }, { "", "49", "", pulse }, { "140", "250", "", pulse },
				{ "", "", "61", celsius }, { "", "", "-60.5", celsius } };
		for (String[] r : refused) {
			fill(info, r[0], r[1], "", 0, 0, 0, r[2]);
			info.findViewById(R.id.button_save).performClick();
			assertEquals(r[0] + "/" + r[1] + "/" + r[2], r[3], ShadowToast.getTextOfLatestToast());
			assertFalse(info.isFinishing());
		}
		assertEquals(0, current().getAvgPulse());
		// empty fields: no pulse, no temperature, nothing checked; without login the details follow
		fill(info, "", "", "", 0, 0, 0, "");
		info.findViewById(R.id.button_save).performClick();
		assertTrue(info.isFinishing());
		assertStarted(HistoryDetails.class);
		Session stored = current();
		assertEquals(0, stored.getMaxPulse());
		assertTrue(Float.isNaN(stored.getTemperature()));
		assertEquals(-1, stored.getFeelingId());
		assertEquals(-1, stored.getSurfaceId());
		assertEquals(-1, stored.getWeatherId());

		// the limits themselves pass; in imperial units they are -76 and 140 \u00B0F
		GlobalSettings.getInstance(app).setUnitSystem(2);
		info = Robolectric.buildActivity(AdditionalInfo.class).setup().get();
		String fahrenheit = app.getString(R.string.additionalinfo_max_min_temperature, -76, "\u00B0F", 140, "\u00B0F");
		for (String t : new String[] { "141", "-77" }) {
			fill(info, "50", "249", "", 0, 0, 0, t);
			info.findViewById(R.id.button_save).performClick();
			assertEquals(fahrenheit, ShadowToast.getTextOfLatestToast());
		}
		fill(info, "50", "249", "", 0, 0, 0, "-76");
		info.findViewById(R.id.button_save).performClick();
		assertTrue(info.isFinishing());
		assertEquals(50, current().getAvgPulse());
		assertEquals(249, current().getMaxPulse());
		assertEquals(-60f, current().getTemperature(), 0.001f);
	}

	@Test
	public void withoutAutoUploadAdditionalInfoAsksNoOpensDetailsYesUploads() throws Exception {
		int uploads = server.getRunSessions().size();
		logIn("j15-ask@example.org");
		GlobalSettings.getInstance(app).setAutoUpload(false);
		AdditionalInfo info = addManual(openHistory(), SportType.RUNNING, "5000", "0", "30", "0", 0);
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			info.findViewById(R.id.button_save).performClick();
			AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(R.string.manualsession_upload), shadowOf(ask).getMessage().toString());
			assertFalse(info.isFinishing());
			ask.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(info.isFinishing());
			if (button == AlertDialog.BUTTON_NEGATIVE) {
				assertStarted(HistoryDetails.class);
				info = Robolectric.buildActivity(AdditionalInfo.class).setup().get();
			}
		}
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(UploadSession.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("autoupload", false));
		assertEquals("nothing uploaded yet", uploads, server.getRunSessions().size());
	}

	// ---- the section table and curves of HistoryHistory ----

	@Test
	public void sectionTableListsEachKmOrMileNewestFirstAndCheckboxesHideCurves() throws Exception {
		openHistory();
		GlobalSettings.getInstance(app).setSessionId(record(SportType.RUNNING, at(2024, 5, 4, 7, 30)).getId());
		String[][][] tables = {
				{ { "km", "Pace", "Speed" }, { "2.5", "05:00", "12.0 km/h", "0 m / 15 m" }, { "2", "05:00", "12.0 km/h", "10 m / 15 m" },
						{ "1", "05:00", "12.0 km/h", "20 m / 0 m" } },
				{ { "mi", "Pace", "Speed" }, { "1.6", "08:03", "7.5 mph", "0 ft / 79 ft" }, { "1", "08:03", "7.5 mph", "98 ft / 20 ft" } } };
		HistoryHistory last = null;
		for (int unitSystem = 1; unitSystem <= 2; unitSystem++) {
			GlobalSettings.getInstance(app).setUnitSystem(unitSystem);
			HistoryHistory graph = last = Robolectric.buildActivity(HistoryHistory.class).setup().get();
			waitFor(() -> graph.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
			screenshot(graph, "history-graph-units" + unitSystem);
			ViewGroup table = (ViewGroup) ((ViewGroup) graph.findViewById(R.id.statitic)).getChildAt(0);
			String[][] expected = tables[unitSystem - 1];
			assertEquals(expected.length, table.getChildCount());
			for (int row = 0; row < expected.length; row++)
				for (int column = 0; column < expected[row].length; column++)
					assertEquals("units " + unitSystem + " row " + row, expected[row][column], cell(table, row, column));
		}

		// the heart-rate box hides its curve and axis title; checked again, both return
		View curves = last.findViewById(R.id.graphview);
		int drawn = heartRatePixels(curves);
		assertTrue(drawn > 100);
		last.findViewById(R.id.chkSessionGraph3).performClick();
		assertEquals(0, heartRatePixels(curves));
		last.findViewById(R.id.chkSessionGraph3).performClick();
		assertEquals(drawn, heartRatePixels(curves));
	}

	/** Pixels in the colour of the heart-rate curve (GraphView's COLOR_Y3). */
	private static int heartRatePixels(View graph) {
		Bitmap bitmap = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
		graph.draw(new Canvas(bitmap));
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int c = bitmap.getPixel(x, y);
				if (Color.red(c) > 150 && Color.red(c) - Color.green(c) > 60 && Color.red(c) - Color.blue(c) > 80)
					n++;
			}
		return n;
	}
}
