/*
 * Queued multipart upload task that is always POST and carries a file plus form fields.
 */
package com.dradatro.net.ws;

import com.dradatro.net.HttpCallback;

import java.io.File;
import java.util.Hashtable;

/**
 * Multipart POST request carrying a file and form fields.
 */
public class MultipartHttpRequestTask extends HttpRequestTask
{

	public File file;
	/**
	 * Hides the inherited String body, which the constructor sets to null; the worker sends this
	 * table as the multipart fields.
	 */
	public Hashtable<String, String> body;

	public MultipartHttpRequestTask(final String url, final Hashtable<String, String> headers, final Hashtable<String, String> body,
			final HttpCallback callback, final File file)
	{
		super(url, METHOD_POST, headers, null, callback);
		this.file = file;
		this.body = body;
	}
}
