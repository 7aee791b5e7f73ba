/*
 * Stand-in for db4o (com.db4o), which no registry serves: a small object database that keeps the
 * stored objects in memory and writes them to one file with Java serialization.
 */
package com.db4o;

import com.db4o.ext.Db4oException;
import com.db4o.query.Constraint;
import com.db4o.query.Query;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * One node of a query: the root stands for the stored objects, a descendant for the value of a
 * field path below them. The root collects the nodes and the orderings of the whole query, and
 * running it scans the objects in memory.
 */
final class QueryNode implements Query, Constraint {

	/** The value of a field path that a candidate does not have. */
	private static final Object MISSING = new Object();

	private final FileContainer mContainer;
	private final QueryNode mRoot;
	private final String[] mPath;

	/** Values given to constrain on this node; all must hold. */
	private final List<Object> mConstraints = new ArrayList<Object>();
	private boolean mAscending;

	/** Root only: every node of the query, and the ordered nodes in the order they were ordered. */
	private final List<QueryNode> mNodes = new ArrayList<QueryNode>();
	private final List<QueryNode> mOrders = new ArrayList<QueryNode>();

	QueryNode(FileContainer container) {
		mContainer = container;
		mRoot = this;
		mPath = new String[0];
		mNodes.add(this);
	}

	private QueryNode(QueryNode parent, String fieldName) {
		mContainer = parent.mContainer;
		mRoot = parent.mRoot;
		mPath = new String[parent.mPath.length + 1];
		System.arraycopy(parent.mPath, 0, mPath, 0, parent.mPath.length);
		mPath[parent.mPath.length] = fieldName;
		mRoot.mNodes.add(this);
	}

	public Constraint constrain(Object constraint) {
		mConstraints.add(constraint);
		// Constraint has no methods in this stub, so every constraint is a plain equality or class
		// test; db4o's Constraint adds greater, smaller, like, not, and, or.
		return this;
	}

	public Query descend(String fieldName) {
		return new QueryNode(this, fieldName);
	}

	public Query orderAscending() {
		return order(true);
	}

	public Query orderDescending() {
		return order(false);
	}

	private Query order(boolean ascending) {
		mAscending = ascending;
		if (!mRoot.mOrders.contains(this)) {
			mRoot.mOrders.add(this);
		}
		return this;
	}

	@SuppressWarnings("unchecked")
	public <T> ObjectSet<T> execute() {
		List<T> result = new ArrayList<T>();
		// Every query here scans all stored objects in memory; db4o evaluates queries against the
		// file and can use field indexes.
		for (Object candidate : mContainer.snapshot()) {
			if (mRoot.matches(candidate)) {
				result.add((T) candidate);
			}
		}

		if (!mRoot.mOrders.isEmpty()) {
			// A stable sort, so equal keys keep the order in which the objects were stored.
			Collections.sort(result, new Comparator<T>() {
				public int compare(T a, T b) {
					for (QueryNode node : mRoot.mOrders) {
						int c = compareValues(node.valueOf(a), node.valueOf(b));
						if (c != 0) {
							return node.mAscending ? c : -c;
						}
					}
					return 0;
				}
			});
		}

		return new ResultSet<T>(result);
	}

	private boolean matches(Object candidate) {
		for (QueryNode node : mNodes) {
			if (node.mConstraints.isEmpty()) {
				continue;
			}

			Object value = node.valueOf(candidate);
			if (value == MISSING) {
				return false;
			}

			for (Object constraint : node.mConstraints) {
				if (constraint instanceof Class) {
					if (!((Class<?>) constraint).isInstance(value)) {
						return false;
					}
				}
				else if (!sameValue(value, constraint)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Follows this node's field path from the candidate. Fields are looked up in the object's
	 * class and its superclasses.
	 */
	private Object valueOf(Object candidate) {
		Object value = candidate;
		for (String name : mPath) {
			if (value == null) {
				return MISSING;
			}

			Field field = findField(value.getClass(), name);
			if (field == null) {
				return MISSING;
			}

			try {
				value = field.get(value);
			}
			catch (IllegalAccessException e) {
				throw new Db4oException("Cannot read field " + name, e);
			}
		}
		return value;
	}

	private static Field findField(Class<?> clazz, String name) {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}

	private static boolean sameValue(Object a, Object b) {
		if (a instanceof Number && b instanceof Number) {
			return compareValues(a, b) == 0;
		}
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Numbers by value, other comparable values of one class by their natural order. Null and
	 * missing values come first; anything else compares equal.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static int compareValues(Object a, Object b) {
		a = a == MISSING ? null : a;
		b = b == MISSING ? null : b;

		if (a == null || b == null) {
			return a == null ? (b == null ? 0 : -1) : 1;
		}
		if (a instanceof Number && b instanceof Number) {
			if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
				return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
			}
			return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
		}
		if (a instanceof Comparable && a.getClass() == b.getClass()) {
			return ((Comparable) a).compareTo(b);
		}
		return 0;
	}
}
