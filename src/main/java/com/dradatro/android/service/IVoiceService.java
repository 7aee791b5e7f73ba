/*
 * Declares the announcements a client can queue on the voice service. Each put...Command hands
 * over a value in base units (meters, seconds, m/s, calories or a countdown number); the beep,
 * session-start and low-battery commands carry none. stopAndClearPending empties the queue, and
 * isVoiceFeedbackInProgress reports whether a clip plays. Binding works as for ISessionService:
 * Stub.asInterface casts the bound IBinder or returns null.
 */
package com.dradatro.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Interface of the VoiceTracker service: queues spoken announcements. The service runs in the
 * app's process, so the bound IBinder is the Stub object itself.
 */
public interface IVoiceService {

	/**
	 * @param distanceInMeter the distance to announce in meters
	 */
	public void putDistanceCommand(int distanceInMeter) throws RemoteException;

	/**
	 * @param durationInSeconds the duration to announce in seconds
	 */
	public void putDurationCommand(int durationInSeconds) throws RemoteException;

	/**
	 * @param speedInMeterPerSecond the speed to announce in m/s
	 */
	public void putSpeedCommand(float speedInMeterPerSecond) throws RemoteException;

	/**
	 * @param speedInMeterPerSecond the speed in m/s whose pace is announced
	 */
	public void putPaceCommand(float speedInMeterPerSecond) throws RemoteException;

	/**
	 * @param calories the calories to announce
	 */
	public void putCaloriesCommand(int calories) throws RemoteException;

	/**
	 * Carries no value; like the other commands it is only queued.
	 */
	public void putBeepCommand() throws RemoteException;

	/**
	 * Drops the queued announcements.
	 */
	public void stopAndClearPending() throws RemoteException;

	/**
	 * @return true while a clip is being played
	 */
	public boolean isVoiceFeedbackInProgress() throws RemoteException;

	/**
	 * @param countdown the countdown number to say
	 */
	public void putCountdownCommand(int countdown) throws RemoteException;

	public void putSessionStartedCommand() throws RemoteException;

	public void putLowBatteryCommand() throws RemoteException;

	/**
	 * Binder base of the service's implementation. Clients check the bound IBinder with
	 * instanceof Stub and get the interface through asInterface.
	 */
	public static abstract class Stub extends Binder implements IVoiceService {

		/**
		 * @param binder the IBinder handed to onServiceConnected
		 * @return the interface when the binder is a local service object, otherwise null
		 */
		public static IVoiceService asInterface(IBinder binder) {
			// A null binder, or any object not implementing IVoiceService, fails this test and
			// yields null, so callers must check the result before use.
			if (binder instanceof IVoiceService) {
				return (IVoiceService) binder;
			}
			return null;
		}
	}
}
