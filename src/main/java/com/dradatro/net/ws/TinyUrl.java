/*
 * Shortens a URL with one blocking GET to a public URL-shortening service and returns the response
 * body as text. The long URL is UTF-8 form-encoded into the url query parameter. All calls share
 * one client and one parameter set.
 */
package com.dradatro.net.ws;

import com.dradatro.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TinyUrl {

	protected static final int TIMEOUT_CONNECTION = 3000;
	protected static final int TIMEOUT_SOCKET = 5000;
	private static final String URL = "http://tinyurl.com/api-create.php?";
	
	private static final String PARAMETER_KEY = "url=";
	
	private static HttpParams httpParameters;
	
	private static DefaultHttpClient client;
	
	static{
		// The timeouts go into the shared params object, which the client is built with and which
		// every request also receives. Both therefore use a 3000 ms connect limit and a 5000 ms
		// read limit.
		httpParameters = new BasicHttpParams();
		client = new DefaultHttpClient(httpParameters);
		HttpConnectionParams.setConnectionTimeout(httpParameters, TIMEOUT_CONNECTION);
		HttpConnectionParams.setSoTimeout(httpParameters, TIMEOUT_SOCKET);
	}
	
	/**
	 *	@param longUrl the URL to shorten
	 *	@return the shortened URL as returned by the service
	 */
	public static String getTinyUrl(String longUrl) throws HttpException, IOException{
		HttpGet method = new HttpGet(URL + PARAMETER_KEY + URLEncoder.encode(longUrl, "UTF-8"));
		method.setParams(httpParameters);
		HttpResponse res = client.execute(method);
		InputStream data = res.getEntity().getContent();
		return StringUtil.generateString(data);
	}

}
