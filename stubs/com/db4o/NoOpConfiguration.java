/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o;

import com.db4o.config.Configuration;
import com.db4o.config.ObjectClass;
import com.db4o.config.ObjectField;

/**
 * Accepts every setting and ignores it (see {@link ObjectClass} and {@link ObjectField}).
 */
class NoOpConfiguration implements Configuration, ObjectClass, ObjectField {

	public ObjectClass objectClass(Object clazz) {
		return this;
	}

	public ObjectField objectField(String fieldName) {
		return this;
	}

	/**
	 * Ignored in this stub; db4o would cascade updates to referenced objects.
	 */
	public void cascadeOnUpdate(boolean flag) {
	}

	public void indexed(boolean flag) {
	}

	public void rename(String newName) {
	}
}
