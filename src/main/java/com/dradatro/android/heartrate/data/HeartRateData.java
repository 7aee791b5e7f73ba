/*
 * Plain value object for one heart rate reading: five fields, a constructor that sets them all,
 * and a no-argument constructor that leaves them at zero so the setters can fill them in. Nothing
 * is checked or derived, and instances are Serializable.
 */
package com.dradatro.android.heartrate.data;

import java.io.Serializable;

/**
 * One heart rate reading of a session, with the session's run time and distance at that moment.
 * The database queries name the fields internalSessionId and timestamp, so keep those names.
 */
public class HeartRateData implements Serializable {

	/**
	 * Keep this fixed across compatible field changes, or stored instances fail to deserialize.
	 */
	private static final long serialVersionUID = -1457020906473282795L;
	
	/**
	 * Stored as given; the class does not reject 0 or out-of-range values.
	 */
	private int heartRate;				// beats per minute
	private long timestamp;				// ms after Jan. 1, 1970 midnight
	/**
	 * An int of ms reaches at most 2,147,483,647, about 24.8 days of run time.
	 */
	private int duration;				// run time of the session in ms
	private int distance;				// distance of the session in m
	/**
	 * Links the reading to its session; a zero left by the no-argument constructor means it has
	 * not been set.
	 */
	private long internalSessionId;		// internal db session id
	
	public HeartRateData() {
		
	}
	
	/**
	 * @param heartRate beats per minute
	 * @param timestamp time of the reading in ms after Jan. 1, 1970 midnight
	 * @param duration run time of the session in ms
	 * @param distance distance of the session in m
	 * @param internalSessionId internal db session id
	 */
	public HeartRateData(int heartRate, long timestamp, int duration, int distance, long internalSessionId) {
		// All five values are taken as given, in the order heart rate, timestamp, duration,
		// distance, session id. timestamp and session id are both long, so swapping them would
		// still compile.
		this.heartRate = heartRate;
		this.timestamp = timestamp;
		this.duration = duration;
		this.distance = distance;
		this.internalSessionId = internalSessionId;
	}
	
	/**
	 * @return beats per minute
	 */
	public int getHeartRate() {
		return heartRate;
	}
	
	/**
	 * @param heartRate beats per minute
	 */
	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}
	
	/**
	 * @return time of the reading in ms after Jan. 1, 1970 midnight
	 */
	public long getTimestamp() {
		return timestamp;
	}
	
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
	
	/**
	 * @return run time of the session in ms
	 */
	public int getDuration() {
		return duration;
	}
	
	public void setDuration(int duration) {
		this.duration = duration;
	}
	
	/**
	 * @return distance of the session in m
	 */
	public int getDistance() {
		return distance;
	}
	
	public void setDistance(int distance) {
		this.distance = distance;
	}
	
	public void setInternalSessionId(long internalSessionId) {
		this.internalSessionId = internalSessionId;
	}
	
}
