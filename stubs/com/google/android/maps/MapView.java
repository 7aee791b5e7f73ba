/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not available anywhere.
 * A renderer stand-in: no tiles. The view draws its overlays on a plain background, projected with
 * Web Mercator at the controller's zoom level around the controller's centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map view declared in layout XML. Its state (centre and zoom) lives in its {@link MapController}.
 */
public class MapView extends View
{
	static final int TILE_SIZE = 256;

	private static final double MAX_LATITUDE = 85.05112878;
	private static final int MAP_BACKGROUND = Color.rgb(0xE9, 0xE5, 0xDC);
	private static final int SATELLITE_BACKGROUND = Color.rgb(0x3A, 0x46, 0x34);

	private final List<Overlay> mOverlays = Collections.synchronizedList(new ArrayList<Overlay>());
	private final MapController mController = new MapController(this);
	private boolean mSatellite = false;

	/**
	 * This projection only turns points into pixels; the add-on's Projection also has fromPixels
	 * and metersToEquatorPixels.
	 */
	private final Projection mProjection = new Projection()
	{
		public Point toPixels(GeoPoint in, Point out)
		{
			GeoPoint center = mController.getCenter();
			double worldSize = worldSize(getZoomLevel());
			double x = (mercatorX(in.getLongitudeE6()) - mercatorX(center.getLongitudeE6())) * worldSize + getWidth() / 2.0;
			double y = (mercatorY(in.getLatitudeE6()) - mercatorY(center.getLatitudeE6())) * worldSize + getHeight() / 2.0;

			if(out == null)
			{
				out = new Point();
			}
			out.set((int)Math.round(x), (int)Math.round(y));
			return out;
		}
	};

	public MapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The overlays, drawn in list order. The list is synchronized.
	 */
	public List<Overlay> getOverlays()
	{
		return mOverlays;
	}

	public MapController getController()
	{
		return mController;
	}

	public Projection getProjection()
	{
		return mProjection;
	}

	/**
	 * The add-on's MapView also offers getMapCenter, getLatitudeSpan and getLongitudeSpan; here
	 * the centre is read only through the package-private MapController.getCenter.
	 */
	public int getZoomLevel()
	{
		return mController.getZoom();
	}

	/**
	 * Switches between map and satellite mode. The stand-in only changes the background colour.
	 */
	public void setSatellite(boolean on)
	{
		mSatellite = on;
		postInvalidate();
	}

	/**
	 * The stand-in draws no zoom controls; zooming goes through the controller.
	 */
	public void setBuiltInZoomControls(boolean on)
	{
	}

	/**
	 * The stand-in has no tiles to load.
	 */
	public void preLoad()
	{
	}

	/**
	 * There is no touch handling: unlike the add-on's view, dragging does not pan, and overlays
	 * get no onTap or onTouchEvent calls.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		canvas.drawColor(mSatellite ? SATELLITE_BACKGROUND : MAP_BACKGROUND);

		synchronized(mOverlays)
		{
			for(Overlay overlay : mOverlays)
			{
				overlay.draw(canvas, this, true);
				overlay.draw(canvas, this, false);
			}
		}
	}

	/**
	 * Width (and height) of the whole world in pixels at the zoom level.
	 */
	static double worldSize(int zoom)
	{
		return TILE_SIZE * (double)(1L << zoom);
	}

	/**
	 * Web Mercator x of a longitude, 0 at 180 degrees west and 1 at 180 degrees east.
	 */
	static double mercatorX(int longitudeE6)
	{
		return (longitudeE6 / 1e6 + 180.0) / 360.0;
	}

	/**
	 * Web Mercator y of a latitude, 0 at the north edge and 1 at the south edge.
	 */
	static double mercatorY(int latitudeE6)
	{
		double latitude = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitudeE6 / 1e6));
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
