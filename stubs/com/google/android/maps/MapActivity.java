/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not available anywhere.
 * A renderer stand-in: no tiles. Here the map activity is a plain Activity.
 */
package com.google.android.maps;

import android.app.Activity;

/**
 * Base class of every activity that shows a {@link MapView}.
 */
public abstract class MapActivity extends Activity
{
	/**
	 * Tells whether the activity currently shows route information.
	 */
	protected abstract boolean isRouteDisplayed();
}
