package com.dradatro.android.data;

import java.io.Serializable;

/**
 * Defaults: feedback on, triggered by distance every 1 unit, announcing distance and time, with
 * time- and touch-triggered feedback off.
 */
public class VoiceFeedbackSettings implements Serializable 
{
	/**
	 * Keep this fixed across compatible field changes, or stored settings fail to deserialize.
	 */
	private static final long serialVersionUID = -6258062250413748722L;
	public static final int DEFAULT_TIME_INTERVAL = 5;  // ~ 5 minutes
	public static final int DEFAULT_DISTANCE_INTERVAL = 1; // ~ 1 km
	
	
	/**
	 * The trigger and say flags are stored independently of this switch; only
	 * isSaySystemEvents(true) combines them with it.
	 */
	private boolean enabled = true;
	private boolean distanceEnabled = true;
	private boolean timeEnabled = false;
	private boolean touchEnabled = false;
	private int timeInterval = DEFAULT_TIME_INTERVAL; 
	private int distanceInterval = DEFAULT_DISTANCE_INTERVAL;
	private boolean soundOnDistance = false;
	
	private boolean sayDistance = true;
	private boolean sayTime = true;
	private boolean sayPace = false;
	private boolean saySpeed = false;
	private boolean sayCalories = false;
	
	private boolean saySystemEvents = true;
	
	public VoiceFeedbackSettings() {
		
	} // end VoiceFeedbackSettings()

	
	
	/**
	 * 
	 * @return whether voice feedback is enabled
	 */
	public boolean isEnabled()
	{
		return this.enabled;
		
	} // end isEnabled()

	
	/**
	 * 
	 * @param enabled whether voice feedback is enabled
	 */
	public void setEnabled( boolean enabled )
	{
		this.enabled = enabled;
		
	} // end setEnabled()

	
	/**
	 * 
	 * @return whether distance-based voice feedback is enabled
	 */
	public boolean isDistanceEnabled()
	{
		return this.distanceEnabled;
		
	} // end isDistanceEnabled()

	
	/**
	 * 
	 * @param enabled whether distance-based voice feedback is enabled
	 */
	public void setDistanceEnabled( boolean enabled )
	{
		this.distanceEnabled = enabled;
		
	} // end setDistanceEnabled()

	
	/**
	 * 
	 * @return whether time-based voice feedback is enabled
	 */
	public boolean isTimeEnabled()
	{
		return this.timeEnabled;
		
	} // end isTimeEnabled()

	
	/**
	 * 
	 * @param enabled whether time-based voice feedback is enabled
	 */
	public void setTimeEnabled( boolean enabled )
	{
		this.timeEnabled = enabled;
		
	} // end setTimeEnabled()

	
	/**
	 * 
	 * @return whether touch-based voice feedback is enabled
	 */
	public boolean isTouchEnabled()
	{
		return this.touchEnabled;
		
	} // end isTouchEnabled()

	
	/**
	 * 
	 * @param enabled whether touch-based voice feedback is enabled
	 */
	public void setTouchEnabled( boolean enabled )
	{
		this.touchEnabled = enabled;
		
	} // end setTouchEnabled()

	
	/**
	 * 
	 * @return The voice feedback time interval in minutes
	 */
	public int getTimeInterval()
	{
		return this.timeInterval;
		
	} // end getTimeInterval()
	
	
	/**
	 * 
	 * @param interval The voice feedback time interval in minutes
	 */
	public void setTimeInterval( int interval )
	{
		this.timeInterval = interval;
		
	} // end setTimeInterval()

	
	/**
	 * 
	 * @return The voice feedback distance interval in kilometers/miles
	 */
	public int getDistanceInterval()
	{
		return this.distanceInterval;
		
	} // end getDistanceInterval()

	
	/**
	 * 
	 * @param interval The voice feedback distance interval in kilometers/miles
	 */
	public void setDistanceInterval( int interval )
	{
		this.distanceInterval = interval;
		
	} // end setDistanceInterval()


	/**
	 * 
	 * @return whether to play a sound like a bell ring after a split is reached
	 */
	public boolean isSoundOnDistance()
	{
		return this.soundOnDistance;
		
	} // end isSoundOnDistance()

	
	/**
	 * 
	 * @param soundOnDistance whether to play a sound like a bell ring after a split is reached
	 */
	public void setSoundOnDistance( boolean soundOnDistance )
	{
		this.soundOnDistance = soundOnDistance;
		
	} // end setSoundOnDistance()


	public boolean isSayDistance() {
		return sayDistance;
	}


	public void setSayDistance(boolean sayDistance) {
		this.sayDistance = sayDistance;
	}


	public boolean isSayTime() {
		return sayTime;
	}


	public void setSayTime(boolean sayTime) {
		this.sayTime = sayTime;
	}


	public boolean isSayPace() {
		return sayPace;
	}


	public void setSayPace(boolean sayPace) {
		this.sayPace = sayPace;
	}


	public boolean isSaySpeed() {
		return saySpeed;
	}


	public void setSaySpeed(boolean saySpeed) {
		this.saySpeed = saySpeed;
	}


	public boolean isSayCalories() {
		return sayCalories;
	}


	public void setSayCalories(boolean sayCalories) {
		this.sayCalories = sayCalories;
	}
	
	public void setSaySystemEvents( boolean enabled ) {
		this.saySystemEvents = enabled;
	}

	/**
	 * With true, feedback must also be enabled globally; with false, the stored flag alone is
	 * returned. E.g. enabled false and saySystemEvents true give false and true respectively.
	 */
	public boolean isSaySystemEvents( boolean returnGlobalSetting ) {
		if ( returnGlobalSetting )
			return this.enabled == true && this.saySystemEvents == true;
		else
			return this.saySystemEvents;
	}

} // end class
