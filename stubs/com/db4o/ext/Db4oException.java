/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.ext;

/**
 * Base of the database's errors. Unchecked, as in db4o, so callers may catch it around code that
 * declares no exception.
 */
public class Db4oException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public Db4oException(String message) {
		super(message);
	}

	public Db4oException(String message, Throwable cause) {
		super(message, cause);
	}
}
