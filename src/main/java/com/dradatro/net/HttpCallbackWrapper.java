/*
 * Forwards HTTP callbacks to a wrapped callback and tolerates a null one.
 */
package com.dradatro.net;

import java.util.Hashtable;

public class HttpCallbackWrapper implements HttpCallback {
	
	private HttpCallback wrapped;
	
	public HttpCallbackWrapper(HttpCallback wrap) {
		wrapped = wrap;
	}

	public void onError(int httpStatus, Exception e, String body, Hashtable responseHeaders) {
		if (wrapped != null) {
			wrapped.onError(httpStatus, e, body, responseHeaders);		
		}
	}

	public void onSubmit() {
		// Only HttpAdapter subclasses receive onSubmit; other callbacks are skipped. instanceof is
		// false for null, so no separate null check is needed.
		if (wrapped instanceof HttpAdapter) {
			((HttpAdapter) wrapped).onSubmit();
		}
	}

	public void onSuccess(int statusCode, String body, Hashtable responseHeaders) {
		if (wrapped != null) {
			wrapped.onSuccess(statusCode, body, responseHeaders);
		}
	}
	
}
