/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not available anywhere.
 * A renderer stand-in: no tiles. MapView's projection is Web Mercator at its zoom level.
 */
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts geographic points to screen pixels of a {@link MapView}.
 */
public interface Projection
{
	/**
	 * Writes the pixel position of the point relative to the map view's top left corner into out
	 * (a new Point if out is null) and returns it.
	 */
	Point toPixels(GeoPoint in, Point out);
}
