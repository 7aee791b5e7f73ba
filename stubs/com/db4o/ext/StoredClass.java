/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.ext;

/**
 * A class the database file knows because objects of it were stored there. Callers only test it
 * against null.
 */
public interface StoredClass {
}
