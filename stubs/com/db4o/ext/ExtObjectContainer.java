/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.ext;

import com.db4o.ObjectContainer;

/**
 * The extended view of a container, returned by {@link ObjectContainer#ext()}.
 */
public interface ExtObjectContainer extends ObjectContainer {

	/**
	 * Returns the id of a stored object, or 0 if this open container does not know the object.
	 * Ids are positive, never reused, and unique across all database files.
	 */
	long getID(Object obj);

	/**
	 * Returns the stored class for a Class or a fully qualified class name, or null if no object of
	 * that class (or of a subclass) was ever stored in this file. Deleting the objects does not
	 * forget the class.
	 */
	StoredClass storedClass(Object clazz);
}
