/*
 * Like HttpCallback, except that success hands over the response as an untyped Object.
 */
package com.dradatro.net;

import java.util.Hashtable;

public interface HttpObjectCallback {
	public void onSuccess(int statusCode, Object responseContent);

	public void onError(int statusCode, Exception exception, String responseContent, Hashtable<String, String> responseHeaders);
}
