/*
 * Declares the queries a client can make of the sensor service once it is bound, each of them
 * throwing RemoteException like a Binder interface. Stub ties the interface to Binder. An
 * implementation extends Stub, so the object a client receives is both a Binder and an
 * ISensorService, and asInterface casts it back without any proxy.
 */
package com.dradatro.android.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * Interface of the SensorTracker service: GPS speed and fixes and the compass reading.
 * The service runs in the app's process, so the bound IBinder is the Stub object itself.
 */
public interface ISensorService {

	/**
	 * @return the average speed of the newest stored fixes in m/s
	 */
	public float getSpeedInMetersPerSecond() throws RemoteException;

	/**
	 * @param unit the UnitConverter unit to convert the speed to
	 * @return the average speed of the newest stored fixes in the given unit
	 */
	public float getSpeed(int unit) throws RemoteException;

	/**
	 * @return the compass direction as text, e.g. "NE"; empty before any reading
	 */
	public String getCompassString() throws RemoteException;

	/**
	 * @return the compass heading in degrees, NaN before any reading
	 */
	public float getCompassDegree() throws RemoteException;

	/**
	 * @return the newest stored fix, or null
	 */
	public Location getLocation() throws RemoteException;

	/**
	 * @return the last fix received, also one that was not stored, or null
	 */
	public Location getLastLocation() throws RemoteException;

	/**
	 * @return the newest stored fix, else the provider's last known fix
	 */
	public Location getLastKnownLocation() throws RemoteException;

	/**
	 * @return true when the GPS provider is enabled
	 */
	public boolean isProviderEnabled() throws RemoteException;

	/**
	 * Binder base of the service's implementation. Clients check the bound IBinder with
	 * instanceof Stub and get the interface through asInterface.
	 */
	public static abstract class Stub extends Binder implements ISensorService {

		/**
		 * @param binder the IBinder handed to onServiceConnected
		 * @return the interface when the binder is a local service object, otherwise null
		 */
		public static ISensorService asInterface(IBinder binder) {
			// Every Stub subclass passes this test, since Stub implements the interface. A binder
			// that is not such an object, e.g. a proxy to another process, gives null, so callers
			// must check the result.
			if (binder instanceof ISensorService) {
				return (ISensorService) binder;
			}
			return null;
		}
	}
}
