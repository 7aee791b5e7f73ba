/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not available anywhere.
 * A renderer stand-in: no tiles. Overlays are drawn by MapView on its plain background.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/**
 * Something drawn on top of a {@link MapView}.
 */
public abstract class Overlay
{
	/**
	 * Called by the map view twice per frame for each overlay: first with shadow true, then with
	 * shadow false. The base class draws nothing.
	 */
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}
}
