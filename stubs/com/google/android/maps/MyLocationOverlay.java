/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not available anywhere.
 * A renderer stand-in: no tiles. The overlay follows the GPS fixes of the LocationManager and
 * draws a dot at the last one.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Shows the user's position on a {@link MapView}.
 */
public class MyLocationOverlay extends Overlay
{
	/**
	 * There is no compass or runOnFirstFix here, and the add-on's overlay offers both.
	 */
	private final MapView mMapView;
	private final LocationManager mLocationManager;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private volatile Location mLastFix;

	private final LocationListener mLocationListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			mLastFix = location;
			mMapView.postInvalidate();
		}

		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		public void onProviderEnabled(String provider)
		{
		}

		public void onProviderDisabled(String provider)
		{
		}
	};

	public MyLocationOverlay(Context context, MapView mapView)
	{
		mMapView = mapView;
		mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Starts listening to GPS fixes. Calling it again while enabled does no harm.
	 *
	 * @return whether the GPS provider is enabled
	 */
	public boolean enableMyLocation()
	{
		// Only GPS is used; the add-on's overlay also listens to the network provider and returns
		// true when either provider could be enabled.
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, Looper.getMainLooper());
		return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Stops listening to GPS fixes. The last fix is kept.
	 */
	public void disableMyLocation()
	{
		mLocationManager.removeUpdates(mLocationListener);
	}

	/**
	 * The last fix, or null if none has arrived yet.
	 */
	public GeoPoint getMyLocation()
	{
		Location fix = mLastFix;
		if(fix == null)
		{
			return null;
		}
		return new GeoPoint((int)(fix.getLatitude() * 1e6), (int)(fix.getLongitude() * 1e6));
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		Location fix = mLastFix;
		if(!shadow && fix != null)
		{
			drawMyLocation(canvas, mapView, fix, new GeoPoint((int)(fix.getLatitude() * 1e6), (int)(fix.getLongitude() * 1e6)), fix.getTime());
		}
	}

	/**
	 * Draws the marker of the position: a blue dot with a white rim.
	 */
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when)
	{
		Point point = mapView.getProjection().toPixels(myLocation, null);
		float density = mapView.getResources().getDisplayMetrics().density;

		// No accuracy circle is drawn around the dot, unlike the add-on's drawMyLocation.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(Color.WHITE);
		canvas.drawCircle(point.x, point.y, 8 * density, mPaint);
		mPaint.setColor(Color.rgb(0x33, 0x66, 0xCC));
		canvas.drawCircle(point.x, point.y, 6 * density, mPaint);
	}
}
