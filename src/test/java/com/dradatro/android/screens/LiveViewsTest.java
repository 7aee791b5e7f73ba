/*
 * Drives a running session under Robolectric and walks its live screens: the bottom-menu map, the
 * session map, the per-km table and graph, and the compass. It reaches them by arrow clicks and by
 * swipes, checking what each one shows. Simulated locations and one orientation sensor event feed
 * the services. The helpers share the location manager in `gps` and the current session in
 * `running`. Each call to fix pushes a location, moves the session start back 2 s and idles the
 * main looper 2 s, so every location stands for two seconds of device time. Map checks turn
 * lat/lon into pixels through the MapView projection, and drawing checks render views into bitmaps
 * and compare pixels.
 */
package com.dradatro.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dradatro.android.AppTest;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.database.Session;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.pro.R;
import com.dradatro.android.service.ISessionService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** J10: the live views of a running session, reached through the arrows, the swipes and the bottom menu. */
public class LiveViewsTest extends AppTest {

	/**
	 * Base point of every simulated location; fix never changes the longitude, so the track runs
	 * straight north from here.
	 */
	private static final double LAT = 48.2082, LON = 16.3738;
	/** 25 m northwards in degrees of latitude. */
	private static final double STEP = 25 / 111195.0;

	/**
	 * Each test assigns it before its first call to fix, which dereferences it.
	 */
	private LocationManager gps;
	/**
	 * Null until the start button is pressed, so the location sent for the pre-session map leaves
	 * any session untouched.
	 */
	private Session running;

	/**
	 * Sends one GPS location at the given latitude with fixed altitude 180 m and speed 12.5 m/s;
	 * for example fix(LAT + 3 * STEP, 5) lands 75 m north of LAT with 5 m accuracy.
	 */
	private void fix(double lat, float accuracy) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(LON);
		location.setAltitude(180);
		location.setAccuracy(accuracy);
		location.setSpeed(12.5f);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(gps).simulateLocation(location);
		// the session timer reads the wall clock, which the idled looper clock leaves behind
		if (running != null)
			running.correctStartTime(2000);
		// Advancing the looper 2 s runs the callbacks this location triggers before the next one
		// is sent, and keeps consecutive locations 2 s apart in SystemClock time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * GeoPoint takes microdegrees, so 48.2082 becomes 48208200; the cast truncates, and the result
	 * depends on the map's current zoom and centre.
	 */
	private static Point pixel(MapView map, double lat, double lon) {
		return map.getProjection().toPixels(new GeoPoint((int) (lat * 1e6), (int) (lon * 1e6)), null);
	}

	/**
	 * Allows 1 pixel on each axis to absorb the microdegree truncation and the integer halving of
	 * width and height.
	 */
	private static boolean centred(MapView map, double lat) {
		Point p = pixel(map, lat, LON);
		return Math.abs(p.x - map.getWidth() / 2) <= 1 && Math.abs(p.y - map.getHeight() / 2) <= 1;
	}

	/**
	 * Renders the view at its laid-out size; a view with zero width or height would make
	 * createBitmap throw.
	 */
	private static Bitmap draw(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A down at x = 160 and a single move 100 ms later at 160 + dx; positive dx is a finger moving
	 * right. No up event follows, so the screens must react on the move alone.
	 */
	private static void swipe(Activity activity, float dx) {
		View content = activity.findViewById(R.id.main_content);
		long t = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 5, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 160 + dx, 8, 0));
	}

	/**
	 * The 5 s idle lets the work the new activity posts while starting run before its views and
	 * maps are inspected.
	 */
	private <T extends Activity> T next(Class<T> expected) {
		T activity = startNext(expected);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		return activity;
	}

	/**
	 * Each call takes one intent off the application's started-activity queue, so checks after a
	 * run of swipes must follow the order of the starts; with nothing started the intent is null
	 * and this throws.
	 */
	private void assertStarted(Class<?> expected) {
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void runningSessionShowsTrackLocationTableGraphAndHeadingAcrossTheLiveViews() throws Exception {
		// A set default sport type and no countdown make the start button begin the session at
		// once, without the sport dialog or countdown.
		GlobalSettings settings = GlobalSettings.getInstance(app);
		settings.setDefaultSportType(1);
		settings.setCountdownOnStart(false);
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// Registered before SensorTracker runs, so the service can find the orientation sensor
		// when it starts listening.
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		runService(SensorTracker.class);
		// The binder is wrapped in its interface so the test can read the recorded track straight
		// from the service.
		ISessionService tracker = ISessionService.Stub.asInterface(runService(SessionTracker.class).onBind(null));

		// before the session: the bottom menu's map centres on my location at zoom 16
		SessionTraining training = Robolectric.buildActivity(SessionTraining.class).setup().get();
		training.findViewById(R.id.bottom_menu_map).performClick();
		Map map = startNext(Map.class);
		MapView here = (MapView) map.findViewById(R.id.session_map);
		// One location with 5 m accuracy; waitFor keeps checking until the map has moved its
		// centre onto it.
		fix(LAT, 5);
		waitFor(() -> centred(here, LAT));
		assertEquals(16, here.getZoomLevel());
		screenshot(map, "live-map-my-location");

		// the session: 45 fixes 25 m apart, one every 2 s
		training.findViewById(R.id.button_start).performClick();
		// Read only after the start click; from here on fix also shifts this session's start time.
		running = ((DradatroApplication) app).getCurrentSession();
		// 45 locations 25 m apart, a straight track of 1125 m northwards.
		for (int i = 1; i <= 45; i++)
			fix(LAT + i * STEP, 5);
		List<GpsData> track = tracker.getGPSData();
		// Passes with at least 40 stored points, so a few locations need not each become a point.
		assertTrue(track.size() >= 40);
		// Green at 5 m accuracy, the same band the icon test checks at 15 m.
		assertEquals(R.drawable.gps_green, shadowOf(((ImageView) training.findViewById(R.id.gps)).getDrawable()).getCreatedFromResId());
		// Azimuth 100°, which the compass screen later shows as "100° E".
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(orientation).setValues(new float[] { 100f, 0f, 0f }).setTimestamp(SystemClock.elapsedRealtimeNanos()).build());

		// right arrow: the session map fits the track into the view and draws it
		training.findViewById(R.id.right).performClick();
		SessionMap sessionMap = next(SessionMap.class);
		MapView mapView = (MapView) sessionMap.findViewById(R.id.session_map);
		GpsData first = track.get(0), last = track.get(track.size() - 1), middle = track.get(track.size() / 2);
		Point start = pixel(mapView, first.getLatitude(), first.getLongitude());
		Point end = pixel(mapView, last.getLatitude(), last.getLongitude());
		// The track runs north, so its last point sits higher on screen (smaller y) than its
		// first; both ends must be inside the view and span more than a third of its height.
		assertTrue("track fits the view", start.y < mapView.getHeight() && end.y > 0 && start.y - end.y > mapView.getHeight() / 3);
		Point mid = pixel(mapView, middle.getLatitude(), middle.getLongitude());
		Bitmap drawn = draw(mapView);
		// Pixel (5, 5) serves as the plain map background; the pixel under the middle track point
		// must differ from it.
		assertNotEquals("the path is drawn over the plain map", drawn.getPixel(mid.x, mid.y), drawn.getPixel(5, 5));
		screenshot(sessionMap, "live-session-map");

		// its menu: satellite and map view swap; centre follows my location
		Menu menu = new RoboMenu(sessionMap);
		// Before any selection only the satellite item shows; choosing one of the pair hides it
		// and shows the other.
		sessionMap.onCreateOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.surface).isVisible());
		sessionMap.onOptionsItemSelected(menu.findItem(R.id.satellite));
		assertFalse(menu.findItem(R.id.satellite).isVisible());
		assertTrue(menu.findItem(R.id.surface).isVisible());
		// Compared against the bitmap drawn before satellite mode, so a changed corner pixel shows
		// the background was swapped.
		assertNotEquals("satellite background", drawn.getPixel(5, 5), draw(mapView).getPixel(5, 5));
		sessionMap.onOptionsItemSelected(menu.findItem(R.id.surface));
		assertTrue(menu.findItem(R.id.satellite).isVisible());
		// After centre is chosen, the next location must recentre the map on it at zoom 18.
		sessionMap.onOptionsItemSelected(menu.findItem(R.id.center));
		fix(LAT + 46 * STEP, 5);
		assertEquals(18, mapView.getZoomLevel());
		assertTrue("centred on my location", centred(mapView, LAT + 46 * STEP));
		sessionMap.onOptionsItemSelected(menu.findItem(R.id.zoomToFit));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// Fitting the whole 1150 m track zooms out from the close zoom 18.
		assertTrue(mapView.getZoomLevel() < 18);

		// right arrow: the per-km table and the graph
		sessionMap.findViewById(R.id.right).performClick();
		SessionHistory history = next(SessionHistory.class);
		// The table is the first child of the statistics container; row 0 is the header.
		ViewGroup table = (ViewGroup) ((ViewGroup) history.findViewById(R.id.statitic)).getChildAt(0);
		assertEquals("header and two sections", 3, table.getChildCount());
		assertEquals("1", cell(table, 2, 0));
		Bitmap graph = draw(history.findViewById(R.id.graphview));
		// Counts bluish pixels over the whole graph; more than 5000 means the speed area was
		// filled.
		assertTrue("the speed area is drawn", bluish(graph) > 5000);
		screenshot(history, "live-session-history");

		// right arrow: the compass shows the heading
		history.findViewById(R.id.right).performClick();
		SessionCompass compass = next(SessionCompass.class);
		// 100° falls in the east sector: the compass shows degrees and letter, while the training
		// screen shows only the letter.
		assertEquals("100° E", ((TextView) compass.findViewById(R.id.compass_textfield)).getText().toString());
		assertEquals("E", ((TextView) training.findViewById(R.id.direction)).getText().toString());
		screenshot(compass, "live-session-compass");

		// swipes go the arrows' way (the session map pans under the finger instead)
		swipe(training, 120);
		assertStarted(SessionCompass.class);
		swipe(compass, 120);
		assertStarted(SessionHistory.class);
		swipe(history, 120);
		assertStarted(SessionMap.class);
		swipe(history, -120);
		assertStarted(SessionCompass.class);
		swipe(training, -120);
		assertStarted(SessionMap.class);
		// The compass's right arrow and the session map's left arrow both wrap round to the
		// training screen.
		compass.findViewById(R.id.right).performClick();
		assertStarted(SessionTraining.class);
		sessionMap.findViewById(R.id.left).performClick();
		assertStarted(SessionTraining.class);

		// paused, the session map lets the tracker go; resumed, it binds it again
		ActivityController<SessionMap> shown = Robolectric.buildActivity(SessionMap.class).setup();
		// Counts the service connections held with this map shown, so pausing must drop exactly
		// one and resuming restore it.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		shown.pause();
		assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
		shown.resume();
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void gpsIconIsRedWithoutFixThenGreenUpTo15mOrangeBelow100mRedFrom100m() throws Exception {
		gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		SensorTracker sensor = runService(SensorTracker.class);
		runService(SessionTracker.class);
		SessionTraining training = Robolectric.buildActivity(SessionTraining.class).setup().get();
		ImageView icon = (ImageView) training.findViewById(R.id.gps);
		// After 1 s with no location at all the icon is red.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(R.drawable.gps_red, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// Paired by index with icons: 15 m is still green, 50 m orange, and 100 m already red.
		float[] accuracy = { 15, 50, 100 };
		int[] icons = { R.drawable.gps_green, R.drawable.gps_orange, R.drawable.gps_red };
		for (int i = 0; i < accuracy.length; i++) {
			fix(LAT, accuracy[i]);
			assertEquals("accuracy " + accuracy[i], icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		// all clients unbind, then one binds again: fixes still arrive
		sensor.onUnbind(null);
		sensor.onRebind(null);
		fix(LAT, 15);
		assertEquals(R.drawable.gps_green, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}

	/**
	 * The cell at row and column is itself a group whose first child holds the text; a different
	 * layout makes the casts throw.
	 */
	private static String cell(ViewGroup table, int row, int column) {
		ViewGroup cell = (ViewGroup) ((ViewGroup) table.getChildAt(row)).getChildAt(column);
		return ((TextView) cell.getChildAt(0)).getText().toString();
	}

	/**
	 * Counts pixels whose blue exceeds red by more than 30, e.g. red 64 and blue 128 counts, since
	 * 128 > 94.
	 */
	private static int bluish(Bitmap bitmap) {
		int n = 0;
		for (int x = 0; x < bitmap.getWidth(); x++)
			for (int y = 0; y < bitmap.getHeight(); y++) {
				int c = bitmap.getPixel(x, y);
				if (android.graphics.Color.blue(c) > android.graphics.Color.red(c) + 30)
					n++;
			}
		return n;
	}
}
