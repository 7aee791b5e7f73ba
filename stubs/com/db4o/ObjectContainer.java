/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o;

import com.db4o.ext.ExtObjectContainer;
import com.db4o.query.Predicate;
import com.db4o.query.Query;

/**
 * An open database file. All methods are thread-safe.
 */
public interface ObjectContainer {

	/**
	 * Stores a new object, or updates it if this container already knows the same instance (stored
	 * here or returned by a query). Everything the object references is written with it.
	 */
	void store(Object obj);

	/**
	 * Removes the record of a known object; unknown objects are ignored. There is no cascade: the
	 * objects it references stay as they are.
	 */
	void delete(Object obj);

	/**
	 * Writes the stored objects to the file.
	 */
	void commit();

	/**
	 * Commits and closes. Returns false if the container was already closed.
	 */
	boolean close();

	/**
	 * Starts a query over all stored objects.
	 */
	Query query();

	/**
	 * Returns the stored objects of the predicate's type argument that it matches.
	 */
	<T> ObjectSet<T> query(Predicate<T> predicate);

	ExtObjectContainer ext();
}
