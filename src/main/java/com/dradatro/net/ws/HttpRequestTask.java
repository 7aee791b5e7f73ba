/*
 * Describes one queued HTTP call: target, method, headers, body and caller callback, plus an inner
 * callback that the worker fills in.
 */
package com.dradatro.net.ws;

import com.dradatro.net.HttpCallback;

import java.util.Hashtable;

public class HttpRequestTask
{
	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";
	
	public String url;
	public String body;
	public String method;
	public Hashtable<String, String> headers;
	public HttpCallback callback;
	public HttpCallback innerCallback;
	/**
	 * A request started from the inner success callback once this one succeeds; it never passes
	 * through the queue.
	 */
	public HttpRequestTask nextTask;
	
	public HttpRequestTask(final String url, final String method, final Hashtable<String, String> headers,
			final String body, final HttpCallback callback) {
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.callback = callback;
		this.method = method;
	}
}
