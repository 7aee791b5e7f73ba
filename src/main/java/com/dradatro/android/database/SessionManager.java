package com.dradatro.android.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ProgressBar;

import com.db4o.Db4o;
import com.db4o.ObjectContainer;
import com.db4o.ObjectSet;
import com.db4o.config.Configuration;
import com.db4o.ext.Db4oException;
import com.db4o.query.Predicate;
import com.db4o.query.Query;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.heartrate.data.HeartRateData;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.net.ws.ProgressListener;
import com.dradatro.net.ws.SyncListener;
import com.dradatro.net.ws.WebService;
import com.dradatro.util.ComputationUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Vector;

public class SessionManager {

	private static final int GPS_DATA_BUFFER_SIZE = 20;

	public static final int MESSAGE_GPS = 1;
	public static final int MESSAGE_HEARTRATE = 2;

	public static final String OBJECT_SESSIONS = "sessions";
	/**
	 * Same key as OBJECT_SESSIONS, so syncSessions reads back the vector that loadSessions put
	 * into the bundle.
	 */
	public static final String OBJECT_SESSION = "sessions";
	
	private static final String DATABASE_FILE_NAME_PREFIX = "db";

	private static final String OBJECT_SESSION_ID = "m_id";
	private static final String OBJECT_SESSION_ORDERBY = "m_startTime";

	private static final String OBJECT_GPSTRACE_ID = "internalSessionId";
	private static final String OBJECT_GPSTRACE_ORDERBY = "timestamp";
	public static final String OBJECT_GPSTRACE = "gpsTrace";
	
	private static final String OBJECT_HEARTRATETRACE_ID = "internalSessionId";
	private static final String OBJECT_HEARTRATETRACE_ORDERBY = "timestamp";
	public static final String OBJECT_HEARTRATETRACE = "heartRateTrace";

	private static SessionManager mSessionManager = null;

	private int mUserId = -1;

	private String mDatabaseFile = null;

	private Vector<GpsData> mGpsDataBuffer = new Vector<GpsData>(GPS_DATA_BUFFER_SIZE);

	private ObjectContainer mObjectContainer = null;

	/**
	 * Constructor
	 */
	private SessionManager() {

	}

	/**
	 * If the SessionManager was never used in the current context of this
	 * process, a new instance is created.
	 */
	public static SessionManager getInstance() {
		if (mSessionManager == null) {
			mSessionManager = new SessionManager();
		}

		return mSessionManager;
	}

	public void switchDataFile(int userId, Context context) {
		closeDatabaseFile();

		// closeDatabaseFile has just set mObjectContainer to null, so this test always passes and
		// the file for userId is reopened on every call.
		if (mDatabaseFile == null || mUserId != userId || mObjectContainer == null) {
			// One file per user, for example user 42 gives "<filesDir>/db42".
			this.mDatabaseFile = context.getFilesDir() + "/" + DATABASE_FILE_NAME_PREFIX + userId;
			this.mUserId = userId;

			openDatabaseFile();
		}
	}

	private void openDatabaseFile() {
		// Locks on the manager, the same lock the loader threads hold, so a container is never
		// opened twice at the same time.
		synchronized (this) {
			if (mObjectContainer == null) {
				try {
					Configuration configuration = Db4o.newConfiguration();

					// These indexes back the lookups by internalSessionId and m_id in getGpsTrace
					// and getSessionById.
					configuration.objectClass(GpsData.class).objectField(OBJECT_GPSTRACE_ID).indexed(true);
					configuration.objectClass(Session.class).objectField(OBJECT_SESSION_ID).indexed(true);
					// With cascading updates, storing an existing Session also writes the objects
					// it references, not only its own fields.
					configuration.objectClass(Session.class).cascadeOnUpdate(true);

					mObjectContainer = Db4o.openFile(configuration, mDatabaseFile);

				}
				catch (Exception e) {
					// On failure the error is only logged and mObjectContainer stays null.
					Log.e("dradatro", "exeption on openDatabaseFile: " + e.toString());
				}
			}
		}
	}

	public void closeDatabaseFile() {
		if (mObjectContainer != null) {
			try {
				mObjectContainer.close();
			}
			catch (Exception e) {
				// do nothing
			}

			// The reference is cleared even when close throws, so the next open always creates a
			// fresh container.
			mObjectContainer = null;
		}
	}

	public void startSession(final Session session, final Context context) {
		// start a new session, write some object to database
		Thread sessionStarting = new Thread() {
			@Override
			public void run() {
				try {
					// Switches files only when no file has been chosen yet or the logged-in user
					// differs from the user of the open file.
					if (mDatabaseFile == null || mUserId != GlobalSettings.getInstance(context).getUserId()) {
						switchDataFile((int) GlobalSettings.getInstance(context).getUserId(), context);
					}

					addSession(session);
				}
				catch (Db4oException e) {
					Log.e("dradatro", "Error opening database: " + e.getMessage());
				}
			}
		};
		sessionStarting.start();
	}

	/**
	 * Computes the heart rate metrics of the session, flushes the buffered
	 * locations and stores the session.
	 */
	public boolean endSession(Session session, Context context) {
		try {
			// Average and maximum pulse are only set when heart rate samples exist; otherwise the
			// session keeps its previous values.
			if (session.getHeartRateData().size() > 0) {
				int[] avgAndMaxHeartRate = ComputationUtil.computeAvgAndMaxHeartRate(session.getHeartRateData(), session.getRunTime());

				session.setAvgPulse(avgAndMaxHeartRate[0]);
				session.setMaxPulse(avgAndMaxHeartRate[1]);
			}

			// Flushes before saving, so buffered points reach the database together with the
			// finished session.
			flush();

			updateSession(session, false);

			return true;
		}
		catch (Db4oException e) {
			Log.e("dradatro", "Error closing database: " + e.getMessage());
			return false;
		}
	}

	public void saveGpsData(GpsData data) {
		if (mObjectContainer != null) {
			mObjectContainer.store(data);
			// Each point is committed immediately after it is stored.
			mObjectContainer.commit();
		}
		else {
			Log.e("dradatro", "Could not save GPS data: object container is null.");
		}
	}

	public void saveHeartRateData(HeartRateData data) {
		if (mObjectContainer != null) {
			mObjectContainer.store(data);
			mObjectContainer.commit();
		}
		else {
			Log.e("dradatro", "Could not save heart rate data: object container is null.");
		}
	}

	/**
	 * Adds a new location to the buffer of current locations and flushes the
	 * buffer when it is full.
	 */
	public void addLocation(GpsData location) {
		mGpsDataBuffer.add(location);

		// The buffer is written out every 20 points, which limits how many points a crash can
		// lose.
		if (mGpsDataBuffer.size() >= GPS_DATA_BUFFER_SIZE) {
			flush();
		}
	}

	/**
	 * Stores all buffered locations with a valid altitude and removes them
	 * from the buffer. Holds the manager's lock, as the loader threads that
	 * close the container do.
	 */
	public synchronized void flush() {
		if (mGpsDataBuffer.size() > 0) {
			// reopens the file of the current user after a screen or loader closed it
			openDatabaseFile();
			// Locations whose altitude equals -32768, and all of them while the file cannot be
			// opened, are not stored here and stay in the buffer, so once 20 of them pile up,
			// every later addLocation call runs a flush.
			for (int i = 0; i < mGpsDataBuffer.size(); i++) {
				// Vector.remove(i) shifts the later elements one place left, so i is stepped back
				// to examine the element that moved into slot i. Without the decrement, every
				// element after a stored one would be skipped.
				if (mGpsDataBuffer.get(i).getAltitude() != -32768 && mObjectContainer != null) {
					saveGpsData(mGpsDataBuffer.get(i));
					mGpsDataBuffer.remove(i);
					i--;
				}
			}
		}
		else {
			return;
		}
	}

	/**
	 * Creates a new thread and loads all sessions from the current active
	 * database file. After loading it sends the sessions to the handler.
	 */
	public void loadSessions(final Handler handler) {
		// load all sessions from database

		Thread sessionLoading = new Thread() {
			@Override
			public void run() {
				// Holding the manager's lock serialises this load with the other loader threads
				// and with openDatabaseFile.
				synchronized (SessionManager.this) {
					Vector<Session> forReturn = getSessions();

					Bundle data = new Bundle();
					data.putSerializable(OBJECT_SESSIONS, forReturn);

					Message msg = new Message();
					// what is 1, the same value as MESSAGE_GPS, so a handler that receives both
					// kinds of message has to tell them apart by bundle key.
					msg.what = 1;
					msg.setData(data);

					handler.sendMessage(msg);
				}
			}
		};

		sessionLoading.start();
	}

	/**
	 * Creates a new thread and loads the session with the given session id
	 * sessionId. After loading it sends the session to the handler.
	 */
	public void loadSessionById(final long sessionId, final Handler handler) {
		Thread gpsTraceLoading = new Thread() {
			@Override
			public void run() {
				synchronized (SessionManager.this) {
					Session forReturn = getSessionById(sessionId);

					Bundle data = new Bundle();
					data.putSerializable(OBJECT_SESSIONS, forReturn);

					Message msg = new Message();
					// send the message 0, this message is not SessionOverviewActivity specific
					msg.setData(data);

					handler.sendMessage(msg);
				}
			}

		};

		gpsTraceLoading.start();
	}

	/**
	 * Creates a new thread and loads all GPS trace points for the session with
	 * the given session id sessionId. After loading it sends them to the
	 * handler.
	 */
	public void loadGpsTraceBySessionId(final long sessionId, final Handler handler) {
		Thread gpsTraceLoading = new Thread() {
			@Override
			public void run() {
				synchronized (SessionManager.this) {
					Vector<GpsData> forReturn = getGpsTrace(sessionId);

					Bundle data = new Bundle();
					data.putSerializable(OBJECT_GPSTRACE, forReturn);

					Message msg = new Message();
					msg.setData(data);
					msg.what = MESSAGE_GPS;
					handler.sendMessage(msg);
				}
			}

		};

		gpsTraceLoading.start();
	}

	/**
	 * Creates a new thread and loads all heart rate data points for the
	 * session with the given session id sessionId. After loading it sends
	 * them to the handler.
	 */
	public void loadHeartRateTraceBySessionId(final long sessionId, final Handler handler) {
		Thread heartRateTraceLoading = new Thread() {
			@Override
			public void run() {
				synchronized (SessionManager.this) {
					Vector<HeartRateData> forReturn = getHeartRateTrace(sessionId);

					Bundle data = new Bundle();
					data.putSerializable(OBJECT_HEARTRATETRACE, forReturn);

					Message msg = new Message();
					msg.setData(data);
					msg.what = MESSAGE_HEARTRATE;
					handler.sendMessage(msg);
				}
			}

		};

		heartRateTraceLoading.start();
	}

	/**
	 * Stores the session and sets its id to the database id.
	 * 
	 * @param session
	 */
	public void addSession(Session session) {
		openDatabaseFile();

		mObjectContainer.store(session);
		mObjectContainer.commit();

		// The session is stored once so db4o assigns it an internal id. That id is then written
		// into the object and stored again, so getSessionById and updateSession can later find it
		// by m_id.
		session.setId(mObjectContainer.ext().getID(session));
		mObjectContainer.store(session);
		mObjectContainer.commit();
	}

	/**
	 * Deletes the session with sessionId, its photos and all its gps and
	 * heart rate traces out of the database.
	 */
	public void deleteSession(long sessionId) {
		// An id of -1 means the session was never stored, so there is nothing to delete.
		if (sessionId != -1) {
			openDatabaseFile();

			Session sessionToDelete = getSessionById(sessionId);

			if (sessionToDelete != null) {
				// delete photos
				for (int i = 0; i < sessionToDelete.getGeotaggedPhotos().size(); i++) {
					mObjectContainer.delete(sessionToDelete.getGeotaggedPhotos().get(i));
				}

				mObjectContainer.delete(sessionToDelete);

				Vector<GpsData> gpsData = getGpsTrace(sessionId);
				for (GpsData point : gpsData) {
					mObjectContainer.delete(point);
				}

				Vector<HeartRateData> heartRateData = getHeartRateTrace(sessionId);
				for (HeartRateData beat : heartRateData) {
					mObjectContainer.delete(beat);
				}

				mObjectContainer.commit();
			}

		}
		else {
			return;
		}
	}

	public void updateSession(final Session session, final boolean matchServerId) {
		// An id of -1 marks a session that was never added. Unless we match by server id, it is
		// stored as new without querying.
		if (!matchServerId && session.getId() == -1) {
			this.addSession(session);
		}
		else {
			openDatabaseFile();

			ObjectSet<Session> myResult = mObjectContainer.query(new Predicate<Session>() {
				private static final long serialVersionUID = 1L;

				@Override
				public boolean match(Session s) {
					// With matchServerId, records are compared by server session id, so a session
					// coming from the server replaces the local copy that carries the same server
					// id.
					if (matchServerId) {
						return s.getServerSessionId() == session.getServerSessionId();
					}
					else {
						return s.getId() == session.getId();
					}
				}
			});

			// When no stored session matches, the session is added as a new one and receives a
			// fresh local id.
			if (myResult.isEmpty()) {
				this.addSession(session);
			}
			else {
				Session foundSession = myResult.next();

				// Copies the new values into the already stored object, so db4o updates that
				// record instead of storing the given session as a second object.
				foundSession.clone(session);

				// A session from the server also brings its traces, which the caller stores under the
				// given session's id: that is the local id, and the old traces give way to them.
				if (matchServerId) {
					session.setId(foundSession.getId());
					for (GpsData point : getGpsTrace(foundSession.getId())) {
						mObjectContainer.delete(point);
					}
					for (HeartRateData beat : getHeartRateTrace(foundSession.getId())) {
						mObjectContainer.delete(beat);
					}
				}

				mObjectContainer.store(foundSession);

				// Photos are stored one by one and committed together with the session in a single
				// commit.
				if (session.getGeotaggedPhotos() != null) {
					for (int i = 0; i < session.getGeotaggedPhotos().size(); i++) {
						mObjectContainer.store(session.getGeotaggedPhotos().get(i));
					}
				}

				mObjectContainer.commit();
			}
		}
	}

	/**
	 * Returns a session with a given sessionId.
	 */
	public Session getSessionById(final long sessionId) {
		openDatabaseFile();

		Query sessionQuery = mObjectContainer.query();

		sessionQuery.constrain(Session.class);
		sessionQuery.descend(OBJECT_SESSION_ID).constrain(sessionId);

		ObjectSet<Session> res = sessionQuery.execute();

		return res.next();
	}

	/**
	 * Returns all GPS trace points for the session with the given session id
	 * sessionId.
	 */
	public Vector<GpsData> getGpsTrace(final long sessionId) {
		openDatabaseFile();

		Query gpsdataQuery = mObjectContainer.query();
		gpsdataQuery.constrain(GpsData.class);
		gpsdataQuery.descend(OBJECT_GPSTRACE_ID).constrain(sessionId);
		// Points come back in ascending timestamp order.
		gpsdataQuery.descend(OBJECT_GPSTRACE_ORDERBY).orderAscending();

		ObjectSet<GpsData> res = gpsdataQuery.execute();

		Vector<GpsData> gpsData = new Vector<GpsData>();
		gpsData.addAll(res);

		return gpsData;
	}

	/**
	 * Returns all heart rate data points for the session with the given
	 * session id sessionId.
	 */
	public Vector<HeartRateData> getHeartRateTrace(final long sessionId) {
		openDatabaseFile();

		Query heartRateDataQuery = mObjectContainer.query();
		heartRateDataQuery.constrain(HeartRateData.class);
		heartRateDataQuery.descend(OBJECT_HEARTRATETRACE_ID).constrain(sessionId);
		heartRateDataQuery.descend(OBJECT_HEARTRATETRACE_ORDERBY).orderAscending();

		ObjectSet<HeartRateData> res = heartRateDataQuery.execute();

		Vector<HeartRateData> heartRateData = new Vector<HeartRateData>();
		heartRateData.addAll(res);

		return heartRateData;
	}

	/**
	 * Deletes all session databases from disk.
	 */
	public static void deleteAll(Context context) {
		// get all session database files
		File[] files = context.getFilesDir().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Every per-user file starts with "db", so this removes the databases of all
				// users.
				return name.startsWith(DATABASE_FILE_NAME_PREFIX);
			}
		});

		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}
	}

	public Vector<Session> getSessions() {
		openDatabaseFile();

		Query sessionQuery = mObjectContainer.query();
		sessionQuery.constrain(Session.class);
		// Newest session first.
		sessionQuery.descend(OBJECT_SESSION_ORDERBY).orderDescending();
		ObjectSet<Session> res = sessionQuery.execute();

		Vector<Session> sessions = new Vector<Session>();
		sessions.addAll(res);

		return sessions;
	}

	public void importData(final Context context, final long fromUserId, final long toUserId, final boolean deleteFromUserDB) {
		Thread loader = new Thread() {
			@Override
			public void run() {
				synchronized (SessionManager.this) {
					// Closes the shared container first, as the loaders do, so neither user's file
					// is held open twice. Order is sessions, then GPS points, then heart rate
					// points, each through its own short-lived container. The source file is
					// deleted only after all three have been copied.
					closeDatabaseFile();
					Vector<Session> dataSession = SessionManager.getInstance().getSessionsByUserId(context, fromUserId);
					saveSessionsByUserId(context, toUserId, dataSession);

					Vector<GpsData> dataGps = SessionManager.getInstance().getGpsTracesByUserId(context, fromUserId);
					saveGpsTracesByUserId(context, toUserId, dataGps);

					Vector<HeartRateData> dataHeartRate = SessionManager.getInstance().getHeartRateTracesByUserId(context, fromUserId);
					saveHeartRateTracesByUserId(context, toUserId, dataHeartRate);

					if (deleteFromUserDB) {
						SessionManager.getInstance().deleteDatabaseByUserId(context, fromUserId);
					}
				}
			}

		};

		loader.start();
	}

	public void loadGpsTracesByUserId(final Context context, final int userId, final Handler handler) {
		// load all gps traces from the user's database

		Thread loader = new Thread() {
			@Override
			public void run() {
				synchronized (SessionManager.this) {
					// Closes the shared container before the user's file is opened directly, so
					// the file is not held open twice when userId is the current user.
					closeDatabaseFile();
					Vector<GpsData> data = getGpsTracesByUserId(context, userId);
					Bundle bundle = new Bundle();
					bundle.putSerializable("gpsdata", data);
					Message msg = new Message();
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		};
		loader.start();
	}

	@SuppressWarnings("unchecked")
	private Vector<GpsData> getGpsTracesByUserId(Context context, long userId) {
		String databaseFile = context.getFilesDir() + "/" + DATABASE_FILE_NAME_PREFIX + userId;

		ObjectContainer oc = Db4o.openFile(databaseFile);

		Query query = oc.query();

		query.constrain(GpsData.class);

		ObjectSet<GpsData> os = query.execute();

		// The capacity is preset to the number of results.
		Vector<GpsData> data = new Vector<GpsData>(os.size());
		data.addAll(os);

		oc.close();

		return data;
	}

	@SuppressWarnings("unchecked")
	private Vector<HeartRateData> getHeartRateTracesByUserId(Context context, long userId) {
		String databaseFile = context.getFilesDir() + "/" + DATABASE_FILE_NAME_PREFIX + userId;

		ObjectContainer oc = Db4o.openFile(databaseFile);

		Query query = oc.query();

		query.constrain(HeartRateData.class);

		ObjectSet<HeartRateData> os = query.execute();

		Vector<HeartRateData> data = new Vector<HeartRateData>(os.size());
		data.addAll(os);

		oc.close();

		return data;
	}

	private void saveGpsTracesByUserId(Context context, long userId, Vector<GpsData> data) {
		String databaseFile = context.getFilesDir() + "/" + DATABASE_FILE_NAME_PREFIX + userId;

		ObjectContainer oc = Db4o.openFile(databaseFile);

		if (oc != null) {
			for (int i = 0; i < data.size(); i++) {
				oc.store(data.get(i));
			}

			oc.commit();

			oc.close();
		}
		else {
			Log.e("dradatro", "Could not save GPS data: object container is null.");
		}
	}

	private void saveHeartRateTracesByUserId(Context context, long userId, Vector<HeartRateData> data) {
		String databaseFile = context.getFilesDir() + "/" + DATABASE_FILE_NAME_PREFIX + userId;

		ObjectContainer oc = Db4o.openFile(databaseFile);

		if (oc != null) {
			for (int i = 0; i < data.size(); i++) {
				oc.store(data.get(i));
			}

			oc.commit();

			oc.close();
		}
		else {
			Log.e("dradatro", "Could not save heart rate data: object container is null.");
		}
	}

	public void loadSessionsByUserId(final Context context, final int userId, final Handler handler) {
		// load all sessions from the user's database

		Thread loader = new Thread() {
			@Override
			public void run() {
				synchronized (SessionManager.this) {
					closeDatabaseFile();
					Vector<Session> data = getSessionsByUserId(context, userId);
					Bundle bundle = new Bundle();
					bundle.putSerializable("sessions", data);
					Message msg = new Message();
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		};
		loader.start();
	}

	@SuppressWarnings("unchecked")
	private Vector<Session> getSessionsByUserId(Context context, final long userId) {
		String databaseFile = context.getFilesDir() + "/" + DATABASE_FILE_NAME_PREFIX + userId;

		ObjectContainer oc = Db4o.openFile(databaseFile);

		Query query = oc.query();

		query.constrain(Session.class);

		ObjectSet<Session> os = query.execute();

		Vector<Session> data = new Vector<Session>(os.size());
		data.addAll(os);

		oc.close();

		return data;
	}

	private void saveSessionsByUserId(Context context, long userId, Vector<Session> data) {
		String databaseFile = context.getFilesDir() + "/" + DATABASE_FILE_NAME_PREFIX + userId;

		ObjectContainer oc = Db4o.openFile(databaseFile);

		if (oc != null) {
			for (int i = 0; i < data.size(); i++) {
				oc.store(data.get(i));
			}

			oc.commit();

			oc.close();
		}
		else {
			Log.e("dradatro", "Could not save GPS data: object container is null.");
		}
	}

	public void deleteDatabaseByUserId(Context context, final long userId) {
		File[] files = context.getFilesDir().listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				// Matches only this user's exact file name, ignoring case. deleteAll, by contrast,
				// removes every file whose name starts with the prefix.
				return name.equalsIgnoreCase(DATABASE_FILE_NAME_PREFIX + userId);
			}
		});

		for (int i = 0; i < files.length; i++) {
			files[i].delete();
		}

		Log.i("dradatro", "deleted " + files.length + " db files");
	}

	/**
	 * Uploads a session with its traces to the Web Service, or shows a dialog
	 * if no user is logged in.
	 * 
	 * @param session
	 * @param context
	 * @param bar
	 * @param listener
	 */
	public void uploadSession(Session session, Activity context, ProgressBar bar, ProgressListener listener) {
		// A user id of -1 means no user is logged in.
		if (GlobalSettings.getInstance(context).getUserId() == GlobalSettings.NOT_DEFINED) {
			AlertDialog.Builder emailDialog = new AlertDialog.Builder(context);

			emailDialog.setMessage(context.getString(R.string.not_logged_in)).setPositiveButton(context.getString(R.string.ok), null).show();
		}
		else {
			// Progress starts at 10 of 100 before the traces are loaded and handed to the web
			// service.
			bar.setMax(100);
			bar.setProgress(10);

			Vector<GpsData> gpsTrace = SessionManager.getInstance().getGpsTrace(session.getId());
			Vector<HeartRateData> heartRateTrace = SessionManager.getInstance().getHeartRateTrace(session.getId());
			WebService.uploadSessionAdditionalInfoAndGeotaggedPhotos(session, gpsTrace, heartRateTrace, listener, context);
		}
	}

	public void syncSessions(final long from, final long to, final SyncListener listener, final Context context) {
		// A Handler built with the no-argument constructor is bound to the calling thread's
		// Looper, so handleMessage runs on that thread after the loader thread finishes.
		getInstance().loadSessions(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Reports 15 percent as soon as the local sessions are available.
				listener.updateProgress(15);

				Vector<Session> localSessions = (Vector<Session>) msg.getData().getSerializable(SessionManager.OBJECT_SESSION);

				WebService.syncSessions(localSessions, from, to, listener, context);
			}
		});
	}

	public void saveGpsTrace(Vector<GpsData> trace) {
		// Unlike saveGpsData, a null container makes this return silently, with no log entry.
		if (mObjectContainer != null) {
			for (int i = 0; i < trace.size(); i++) {
				mObjectContainer.store(trace.get(i));
			}

			mObjectContainer.commit();
		}
	}

	public void saveHeartRateTrace(Vector<HeartRateData> trace) {
		if (mObjectContainer != null) {
			for (int i = 0; i < trace.size(); i++) {
				mObjectContainer.store(trace.get(i));
			}

			mObjectContainer.commit();
		}
	}
}
