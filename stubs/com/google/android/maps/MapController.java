/*
 * Stand-in for the Google Maps v1 add-on (com.google.android.maps), which is not available anywhere.
 * A renderer stand-in: no tiles. The controller holds the centre and zoom level that MapView's
 * projection uses.
 */
package com.google.android.maps;

/**
 * Moves and zooms one {@link MapView}. Its methods may be called from any thread; the view is
 * redrawn through postInvalidate.
 */
public class MapController
{
	static final int MIN_ZOOM = 1;
	static final int MAX_ZOOM = 21;

	private final MapView mMapView;
	/**
	 * The add-on's controller also has setCenter, zoomIn, zoomOut and scrollBy; here the centre
	 * changes only through animateTo.
	 */
	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;

	/**
	 * Span of the last zoomToSpan call in microdegrees, or -1 when none is pending. It is turned into
	 * a zoom level once the view has a size, against the centre current at that time, so a call to
	 * animateTo right after zoomToSpan is taken into account.
	 */
	private int mPendingLatSpanE6 = -1;
	private int mPendingLonSpanE6 = -1;

	MapController(MapView mapView)
	{
		mMapView = mapView;
	}

	/**
	 * Sets the zoom level, limited to 1..21, and returns the level set.
	 */
	public synchronized int setZoom(int zoomLevel)
	{
		mZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoomLevel));
		mPendingLatSpanE6 = -1;
		mMapView.postInvalidate();
		return mZoom;
	}

	/**
	 * Centres the map on the point. The stand-in moves at once, without animation.
	 */
	public synchronized void animateTo(GeoPoint point)
	{
		mCenter = point;
		mMapView.postInvalidate();
	}

	/**
	 * Zooms to the highest level at which the given span fits into the view.
	 */
	public synchronized void zoomToSpan(int latSpanE6, int lonSpanE6)
	{
		mPendingLatSpanE6 = Math.abs(latSpanE6);
		mPendingLonSpanE6 = Math.abs(lonSpanE6);
		mMapView.postInvalidate();
	}

	synchronized GeoPoint getCenter()
	{
		return mCenter;
	}

	synchronized int getZoom()
	{
		int width = mMapView.getWidth();
		int height = mMapView.getHeight();
		if(mPendingLatSpanE6 >= 0 && width > 0 && height > 0)
		{
			int centerLat = mCenter.getLatitudeE6();
			double spanX = mPendingLonSpanE6 / 360e6;
			double spanY = Math.abs(MapView.mercatorY(centerLat + mPendingLatSpanE6 / 2) - MapView.mercatorY(centerLat - mPendingLatSpanE6 / 2));

			mZoom = MIN_ZOOM;
			for(int zoom = MAX_ZOOM; zoom > MIN_ZOOM; zoom--)
			{
				double worldSize = MapView.worldSize(zoom);
				if(spanX * worldSize <= width && spanY * worldSize <= height)
				{
					mZoom = zoom;
					break;
				}
			}
			mPendingLatSpanE6 = -1;
		}
		return mZoom;
	}
}
