package com.dradatro.android.data;

public class SectionData {

	private float distance;
	private int duration; // in seconds
	private float speed;  // in m/s
	private int elevationGain;
	private int elevationLoss;
	
	/**
	 * HistoryData passes the running total at the section end as distance. It is truncated to
	 * whole meters except for the final section.
	 */
	public SectionData( float distance, int duration, float speed, int elevationGain, int elevationLoss )
	{
		this.distance = distance;
		this.duration = duration;
		this.speed = speed;
		this.elevationGain = elevationGain;
		this.elevationLoss = elevationLoss;
	}
	
	/**
	 * 
	 * @return the section length in meters
	 */
	public float getDistance()
	{
		return distance;
	}

	/**
	 * 
	 * @param distance the section length in meters
	 */
	public void setDistance( int distance )
	{
		this.distance = distance;
	}

	/**
	 * 
	 * @return the secion speed in meters per second
	 */
	public float getSpeed()
	{
		return speed;
	}

	/**
	 * 
	 * @param speed the section speed in meters per second
	 */
	public void setSpeed( float speed )
	{
		this.speed = speed;
	}

	/**
	 * 
	 * @return the section total elevation gain in meters
	 */
	public int getElevationGain()
	{
		return elevationGain;
	}

	/**
	 * 
	 * @param elevationGain the section total elevation gain in meters
	 */
	public void setElevationGain( int elevationGain )
	{
		this.elevationGain = elevationGain;
	}

	/**
	 * 
	 * @return the section total elevation loss in meters
	 */
	public int getElevationLoss()
	{
		return elevationLoss;
	}

	/**
	 * 
	 * @param elevationLoss the section total elevation loss in meters
	 */
	public void setElevationLoss( int elevationLoss )
	{
		this.elevationLoss = elevationLoss;
	}
	
	/**
	 * 
	 * @param duration the section elapsed time in seconds
	 */
	public void setDuration( int duration )
	{
		this.duration = duration;
	}
	
	/**
	 * 
	 * @return the section elapsed time in seconds
	 */
	public int getDuration()
	{
		return duration;
	}
}
