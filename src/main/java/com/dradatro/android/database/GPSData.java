/*
 * Holds one recorded position: an android Location plus the session id, distance, elevation gain
 * and loss, a speed-type flag and an online flag. The constructor sets only the session and the
 * location. setAll fills in the rest and stamps the wall-clock time, so those values stay zero or
 * false until it is called. Position, altitude, accuracy, speed and GPS time are read straight
 * from the wrapped Location. The two setters write back into that Location, so anyone holding the
 * same Location object sees the change.
 */
package com.dradatro.android.database;

import android.content.Context;
import android.location.Location;

/**
 * GPSData storage class to keep a compact version of android.location.Location and some additional fields for internal use.
*/
public class GPSData
{
	private float m_distanceInMeter;
	private int m_upwardInMeter;
	private int m_downwardInMeter;
	private int m_speedType;
	private boolean m_isOnline;
	private long m_sessionId;
	private long m_unixTimestamp;
	private Location m_location;
	
	/**
	 * Speedtype enumeration for values in m_speedType.
	 */
	public static final int SPEED_TYPE_GPS = 0;
	public static final int SPEED_TYPE_CALCULATED = 1;
	
	public GPSData(long sessionId, Location location)
	{
		m_sessionId = sessionId;
		m_location = location;
	}
	
	public void setAll(float distanceInMeter, int speedType, int upwardInMeter, int downwardInMeter, boolean isOnline)
	{
		m_distanceInMeter = distanceInMeter;
		m_speedType = speedType;
		m_upwardInMeter = upwardInMeter;
		m_downwardInMeter = downwardInMeter;
		// The stored time is the device clock at the moment setAll runs, not the fix time of the
		// Location; getGPSUnixTimestamp returns the fix time instead.
		m_unixTimestamp = System.currentTimeMillis();
		m_isOnline = isOnline;
	}
	
	public int getSpeedType()
	{
		return m_speedType;
	}

	public float getDistanceInMeter()
	{
		return m_distanceInMeter;
	}
	
	public boolean isOnline()
	{
		return m_isOnline;
	}
	
	public long getUnixTimestamp()
	{
		return m_unixTimestamp;
	}
	
	public int getDownwardInMeter()
	{
		return m_downwardInMeter;
	}

	public int getUpwardInMeter()
	{
		return m_upwardInMeter;
	}

	public long getSessionId()
	{
		return m_sessionId;
	}
	
	public double getLatitude()
	{
		return m_location.getLatitude();
	}

	public double getLongitude()
	{
		return m_location.getLongitude();
	}
	
	public double getAltitudeInMeter()
	{
		return m_location.getAltitude();
	}
	
	public float getAccuracy()
	{
		return m_location.getAccuracy();
	}
	
	public float getSpeedInMeter()
	{
		return m_location.getSpeed();
	}
	
	public long getGPSUnixTimestamp()
	{
		return m_location.getTime();
	}
	
	/**
	 * Looks up the start location of this point's session and returns the GPS milliseconds elapsed
	 * since it, or 0 when that session has no start location; the context argument plays no part
	 * in the lookup.
	 */
	public long getSessionTimestamp(Context context)
	{
		Location startLocation = getStartLocation(context);
		return (startLocation == null) ? 0 : getGPSUnixTimestamp() - startLocation.getTime();
	}
	
	public long getSessionTimestamp(Location startLocation)
	{
		// Example: a fix time of 1,000,500 and a start time of 1,000,000 give 500 ms.
		return (startLocation == null) ? 0 : getGPSUnixTimestamp() - startLocation.getTime();
	}

	public Location getLocation()
	{
		return m_location;
	}
	
	private Location getStartLocation(Context context)
	{
		return SessionManager.getInstance().getSessionById(m_sessionId).getStartLocation();
	}

	public void setAltitudeInMeter(double altitude)
	{
		m_location.setAltitude(altitude);
	}

	public void setSpeedInMeter(float speed)
	{
		m_location.setSpeed(speed);
	}
}
