/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.query;

import com.db4o.ObjectSet;

/**
 * A query node: the root stands for the candidate objects, a node from {@link #descend(String)}
 * for the value of one of their fields. All constraints must hold.
 */
public interface Query {

	/**
	 * A Class keeps the objects (or field values) that are instances of it; any other value keeps
	 * those equal to it. Numbers compare by value, so a Long matches an int field.
	 */
	Constraint constrain(Object constraint);

	/**
	 * Returns the node for the named field, looked up in the candidate's class and its
	 * superclasses. Candidates without the field match no constraint on it.
	 */
	Query descend(String fieldName);

	Query orderAscending();

	Query orderDescending();

	/**
	 * Runs the whole query this node belongs to.
	 */
	<T> ObjectSet<T> execute();
}
