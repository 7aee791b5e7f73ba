/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o;

import java.util.ArrayList;
import java.util.List;

/**
 * A query result: the matching objects as a list, plus the cursor that {@link #next()} moves.
 */
class ResultSet<T> extends ArrayList<T> implements ObjectSet<T> {

	private static final long serialVersionUID = 1L;

	private int mCursor = 0;

	ResultSet(List<T> objects) {
		super(objects);
	}

	public synchronized T next() {
		if (mCursor >= size()) {
			return null;
		}
		return get(mCursor++);
	}
}
