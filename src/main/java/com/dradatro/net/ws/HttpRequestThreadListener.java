/*
 * Callback for when an abort of the HTTP worker thread has finished.
 */
package com.dradatro.net.ws;

public interface HttpRequestThreadListener {
	public void onAbortCompleted();
}
