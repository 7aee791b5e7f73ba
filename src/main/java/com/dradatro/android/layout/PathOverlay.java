/*
 * Draws a recorded track on a map: a translucent stroke along the route, a start bitmap, an
 * optional end bitmap, and numbered markers at every whole unit of distance. setPathPoints turns
 * GpsData coordinates into microdegree GeoPoints, either rebuilding the list or appending only new
 * entries. getPath thins those points to one every 10 screen pixels and caches the result per zoom
 * level. getKmMarkers caches interpolated marker positions and only extends them. reset clears
 * points and markers and forces the path to be thinned again on the next draw.
 */
package com.dradatro.android.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.util.ComputationUtil;
import com.dradatro.util.DradatroUtils;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class PathOverlay extends Overlay
{
	/**
	 * Full track in microdegrees, in recording order. The first element anchors the start bitmap
	 * and the last the end bitmap.
	 */
	Vector<GeoPoint> mStoredPoints = new Vector<GeoPoint>();
	Vector<GeoPoint> mStoredMarkers = new Vector<GeoPoint>();
	/**
	 * Thinned copy of mStoredPoints, rebuilt by getPath only when the zoom level differs from
	 * mStoredZoom.
	 */
	Vector<GeoPoint> mStoredPath = new Vector<GeoPoint>();
	/**
	 * Holds the caller's list itself, not a copy. getKmMarkers reads its cumulative distances.
	 */
	List<GpsData> mStoredLocations = new Vector<GpsData>();
	/**
	 * -1 never equals a real zoom level, so it forces getPath to rebuild the thinned path.
	 */
	int mStoredZoom = -1;
	GeoPoint mCurrentPosition;

	boolean mShowEndMarker = false;

	Bitmap mBmpStartPosition;
	Bitmap mBmpEndPosition;
	Bitmap mBmpKmMarker;

	Paint mStrokePaint = new Paint();
	Paint mTextMarkerPaint = new Paint();

	/**
	 * These offsets are static, so every new instance overwrites them for all instances.
	 */
	private static int kmMarkerXOffset;
	private static int kmMarkerYOffset;
	private static int kmMarkerTextYOffset;
	private static int kmMarkerTextXOffset;

	public PathOverlay(Context context, boolean showEndMarker)
	{
		mShowEndMarker = showEndMarker;

		mBmpStartPosition = BitmapFactory.decodeResource(context.getResources(), R.drawable.km_start);
		mBmpEndPosition = BitmapFactory.decodeResource(context.getResources(), R.drawable.km_end);
		mBmpKmMarker = BitmapFactory.decodeResource(context.getResources(), R.drawable.km);

		mStrokePaint.setStrokeWidth(7);
		mStrokePaint.setColor(context.getResources().getColor(R.color.rt_darkblue));
		mStrokePaint.setAlpha(100);
		mStrokePaint.setStyle(Paint.Style.STROKE);
		mStrokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

		mTextMarkerPaint.setColor(Color.parseColor("#99406582"));
		mTextMarkerPaint.setTextAlign(Paint.Align.CENTER);
		mTextMarkerPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		mTextMarkerPaint.setTextSize(DradatroUtils.convertDipToPixels(context, 11));

		// pre calc some values which are needed many times
		kmMarkerXOffset = mBmpKmMarker.getWidth() / 2;
		kmMarkerYOffset = mBmpKmMarker.getHeight();
		kmMarkerTextYOffset = DradatroUtils.convertDipToPixels(context, 18);
		kmMarkerTextXOffset = DradatroUtils.convertDipToPixels(context, 0);
	}

	public void reset()
	{
		mStoredMarkers.removeAllElements();
		mStoredPoints.removeAllElements();
		mStoredZoom = -1;
	}

	Vector<GeoPoint> getKmMarkers(float multiplicator)
	{
		if(mStoredLocations.isEmpty())
		{
			return new Vector<GeoPoint>();
		}

		// Distance already covered by the cached markers. Example with a multiplicator of 1: 3
		// markers give 3000. If the last location is at 3800, then 3000 >= 2801 and the cache is
		// returned. If it is at 4000, new markers are computed, starting at 4000.
		int storedMarkersDistance = (int)(mStoredMarkers.size() * 1000f * multiplicator);
		if(storedMarkersDistance >= mStoredLocations.get(mStoredLocations.size() - 1).getDistance() - 999)
		{
			return mStoredMarkers;
		}

		int fromdist = 0;
		long nextdist = (int)(storedMarkersDistance + (1000f * multiplicator));
		GeoPoint from = null;
		GeoPoint to;
		GeoPoint marker;

		// Scans the whole track from its start, but markers are only added once nextdist has been
		// passed. Earlier positions stay cached.
		for(GpsData location : mStoredLocations)
		{
			if(from == null)
			{
				from = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));
			}

			to = new GeoPoint((int)(location.getLatitude() * 1e6), (int)(location.getLongitude() * 1e6));

			while(nextdist <= location.getDistance())
			{
				// Fraction of the way from the previous location to this one where nextdist falls.
				// Example: previous at 3900, this at 4100, nextdist 4000 gives 1 - 100/200 = 0.5,
				// the midpoint of the segment.
				float interpolation = (1.0f - (float)(location.getDistance() - nextdist) / (float)(location.getDistance() - fromdist));
				float lat = interpolation * ((float)(to.getLatitudeE6() - from.getLatitudeE6()));
				float lon = interpolation * ((float)(to.getLongitudeE6() - from.getLongitudeE6()));

				marker = new GeoPoint((int)(from.getLatitudeE6() + lat), (int)(from.getLongitudeE6() + lon));
				mStoredMarkers.add(marker);

				nextdist += (int)(1000f * multiplicator);
			}

			fromdist = location.getDistance();
			from = to;
		}

		return mStoredMarkers;
	}

	private void drawKmMarkers(final Canvas canvas, final MapView mapView)
	{
		// No markers below zoom 12. Below 13, only every second marker is drawn.
		if(mapView.getZoomLevel() < 12)
		{
			return;
		}

		float multiplicator = 1f;
		switch(GlobalSettings.getInstance(mapView.getContext()).getUnitSystem())
		{
			// miles
			case GlobalSettings.UNIT_SYSTEM_ENGLISH:
				// In English units the marker spacing is scaled by KMH_MPH_FACTOR. Other unit
				// systems keep 1.
				multiplicator = ComputationUtil.KMH_MPH_FACTOR;
				break;
		}

		Point screenPoint;

		Vector<GeoPoint> markers = getKmMarkers(multiplicator);

		int increment = 1;
		if(mapView.getZoomLevel() < 13)
		{
			increment = 2;
		}

		// i counts markers from 1, so the label is the marker's distance in units. With an
		// increment of 2, labels read 2, 4, 6.
		for(int i = increment; i <= markers.size(); i+=increment)
		{
			screenPoint = new Point();
			mapView.getProjection().toPixels(markers.get(i - 1), screenPoint);

			// The marker bitmap is centred horizontally with its bottom edge on the point. The
			// label sits 18 dip above the point.
			canvas.drawBitmap(mBmpKmMarker,
					screenPoint.x - kmMarkerXOffset,
					screenPoint.y - kmMarkerYOffset, null);

			String kmMarkerText = "" + i;

			canvas.drawText(kmMarkerText,
					screenPoint.x - kmMarkerTextXOffset,
					screenPoint.y - kmMarkerTextYOffset, mTextMarkerPaint);
		}
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
		super.draw(canvas, mapView, shadow);

		Point screenPoint = new Point();

		// An empty track draws nothing, not even the start marker.
		if(!mStoredPoints.isEmpty())
		{
			//path
			Path path = getPath(mapView);
			canvas.drawPath(path, mStrokePaint);

			// km marker
			drawKmMarkers(canvas, mapView);

			//start position
			mapView.getProjection().toPixels(mStoredPoints.firstElement(), screenPoint);
			// Anchors the start bitmap bottom-centre, moved down by one pixel.
			canvas.drawBitmap(mBmpStartPosition, screenPoint.x - mBmpStartPosition.getWidth() / 2, screenPoint.y - mBmpStartPosition.getHeight() + 1, null);

			//end position
			if(mShowEndMarker)
			{
				mapView.getProjection().toPixels(mStoredPoints.lastElement(), screenPoint);
				canvas.drawBitmap(mBmpEndPosition, screenPoint.x - mBmpEndPosition.getWidth() / 2, screenPoint.y - mBmpEndPosition.getHeight() + 1, null);
			}
		}
	}

	public void setCurrentLocation(GeoPoint geoPoint)
	{
		mCurrentPosition = geoPoint;
	}

	public boolean centerPath(MapView mapView)
	{
		if(!mStoredPoints.isEmpty())
		{
			// -1 marks "not yet set": the first point sets all four bounds.
			int minLat = -1, minLon = -1,
			maxLat = 0, maxLon = 0;

			for(GeoPoint geoPoint : mStoredPoints)
			{
				if(minLat == -1)
				{
					minLat = geoPoint.getLatitudeE6();
					minLon = geoPoint.getLongitudeE6();
					maxLat = geoPoint.getLatitudeE6();
					maxLon = geoPoint.getLongitudeE6();
				}

				if(maxLat < geoPoint.getLatitudeE6())
				{
					maxLat = geoPoint.getLatitudeE6();
				}
				else if(geoPoint.getLatitudeE6() < minLat)
				{
					minLat = geoPoint.getLatitudeE6();
				}

				if(maxLon < geoPoint.getLongitudeE6())
				{
					maxLon = geoPoint.getLongitudeE6();
				}
				else if(geoPoint.getLongitudeE6() < minLon)
				{
					minLon = geoPoint.getLongitudeE6();
				}
			}

			// Midpoint of the bounding box, computed as the sum of halves. The span given to
			// zoomToSpan is the full box size in microdegrees.
			GeoPoint center = new GeoPoint((minLat / 2) + (maxLat / 2), (minLon / 2) + (maxLon / 2));

			mapView.getController().zoomToSpan(maxLat - minLat, maxLon - minLon);
			mapView.getController().animateTo(center);
			return true;
		}

		return false;
	}

	/**
	 * A null list leaves everything unchanged. With takeAll false, only entries past
	 * mStoredPoints.size() are converted, so the list must be the earlier one with new entries
	 * added. A list no longer than the stored points adds nothing.
	 */
	public void setPathPoints(List<GpsData> locationList, boolean takeAll)
	{
		if(locationList != null)
		{
			mStoredLocations = locationList;
			GeoPoint gp;
			Iterator<GpsData> pathIt;

			if(takeAll)
			{
				mStoredPoints.removeAllElements();
				pathIt = locationList.iterator();

				while(pathIt.hasNext())
				{
					GpsData gpsData = pathIt.next();

					gp = new GeoPoint((int)(gpsData.getLatitude() * 1e6), (int)(gpsData.getLongitude() * 1e6));
					mStoredPoints.add(gp);
				}
			}
			else
			{
				int nMissingGpsData = locationList.size() - mStoredPoints.size();
				int offset = mStoredPoints.size();
				for(int i = 0; i < nMissingGpsData; i++)
				{
					GpsData gpsData = locationList.get(offset + i);

					gp = new GeoPoint((int)(gpsData.getLatitude() * 1e6), (int)(gpsData.getLongitude() * 1e6));
					mStoredPoints.add(gp);
				}
			}
		}
	}

	private Path getPath(MapView mapView)
	{
		Path path = new Path();
		boolean gap;

		// Thinning depends on pixel distances, which change with zoom but not with panning, so the
		// cache is keyed on zoom level alone.
		if(mStoredZoom != mapView.getZoomLevel())
		{
			mStoredPath.removeAllElements();

			Iterator<GeoPoint> pathIt;
			Point screenPoint;

			int lastX = 0;
			int lastY = 0;

			boolean gapStart = true;
			pathIt = mStoredPoints.iterator();

			while(pathIt.hasNext())
			{
				GeoPoint geoPoint = pathIt.next();

				gap = false;
				screenPoint = new Point();
				mapView.getProjection().toPixels(geoPoint, screenPoint);

				if(!gapStart)
				{
					// Points within 10 pixels of the last kept point are dropped, but the final
					// point is always kept so the line reaches the end of the track.
					if(Math.sqrt((lastX - screenPoint.x) * (lastX - screenPoint.x) + (lastY - screenPoint.y) * (lastY - screenPoint.y)) < 10.0)
					{
						gap = true;
					}
				}
				else
				{
					gapStart = false;
				}

				if(!gap || pathIt.hasNext() == false)
				{
					mStoredPath.add(geoPoint);

					lastX = screenPoint.x;
					lastY = screenPoint.y;
				}
			}

			mStoredZoom = mapView.getZoomLevel();
		}

		Iterator<GeoPoint> pathIt;
		Point screenPoint;

		pathIt = mStoredPath.iterator();
		boolean start = true;

		// Projects the cached points again on every draw, because panning moves them on screen
		// even at the same zoom.
		while(pathIt.hasNext())
		{
			GeoPoint geoPoint = pathIt.next();

			screenPoint = new Point();
			mapView.getProjection().toPixels(geoPoint, screenPoint);

			if(start)
			{
				path.moveTo(screenPoint.x, screenPoint.y);
				start = false;
			}
			else
			{
				path.lineTo(screenPoint.x, screenPoint.y);
			}
		}

		return path;
	}
}
