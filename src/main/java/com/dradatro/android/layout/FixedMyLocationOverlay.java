/*
 * Replaces only the drawing of the position marker in the base overlay. The bitmap is decoded
 * once, at construction, and drawn at the projected screen point on every call; the base drawing
 * is the fallback when no bitmap is available.
 */
package com.dradatro.android.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Location;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.dradatro.android.pro.R;

/**
 * MyLocationOverlay that draws the position with the app's own mylocation bitmap instead of the
 * built-in marker, whose drawing fails on some devices. Listening to fixes is left to the base
 * class.
 */
public class FixedMyLocationOverlay extends MyLocationOverlay
{
	private Bitmap mBmpMyLocation;

	public FixedMyLocationOverlay(Context context, MapView mapView)
	{
		super(context, mapView);

		// null if the bitmap can't be decoded; the built-in marker is drawn then.
		mBmpMyLocation = BitmapFactory.decodeResource(context.getResources(), R.drawable.mylocation);
	}

	/**
	 * Places the bitmap's centre on the position.
	 */
	@Override
	protected void drawMyLocation(Canvas canvas, MapView mapView, Location lastFix, GeoPoint myLocation, long when)
	{
		if(mBmpMyLocation == null)
		{
			super.drawMyLocation(canvas, mapView, lastFix, myLocation, when);
			return;
		}

		Point screenPoint = new Point();
		mapView.getProjection().toPixels(myLocation, screenPoint);
		// Half the bitmap's size is subtracted so its centre lands on the point, e.g. a 32x32
		// bitmap at screen point (100, 200) is drawn from (84, 184); integer division rounds odd
		// sizes down.
		canvas.drawBitmap(mBmpMyLocation, screenPoint.x - mBmpMyLocation.getWidth() / 2, screenPoint.y - mBmpMyLocation.getHeight() / 2, null);
	}
}
