/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o;

import com.db4o.ext.Db4oException;
import com.db4o.ext.ExtObjectContainer;
import com.db4o.ext.StoredClass;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * An open database file. While it is open, every stored object is held in memory as the very
 * instance that was stored or read, so storing it again updates its record and queries hand out
 * the same instance for the same record. A commit writes all records, together with everything
 * they reference, as one serialized graph: first to a temporary file beside the database, whose
 * name starts with a dot, then renamed over it. An object referenced by several records (a photo
 * in a session's list that was also stored on its own) stays one object in the file.
 * 
 * Deleting a record does not touch the objects that reference it: a deleted photo or heart rate
 * beat that a stored session still holds in its list is still written as part of that session,
 * it is just no longer a record of its own (no query finds it, getID gives 0).
 */
final class FileContainer implements ExtObjectContainer {

	private static final String FORMAT = "com.db4o stand-in, format 1";

	/** Last id handed out by any container in this process. */
	private static long sLastId = 0;

	private final File mFile;
	private final String mLockKey;

	/** Id to object, in the order the objects were first stored. */
	private LinkedHashMap<Long, Object> mRecords;
	private IdentityHashMap<Object, Long> mIds = new IdentityHashMap<Object, Long>();
	/** Names of the classes (and their superclasses) of every object ever stored in the file. */
	private TreeSet<String> mClassNames;
	private long mMaxId = 0;

	private boolean mDirty = false;
	private boolean mClosed = false;

	@SuppressWarnings("unchecked")
	FileContainer(File file, String lockKey) {
		mFile = file.getAbsoluteFile();
		mLockKey = lockKey;

		if (mFile.length() > 0) {
			try {
				ObjectInputStream in = new GraphInputStream(new BufferedInputStream(new FileInputStream(mFile)));
				try {
					if (!FORMAT.equals(in.readObject())) {
						throw new Db4oException("Not a database file: " + mFile);
					}
					mRecords = (LinkedHashMap<Long, Object>) in.readObject();
					mClassNames = (TreeSet<String>) in.readObject();
				}
				finally {
					in.close();
				}
			}
			catch (IOException e) {
				throw new Db4oException("Cannot read database file " + mFile, e);
			}
			catch (ClassNotFoundException e) {
				throw new Db4oException("Cannot read database file " + mFile, e);
			}
			catch (ClassCastException e) {
				throw new Db4oException("Not a database file: " + mFile, e);
			}

			for (Map.Entry<Long, Object> record : mRecords.entrySet()) {
				mIds.put(record.getValue(), record.getKey());
				mMaxId = Math.max(mMaxId, record.getKey());
			}
		}
		else {
			// A new database is written at once, so its file exists from the open on.
			mRecords = new LinkedHashMap<Long, Object>();
			mClassNames = new TreeSet<String>();
			mDirty = !mFile.exists();
			commit();
		}
	}

	public synchronized void store(Object obj) {
		checkOpen();

		if (obj == null) {
			return;
		}
		// Only Serializable objects are accepted in this stub; db4o stores plain objects through
		// reflection.
		if (!(obj instanceof Serializable)) {
			throw new Db4oException("Only Serializable objects can be stored: " + obj.getClass().getName());
		}

		// A known object's whole reachable graph is written again at the next commit; db4o by
		// default updates only the object's own fields unless cascadeOnUpdate is set.
		if (!mIds.containsKey(obj)) {
			long id = newId();
			mIds.put(obj, id);
			mRecords.put(id, obj);

			for (Class<?> c = obj.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
				mClassNames.add(c.getName());
			}
		}

		// A known object needs nothing more: its current state is written at the next commit.
		mDirty = true;
	}

	public synchronized void delete(Object obj) {
		checkOpen();

		Long id = mIds.remove(obj);
		if (id != null) {
			mRecords.remove(id);
			mDirty = true;
		}
	}

	public synchronized void commit() {
		checkOpen();

		if (mDirty) {
			write();
			mDirty = false;
		}
	}

	public synchronized boolean close() {
		if (mClosed) {
			return false;
		}

		try {
			commit();
		}
		finally {
			mClosed = true;
			mRecords = null;
			mIds = null;
			Db4o.unlock(mLockKey);
		}
		return true;
	}

	public Query query() {
		checkOpen();
		return new QueryNode(this);
	}

	/**
	 * The candidates are the stored objects of the parameter type of the predicate's match method,
	 * e.g. Session for {@code new Predicate<Session>() { public boolean match(Session s) ... }}.
	 */
	@SuppressWarnings("unchecked")
	public <T> ObjectSet<T> query(Predicate<T> predicate) {
		Class<?> extent = Object.class;
		for (Method method : predicate.getClass().getMethods()) {
			if (method.getName().equals("match") && method.getParameterTypes().length == 1 && !method.isBridge()) {
				extent = method.getParameterTypes()[0];
			}
		}

		List<T> result = new ArrayList<T>();
		for (Object candidate : snapshot()) {
			if (extent.isInstance(candidate) && predicate.match((T) candidate)) {
				result.add((T) candidate);
			}
		}
		return new ResultSet<T>(result);
	}

	public ExtObjectContainer ext() {
		return this;
	}

	public synchronized long getID(Object obj) {
		checkOpen();

		Long id = mIds.get(obj);
		return id == null ? 0 : id;
	}

	public synchronized StoredClass storedClass(Object clazz) {
		checkOpen();

		final String name = clazz instanceof Class ? ((Class<?>) clazz).getName() : String.valueOf(clazz);
		if (!mClassNames.contains(name)) {
			return null;
		}
		// This StoredClass offers nothing beyond toString; db4o's StoredClass also reports the
		// class's name, fields and instances.
		return new StoredClass() {
			@Override
			public String toString() {
				return name;
			}
		};
	}

	/**
	 * Returns the stored objects as they are now, in the order they were first stored.
	 */
	synchronized List<Object> snapshot() {
		checkOpen();
		return new ArrayList<Object>(mRecords.values());
	}

	private void checkOpen() {
		if (mClosed) {
			throw new Db4oException("Database is closed: " + mFile);
		}
	}

	/**
	 * Ids count in steps of a microsecond of wall-clock time (milliseconds * 1000, plus one for
	 * each further id in the same millisecond), and never fall below the ids already in this file.
	 * So they stay unique when objects are copied between the files of different users and across
	 * restarts of the process. Instant is used rather than System.currentTimeMillis(), which a test
	 * may replace with a simulated clock.
	 */
	private long newId() {
		long id;
		synchronized (FileContainer.class) {
			// These ids come from the clock and are shared across files; db4o's ids are internal
			// to one database file.
			id = Math.max(Instant.now().toEpochMilli() * 1000, Math.max(sLastId, mMaxId) + 1);
			sLastId = id;
		}
		mMaxId = id;
		return id;
	}

	private void write() {
		File temp = new File(mFile.getParentFile(), "." + mFile.getName() + ".tmp");
		try {
			FileOutputStream file = new FileOutputStream(temp);
			ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(file));
			try {
				out.writeObject(FORMAT);
				out.writeObject(mRecords);
				out.writeObject(mClassNames);
				out.flush();
				file.getFD().sync();
			}
			finally {
				out.close();
			}
			Files.move(temp.toPath(), mFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		}
		catch (IOException e) {
			temp.delete();
			throw new Db4oException("Cannot write database file " + mFile, e);
		}
	}

	/**
	 * Loads the stored classes through the class loader of this class, which also loaded the app.
	 */
	private static final class GraphInputStream extends ObjectInputStream {

		GraphInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			try {
				return Class.forName(desc.getName(), false, FileContainer.class.getClassLoader());
			}
			catch (ClassNotFoundException e) {
				return super.resolveClass(desc);
			}
		}
	}
}
