package com.dradatro.android.data;

import android.location.Location;

import java.io.Serializable;

public class GpsData extends GpsCoordinate implements Serializable 
{
	/**
	 * Keep this fixed across compatible field changes, or stored instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4756773791126500357L;
	
	private int accuracy;					// GPS accuracy  	
	private int runTime;  					// Time since start of the sport session in ms
	private int distance; 					// Distance since start of the sport session in m  	
	private long timestamp;  				// GPS timestamp 
	private float speed;					// GPS speed in m/s
	private int elevationGain; 				// Gain elevation difference from start of the sport session
	private int elevationLoss;  			// Loss elevation difference from start of the sport session
	private long internalSessionId;  		// Internal db session id
	
	public GpsData()
	{
		
	} // end GpsData()

	
	public GpsData( final Location location, final int runTime, final int distance, 
					final int elevationGain, final int elevationLoss,
					final long internalSessionId )
	{
		// Coordinates narrow to float, keeping about seven significant digits, and altitude and
		// accuracy truncate to int, e.g. accuracy 4.9 becomes 4.
		this(
			(float)location.getLongitude(), 
			(float)location.getLatitude(), 
			(int)location.getAltitude(), 
			(int)location.getAccuracy(),
			runTime, 
			distance,
			location.getTime(), 
			location.getSpeed(),
			elevationGain, 
			elevationLoss, 
			internalSessionId
		);
		
	} // end GpsData()
	
	public GpsData( final float longitude, final float latitude, final int altitude,
					final int accuracy, final int runTime, final int distance,
					final long timestamp,
					final float speed, final int elevationGain, 
					final int elevationLoss, final long internalSessionId )
	{
		// Longitude comes before latitude, both here and in the parameter list.
		super( longitude, latitude, altitude );
		
		this.accuracy = accuracy;
		this.runTime = runTime;
		this.distance = distance;
		this.timestamp = timestamp;
		this.speed = speed;
		this.elevationGain = elevationGain;
		this.elevationLoss = elevationLoss;
		this.internalSessionId = internalSessionId;
		
	} // end GpsData()

	/**
	 * Returns this same instance, so changes made through either reference are shared.
	 */
	public GpsCoordinate getGpsCoordinate() { return this; } 
	
	public int getRunTime() 
	{
		return this.runTime;
		
	} // end getRunTime()

	public void setRunTime( int runTime) 
	{
		this.runTime = runTime;
		
	} // end setRunTime()

	public int getDistance()
	{
		return this.distance;
		
	} // end getDistance()

	
	/**
	 * 
	 * @param The
	 *            distance in meter
	 */
	public void setDistance( int distance )
	{
		this.distance = distance;
		
	} // end setDistance()

	/**
	 * 
	 * @return The timestamp in milliseconds after Jan. 1, 1970 midnight
	 */
	public long getTimestamp()
	{
		return this.timestamp;
		
	} // end getTimestamp()

	/**
	 * 
	 * @param The
	 *            timestamp in milliseconds after Jan. 1, 1970 midnight
	 */
	public void setTimestamp( final long timestamp ) 
	{
		this.timestamp = timestamp;
		
	} // end setTimeStamp()

	/**
	 * 
	 * @param The
	 *            GPS accuracy in meters
	 */
	public void setAccuracy( int accuracy )
	{
		this.accuracy = accuracy;
		
	} // end setAccuracy()

	/**
	 * 
	 * @return The GPS accuracy in meters
	 */
	public int getAccuracy()
	{
		return this.accuracy;
		
	} // end getAccuracy()

	/**
	 * 
	 * @param The
	 *            GPS speed in meters per second
	 */
	public void setSpeed( float speed )
	{
		this.speed = speed;
		
	} // end setSpeed()

	/**
	 * 
	 * @return The GPS speed in meters per second
	 */
	public float getSpeed()
	{		
		return this.speed;
		
	} // end getSpeed()

	/**
	 *  
	 * @return The gain elevation difference from start of the sport session
	 */  
	public int getElevationGain() 
	{
		return this.elevationGain;
		
	} // end getElevationGain()

	
	/**
	 * Sets the gain elevation difference from start of the sport session. 
	 * @param gain
	 */
	public void setElevationGain( final int gain ) 
	{
		this.elevationGain = gain;
		
	} // end setElevationGain()

	
	/**
	 * 
	 * @return The loss elevation difference from start of the sport session
	 */
	public int getElevationLoss() 
	{
		return this.elevationLoss;
		
	} // end getElevationLoss()

	
	/**
	 * Sets the loss elevation difference from start of the sport session.
	 * @param loss
	 */
	public void setElevationLoss( final int loss ) 
	{
		this.elevationLoss = loss;
		
	} // end setElevationLoss()

	
	@Override
	public String toString()
	{		
		StringBuilder sb = new StringBuilder();
		
		// Layout: timestamp: lon/lat,alt,accuracy,speed m/s, runTime,distance,gain/loss,
		// sessionId.
		sb.append( this.timestamp );
		sb.append( ": " );
		sb.append( this.getLongitude() );
		sb.append( "/" );
		sb.append( this.getLatitude() );
		sb.append( "," );
		sb.append( this.getAltitude() );
		sb.append( "," );
		sb.append( this.accuracy );
		sb.append( "," );
		sb.append( this.speed );
		sb.append( " m/s, " );
		sb.append( this.runTime );
		sb.append( "," );
		sb.append( this.distance );
		sb.append( "," );
		sb.append( this.elevationGain );
		sb.append( "/" );
		sb.append( this.elevationLoss );
		sb.append( ", " );
		sb.append( this.internalSessionId );
		
		return sb.toString();
		
	} // end toString()

	
	/**
	 * Sets the internal db session id
	 * @param internalSessionId
	 */
	public void setInternalSessionId( final long internalSessionId ) 
	{
		this.internalSessionId = internalSessionId;
		
	} // end setInternalSessionId()

	
	/**
	 * 
	 * @return The internal db session id
	 */
	public long getInternalSessionId()
	{
		return this.internalSessionId;
	} // end getInternalSessionId()

	
	/**
	 * Equality uses only longitude, latitude and altitude. Two fixes at the same spot but with
	 * different time, speed or session are equal.
	 */
	@Override
	public boolean equals( Object o )
	{
		GpsData data = (GpsData)o;
		
		return 
			super.getLongitude() == data.getLongitude() && 
			super.getLatitude() == data.getLatitude() && 
			super.getAltitude() == data.getAltitude();
		
	} // equals()

} // end class
