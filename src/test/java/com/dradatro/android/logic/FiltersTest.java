/*
 * Checks the SpeedFilter singleton, the AltitudeFilter and
 * AltitudeService.requestAltitudeByLocation, which answers through a Handler. SpeedFilter compares
 * each fix's speed change with the last valid fix and averages speed over the last three fixes.
 * AltitudeFilter averages heights and holds back implausible jumps. The speed test ends by running
 * SensorTracker and SessionTracker on simulated fixes to show a dismissed spike inside a live
 * session. Filters and the altitude service keep state between calls, so reset and the reflection
 * step run first.
 */
package com.dradatro.android.logic;

import static com.dradatro.android.logic.SpeedFilter.FILTER_RESULT_INVALID_AND_DISMISS;
import static com.dradatro.android.logic.SpeedFilter.FILTER_RESULT_VALID;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.dradatro.android.AppTest;
import com.dradatro.android.altitudeservice.AltitudeService;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.SportType;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.service.ISessionService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The rules J6's speed and altitude rest on: the speed filter, the altitude filter and the altitude service. */
public class FiltersTest extends AppTest {

	private static Location fix(long time, double lat, float speed) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setTime(time);
		location.setLatitude(lat);
		location.setLongitude(14.28);
		location.setAccuracy(5);
		location.setSpeed(speed);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return location;
	}

	private static GpsData height(long time, float altitude) {
		GpsData point = new GpsData();
		point.setTimestamp(time);
		point.setAltitude(altitude);
		return point;
	}

	@Test
	public void speedJumpsOver1_3MetresPerSecondSquaredAreDismissedAndSpeedIsAveragedOverThreeFixes() throws Exception {
		SpeedFilter filter = SpeedFilter.getInstance();
		// The singleton keeps its history across tests; reset clears it before any fix is judged.
		filter.reset();
		assertEquals(FILTER_RESULT_VALID, filter.filter(fix(0, 0, 3)));
		// (5 − 3) m/s over 2 s = 1 m/s², under the limit.
		assertEquals("1 m/s²", FILTER_RESULT_VALID, filter.filter(fix(2000, 0, 5)));
		assertEquals("1.5 m/s²", FILTER_RESULT_INVALID_AND_DISMISS, filter.filter(fix(4000, 0, 8)));
		// The dismissed fix does not replace the last valid one, which still has speed 5.
		assertEquals(5, filter.getLastValidPosition().getSpeed(), 0);
		// Measured against the last valid fix: (7 − 5) / 4 s = 0.5 m/s².
		assertEquals("against the last valid fix: 0.5 m/s²", FILTER_RESULT_VALID, filter.filter(fix(6000, 0, 7)));
		// From 7 m/s to 4 m/s in 1 s is 3 m/s² of braking; the check uses the size of the change.
		assertEquals("braking counts too", FILTER_RESULT_INVALID_AND_DISMISS, filter.filter(fix(7000, 0, 4)));

		filter.reset();
		// The times are all 0 because smoothing ignores time. The means run 2, then (2+4)/2 = 3,
		// then (2+4+6)/3 = 4, then (4+6+8)/3 = 6.
		assertEquals(2, filter.smoothSpeedFilter(fix(0, 0, 2)).getSpeed(), 0);
		assertEquals(3, filter.smoothSpeedFilter(fix(0, 0, 4)).getSpeed(), 0);
		assertEquals(4, filter.smoothSpeedFilter(fix(0, 0, 6)).getSpeed(), 0);
		assertEquals("the oldest drops out", 6, filter.smoothSpeedFilter(fix(0, 0, 8)).getSpeed(), 0);

		// in a session a spike counts with the last valid speed
		GlobalSettings.getInstance(app).setAltitudeService(GlobalSettings.ALTITUDE_SERVICE_GPS);
		LocationManager gps = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		SessionManager.getInstance().switchDataFile(-1, app); // as the Splashscreen does
		runService(SensorTracker.class);
		// The session service is reached through its AIDL stub from the binder that onBind
		// returns.
		ISessionService tracker = ISessionService.Stub.asInterface(runService(SessionTracker.class).onBind(null));
		tracker.startSession(SportType.RUNNING);
		float[] speeds = { 4, 4, 20, 4 };
		for (int i = 0; i < speeds.length; i++) {
			// Each fix moves about 11 m north 2 s after the last. The third fix jumps from 4 to 20
			// m/s, which is 8 m/s².
			shadowOf(gps).simulateLocation(fix(i * 2000, 48.3 + i * 0.0001, speeds[i]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		// The spike fix is still stored as a point, but with the last valid speed, so the maximum
		// stays 4.
		assertEquals(4, tracker.getGPSData().size());
		assertEquals(4, tracker.getMaxSpeedInMetersPerSecond(), 0);
	}

	@Test
	public void altitudeIsAveragedAndJumpsOver10MetresPerSecondAreHeldBackFiveTimes() {
		AltitudeFilter filter = new AltitudeFilter();
		assertEquals("the first as it is", 300, filter.filter(height(0, 300)), 0);
		// The mean of 300 and 304 is 302.
		assertEquals("2 m/s: mean with the last three", 302, filter.filter(height(2000, 304)), 0);
		// Five readings of 1000 m, each 2 s apart, are refused.
		for (int t = 4000; t <= 12000; t += 2000)
			assertEquals("a jump keeps the last valid height", 302, filter.filter(height(t, 1000)), 0);
		// The sixth reading in a row gets through, and the expected value uses integer division:
		// (906 + 1000) / 4 = 476.
		assertEquals("a lasting change (a lift) comes through", (302 * 3 + 1000) / 4, filter.filter(height(14000, 1000)), 0);

		filter = new AltitudeFilter();
		filter.filter(height(0, 300));
		// 2 m over 0.9 s is about 2.2 m/s, well under 10 m/s, so the mean is (300 + 302) / 2.
		assertEquals("2 m in 900 ms: 2.2 m/s, no jump", 301, filter.filter(height(900, 302)), 0);
	}

	@Test
	public void altitudeComesFromTheServiceCorrectedGpsWhereItHasNoneOrGps() throws Exception {
		// Resets the static buffer (three ints) and pos by reflection, so that readings from
		// earlier tests do not shift the offset.
		for (String name : new String[] { "buffer", "pos" }) {
			Field f = AltitudeService.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("pos") ? (Object) 0 : new int[3]);
		}
		List<Integer> heights = new ArrayList<Integer>();
		// Each answer arrives as msg.what on the main looper, and the handler collects it in
		// order.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				heights.add(msg.what);
			}
		};
		AltitudeService.requestAltitudeByLocation(app, 48.3, 14.28, 330, handler);
		// The service answers asynchronously; waitFor polls until the answer has arrived.
		waitFor(() -> heights.size() == 1);
		assertEquals("the grid's height", 322, (int) heights.get(0));
		AltitudeService.requestAltitudeByLocation(app, 10, 10, 500, handler);
		waitFor(() -> heights.size() == 2);
		// The offset learnt from the first request is 330 − 322 = 8, so GPS 500 becomes 492.
		assertEquals("no data: GPS less its mean offset to the service", 492, (int) heights.get(1));
		// fixes in quick succession: each of the requests under way at once gets the grid's height
		for (int gps = 340; gps <= 360; gps += 10)
			AltitudeService.requestAltitudeByLocation(app, 48.3, 14.28, gps, handler);
		waitFor(() -> heights.size() == 5);
		// Each request gets 322, whatever its GPS value.
		assertEquals(List.of(322, 322, 322), heights.subList(2, 5));
		GlobalSettings.getInstance(app).setAltitudeService(GlobalSettings.ALTITUDE_SERVICE_GPS);
		AltitudeService.requestAltitudeByLocation(app, 48.3, 14.28, 400, handler);
		// In GPS mode, idling the main looper once is enough to deliver the answer, unchanged.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GPS", 400, (int) heights.get(5));
	}
}
