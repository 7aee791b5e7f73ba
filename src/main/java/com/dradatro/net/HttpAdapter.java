/*
 * No-op HttpCallback, so subclasses override only the callbacks they need, including onSubmit.
 */
package com.dradatro.net;

import java.util.Hashtable;

public class HttpAdapter implements HttpCallback {
	
	public void onSubmit() { }
	public void onSuccess(int statusCode, String response, Hashtable responseHeaders) { }
	public void onError(int httpStatus, Exception e, String body, Hashtable responseHeaders) { }

}
