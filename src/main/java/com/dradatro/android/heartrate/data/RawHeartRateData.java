/*
 * Holds one heart-rate reading as three plain mutable ints (battery status, heart rate and RR),
 * which the device parsers fill in through the setters. The no-argument constructor starts every
 * field at zero, so any field a parser leaves unset reads as 0.
 */
package com.dradatro.android.heartrate.data;

public class RawHeartRateData {

	/**
	 * Battery levels that the Polar parser maps its two status bits to; the Zephyr parser stores
	 * its battery byte unmapped.
	 */
	public static final int BATTERY_FULL = 100;
	public static final int BATTERY_NORMAL = 75;
	public static final int BATTERY_WEAK = 25;
	public static final int BATTERY_DEAD = 0;
	
	protected int batteryStatus;
	protected int heartRate;
	protected int RR;
	
	public RawHeartRateData() {
		batteryStatus = 0;
		heartRate = 0;
		RR = 0;
	}
	
	public RawHeartRateData(int batteryStatus, int heartRate, int RR) {
		this.batteryStatus = batteryStatus;
		this.heartRate = heartRate;
		this.RR = RR;
	}
	
	public int getBatteryStatus() {
		return batteryStatus;
	}
	public void setBatteryStatus(int batteryStatus) {
		this.batteryStatus = batteryStatus;
	}
	public int getHeartRate() {
		return heartRate;
	}
	public void setHeartRate(int heartRate) {
		this.heartRate = heartRate;
	}
	public int getRR() {
		return RR;
	}
	public void setRR(int RR) {
		this.RR = RR;
	}
	
	@Override
	public String toString() {
		return "Heart rate: "+heartRate+"\n"+"Battery status: "+batteryStatus+"\n"+"RR: "+RR;
	}
	
	
}
