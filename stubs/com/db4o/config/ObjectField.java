/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.config;

/**
 * Settings for one field. They have no effect here: queries scan the objects in memory, so an
 * index is not needed, and renaming is not supported.
 */
public interface ObjectField {

	void indexed(boolean flag);

	void rename(String newName);
}
