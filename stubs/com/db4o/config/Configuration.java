/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o.config;

/**
 * Settings for opening a file. This stand-in accepts them and needs none of them.
 */
public interface Configuration {

	ObjectClass objectClass(Object clazz);
}
