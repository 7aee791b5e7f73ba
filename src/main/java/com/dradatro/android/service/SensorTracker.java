/*
 * Runs as an Android service that listens to GPS fixes and the orientation sensor, and answers
 * queries about them through an ISensorService binder. onStart creates the fix store and registers
 * both listeners. onUnbind and onDestroy remove the listeners, and onRebind registers them again
 * when the managers exist. onLocationChanged keeps a newest-first list of accepted fixes, which
 * the binder reads to average speed and return the current location. The latest orientation event
 * feeds the compass methods. The fix list is created in onStart, so the binder methods that read
 * it depend on onStart having run.
 */
package com.dradatro.android.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dradatro.util.UnitConverter;

import java.util.Iterator;
import java.util.Vector;

public class SensorTracker extends Service implements LocationListener, SensorEventListener {

	private static final int NUMBER_LOCATIONS = 3;
	private LocationManager m_locationManager = null;
	private SensorManager m_sensorManager = null;
	/**
	 * Accepted fixes, newest at index 0; the list is cleared once it holds more than 200.
	 */
	private Vector<Location> m_locationStorage = null;
	private SensorEvent m_compassSensorEvent = null; 
	/**
	 * Every reported fix, filtered or not; cleared when the GPS status is not AVAILABLE.
	 */
	private Location mLastLocation = null;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		m_locationStorage = new Vector<Location>();
		m_locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );
		m_sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
		// A minimum time and distance of 0 ask for every fix the GPS provider delivers.
		m_locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
		
		Sensor compass = m_sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
		m_sensorManager.registerListener(this, compass, SensorManager.SENSOR_DELAY_FASTEST);
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		
		if ( null != m_locationManager ) {
			m_locationManager.removeUpdates(this);
		}
		
		if ( null != m_sensorManager ) {
			m_sensorManager.unregisterListener(this);
		}
		
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}
	
	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		// onUnbind removed the listeners; a started service takes them up again.
		if ( null != m_locationManager ) {
			m_locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this );
			m_sensorManager.registerListener(this, m_sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_FASTEST);
		}
	}
	
	@Override
	public void onDestroy() {
		
		if ( null != m_locationManager ) {
			m_locationManager.removeUpdates(this);
		}
		
		if ( null != m_sensorManager ) {
			m_sensorManager.unregisterListener(this);
		}
		
		super.onDestroy();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	public void onLocationChanged(Location location) {
		mLastLocation = location;
		
		boolean accept=true;
		// check for jitter, don't record small distances
		if (!m_locationStorage.isEmpty()) {
			// Compares against the newest stored fix; a fix less than 1 meter from it is dropped
			// as jitter, though mLastLocation has already taken it.
			Location lastRecordedLocation=m_locationStorage.elementAt(0);
			if (lastRecordedLocation.distanceTo(location)<1) {
				accept=false;
			} 
		}
		if (accept) {
			// With more than 200 entries the whole list is dropped, not trimmed, so the list
			// restarts from the current fix.
			if ( 200 < m_locationStorage.size() ) {
				m_locationStorage.clear();
			}
			// Only fixes whose reported accuracy radius is under 100 meters are stored;
			// Location.getAccuracy is given in meters.
			if ( 100 > location.getAccuracy() ) {
				m_locationStorage.insertElementAt( location , 0 );
			}
		}
	}
	
	public void onSensorChanged(SensorEvent event) {
		switch( event.sensor.getType() ) {
			case Sensor.TYPE_ORIENTATION:
				// Only the latest orientation event is kept; getCompassDegree reads its first
				// value.
				m_compassSensorEvent = event;
		    break;
		}
	}

	public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
		return;
	}

	public void onProviderDisabled(String provider) {}

	public void onProviderEnabled(String provider) {}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any GPS status other than AVAILABLE makes getLastLocation return null until the next fix
		// arrives.
		if (LocationManager.GPS_PROVIDER.equals(provider) && LocationProvider.AVAILABLE != status) {
			mLastLocation = null;
		}
	}

	private final ISensorService.Stub binder = new ISensorService.Stub() {
		
		// Averages the speed of at most the four newest stored fixes: the loop breaks after the
		// fourth because the check is 3 < counter. Math.max keeps the divisor at 1 for an empty
		// list, which gives 0.
		public float getSpeedInMetersPerSecond() throws RemoteException {
			int counter = 0;
			float speedSum = 0.0F;
			Iterator<Location> iterator = m_locationStorage.iterator();

			do
			{
				if (!iterator.hasNext())
					break;
				Location location = iterator.next();
				speedSum += location.getSpeed();
				counter++;
				if (3 < counter)
					break;
			}
			while (true);

			return speedSum / Math.max(counter, 1);
		}

		public float getSpeed(int unit) throws RemoteException {

			int counter = 0;
			float speedSum = 0.0F;
			Iterator<Location> iterator = m_locationStorage.iterator();

			do
			{
				if (!iterator.hasNext())
					break;
				Location location = iterator.next();
				speedSum += location.getSpeed();
				counter++;
				if (3 < counter)
					break;
			}
			while (true);

			// Same average as getSpeedInMetersPerSecond, then converted from meters per second to
			// the given unit code.
			return UnitConverter.convert(speedSum / Math.max(counter, 1), UnitConverter.METER_PER_SECOND, unit);			
		}

		public String getCompassString() throws RemoteException {

			float degree = getCompassDegree();
			String degreeString;
			// NaN means no orientation event has arrived yet and gives an empty string. The ranges
			// overlap by one degree and the first matching branch wins, so 68.5 gives NE. Values
			// up to 20 and from 339 up fall through to N.
			if (Float.isNaN(degree)) {
				degreeString = "";
			} else if (20.0F < degree && degree < 69.0F) {
				degreeString = "NE";
			} else if (68.0F < degree && degree < 113.0F) {
				degreeString = "E";
			} else if (112.0F < degree && degree < 159.0F) {
				degreeString = "SE";
			} else if (158.0F < degree && degree < 203.0F) {
				degreeString = "S";
			} else if (202.0F < degree && degree < 249.0F) {
				degreeString = "SW";
			} else if (248.0F < degree && degree < 293.0F) {
				degreeString = "W";
			} else if (292.0F < degree && degree < 339.0F) {
				degreeString = "NW";
			} else {
				degreeString = "N";
			}
			return degreeString;
		}

		public float getCompassDegree() throws RemoteException {
			return null == m_compassSensorEvent ? Float.NaN : m_compassSensorEvent.values[0];
		}

		public Location getLocation() throws RemoteException {
			// Returns null when the GPS provider is disabled, even if fixes are stored.
			return !m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? null : 
				(m_locationStorage.isEmpty() ? null : m_locationStorage.elementAt(0));
		}
		
		@Override
		public Location getLastLocation() throws RemoteException {
			return mLastLocation;
		}

		@Override
		public Location getLastKnownLocation() throws RemoteException {
			Location lastKnownLocation = null;
			// With no accepted fix yet, falls back to the location manager's cached last known GPS
			// fix.
			if (m_locationStorage.isEmpty()) {
				lastKnownLocation = m_locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			} else {
				lastKnownLocation = m_locationStorage.elementAt(0);
			}

			return lastKnownLocation;
		}

		public boolean isProviderEnabled() throws RemoteException {
			return m_locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		}
	};

}
