package com.dradatro.android.heartrate.data;

/**
 *
 * Class containing hear rate data coming from Zephyr devices
 */
public class ZephyrHeartRateData extends RawHeartRateData {

	/**
	 * Battery status here holds the raw device byte, not one of the BATTERY_ levels.
	 */
	public ZephyrHeartRateData() {
		super();
	}
	
	public ZephyrHeartRateData(int batteryStatus, int heartRate, int RR) {
		super(batteryStatus, heartRate, RR);
	}
		
}
