/*
 * Holds the totals and details of one workout session: sport, distance, start and end times,
 * accumulated pause, elevation, speed, calories, pulse, weather and a note, plus lists of
 * geotagged photos and heart-rate samples. A new session starts at the current time with its end
 * equal to its start, with type TRACKED, and offline. Callers then fill in values through the
 * setters. Run time is worked out from start, end and pause rather than stored. The class is
 * Serializable under serialVersionUID 1.
 */
package com.dradatro.android.database;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.dradatro.android.data.GeotaggedPhoto;
import com.dradatro.android.heartrate.data.HeartRateData;

import java.io.Serializable;
import java.util.Vector;

/**
 * This class represents a session.
 */
public class Session implements Serializable
{
	/**
	 * Allowed values for m_type; setType rejects anything else.
	 */
	public static final int TRACKED = 1;
	public static final int MANUAL = 2;
	
	private static final long serialVersionUID = 1L;

	private long m_id;
	private long m_serverSessionId;
	private int m_sportType;
	private double m_distance;
	private int m_pauseInMilliseconds;
	private long m_startTime;
	private long m_endTime;
	private int m_upwardInMeter;
	private int m_downwardInMeter;
	private float m_maxSpeed;
	private int m_calories;
	private Location m_startLocation;
	private int m_type;
	private boolean m_isOnline;
	private long mServerUpdatedAt;
	private float m_temperature;
	private int m_weatherId;
	private int m_surfaceId;
	private int m_feelingId;
	private String m_note;
	private int m_maxPulse;
	private int m_avgPulse;
	private Vector<GeotaggedPhoto> mGeotaggedPhotos;
	private Vector<HeartRateData> mHeartRateData;
	
	public Session(int sportType)
	{
		m_id = -1;
		m_serverSessionId = 0;
		m_sportType = -1;
		m_distance = 0.0;
		m_pauseInMilliseconds = 0;
		m_startTime = -1;
		m_endTime = -1;
		m_upwardInMeter = 0;
		m_downwardInMeter = 0;
		m_maxSpeed = 0.0f;
		m_calories = 0;
		m_startLocation = null;
		m_type = TRACKED;
		m_isOnline = false;
		mServerUpdatedAt = 0;
		// Temperature starts as NaN rather than 0, so it differs from a real reading of zero; any
		// comparison with NaN is false, so check it with Float.isNaN.
		m_temperature = Float.NaN;
		m_weatherId = 0;
		m_surfaceId = 0;
		m_feelingId = 0;
		m_note = "";
		m_maxPulse = 0;
		m_avgPulse = 0;
		
		mGeotaggedPhotos = new Vector<GeotaggedPhoto>();
		mHeartRateData = new Vector<HeartRateData>();
		
		m_sportType = sportType;
		m_startTime = System.currentTimeMillis();
		
		// End equals start, so getRunTime returns 0 until setEndTime is called.
		m_endTime = m_startTime;
	}
	
	/**
	 * The context argument is not used.
	 */
	public void setSportType(Context context, int sportType)
	{
		m_sportType = sportType;
	}
	
	public void setElevationGain(int upwardInMeter)
	{
		m_upwardInMeter = upwardInMeter;
	}
	
	public void setElevationLoss(int downwardInMeter)
	{
		m_downwardInMeter = downwardInMeter;		
	}

	/**
	 * Copies another session's values into this one, but not its id and not its heart-rate
	 * samples. The photo vector is taken by reference, so both sessions then share one list, and
	 * adding a photo to either shows in both.
	 */
	public void clone(Session session)
	{
		m_sportType = session.getSportType();
		m_startLocation = session.getStartLocation();
		m_distance = session.getDistance();
		m_startTime = session.getStartTime();
		m_endTime = session.getEndTime();
		m_pauseInMilliseconds = session.getPauseInMilliseconds();
		m_maxSpeed = session.getMaxSpeed();
		m_upwardInMeter = session.getUpwardInMeter();
		m_downwardInMeter = session.getDownwardInMeter();
		m_calories = session.getCalories();
		m_isOnline = session.isOnline();
		m_serverSessionId = session.getServerSessionId();
		mServerUpdatedAt = session.getServerUpdatedAt();
		mGeotaggedPhotos = session.getGeotaggedPhotos();
		m_type = session.getType();
		m_temperature = session.getTemperature();
		m_weatherId = session.getWeatherId();
		m_surfaceId = session.getSurfaceId();
		m_feelingId = session.getFeelingId();
		m_note = session.getNote();
		m_maxPulse = session.getMaxPulse();
		m_avgPulse = session.getAvgPulse();
	}
	
	public long getStartTime()
	{
		return m_startTime;
	}
	
	public void setDistance(double distance)
	{
		m_distance = distance;
	}
	
	public void addPause(long pauseInMilliseconds)
	{
		m_pauseInMilliseconds += pauseInMilliseconds;
	}
	
	public void setCalories(int calories)
	{
		m_calories = calories;
	}
	
	public void setMaxSpeed(float maxSpeed)
	{
		m_maxSpeed = maxSpeed;
	}	
	
	public void setId(long id)
	{
		m_id = id;
	}
	
	public long getId()
	{
		return m_id;
	}
		
	public int getSportType()
	{
		return m_sportType;
	}
	
	/**
	 * Truncates the stored double, so 1234.9 m reads as 1234.
	 */
	public int getDistance()
	{
		return (int) m_distance;
	}	
	
	public long getEndTime()
	{
		return m_endTime;
	}
	
	public int getPauseInMilliseconds()
	{
		return m_pauseInMilliseconds;
	}
	
	public float getMaxSpeed()
	{
		return m_maxSpeed;
	}
	
	public int getCalories()
	{
		return m_calories;
	}
	
	public int getUpwardInMeter()
	{
		return m_upwardInMeter;
	}
	
	public int getDownwardInMeter()
	{
		return m_downwardInMeter;
	}
	
	public long getServerSessionId()
	{
		return m_serverSessionId;
	}
	
	public boolean isOnline()
	{
		return m_isOnline;
	}

	public Location getStartLocation()
	{
		return m_startLocation;
	}
	
	/**
	 * The server update time is stored only when going online; setting the session offline keeps
	 * the last value.
	 */
	public void setOnline(boolean isOnline, long serverUpdatedAt)
	{
		if (isOnline)
		{
			mServerUpdatedAt = serverUpdatedAt;
		}
		
		m_isOnline = isOnline;
	}
	
	public long getServerUpdatedAt()
	{
		return mServerUpdatedAt;
	}
	
	/**
	 * Takes an int and widens it into the long field.
	 */
	public void setServerSessionId(int serverSessionId)
	{
		m_serverSessionId = serverSessionId;
	}
	
	/**
	 * Subtracts from the start, moving it earlier and lengthening the run time by the same amount.
	 */
	public void correctStartTime(int correctionTime)
	{
		m_startTime -= correctionTime;
	}

	/**
	 * Example: start 1,000, end 61,000 and 5,000 ms of pause give 55,000 ms; the result is
	 * narrowed to int.
	 */
	public int getRunTime()
	{
		return (int)(m_endTime - m_startTime - m_pauseInMilliseconds);
	}
	
	public void setEndTime(long endTime)
	{
		m_endTime = endTime;
	}
	
	public void setStartTime(long startTime)
	{
		m_startTime = startTime;	
	}
	
	/**
	 * Any value other than TRACKED or MANUAL is logged and ignored, and the previous type stays.
	 */
	public void setType(int type)
	{
		if(type == TRACKED || type == MANUAL)
		{
			m_type = type;			
		}
		else
		{
			Log.e("dradatro", "Session setType: type not supported");						
		}
	}
	
	public boolean isSessionTypeManual()
	{
		return m_type == MANUAL;
	}
	
	public int getType()
	{
		return m_type;
	}

	public void setAvgPulse(int avgPulse)
	{
		m_avgPulse = avgPulse;
	}
	
	public void setMaxPulse(int maxPulse)
	{
		m_maxPulse = maxPulse;		
	}
	
	public void setNote(String note)
	{
		m_note = note;
	}
	
	public void setFeelingId(int feelingId)
	{
		m_feelingId = feelingId;
	}
	
	public void setSurfaceId(int surfaceId)
	{
		m_surfaceId = surfaceId;
	}
	
	public void setWeatherId(int weatherId) 
	{
		m_weatherId = weatherId;		
	}
	
	public void setTemperature(float temperature)
	{
		m_temperature = temperature;
	}
	
	public int getAvgPulse()
	{
		return m_avgPulse;
	}
	
	public int getMaxPulse()
	{
		return m_maxPulse;
	}
	
	public String getNote()
	{
		return m_note;
	}
	
	public int getFeelingId()
	{
		return m_feelingId;
	}
	
	public int getSurfaceId()
	{
		return m_surfaceId;
	}
	
	public int getWeatherId()
	{
		return m_weatherId;
	}
	
	public float getTemperature()
	{
		return m_temperature;
	}
	
	public void addGeotaggedPhoto(GeotaggedPhoto photo)
	{
		mGeotaggedPhotos.add(photo);
	}
	
	/**
	 * Returns the live vector rather than a copy, so changes made through it alter this session.
	 */
	public Vector<GeotaggedPhoto> getGeotaggedPhotos()
	{
		return mGeotaggedPhotos;
	}
	
	public void setGeotaggedPhotos(Vector<GeotaggedPhoto> geotaggedPhotos)
	{
		mGeotaggedPhotos = geotaggedPhotos;
	}
	
	public void addHeartRateData(HeartRateData heartRate)
	{
		mHeartRateData.add(heartRate);
	}
	
	/**
	 * Returns the live vector, so samples added through it or through addHeartRateData land in the
	 * same list.
	 */
	public Vector<HeartRateData> getHeartRateData()
	{
		return mHeartRateData;
	}
}
