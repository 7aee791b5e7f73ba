/*
 * Builds straight, northward tracks from GpsData points and checks PathOverlay. getKmMarkers
 * places a marker at each whole unit of the track's distance, interpolating between points.
 * centerPath zooms and centres a measured MapView on the track, after which drawing the map paints
 * the path. setPathPoints must come first; with no points, centerPath returns false.
 */
package com.dradatro.android.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

import com.dradatro.android.AppTest;
import com.dradatro.android.data.GpsData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import java.util.Vector;

import org.junit.Test;

/** The track overlay: kilometre markers along the track, and the map fitted to the track and drawn. */
public class PathOverlayTest extends AppTest {

	/**
	 * A fixed longitude keeps the track due north, so markers can be checked by latitude alone.
	 */
	private static final float LAT = 48.2f, LON = 16.37f;
	/** Degrees of latitude per metre. */
	private static final double DEG = 1 / 111195.0;

	private static GpsData point(int metres) {
		// Latitude moves by metres × DEG, and the distance field is the same metres, so distance
		// and position agree.
		return new GpsData(LON, (float) (LAT + metres * DEG), 200, 5, metres * 300, metres, 0L, 3.3f, 0, 0, 1L);
	}

	private static Vector<GpsData> track(int... metres) {
		Vector<GpsData> track = new Vector<GpsData>();
		for (int m : metres)
			track.add(point(m));
		return track;
	}

	@Test
	public void markersSitEveryKilometreOrMileAlongTheTrack() {
		PathOverlay overlay = new PathOverlay(app, false);
		overlay.setPathPoints(track(0, 600, 1200, 1800, 2500), true);
		// In 2500 m, markers fall only at 1000 m and 2000 m. Neither is a track point, so they are
		// interpolated within the 600–1200 m and 1800–2500 m legs.
		Vector<GeoPoint> km = overlay.getKmMarkers(1f);
		assertEquals(2, km.size());
		assertEquals((LAT + 1000 * DEG) * 1e6, km.get(0).getLatitudeE6(), 5); // 0.5 m
		assertEquals((LAT + 2000 * DEG) * 1e6, km.get(1).getLatitudeE6(), 5);

		PathOverlay miles = new PathOverlay(app, false);
		miles.setPathPoints(track(0, 600, 1200, 1800, 2500), true);
		// A mile of 1.609344 km gives one marker at 1609 m, between the 1200 m and 1800 m points;
		// the second mile is not reached.
		Vector<GeoPoint> mile = miles.getKmMarkers(1.609344f);
		assertEquals(1, mile.size());
		assertEquals((LAT + 1609 * DEG) * 1e6, mile.get(0).getLatitudeE6(), 5);
	}

	@Test
	public void zoomToFitShowsTheWholeTrackAndDrawsIt() {
		// The map must be measured and laid out at 300 × 400 px, or its projection has no size to
		// fit the track into.
		MapView map = new MapView(app, null);
		map.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 300, 400);
		PathOverlay overlay = new PathOverlay(app, true);
		map.getOverlays().add(overlay);
		assertFalse("nothing to fit without a track", overlay.centerPath(map));

		overlay.setPathPoints(track(0, 400, 800, 1200, 1600, 2000), true);
		assertTrue(overlay.centerPath(map));
		Point start = map.getProjection().toPixels(new GeoPoint((int) (LAT * 1e6), (int) (LON * 1e6)), null);
		Point end = map.getProjection().toPixels(new GeoPoint((int) ((LAT + 2000 * DEG) * 1e6), (int) (LON * 1e6)), null);
		// The track is a vertical line at LON, centred at half the 300 px width.
		assertEquals(150, start.x);
		assertTrue("start near the bottom, end near the top", start.y <= 400 && start.y > 300 && end.y >= 0 && end.y < 100);
		assertEquals(14, map.getZoomLevel());

		Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		// A pixel at x = 10 lies far from the path and serves as the background colour.
		int background = bitmap.getPixel(10, 200);
		int y = start.y + (end.y - start.y) / 4; // 500 m, away from the markers
		assertNotEquals("the path is drawn", background, bitmap.getPixel(150, y));
		// Twenty pixels to the side shows background again, so the line is drawn narrow and at the
		// centre.
		assertEquals(background, bitmap.getPixel(150 + 20, y));
	}
}
