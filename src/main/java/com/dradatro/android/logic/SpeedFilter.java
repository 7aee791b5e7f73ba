/*
 * Screens GPS fixes for speed jumps and smooths their speed with a short moving average. The
 * shared singleton keeps the last valid fix and a ring buffer of the last three fixes, so reset
 * must be called between sessions.
 */
package com.dradatro.android.logic;

import android.location.Location;

public class SpeedFilter
{
	public static final int FILTER_RESULT_VALID = 1;
	public static final int FILTER_RESULT_INVALID_AND_SET_CURRENT = 2;
	public static final int FILTER_RESULT_INVALID_AND_DISMISS = 3;

	public static final int SMOOTH_SPEED_FILTER_SIZE = 3;
	public static final double MAX_ACCELERATION = 1.3;

	private static SpeedFilter instance = null;
	private Location lastPosition;
	private Location lastValidPosition;
	private int smoothSpeedFilterIndex;
	private Location smoothSpeedFilterLocations[] = new Location[SMOOTH_SPEED_FILTER_SIZE];
	private int smoothSpeedFilterLocationsSize;

	private SpeedFilter(){
		
	}

	public static SpeedFilter getInstance(){
		if(instance == null){
			instance = new SpeedFilter();
		}
		return instance;
	}

	/**
	 * The acceleration is measured against the last valid fix, not the last one seen. Example:
	 * last valid 3.0 m/s, new 5.0 m/s after 1000 ms gives 2.0 m/s², above 1.3, so the fix is
	 * dismissed and lastValidPosition stays.
	 */
	public int filter(Location pos){
		int filterResult = FILTER_RESULT_VALID;

		if(lastPosition != null){
			long deltaT_ms = pos.getTime() - lastValidPosition.getTime();
			double deltaV = pos.getSpeed() - lastValidPosition.getSpeed();
			double calcAcc = deltaV / (deltaT_ms / 1000.0);
			if(Math.abs(calcAcc) > MAX_ACCELERATION){
				//speed jump!
				filterResult = FILTER_RESULT_INVALID_AND_DISMISS;
			}else{
				lastValidPosition = pos;
			}
		}else{
			lastValidPosition = pos;
		}

		lastPosition = pos;
		return filterResult;
	}

	public Location smoothSpeedFilter(Location loc){

		// A copy is stored, because the caller's loc is changed below by setSpeed. Example: speeds
		// 2, 4, 6 average to 4, then 8 overwrites slot 0, giving (8+4+6)/3 = 6.
		smoothSpeedFilterLocations[smoothSpeedFilterIndex] = new Location(loc);

		if(smoothSpeedFilterLocationsSize < SMOOTH_SPEED_FILTER_SIZE) smoothSpeedFilterLocationsSize++;

		smoothSpeedFilterIndex++;
		smoothSpeedFilterIndex = smoothSpeedFilterIndex % SMOOTH_SPEED_FILTER_SIZE;

		// calculate smoothed speed
		float smoothedSpeed = 0;

		// Slots 0 to size-1 are always filled, because the buffer fills from index 0 in order.
		for (int i = 0; i < smoothSpeedFilterLocationsSize; i++)
		{
			smoothedSpeed += smoothSpeedFilterLocations[i].getSpeed();
		}
		smoothedSpeed /= smoothSpeedFilterLocationsSize;

		loc.setSpeed(smoothedSpeed);

		return loc;
	}

	public void reset(){
		lastPosition = null;
		lastValidPosition = null;
		smoothSpeedFilterIndex = 0;
		smoothSpeedFilterLocationsSize = 0;
	}

	public Location getLastValidPosition(){
		return lastValidPosition;
	}

}
