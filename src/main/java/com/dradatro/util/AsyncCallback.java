/*
 * Receives the result of an asynchronous operation as an untyped object.
 */
package com.dradatro.util;

public interface AsyncCallback {
	
	public void done(Object result);
	
}
