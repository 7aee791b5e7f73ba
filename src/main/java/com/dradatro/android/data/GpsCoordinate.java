/*
 * Holds one mutable position as three floats, each with a getter and a setter and no range checks.
 * A coordinate can be built field by field: the no-argument constructor marks the altitude as not
 * known, and the setters fill in the values afterwards.
 */
package com.dradatro.android.data;

import java.io.Serializable;

/**
 * A position: longitude and latitude in degrees and altitude in meters. Longitude comes first,
 * in the constructor as everywhere else. An altitude of -32768 means the altitude is not known
 * yet.
 */
public class GpsCoordinate implements Serializable 
{
	/**
	 * Keep this fixed across compatible field changes, or stored instances fail to deserialize.
	 */
	private static final long serialVersionUID = -2638112405931774529L;
	
	/**
	 * A float keeps about 7 significant digits: near 16 degrees its step is about 0.000002
	 * degrees, some 20 cm on the ground.
	 */
	private float longitude;		// degrees
	private float latitude;			// degrees
	private float altitude;			// meters, -32768 = not known yet
	
	/**
	 * A coordinate at 0/0 whose altitude is not known yet.
	 */
	public GpsCoordinate()
	{
		// -32768 is exactly representable as a float, so comparing with == reliably tells that the
		// altitude is missing.
		this.altitude = -32768;
		
	} // end GpsCoordinate()

	
	public GpsCoordinate( final float longitude, final float latitude, final float altitude )
	{
		this.longitude = longitude;
		this.latitude = latitude;
		this.altitude = altitude;
		
	} // end GpsCoordinate()

	
	/**
	 * 
	 * @return The longitude in degrees
	 */
	public float getLongitude()
	{
		return this.longitude;
		
	} // end getLongitude()

	
	/**
	 * 
	 * @param longitude The longitude in degrees
	 */
	public void setLongitude( final float longitude )
	{
		this.longitude = longitude;
		
	} // end setLongitude()

	
	/**
	 * 
	 * @return The latitude in degrees
	 */
	public float getLatitude()
	{
		return this.latitude;
		
	} // end getLatitude()

	
	/**
	 * 
	 * @param latitude The latitude in degrees
	 */
	public void setLatitude( final float latitude )
	{
		this.latitude = latitude;
		
	} // end setLatitude()

	
	/**
	 * 
	 * @return The altitude in meters, -32768 if it is not known yet
	 */
	public float getAltitude()
	{
		return this.altitude;
		
	} // end getAltitude()

	
	/**
	 * 
	 * @param altitude The altitude in meters, -32768 if it is not known yet
	 */
	public void setAltitude( final float altitude )
	{
		this.altitude = altitude;
		
	} // end setAltitude()

} // end class
