/*
 * Receives a request's outcome: status code and response, plus the exception on error.
 */
package com.dradatro.net.ws;

public interface NetworkListener {
	public void onSuccess(int statusCode, String response);
	public void onError(int statusCode, Exception e, String response);
}
