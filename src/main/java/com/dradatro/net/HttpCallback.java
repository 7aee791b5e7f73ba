/*
 * Receives the outcome of an Http request: onSuccess for 2xx statuses, onError otherwise with any
 * caught exception.
 */
package com.dradatro.net;

import java.util.Hashtable;

public interface HttpCallback {
	public void onSuccess(int statusCode, String responseContent,
			Hashtable<String, String> responseHeaders);

	public void onError(int statusCode, Exception exception,
			String responseContent, Hashtable<String, String> responseHeaders);
}
