/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.query;

import java.io.Serializable;

/**
 * A native query. Subclass it with a concrete type argument, e.g. {@code new Predicate<Session>()
 * {...}}: only stored objects of that type are passed to {@link #match(Object)}.
 */
public abstract class Predicate<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract boolean match(T candidate);
}
