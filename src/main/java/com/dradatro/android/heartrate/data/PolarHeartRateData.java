package com.dradatro.android.heartrate.data;

/**
 *
 * Class containing hear rate data coming from Polar devices
 */
public class PolarHeartRateData extends RawHeartRateData {

	/**
	 * Leaves every field at zero; the parser fills them from a packet.
	 */
	public PolarHeartRateData() {
		super();
	}
	
	public PolarHeartRateData(int batteryStatus, int heartRate, int RR) {
		super(batteryStatus, heartRate, RR);
	}
		
}
