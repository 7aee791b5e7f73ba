/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not available anywhere.
 * A renderer stand-in: no tiles. This class is a plain geographic point in microdegrees.
 */
package com.google.android.maps;

/**
 * A latitude/longitude pair in microdegrees (degrees * 1E6).
 */
public class GeoPoint
{
	/**
	 * There is no equals or hashCode, so unlike the add-on's GeoPoint, points compare by identity.
	 */
	private final int mLatitudeE6;
	private final int mLongitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6)
	{
		mLatitudeE6 = latitudeE6;
		mLongitudeE6 = longitudeE6;
	}

	public int getLatitudeE6()
	{
		return mLatitudeE6;
	}

	public int getLongitudeE6()
	{
		return mLongitudeE6;
	}
}
