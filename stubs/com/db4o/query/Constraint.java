/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.query;

/**
 * A constraint added by {@link Query#constrain(Object)}.
 */
public interface Constraint {
}
