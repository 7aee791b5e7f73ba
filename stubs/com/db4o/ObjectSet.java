/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o;

import java.util.List;

/**
 * The result of a query: a fixed list of the matching objects, taken when the query ran, with a
 * cursor.
 */
public interface ObjectSet<T> extends List<T> {

	/**
	 * Returns the next object, or null when none is left (also for an empty result).
	 */
	T next();
}
