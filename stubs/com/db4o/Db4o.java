/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o;

import com.db4o.config.Configuration;
import com.db4o.ext.DatabaseFileLockedException;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Opens database files. A file is one serialized object graph at exactly the given path; no lock
 * or journal files are created beside it. A file may be open only once at a time in this process.
 */
public class Db4o {

	/** Canonical paths of the files that are open now. */
	private static final Set<String> sOpenFiles = new HashSet<String>();

	private Db4o() {
	}

	public static Configuration newConfiguration() {
		// Every setting made on this configuration is ignored in this stub; db4o applies them to
		// the file opened with it.
		return new NoOpConfiguration();
	}

	public static ObjectContainer openFile(String path) {
		return openFile(newConfiguration(), path);
	}

	/**
	 * Opens the file, creating an empty database if it does not exist.
	 * 
	 * @throws DatabaseFileLockedException if this process has the file open already
	 * @throws com.db4o.ext.Db4oException if the file cannot be read or created
	 */
	public static ObjectContainer openFile(Configuration configuration, String path) {
		File file = new File(path);
		String key = lockKey(file);

		synchronized (sOpenFiles) {
			if (!sOpenFiles.add(key)) {
				throw new DatabaseFileLockedException(path);
			}
		}

		try {
			return new FileContainer(file, key);
		}
		catch (RuntimeException e) {
			unlock(key);
			throw e;
		}
	}

	static void unlock(String key) {
		synchronized (sOpenFiles) {
			sOpenFiles.remove(key);
		}
	}

	private static String lockKey(File file) {
		try {
			return file.getCanonicalPath();
		}
		catch (IOException e) {
			return file.getAbsolutePath();
		}
	}
}
