/*
 * Static HTTP helpers that run one request and report the result to an HttpCallback. getAsync and
 * postAsync check their arguments and hand off to request, which sends through one shared
 * HttpClient, reads the body and routes the result by status class. postAsyncMultipart instead
 * builds a multipart/form-data body by hand over HttpURLConnection. Both paths send the static
 * sessionCookie, which request updates from the first Set-Cookie header of each response that has
 * one, so calls share one cookie session in call order.
 */
package com.dradatro.net;

import android.util.Log;

import com.dradatro.util.StringUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class Http {
	public static final class Status {
		public static final int OK = 200;
		public static final int FORBIDDEN = 403;
		public static final int REDIRECT = 302;
		public static final int ERROR = 500;
		/**
		 * Negative, so it cannot collide with a real HTTP status.
		 */
		public static final int OFFLINE = -1;
	}

	public static final class Header {
		public static final String COOKIE = "cookie";
		public static final String SET_COOKIE = "set-cookie";
		public static final String LOCATION = "Location";
		public static final String CONTENT_LENGTH = "content-length";
		public static final String CONTENT_TYPE = "content-type";
	}

	/**
	 * Milliseconds; applied once, when the shared client is built.
	 */
	public static final int CONNECTION_TIMEOUT = 30000;
	public static final int SOCKET_TIMEOUT = 60000;

	private static final String CONTENT_ENCODING = "UTF8";

	private static HttpClient httpClient;
	private static String sessionCookie;

	private static String CRLF = "\r\n";
	private static String twoHyphens = "--";
	/**
	 * Delimiter between multipart parts; it must not occur inside any field value or file content,
	 * or the body would be split there.
	 */
	private static String boundary = "*****mgd*****";

	public static void getAsync(final String url,
			final Hashtable<String, String> requestHeaders,
			final HttpCallback callback) {
		requestAsync(url, "GET", requestHeaders, null, callback);
	}

	public static void postAsync(final String url,
			final Hashtable<String, String> requestHeaders,
			final String requestContent, final HttpCallback callback) {
		requestAsync(url, "POST", requestHeaders, requestContent, callback);
	}

	/**
	 * Calls request directly, so the network exchange and the callback happen on the caller's
	 * thread. requestContent and callback may be null; request checks both.
	 */
	private static void requestAsync(final String url, final String method,
			final Hashtable<String, String> requestHeaders,
			final String requestContent, final HttpCallback callback) {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}

		if (method == null) {
			throw new IllegalArgumentException("method is null");
		}

		if (requestHeaders == null) {
			throw new IllegalArgumentException("requestHeaders is null");
		}
		request(url, method, requestHeaders, requestContent, callback);
	}

	private static HttpClient getHttpClient() {
		// Built once with both timeouts; later calls return the same client and its connection
		// state.
		if (httpClient == null) {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SOCKET_TIMEOUT);
			httpClient = new DefaultHttpClient(httpParameters);
		}

		return httpClient;
	}

	private static String convertStreamToString(InputStream is) {
		// Decodes with the platform default charset and appends "\n" after every line, so CR LF
		// endings become LF and any non-empty result ends in a newline. An IOException while
		// reading is logged and the text read so far is returned; the stream is closed either way.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			Log.e("dradatro", e.toString());
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				Log.e("dradatro", e.toString());
			}
		}
		return sb.toString();
	}

	private static String getResponseContent(HttpResponse httpResponse)
			throws IOException {
		String content = null;
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity != null) {
			InputStream is = httpEntity.getContent();
			content = convertStreamToString(is);
		}
		// Null when the response has no entity.
		return content;
	}

	/**
	 * Uploads the given file together with the given form fields as a
	 * multipart POST request and reports the result to the callback.
	 * 
	 * @param url
	 * @param firstFile
	 * @param requestHeaders
	 * @param body
	 * @param callback
	 */

	public static void postAsyncMultipart(final String url,
			final File firstFile,
			final Hashtable<String, String> requestHeaders,
			final Hashtable<String, String> body, final HttpCallback callback) {

		// Everything, including the callback, runs on the caller's thread. A missing file reports
		// onError with status 0 and no exception, without opening a connection.
		if (firstFile.exists()) {
			try {
				FileInputStream fIn = new FileInputStream(firstFile);
				URL connectURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) connectURL
						.openConnection();
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);

				conn.setRequestMethod("POST");

				// Caller headers are applied first, then the session cookie and the fixed headers,
				// so a caller's Connection or Content-Type value is replaced.
				for (Enumeration<String> e = requestHeaders.keys(); e
						.hasMoreElements();) {
					String headerName = e.nextElement();
					String headerValue = requestHeaders.get(headerName);
					conn.setRequestProperty(headerName, headerValue);
				}
				if (sessionCookie != null) {
					conn.setRequestProperty(Header.COOKIE, sessionCookie);
				}
				conn.setRequestProperty("Connection", "Keep-Alive");

				conn.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);
				// All request properties must be set before connect; the body is written after it.
				conn.connect();
				DataOutputStream dataStream = new DataOutputStream(
						conn.getOutputStream());
				// write form fields
				for (Enumeration<String> e = body.keys(); e.hasMoreElements();) {
					String headerName = e.nextElement();
					String headerValue = body.get(headerName);
					writeFormField(dataStream, headerName, headerValue);
				}
				
				// add file
				writeFileField(dataStream, "asset", firstFile.getName(),
						"image/jpg", fIn);
			
				// Write last boundary
				String lastBoundary = twoHyphens + boundary + twoHyphens + CRLF;
				// The closing delimiter is the boundary with two hyphens on both sides, which ends
				// the multipart body.
				dataStream.writeBytes(lastBoundary);
				// close stream
				fIn.close();
				dataStream.flush();
				dataStream.close();

				String response = getResponse(conn);
				if (conn.getResponseCode() == Status.OK) {
					callback.onSuccess(conn.getResponseCode(), response, null);
				} else {
					Log.e("dradatro",
							"Http.postAsyncMultipart: " + conn.getResponseCode()
									+ " upload unsuccessful: " + response);
					callback.onError(conn.getResponseCode(), null, response,
							null);
				}

			} catch (Exception e) {
				Log.e("dradatro", "Http.postAsyncMultipart exception: "
						+ e.toString() + " " + e.getMessage(), e);
				// Any failure, including I/O while connecting or reading, reaches the callback as
				// status 0 with the exception and an empty body.
				callback.onError(0, e, "", null);
			}
		} else {
			Log.e("dradatro", "Http.postAsyncMultipart error: file does not exist");
			callback.onError(0, null, "", null);
		}
	}

	private static String getResponse(HttpURLConnection conn)
			throws IOException {
		return StringUtil.generateString(conn.getInputStream());
	}

	private static void writeFormField(DataOutputStream dataStream,
			String name, String value) {
		try {
			// Each part is a delimiter line, a Content-Disposition line, a blank line, the value
			// as UTF-8 bytes and a closing CRLF; exceptions are only logged.
			dataStream.writeBytes(twoHyphens + boundary + CRLF);
			dataStream.writeBytes("Content-Disposition: form-data; name=\""
					+ name + "\"" + CRLF);
			dataStream.writeBytes(CRLF);
			dataStream.write(value.getBytes("UTF-8"));
			dataStream.writeBytes(CRLF);
		} catch (Exception e) {
			Log.e("dradatro", "Http.writeFormField " + e.getMessage());
		}
	}

	private static void writeFileField(DataOutputStream dataStream,
			String name, String fileName, String type, FileInputStream fis) {
		try {
			dataStream.writeBytes(twoHyphens + boundary + CRLF);
			dataStream.writeBytes("Content-Disposition: form-data; name=\""
					+ name + "\";filename=\"" + fileName + "\"" + CRLF);
			dataStream.writeBytes("Content-Type: " + type + CRLF);
			dataStream.writeBytes(CRLF);
			int bytesAvailable = fis.available();
			int maxBufferSize = 1024;
			// Copies in chunks of min(available(), 1024) bytes. For 2500 bytes available, that is
			// 1024, 1024 and 452; after that available() gives 0, a zero-length read returns 0,
			// and the loop ends.
			int bufferSize = Math.min(bytesAvailable, maxBufferSize);
			byte[] buffer = new byte[bufferSize];

			// read file and write it into form...
			int bytesRead = fis.read(buffer, 0, bufferSize);

			while (bytesRead > 0) {
				dataStream.write(buffer, 0, bytesRead);
				bytesAvailable = fis.available();
				bufferSize = Math.min(bytesAvailable, maxBufferSize);
				bytesRead = fis.read(buffer, 0, bufferSize);
			}
			dataStream.writeBytes(CRLF);
		} catch (Exception e) {
			Log.e("dradatro", "Http.writeFormField " + e.getMessage());
		}
	}

	private static void request(String url, String method,
			Hashtable<String, String> requestHeaders, String requestContent,
			HttpCallback callback) {
		StringBuffer debug = new StringBuffer();
		// Stays 0 if execute throws, which sends the call to onError because 0 / 100 is not 2.
		int statusCode = 0;
		Exception exception = null;
		String responseContent = null;
		Hashtable<String, String> responseHeaders = new Hashtable<String, String>();
		try {
			HttpClient client = getHttpClient();
			HttpUriRequest httpRequest;
			if ("POST".equals(method)) {
				httpRequest = new HttpPost(url);
				httpRequest.setHeader("Content-type", "application/json");
			} else {
				httpRequest = new HttpGet(url);
			}
			debug.append(method).append(" ").append(url).append("\n");
			// Write request headers
			for (Enumeration<String> e = requestHeaders.keys(); e
					.hasMoreElements();) {
				String headerName = e.nextElement();
				String headerValue = requestHeaders.get(headerName);

				// setHeader replaces any existing value, so a caller's cookie header is
				// overwritten whenever a session cookie exists.
				httpRequest.setHeader(headerName, headerValue);
			}

			// Write Cookie header
			if (sessionCookie != null) {
				httpRequest.setHeader(Header.COOKIE, sessionCookie);
			}

			// Write content when "POST"
			if ("POST".equals(method) && requestContent != null) {
				debug.append("\n").append(requestContent);
				StringEntity entity = new StringEntity(requestContent,
						"UTF-8");
				entity.setContentType("application/json");
				entity.setContentEncoding("UTF-8");
				((HttpPost) httpRequest).setEntity(entity);
			}

			// Read response
			HttpResponse httpResponse = client.execute(httpRequest);
			statusCode = httpResponse.getStatusLine().getStatusCode();
			responseContent = getResponseContent(httpResponse);

			org.apache.http.Header[] cookies = httpResponse.getHeaders(Http.Header.SET_COOKIE);
			if (cookies != null && cookies.length > 0) {
				// Only the first Set-Cookie value becomes the session cookie for later requests.
				// The table is keyed by header name, so with several Set-Cookie headers the later
				// values replace earlier ones.
				sessionCookie = cookies[0].getValue();
				for (int i = 0; i < cookies.length; i++) {
					org.apache.http.Header cookie = cookies[i];
					responseHeaders.put(cookie.getName(), cookie.getValue());
				}
			}
		} catch (Exception e) {
			Log.e("dradatro", "Http.request " + e.toString());
			exception = e;
		} finally {
			// Any 2xx counts as success: 204 gives 204 / 100 = 2, while 302 gives 3 and goes to
			// onError. The callback runs from finally, so it is called once whether or not an
			// exception occurred.
			if (statusCode / 100 == 2) {
				if (callback != null) {
					callback.onSuccess(statusCode, responseContent,
							responseHeaders);
				}
			} else {
				if (callback != null) {
					callback.onError(statusCode, exception, responseContent,
							responseHeaders);
				}
			}
		}
	}

	/**
	 * Matches the first occurrence of name anywhere in the url and returns the text after its "="
	 * up to the next "&" or the end. For "a?x=1&y=2" and "y", the segment is "y=2" and the result
	 * is "2". Without "=" the whole segment is returned, and the result is null when name is
	 * absent.
	 */
	public static String getQueryStringParameter(String url, String name) {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}

		if (name == null) {
			throw new IllegalArgumentException("parameter is null");
		}

		int indexOfName = url.indexOf(name);
		if (indexOfName < 0) {
			// Name not found
			return null;
		}

		int indexOfAmp = url.indexOf("&", indexOfName);
		if (indexOfAmp < 0) {
			indexOfAmp = url.length();
		}

		String param = url.substring(indexOfName, indexOfAmp);
		int indexOfEq = param.indexOf("=");
		if (indexOfEq >= 0) {
			// Cut 'name='
			param = param.substring(indexOfEq + 1);
		}

		return param;
	}
}
