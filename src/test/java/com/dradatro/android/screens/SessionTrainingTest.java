/*
 * Drives the training screen against the running SensorTracker and SessionTracker services:
 * recording, pausing, the stop dialog's save and discard paths, workout goals, and spoken
 * feedback. openTraining must come first, since it sets `gps`, `tracker` and `training`, which
 * every helper uses. startSession or sessionStarted then sets `running`, which send needs. Each
 * send advances the location timestamp and the main looper by 2 s and moves the session start back
 * 2 s, so session time, location time and looper time stay in step. Start and stop presses go
 * through press, which sleeps in real time to respect the screen's 2 s lock between presses.
 */
package com.dradatro.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dradatro.android.AppTest;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.SportType;
import com.dradatro.android.data.VoiceFeedbackSettings;
import com.dradatro.android.data.Workout;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.layout.WorkoutView;
import com.dradatro.android.pro.R;
import com.dradatro.android.service.ISessionService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.dradatro.android.service.VoiceTracker;
import com.dradatro.android.service.VoiceTrackerTest;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** J6-J8 on the training screen: recording a GPS session, a workout goal, voice feedback. */
public class SessionTrainingTest extends AppTest {

	/** Just south of the edge between the SRTM3 stand-in's cells 48.30N (322 m) and 48.31N (331 m) at 14.28E. */
	private static final double LAT = 48.3040, LON = 14.28;
	/** 30 m northwards in degrees of latitude. */
	private static final double STEP = 30 / 111196.16;

	private LocationManager gps;
	private ISessionService tracker;
	private SessionTraining training;
	private Session running;
	/**
	 * Taken when the test object is built; each send adds 2000 ms, so the first location is
	 * stamped 2 s after that.
	 */
	private long fixTime = System.currentTimeMillis();
	/**
	 * Zero until the first press, so the first press never sleeps.
	 */
	private long lastPress;

	/** The services as Android runs them for the app, then the training screen. */
	private void openTraining() throws Exception {
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		SessionManager.getInstance().switchDataFile(-1, app); // as the Splashscreen does
		runService(SensorTracker.class);
		// The services run before the screen is built, so the screen can bind them during setup.
		tracker = ISessionService.Stub.asInterface(runService(SessionTracker.class).onBind(null));
		training = Robolectric.buildActivity(SessionTraining.class).setup().get();
		// Runs the work posted during setup, such as the dialog shown when GPS is off.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Start/stop button; the screen takes a press only 2 s after the one before. */
	private void press(int id) throws Exception {
		// With the last press at t = 10000 and now t = 11000, wait is 1100 ms; the extra 100 ms
		// over 2 s leaves a margin.
		long wait = lastPress + 2100 - System.currentTimeMillis();
		if (wait > 0)
			Thread.sleep(wait);
		training.findViewById(id).performClick();
		lastPress = System.currentTimeMillis();
	}

	/** Starts a session of the default sport type without countdown. */
	private void startSession() throws Exception {
		// RUNNING as default and no countdown make the press start the session directly.
		GlobalSettings.getInstance(app).setDefaultSportType(SportType.RUNNING);
		GlobalSettings.getInstance(app).setCountdownOnStart(false);
		press(R.id.button_start);
		sessionStarted();
	}

	private void sessionStarted() throws Exception {
		// First waits for the service to report a session, then for that session to get an id
		// other than -1.
		waitFor(() -> tracker.sessionRunning());
		running = ((DradatroApplication) app).getCurrentSession();
		waitFor(() -> running.getId() != -1);
	}

	/**
	 * The next GPS fix, 2 s after the one before, at the given speed: the tracker stores it as a point
	 * and its altitude comes back.
	 */
	private GpsData fix(double lat, float speed, double altitude) throws Exception {
		// The point count is read before sending so the wait can tell the new point apart. A
		// location the tracker does not record, as during a pause, would leave this waiting, which
		// is why the pause checks call send instead.
		int points = tracker.getGPSData().size();
		send(lat, speed, altitude);
		waitFor(() -> tracker.getGPSData().size() > points && last().getAltitude() != -32768);
		return last();
	}

	/**
	 * Throws on an empty track; callers use it only after a point exists.
	 */
	private GpsData last() throws Exception {
		List<GpsData> points = tracker.getGPSData();
		return points.get(points.size() - 1);
	}

	/** A GPS fix 2 s after the one before. */
	private void send(double lat, float speed, double altitude) {
		fixTime += 2000;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(LON);
		location.setAltitude(altitude);
		location.setAccuracy(5);
		location.setSpeed(speed);
		location.setTime(fixTime);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(location);
		// the session clock reads the wall clock; the device's 2 s between fixes pass on the looper
		running.correctStartTime(2000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private String text(int id) {
		return ((TextView) training.findViewById(id)).getText().toString();
	}

	/** Taps the value area until the page with the given 1-based number shows. */
	private void page(int number) {
		// At most five taps, each followed by 2 s of looper time; the assertion after the loop
		// fails if the page never appears.
		for (int i = 0; i < 5 && !text(R.id.control_number).equals(String.valueOf(number)); i++) {
			training.findViewById(R.id.yellow_area).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		assertEquals(String.valueOf(number), text(R.id.control_number));
	}

	/**
	 * Reads the latest alert dialog on each call, so after a click it returns whichever dialog
	 * that click opened.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void recordsGpsSessionShowsLiveValuesAndSavesItWithItsPoints() throws Exception {
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Disabled before the screen opens, so the screen shows its GPS-off dialog during setup.
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		openTraining();

		// GPS is off: the dialog leads to the location settings
		AlertDialog gpsOff = dialog();
		assertEquals(app.getString(R.string.gps_message), shadowOf(gpsOff).getMessage().toString());
		gpsOff.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
		shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

		// start: the sport type is asked (default "ask"), then the countdown, tapped to start at once
		press(R.id.button_start);
		// Item 3 of the sport list, checked below to be RACECYCLING.
		shadowOf(dialog()).clickOnItem(3);
		assertNotNull(training.findViewById(R.id.relativelayout_countdown));
		training.findViewById(R.id.relativelayout_countdown).performClick();
		sessionStarted();
		assertEquals(SportType.RACECYCLING, running.getSportType());
		assertNull("the countdown is gone", training.findViewById(R.id.relativelayout_countdown));
		// While a session runs, the first notification is an ongoing one with the ticker text.
		Notification note = notifications().get(0);
		assertTrue((note.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app.getString(R.string.ticker_notice), note.tickerText.toString());

		// 8 fixes 30 m apart at 15 m/s, crossing into the 331 m cell at the fifth
		fix(LAT, 15, 0);
		// 15 m/s × 3.6 = 54.0 km/h, shown from the very first point.
		assertEquals("current speed from the first fix on", "54.0", text(R.id.top_control));
		// Seven more points 30 m apart: 7 × 30 = 210 m.
		for (int i = 1; i < 8; i++)
			fix(LAT + i * STEP, 15, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(210, tracker.getDistance(4), 0.5);
		// 210 m shown in kilometres as "0.21".
		assertEquals("0.21", text(R.id.distance));
		assertTrue(text(R.id.duration).matches("00:00:\\d\\d"));
		assertEquals("54.0", text(R.id.top_control));
		// The bottom value is the service's average speed converted to km/h, within 0.2.
		assertEquals(tracker.getAvgSpeedInMetersPerSecond() * 3.6, Double.parseDouble(text(R.id.bottom_control)), 0.2);
		page(2);
		// 1000 m at 15 m/s takes 66.7 s, shown as "01:06".
		assertEquals("pace 1000 m / 15 m/s", "01:06", text(R.id.top_control));
		page(3);
		assertTrue(tracker.getCalories() > 0);
		assertEquals(String.valueOf(tracker.getCalories()), text(R.id.top_control));
		page(4);
		// 326 lies between the two cells' heights, 322 m and 331 m, rather than jumping to either.
		assertEquals("altitude from the service, smoothed", "326", text(R.id.top_control));
		assertEquals("max speed", "54.0", text(R.id.bottom_control));
		page(5);
		// 4 matches the upward metres stored for the session, from 322 m at the first point to 326
		// m at the last.
		assertEquals("4", text(R.id.top_control));
		assertEquals("0", text(R.id.bottom_control));
		screenshot(training, "training-running");

		// stop and save: the session with its totals and points is in db-1, AdditionalInfo edits it
		press(R.id.button_start);
		AlertDialog stop = dialog();
		assertEquals(app.getString(R.string.stop_save), stop.getListView().getAdapter().getItem(0).toString());
		// Item 0 of the stop dialog saves; it opens AdditionalInfo for the saved session.
		shadowOf(stop).clickOnItem(0);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(AdditionalInfo.class.getName(), next.getComponent().getClassName());
		long id = GlobalSettings.getInstance(app).getSessionId();
		assertEquals(running.getId(), id);
		assertFalse(tracker.sessionRunning());
		assertEquals(0, notifications().size());
		// Saving clears the session: no notification remains and the duration resets to zero.
		assertEquals("00:00:00", text(R.id.duration));

		// Closed first so the file is on disk; the reads that follow still find the session and
		// its points.
		SessionManager.getInstance().closeDatabaseFile();
		assertTrue(new File(app.getFilesDir(), "db-1").exists());
		Session stored = SessionManager.getInstance().getSessionById(id);
		assertEquals(210, stored.getDistance(), 1);
		assertEquals(4, stored.getUpwardInMeter());
		assertEquals(SportType.RACECYCLING, stored.getSportType());
		// The maximum is stored in km/h: 15 m/s gives 54.
		assertEquals("km/h", 54, stored.getMaxSpeed(), 0.01);
		List<GpsData> points = SessionManager.getInstance().getGpsTrace(id);
		assertEquals(8, points.size());
		assertEquals(322, points.get(0).getAltitude(), 0);
		assertEquals(326, points.get(7).getAltitude(), 0);
		assertEquals(210, points.get(7).getDistance(), 1);
	}

	@Test
	public void stopDialogCancelAndResumeGoOnDiscardAsksFirstAndDeletes() throws Exception {
		openTraining();
		// With GPS altitude, fix returns the altitude sent, here 300, without a lookup.
		GlobalSettings.getInstance(app).setAltitudeService(GlobalSettings.ALTITUDE_SERVICE_GPS);
		startSession();
		assertEquals("altitude from GPS", 300, fix(LAT, 3, 300).getAltitude(), 0);
		long id = running.getId();

		// paused: fixes are not recorded; closing the dialog goes on
		press(R.id.button_stopsession);
		// During the pause the location is not recorded, so send is used instead of fix, which
		// would wait forever.
		send(LAT + STEP, 3, 300);
		assertEquals(1, tracker.getGPSData().size());
		// One real second of pause, so the two pause lengths compared below are not both zero.
		Thread.sleep(1000);
		dialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The screen's own pause total must agree with the session's to within 300 ms.
		assertEquals("the screen's clock leaves out the pause as the session does", running.getPauseInMilliseconds(), training.pause, 300);
		assertEquals(LAT + 2 * STEP, fix(LAT + 2 * STEP, 3, 300).getLatitude(), 1e-6);
		assertTrue(GlobalSettings.getInstance(app).isSessionRunning());

		// resume
		press(R.id.button_stopsession);
		// Item 2 of the stop dialog resumes recording.
		shadowOf(dialog()).clickOnItem(2);
		assertEquals(LAT + 3 * STEP, fix(LAT + 3 * STEP, 3, 301).getLatitude(), 1e-6);
		assertTrue(running.getPauseInMilliseconds() > 0);

		// discard: the confirmation's cancel brings the stop dialog back, its OK deletes
		press(R.id.button_start);
		// Item 1 of the stop dialog asks to discard, which first opens a confirmation.
		shadowOf(dialog()).clickOnItem(1);
		AlertDialog confirm = dialog();
		assertEquals(app.getString(R.string.delete_session), shadowOf(confirm).getMessage().toString());
		// Cancelling the confirmation brings the stop dialog back with the session still running.
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tracker.sessionRunning());
		shadowOf(dialog()).clickOnItem(1);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(tracker.sessionRunning());
		assertNull(SessionManager.getInstance().getSessionById(id));
		assertTrue(SessionManager.getInstance().getGpsTrace(id).isEmpty());
		assertEquals(0, notifications().size());
		// Unlike saving, discarding starts no activity.
		assertNull("no AdditionalInfo", shadowOf(app).getNextStartedActivity());
		assertEquals("00:00:00", text(R.id.duration));
	}

	@Test
	public void pointsRecordedAfterTheHistoryListClosedTheFileAreStored() throws Exception {
		openTraining();
		GlobalSettings.getInstance(app).setAltitudeService(GlobalSettings.ALTITUDE_SERVICE_GPS);
		startSession();
		// the history list, opened and left, closes the file as it goes
		SessionManager.getInstance().closeDatabaseFile();
		// Twenty points at GPS altitude, each waited for until the tracker stores it.
		for (int i = 0; i < 20; i++)
			fix(LAT + i * STEP, 3, 300);
		press(R.id.button_start);
		// Item 0 saves; all 20 points must then be in the reopened file.
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("the buffer of 20 went to the file", 20, SessionManager.getInstance().getGpsTrace(running.getId()).size());
	}

	/** A value the WorkoutView draws from (it has no getters). */
	private static Number drawn(WorkoutView view, String field) throws Exception {
		Field f = WorkoutView.class.getDeclaredField(field);
		f.setAccessible(true);
		return (Number) f.get(view);
	}

	@Test
	public void workoutGoalFromCustomEntryDeletedEntryAndPresetShowsMeAgainstTheGoal() throws Exception {
		openTraining();
		// The custom entries live in these preferences: "distance" holds their count and
		// "distance00" the first entry's metres.
		SharedPreferences custom = app.getSharedPreferences("dradatro-1", 0);

		// a custom distance: 7 km + 500 m from the number pickers
		training.findViewById(R.id.workout_switch).performClick();
		// Workout constants are used directly as positions in the goal-type list.
		shadowOf(dialog()).clickOnItem(Workout.DISTANCE);
		assertEquals("4 presets and add", 5, dialog().getListView().getCount());
		// Item 4 is the add entry after the four presets; it opens the number pickers.
		shadowOf(dialog()).clickOnItem(4);
		Dialog pickers = ShadowDialog.getLatestDialog();
		ViewGroup line = (ViewGroup) pickers.findViewById(R.id.picker_container_first_line);
		// Seven clicks give 7 km; the five long clicks on the second picker add the 500 m, 100 m
		// each, as 7500 shows.
		for (int i = 0; i < 7; i++)
			line.getChildAt(0).findViewById(R.id.increment).performClick();
		for (int i = 0; i < 5; i++)
			line.getChildAt(1).findViewById(R.id.increment).performLongClick();
		pickers.findViewById(R.id.button_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, custom.getInt("distance", 0));
		assertEquals(7500, custom.getInt("distance00", 0));
		assertEquals("7.50 km", text(R.id.status_text));
		FrameLayout container = (FrameLayout) training.findViewById(R.id.session_workout_view_container);
		WorkoutView view = (WorkoutView) container.getChildAt(0);
		assertEquals(7500, drawn(view, "mDistanceInMeters"));

		// the list now holds it; in delete mode a tap on it deletes it after asking
		training.findViewById(R.id.workout_switch).performClick();
		shadowOf(dialog()).clickOnItem(Workout.DISTANCE);
		AlertDialog list = dialog();
		assertEquals("7.50 km", list.getListView().getAdapter().getItem(4).toString());
		// The delete button switches the list into delete mode, so the following tap on item 4
		// asks before removing it.
		list.findViewById(R.id.delete).performClick();
		shadowOf(list).clickOnItem(4);
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The count drops back to 0 and the value key is removed, not left behind.
		assertEquals(0, custom.getInt("distance", -1));
		assertFalse(custom.contains("distance00"));
		assertEquals("reopened without it", 5, dialog().getListView().getCount());
		// Cancelling the reopened list returns to the goal-type list, where the next tap picks
		// another type.
		dialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();

		// a preset, 5 km in 33 min: me and the goal runner
		shadowOf(dialog()).clickOnItem(Workout.DISTANCE_AND_TIME);
		// Preset 0 of distance and time is 5 km in 33 min.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("5.00 km in 33 min", text(R.id.status_text));
		// Still one child: the same WorkoutView is reused with new values, so `view` keeps
		// reflecting the goal.
		assertEquals(1, container.getChildCount());
		assertEquals(5000, drawn(view, "mDistanceInMeters"));
		assertEquals(33f, drawn(view, "mDurationInMinutes"));

		startSession();
		// Moves the screen's start time back 20 s, as if the session had run that long before the
		// first point.
		training.startTime.add(Calendar.SECOND, -20); // 20 s run before the fixes
		training.findViewById(R.id.switch_to_chart).performClick();
		// Four points 30 m apart cover 3 × 30 = 90 m.
		for (int i = 0; i < 4; i++)
			fix(LAT + i * STEP, 15, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, training.findViewById(R.id.workout_container).getVisibility());
		// 20 s is 0.333 min; 10 s of slack covers the looper time the points add.
		assertEquals("the goal runner is 20 s in", 20 / 60f, drawn(view, "mCurrentDurationInMinutes").floatValue(), 10 / 60f);
		assertEquals((int) tracker.getDistance(4), drawn(view, "mCurrentDistanceInMeters"));
		assertEquals(90, drawn(view, "mCurrentDistanceInMeters").intValue(), 1);
		screenshot(training, "training-workout");
	}

	@Test
	public void imperialPaceGoalOfSixMinutesPerMileRunsAKilometreIn224Seconds() throws Exception {
		// Unit system 2 makes the screen show paces in min/mi, as the assertions below expect.
		GlobalSettings.getInstance(app).setUnitSystem(2);
		openTraining();
		FrameLayout container = (FrameLayout) training.findViewById(R.id.session_workout_view_container);

		// a custom pace of 6 min 0 s per mile from the pickers
		training.findViewById(R.id.workout_switch).performClick();
		shadowOf(dialog()).clickOnItem(Workout.PACE);
		// Item 6 adds a custom pace and opens the pickers; the new entry takes position 6 in the
		// list afterwards.
		shadowOf(dialog()).clickOnItem(6);
		Dialog pickers = ShadowDialog.getLatestDialog();
		ViewGroup line = (ViewGroup) pickers.findViewById(R.id.picker_container_first_line);
		// Six clicks on the first picker give 6 minutes, leaving the seconds at 0.
		for (int i = 0; i < 6; i++)
			line.getChildAt(0).findViewById(R.id.increment).performClick();
		pickers.findViewById(R.id.button_ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6:00 min/mi", text(R.id.status_text));
		WorkoutView view = (WorkoutView) container.getChildAt(0);
		assertEquals(1000, drawn(view, "mDistanceInMeters"));
		// 6 min/mi is 360 s per 1609.344 m, so 1000 m takes 360 × 1000 / 1609.344 = 223.7 s,
		// rounded to 224.
		assertEquals("s per 1000 m", 224, Math.round(drawn(view, "mDurationInMinutes").floatValue() * 60));

		// listed as typed; the 6:00 min/mi preset gives the same goal
		training.findViewById(R.id.workout_switch).performClick();
		shadowOf(dialog()).clickOnItem(Workout.PACE);
		assertEquals("6:00 min/mi", dialog().getListView().getAdapter().getItem(6).toString());
		// Preset 0 is 6:00 min/mi and must give the same 224 s goal.
		shadowOf(dialog()).clickOnItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("6:00 min/mi", text(R.id.status_text));
		assertEquals(224, Math.round(drawn(view, "mDurationInMinutes").floatValue() * 60));
	}

	@Test
	public void voiceFeedbackSaysCountdownStartEachKilometreAndLowBatteryOnce() throws Exception {
		// Collects the names of the clips the voice service plays, in order.
		List<String> clips = VoiceTrackerTest.recordClips(app);
		runService(VoiceTracker.class);
		GlobalSettings settings = GlobalSettings.getInstance(app);
		VoiceFeedbackSettings voice = settings.getVoiceFeedbackSettings();
		voice.setSayPace(true);
		voice.setSaySpeed(true);
		voice.setSayCalories(true);
		settings.saveVoiceFeedbackSettings();
		// A countdown of 4 with a default sport type, so the press goes straight into the
		// countdown.
		settings.setCountdownDuration(4);
		settings.setDefaultSportType(SportType.RACECYCLING);
		openTraining();

		// the countdown from 4 speaks from the tick after the voice service is bound, then "session started"
		press(R.id.button_start);
		// Waits until the countdown is running but has not reached 1.
		waitFor(() -> text(R.id.textview_countdown).matches("[234]"));
		sessionStarted();
		waitFor(() -> clips.contains("session_started"));
		// "num_003" may be missing because the countdown speaks only from the tick after the voice
		// service is bound.
		assertTrue(clips.toString(), String.join(" ", clips).matches("(num_003 )?num_002 num_001 session_started"));
		clips.clear();

		// each kilometre (the default interval): distance, time, pace, speed, calories
		for (int i = 0; tracker.getDistance(4) < 1000; i++) {
			assertTrue("nothing said before 1 km", clips.isEmpty());
			fix(LAT + i * STEP, 15, 0);
		}
		waitFor(() -> clips.contains("kcal"));
		String said = String.join(" ", clips);
		int calories = running.getCalories();
		// At 15 m/s the pace is 66.7 s per km, said as one minute and six seconds, and the speed
		// 54 kph; calories come from the session, so 45 kcal would be "num_045".
		assertTrue(said, said.matches("distance ein kilometer duration( (num_\\d+ (minutes|seconds)|eine (minute|second)))+"
				+ " pace eine minute num_006 seconds speed num_054 kph num_0" + calories + " kcal"));
		clips.clear();

		// low battery: said once per session
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
				.putExtra(BatteryManager.EXTRA_SCALE, 100);
		app.sendBroadcast(battery);
		waitFor(() -> clips.contains("low_battery"));
		// A second, lower reading in the same session must not repeat the warning.
		app.sendBroadcast(battery.putExtra(BatteryManager.EXTRA_LEVEL, 10));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList("low_battery"), clips);
	}
}
