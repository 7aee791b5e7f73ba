/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.ext;

/**
 * Thrown when a database file is opened while this process still has it open.
 */
public class DatabaseFileLockedException extends Db4oException {

	private static final long serialVersionUID = 1L;

	/**
	 * Here only a second open within this process raises this; db4o also detects other processes'
	 * locks.
	 */
	public DatabaseFileLockedException(String path) {
		super("Database file is already open: " + path);
	}
}
