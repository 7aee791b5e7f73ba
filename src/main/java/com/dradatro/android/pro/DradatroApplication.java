/*
 * Holds app-wide state: the current session and its traces, the user id, login credentials, and
 * lazily built Twitter and Facebook clients. HeartRateManager reads the current session from here
 * to attach heart beats. bindServices connects two services through one ServiceManager each. These
 * store the service proxies and pass every callback on to a single listener. checkDbVersion
 * compares a stored version with the latest one, runs a MigrationTask behind a blocking progress
 * dialog, and onPostExecute records the new version.
 */
package com.dradatro.android.pro;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.database.MigrationTask;
import com.dradatro.android.database.Session;
import com.dradatro.android.facebook.Facebook;
import com.dradatro.android.heartrate.data.HeartRateData;
import com.dradatro.android.service.AsyncTaskListener;
import com.dradatro.android.service.ISensorService;
import com.dradatro.android.service.ISessionService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.dradatro.android.twitter.SessionStore;
import com.dradatro.android.twitter.Twitter;

import java.util.Vector;

public class DradatroApplication extends Application implements AsyncTaskListener
{
	public static final int DEFAULT_USER_ID = -1;

	public static final String SP_NAME = "GlobalUserId";
	public static final String SP_KEY_USERID = "GlobalUserId";
	
	public static final String PREFERENCES_DATABASE = "Database";
	public static final String PREFERENCES_DATABASE_KEY_VERSION = "dbVersion";

	private Vector<GpsData> mCurrentGpsTrace;
	private Vector<HeartRateData> mCurrentHeartRateTrace;
	private Session mCurrentSession;
	private int mCurrentUserId;
	private LoginCredentials mLoginCredentials;
	
	//For twitter and facebook sessions
	private Twitter mTwitter;
	private Facebook mFacebook;

	/**
	 * Only one listener is kept; each bindServices call replaces the earlier one.
	 */
	private ServiceConnection mListener;
	
	private ISensorService mSensorService;
	private ServiceManager mSessionServiceManager = new ServiceManager();
	private ServiceManager mSensorServiceManager = new ServiceManager();
	private ISessionService mSessionService;

	/**
	 * The binder's stub type, not the manager instance, decides which field is set. A binder of
	 * neither type sets nothing but is still forwarded to the listener.
	 */
	private class ServiceManager implements ServiceConnection
	{
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			if(service instanceof ISensorService.Stub)
				mSensorService = ISensorService.Stub.asInterface(service);
			if(service instanceof ISessionService.Stub)
				mSessionService = ISessionService.Stub.asInterface(service);
			
			if (mListener != null)
			{
				mListener.onServiceConnected(name, service);
			}
		}

		/**
		 * Both proxies are cleared whichever service was lost.
		 */
		public void onServiceDisconnected(ComponentName name)
		{
			mSensorService = null;
			mSessionService = null;
			
			if (mListener != null)
			{
				mListener.onServiceDisconnected(name);
			}
		}
	};
	
	
	public DradatroApplication()
	{
		mSensorService = null;
		mSessionService = null;
	}
	
	public ISensorService getSensorService()
	{
		return mSensorService;
	}
	
	public ISessionService getSessionService()
	{
		return mSessionService;
	}
	
	/**
	 * The client is built and restored only on the first call; later contexts are not used.
	 */
	public Twitter getTwitter(Context context)
	{
		if (mTwitter == null)
		{
			mTwitter = new Twitter();
			SessionStore.restore(mTwitter, context);
		}
		return mTwitter;
	}
	
	public Facebook getFacebook(Context context)
	{
		if(mFacebook == null)
		{
			mFacebook = new Facebook();
			com.dradatro.android.facebook.SessionStore.restore(mFacebook, context);
		}
		return mFacebook;
	}

	public void setCurrentGpsTrace(Vector<GpsData> currentGpsTrace)
	{
		mCurrentGpsTrace = currentGpsTrace;
	}

	public Vector<GpsData> getCurrentGpsTrace()
	{
		return mCurrentGpsTrace;
	}
	
	public Vector<HeartRateData> getCurrentHeartRateTrace()
	{
		return mCurrentHeartRateTrace;
	}

	public void setCurrentHeartRateTrace(Vector<HeartRateData> currentHeartRateTrace)
	{
		this.mCurrentHeartRateTrace = currentHeartRateTrace;
	}

	public void setCurrentSession(Session currentSession)
	{
		mCurrentSession = currentSession;
	}

	public Session getCurrentSession()
	{
		return mCurrentSession;
	}
	
	/**
	 * The id is stored as a long and read back with a cast to int.
	 */
	public void setCurrentUserId(int userId)
	{
		mCurrentUserId = userId;
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if(sp != null)
		{
			sp.edit().putLong(SP_KEY_USERID, userId).commit();
		}	
	}
	
	public int getCurrentUserId()
	{
		return mCurrentUserId;
	}
	
	public void retrieveCurrentUserId()
	{
		SharedPreferences sp = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		if(sp != null)
		{
			// When nothing has been saved, the id becomes DEFAULT_USER_ID, -1.
			mCurrentUserId = (int) sp.getLong(SP_KEY_USERID, DEFAULT_USER_ID);			
		}	
	}
	
	private ProgressDialog mProgressDialog;

	public synchronized void checkDbVersion(Activity activity)
	{
		// The flag and the synchronized check stop a second migration; only onPostExecute clears
		// the flag. While the migration runs (the version is not yet 2), each screen that resumes
		// shows the dialog again, as the screen before took it down when it paused.
		if (mDbCheckInProgress == false){
			mDbCheckInProgress = true;
			
			SharedPreferences dbPref = getSharedPreferences(PREFERENCES_DATABASE, Context.MODE_PRIVATE);
			// A missing key reads as 0, so a fresh install migrates from version 0. If the version
			// already matches, the flag stays set, and later calls reach only the else branch,
			// whose version check then shows no dialog.
			int versionCode =  dbPref.getInt(PREFERENCES_DATABASE_KEY_VERSION, 0);

			if (versionCode != MigrationTask.DB_VERSION_LATEST)
			{
				updateDatabase(versionCode, activity);		
			}
		} else if (mProgressDialog == null && getSharedPreferences(PREFERENCES_DATABASE, Context.MODE_PRIVATE).getInt(PREFERENCES_DATABASE_KEY_VERSION, 0) != MigrationTask.DB_VERSION_LATEST) {
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage(getText(R.string.update_database));
			mProgressDialog.setCancelable(false);
			mProgressDialog.show();
		}
	}

	/**
	 * Takes the migration dialog down with the screen that showed it, when that screen pauses, so
	 * its window neither outlives the screen nor is dismissed after it is gone.
	 */
	public synchronized void dismissDbUpdateDialog()
	{
		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	private void updateDatabase(int oldVersion, Activity activity)
	{
		// The dialog goes up before the task starts, so the screen is blocked for the whole
		// migration.
		mProgressDialog = new ProgressDialog(activity);
		mProgressDialog.setMessage(getText(R.string.update_database));
		mProgressDialog.setCancelable(false);
		mProgressDialog.show();

		// The application is both the context and the listener, so onPostExecute below receives
		// the result.
		MigrationTask task = new MigrationTask(this, this);
		task.execute(oldVersion);
	}
	
	private boolean mDbCheckInProgress = false;

	/**
	 * The version is written without looking at result, then the dialog and flag are cleared, so
	 * the next check starts no migration.
	 */
	public void onPostExecute(Object source, Object result)
	{
		if (source instanceof MigrationTask)
		{
			SharedPreferences dbPref = getSharedPreferences(PREFERENCES_DATABASE, Context.MODE_PRIVATE);
			dbPref.edit().putInt(PREFERENCES_DATABASE_KEY_VERSION, MigrationTask.DB_VERSION_LATEST).commit();
			
			dismissDbUpdateDialog();
			mDbCheckInProgress = false;
		}
	};

	/**
	 * Progress is ignored; the dialog shows only a fixed message.
	 */
	public void onProgressUpdate(Object source, Integer... progress)
	{
		
	}

	/**
	 * Each service is both bound and started, so it keeps running after unbindServices until it is
	 * stopped.
	 */
	public void bindServices(ServiceConnection listener)
	{
		mListener = listener;
		
		Intent sensorTrackerIntent = new Intent(this, SensorTracker.class);
		bindService(sensorTrackerIntent, mSensorServiceManager, Context.BIND_AUTO_CREATE);
		startService(sensorTrackerIntent);
		
		Intent sessionTrackerIntent = new Intent(this, SessionTracker.class);
		bindService(sessionTrackerIntent, mSessionServiceManager, Context.BIND_AUTO_CREATE);
		startService(sessionTrackerIntent);
	}
	
	public void unbindServices()
	{
		try
		{
			unbindService(mSensorServiceManager);
			unbindService(mSessionServiceManager);
		
		}catch (Exception e)
		{
			// if not connected => ignore
		}
	}

	public void setLoginCredentials(LoginCredentials loginCredentials)
	{
		this.mLoginCredentials = loginCredentials;
	}

	public LoginCredentials getLoginCredentials()
	{
		return mLoginCredentials;
	}


}
