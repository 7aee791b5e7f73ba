/*
 * Splits a recorded GPS trace into sections of one kilometre, or one mile in English units. For
 * each section it reports the running distance, duration, average speed and elevation change.
 * Per-step distance and time are differences between the cumulative values of consecutive points.
 */
package com.dradatro.android.data;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.util.UnitConverter;

import java.util.Vector;

public class HistoryData {

	private Vector<GpsData> mGpsTrace = new Vector<GpsData>();

	public HistoryData( Vector<GpsData> gpsTrace )
	{
		mGpsTrace = gpsTrace;
	}
	
	public void setGpsData( Vector<GpsData> gpsTrace )
	{
		mGpsTrace = gpsTrace;
	}
	
	public Vector<SectionData> computeSectionData( int units )
	{
		// defaults to metric units
		float km = 0;
		float dist = 0;
		int duration = 0;
		float kmUnit = 1000;
		GpsData gpsPrev = null;
		SectionData tmpSectionData = null;
		Vector<SectionData> sectionData = new Vector<SectionData>();
		GpsData sectionBegin = null;
		boolean splitNow = false;

		// imperial units split by mile
		if ( units == GlobalSettings.UNIT_SYSTEM_ENGLISH )
		{
			kmUnit = UnitConverter.convert( 1.0, UnitConverter.MILE, UnitConverter.METER );
		}

		if ( mGpsTrace != null )
		{
			for ( int i = 0; i < mGpsTrace.size(); i++ )
			{
				if ( i == 0 )
				{
					gpsPrev = mGpsTrace.get( i );
					sectionBegin = gpsPrev;
				}
				else
				{
					GpsData gpsNow = mGpsTrace.get( i );
					float dDistance = gpsNow.getDistance()
							- gpsPrev.getDistance();
					dist = dist + dDistance;
					duration = duration + gpsNow.getRunTime()
							- gpsPrev.getRunTime();

					// Forces a split once the fractional part of the covered distance plus the
					// open section would pass one unit. For example, km 1000 (fraction 0) and dist
					// 1001 give 1.001 > 1.
					if ( km / kmUnit - Math.floor( km / kmUnit ) + dist / kmUnit > kmUnit / kmUnit )
					{
						splitNow = true;
					}

					if ( dist >= kmUnit || i == mGpsTrace.size() - 1
							|| splitNow == true )
					{
						int gainInMeter = 0;
						int lossInMeter = 0;

						km = km + dist;

						// The first section takes gain and loss as they stand at its end; later
						// sections subtract the values at the previous section's end.
						if ( tmpSectionData == null )
						{
							gainInMeter = gpsNow.getElevationGain();
							lossInMeter = gpsNow.getElevationLoss();
						}
						else
						{
							gainInMeter = gpsNow.getElevationGain() - sectionBegin.getElevationGain();
							lossInMeter = gpsNow.getElevationLoss() - sectionBegin.getElevationLoss();
						}

						if ( i != mGpsTrace.size() - 1 )
						{
							// Drops fractional metres from the running total on every section
							// except the last.
							km = (int) km; // automatischer split (mit Rest)
						}

						// Run time is in milliseconds, so this yields seconds and metres per
						// second. A zero duration gives an infinite or NaN speed.
						tmpSectionData = new SectionData( km, duration/1000,
								dist/duration*1000, gainInMeter, lossInMeter);
						sectionData.add( tmpSectionData );
						dist = 0;
						duration = 0;
						sectionBegin = gpsNow;
						splitNow = false;
					}

					gpsPrev = gpsNow;
				}
			}
		}

		return sectionData;
	}
}
