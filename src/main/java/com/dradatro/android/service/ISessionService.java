/*
 * Declares what a client may ask of the session-recording service: lifecycle calls (startSession,
 * pauseSession, resumeSession, stopSession, deleteSession), readings of the running session, and
 * onTimerUpdate, which feeds it the run time. Readings that take an int parameter use
 * UnitConverter's unit codes, while the other speed getters have fixed units. A client binds,
 * passes the IBinder from onServiceConnected to Stub.asInterface and calls the result directly.
 * Every call still declares RemoteException, so callers keep the usual binder error handling
 * although nothing is marshalled.
 */
package com.dradatro.android.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.dradatro.android.data.GpsData;

import java.util.List;

/**
 * Interface of the SessionTracker service: starts, pauses and ends the recorded session and serves
 * its live values. The service runs in the app's process, so the bound IBinder is the Stub object
 * itself.
 */
public interface ISessionService {

	/**
	 * Starts a new session unless one is running.
	 *
	 * @param sportTypeId the SportType id of the session
	 */
	public void startSession(int sportTypeId) throws RemoteException;

	/**
	 * Ends the running session.
	 *
	 * @param bEmpty true to delete the session after ending it
	 * @return the id of the ended session, or -1 when no session runs
	 */
	public long stopSession(boolean bEmpty) throws RemoteException;

	/**
	 * @return true while a session runs (also while it is paused)
	 */
	public boolean sessionRunning() throws RemoteException;

	/**
	 * @param unit the UnitConverter unit, 4 = meters
	 * @return the distance of the session in the given unit
	 */
	public float getDistance(int unit) throws RemoteException;

	/**
	 * @param unit the UnitConverter unit, 4 = meters
	 * @return the elevation loss in the given unit
	 */
	public int getDownward(int unit) throws RemoteException;

	/**
	 * @param unit the UnitConverter unit, 4 = meters
	 * @return the elevation gain in the given unit
	 */
	public int getUpward(int unit) throws RemoteException;

	/**
	 * @return the average speed in m/s
	 */
	public float getAvgSpeedInMetersPerSecond() throws RemoteException;

	/**
	 * @param unit the UnitConverter unit
	 * @return the average speed in the given unit
	 */
	public float getAvgSpeed(int unit) throws RemoteException;

	/**
	 * @return the run time in whole seconds
	 */
	public int getDurationInSeconds() throws RemoteException;

	/**
	 * @return the maximum speed in km/h
	 */
	public float getMaxSpeed() throws RemoteException;

	/**
	 * @return the maximum speed in m/s
	 */
	public float getMaxSpeedInMetersPerSecond() throws RemoteException;

	/**
	 * @return the calories burnt so far
	 */
	public int getCalories() throws RemoteException;

	/**
	 * Paired with resumeSession; a paused session is not ended, so sessionRunning keeps answering
	 * true until stopSession.
	 */
	public void pauseSession() throws RemoteException;

	public void resumeSession() throws RemoteException;

	/**
	 * Deletes the current session from the database.
	 */
	public void deleteSession() throws RemoteException;

	/**
	 * @return the recorded track points of the session (the live list)
	 */
	public List<GpsData> getGPSData() throws RemoteException;

	/**
	 * @param runTime the run time of the session in ms
	 */
	public void onTimerUpdate(int runTime) throws RemoteException;

	/**
	 * @return the newest known altitude in meters, 0 until one has arrived
	 */
	public int getAltitude() throws RemoteException;

	/**
	 * Binder base of the service's implementation. Clients check the bound IBinder with
	 * instanceof Stub and get the interface through asInterface.
	 */
	public static abstract class Stub extends Binder implements ISessionService {

		/**
		 * @param binder the IBinder handed to onServiceConnected
		 * @return the interface when the binder is a local service object, otherwise null
		 */
		public static ISessionService asInterface(IBinder binder) {
			// instanceof is false for null, so a null binder, like any binder not implementing
			// ISessionService, falls through to null and the caller must check for it.
			if (binder instanceof ISessionService) {
				// The cast returns the service object itself, so each call runs synchronously on
				// the caller's thread.
				return (ISessionService) binder;
			}
			return null;
		}
	}
}
