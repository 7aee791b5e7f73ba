package com.dradatro.android.logic;

import com.dradatro.android.data.GpsData;

import java.util.Vector;

/**
 * Class is used to check and filter incorrect altitudes. A valid altitude-change is 10m/sec.
 * 
 * <p>
 * If the altitude exeeds the range the check is done for the next 5 measurements for a fast change. If the altitude really exeeds the 10m/sec for 5 measurements, the altitude will be set as fast-change - maybe we are forced to change height by a vehicle such as elevator or lift etc.
 * </p>
 * 
 * <p>
 * Otherwise, the altitude is set to the last altitude
 * </p>
 * 
 */

public class AltitudeFilter {

	public static final int FILTER_RESULT_VALID = 1;
	public static final int FILTER_RESULT_INVALID_AND_SET_CURRENT = 2;
	public static final int FILTER_RESULT_INVALID_AND_DISMISS = 3;

	public static final int MAX_ALTITUDE_DIFFERENCE_PER_SECOND = 10;

	private static final int MAX_CHECK_COUNT = 5;
	private static final int NUM_AVG_POINTS = 3;

	private int mMaxCheckCounter = 0;

	private Vector<Integer> mLastAltitudes = new Vector<Integer>();
	private GpsData mLastValidGpsData;

	/**
	 * Add altitude-value to the filter
	 * 
	 * @param newGpsData
	 *            new GPS-Data to filter
	 * @return the filtered altitude-value
	 */
	public float filter(GpsData newGpsData) {
		// Truncated to whole meters for the history.
		int iCurrAlt = (int) newGpsData.getAltitude();

		if (mLastAltitudes.isEmpty()) {
			// The first sample after construction or reset is taken unchanged and becomes the
			// reference.
			mLastValidGpsData = newGpsData;
			add(iCurrAlt);
		} else {
			// altitude change per second since the last valid position
			long lTimeDiff = newGpsData.getTimestamp() - mLastValidGpsData.getTimestamp();
			double fAltDiff = newGpsData.getAltitude() - mLastValidGpsData.getAltitude();
			// Seconds with their fraction: 2500 ms and 30 m give 12 m/s, 900 ms and 2 m 2.2 m/s.
			double fAltDiffPerSec = fAltDiff / (lTimeDiff / 1000.0);

			int iFilterRet = checkMaxAltitudePerSec(fAltDiffPerSec);

			if (FILTER_RESULT_INVALID_AND_DISMISS == iFilterRet) {
				// The reference stays at the last accepted point, so later samples are measured
				// against it.
				iCurrAlt = (int) mLastValidGpsData.getAltitude();
			} else {
				iCurrAlt = (int) getAvgAltitude(iCurrAlt);
				mLastValidGpsData = newGpsData;
			}

			// Dismissed samples enter the history as the repeated last valid altitude.
			add(iCurrAlt);
			newGpsData.setAltitude(iCurrAlt);
		}
		return newGpsData.getAltitude();
	}

	/**
	 * get the average of the last saved points plus the currAlt
	 * 
	 * @param currAlt
	 *            the altitude-value to calculate the avg for
	 * @return the average altitude
	 */
	private float getAvgAltitude(int currAlt) {
		int iAlt = 0;
		for (int iCnt = 0; iCnt < mLastAltitudes.size(); ++iCnt) {
			iAlt += mLastAltitudes.get(iCnt);
		}

		iAlt += currAlt;

		// Integer division: 100, 101, 102 and 104 give 101.
		return iAlt / (mLastAltitudes.size() + 1);
	}

	/**
	 * Function to check if the altitude difference is valid or not
	 * 
	 * @param gradient
	 *            the altitude change in m/sec
	 * @return state of the filter. See FILTER_RESULT-constants
	 */
	private int checkMaxAltitudePerSec(double gradient) {
		// Accepted gradients return 0, not FILTER_RESULT_VALID; the caller only tests for
		// dismissal.
		int iReturn = 0x00;

		if (Math.abs(gradient) > MAX_ALTITUDE_DIFFERENCE_PER_SECOND) {
			// dont change the altitude
			if (mMaxCheckCounter >= MAX_CHECK_COUNT) {
				iReturn = 0x00;
				mMaxCheckCounter = 0;
			} else {
				++mMaxCheckCounter;
				iReturn = FILTER_RESULT_INVALID_AND_DISMISS;
			}
		} else {
			mMaxCheckCounter = 0;
		}

		return iReturn;
	}

	/**
	 * Add a new altitude to the list
	 */
	private void add(int iAlt) {
		mLastAltitudes.add(iAlt);

		if (mLastAltitudes.size() > NUM_AVG_POINTS) {
			mLastAltitudes.remove(0);
		}
	}

	/**
	 * Reset the filter
	 */
	public void reset() {
		// The counter and last valid position are kept; the next sample replaces the reference.
		mLastAltitudes.removeAllElements();
	}

	/**
	 * get last valid position
	 * 
	 * @return gps data
	 */
	public GpsData getLastValidPosition() {
		return mLastValidGpsData;
	}

}
