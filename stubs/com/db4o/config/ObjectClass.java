/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.config;

/**
 * Settings for one class. They have no effect here: a store always writes everything an object
 * references (as cascadeOnUpdate(true) would), and renaming is not supported.
 */
public interface ObjectClass {

	ObjectField objectField(String fieldName);

	void cascadeOnUpdate(boolean flag);

	void rename(String newName);
}
