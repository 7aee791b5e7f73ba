/*
 * Runs a database upgrade on a background thread and reports to a listener. doInBackground checks
 * the version of the db4o files in the app's files directory. When they are not at the latest
 * version, it rewrites every file whose name starts with "db": each old GPSData record is copied
 * into a new GpsData record, and then an index is set on its session id. It then publishes
 * progress 100 and returns 0, and both reach the listener on the UI thread through
 * onProgressUpdate and onPostExecute.
 */
package com.dradatro.android.database;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.Configuration;
import com.db4o.ext.DatabaseFileLockedException;
import com.db4o.ext.StoredClass;
import com.db4o.query.Query;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.service.AsyncTaskListener;

import java.io.File;
import java.io.FileFilter;

public class MigrationTask extends AsyncTask<Integer, Integer, Integer> {

	public static final int DB_VERSION_LATEST = MigrationTask.DB_VERSION_2;
	public static final int DB_VERSION_1 = 1;
	public static final int DB_VERSION_2 = 2;
	private Context context;
	private AsyncTaskListener listener;

	public MigrationTask(Context context, AsyncTaskListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected Integer doInBackground(Integer... params) {
		// Expects at least one parameter, the version the caller believes is current; it is only
		// compared and logged, never used to pick the migration.
		migrate(params[0]);
		publishProgress(100);
		return 0;
	}
	
	@Override
	protected void onProgressUpdate(Integer... newProgress){
		listener.onProgressUpdate(this, newProgress);
	}
	
	@Override
    protected void onPostExecute(Integer result){
		listener.onPostExecute(this, result);
	}


	private void migrate(int version) {
		final int currentVersion = getCurrentDBVersion(context);
		if (version != currentVersion) {
			Log.w("dradatro", "MigrationTask::migrate: given version #" + version + " doesn't match current version #" + currentVersion);
		}

		// Only one upgrade step exists, so any version other than the latest runs the version 2
		// migration.
		if (currentVersion != DB_VERSION_LATEST) {
			migrateVersion2();
		}
	}
	
	private void migrateVersion2() {
		for (File dbFile : getDBFiles(context))
		{
			String filename = dbFile.getAbsolutePath();
			refactorSingleDBFileV2(filename);
		}
	}
		
	private static File[] getDBFiles(Context context)
	{
	    File[] gpsDBs = null;
	    final File dir = context.getFilesDir();

	    if (dir != null)
	    {
	      gpsDBs = dir.listFiles(new FileFilter()
	      {
	        public boolean accept(File pathname)
	        {
	        	return pathname.getName().startsWith("db");
	        }
	      });
	    }
	    
	    return gpsDBs;
	}
	
	/**
	 * Decides from the first matching file only: if that file holds the class under the database
	 * package and none under the data package, it is version 1. No files, a locked file or any
	 * other mix of classes all count as the latest version, so migration is skipped.
	 */
	public static int getCurrentDBVersion(Context context) {
		final File[] dbFiles = getDBFiles(context);
		
		if (dbFiles != null && dbFiles.length > 0)
		{
			try
			{
			    final ObjectContainer db = Db4o.openFile(dbFiles[0].getAbsolutePath());
			    final StoredClass scGpsData = db.ext().storedClass("com.dradatro.android.data.GpsData");
			    final StoredClass scGPSData = db.ext().storedClass("com.dradatro.android.database.GPSData");
			    db.close();
			    
			    if (scGPSData != null && scGpsData == null) {
			    	return DB_VERSION_1;
			    }
			}
			catch (DatabaseFileLockedException ignored)
			{
				// seems there is a session running; we don't care and return latest version
			}
		}
		return DB_VERSION_LATEST;
	}
	
	private static void refactorSingleDBFileV2(String filename)
	{		
		refactorObjectsV2(filename);
		createIndexes(filename);
	}
	
	@SuppressWarnings("unused")
	private static void refactorClassesV2(String filename)
	{
		Configuration configuration = Db4o.newConfiguration();
		// rename old GPSData class
		configuration.objectClass(GPSData.class).rename("com.dradatro.android.data.GpsData");
		// rename fields of new GPSData class
		configuration.objectClass(GpsData.class).objectField("m_sessionId").rename("internalSessionId");
		configuration.objectClass(GpsData.class).objectField("m_distanceInMeter").rename("distance");
		configuration.objectClass(GpsData.class).objectField("m_upwardInMeter").rename("elevationGain");
		configuration.objectClass(GpsData.class).objectField("m_downwardInMeter").rename("elevationLoss");
		configuration.objectClass(GpsData.class).objectField("m_unixTimestamp").rename("timestamp");
		// open database using configuration
		ObjectContainer db = Db4o.openFile(configuration, filename);
		db.close();
	}
	
	private static void refactorObjectsV2(String filename)
	{
		ObjectContainer db = Db4o.openFile(filename);
		try
		{
		    Query q = db.query();
		    q.constrain(GPSData.class);
		    // Sorted by recording time, so the first record met for a session is its earliest and
		    // serves as that session's start time.
		    q.descend("m_unixTimestamp").orderAscending();
		    ObjectSet<GPSData> gpsDataArr = q.execute();
		    
		    long startTime = 0;
		    long currentSessionId = -1;
		    for (int i=0; i<gpsDataArr.size(); i++)
		    {
		    	GPSData gpsDataOld = gpsDataArr.get(i);
		    	
		    	// if new session -> calculate new startTime
		    	if (gpsDataOld.getSessionId() != currentSessionId)
		    	{
		    		startTime = gpsDataOld.getUnixTimestamp();
		    		currentSessionId = gpsDataOld.getSessionId();
		    	}
		    	
				// copy old class in new class
		    	int time = (int) (gpsDataOld.getUnixTimestamp() - startTime);
		    	Location location = gpsDataOld.getLocation();
		    	GpsData gpsDataNew = new GpsData(location, time, (int) gpsDataOld.getDistanceInMeter(), gpsDataOld.getUpwardInMeter(), gpsDataOld.getDownwardInMeter(), gpsDataOld.getSessionId());
		    	db.store(gpsDataNew);
		    }
		}
		finally {
			db.close();
		}
	}
	
	public static void createIndexes(String filename)
	{
		// Opening and closing the file with this configuration is what applies the index; nothing
		// is read or written in between.
		Configuration configuration = Db4o.newConfiguration();
		// add indexes to new GPSData class
		configuration.objectClass(GpsData.class).objectField("internalSessionId").indexed(true);
		// open database using configuration
		ObjectContainer db = Db4o.openFile(configuration, filename);
		db.close();
	}
}
