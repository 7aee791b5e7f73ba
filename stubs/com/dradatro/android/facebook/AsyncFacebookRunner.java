/*
 * Sign-in stand-in for the Facebook SDK classes that the app kept in this package (the copy is
 * missing). No network is used: signing in creates a local session token, and Graph requests are
 * answered locally.
 */
package com.dradatro.android.facebook;

import android.os.Bundle;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.UUID;

/**
 * Runs Graph requests on a background thread and reports to a listener on that thread. The
 * stand-in answers a POST to "me/feed" locally with the id of the new post; other requests get a
 * FacebookError.
 */
public class AsyncFacebookRunner
{
	private final Facebook mFb;

	public AsyncFacebookRunner(Facebook fb)
	{
		mFb = fb;
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				if(!mFb.isSessionValid())
				{
					listener.onFacebookError(new FacebookError("No valid session"));
				}
				else if("me/feed".equals(graphPath) && "POST".equals(httpMethod))
				{
					// The post id here is a random UUID made locally; the Facebook SDK's runner
					// sends the request to the Graph API and passes on its reply.
					listener.onComplete("{\"id\":" + JSONObject.quote(UUID.randomUUID().toString()) + "}");
				}
				else
				{
					listener.onFacebookError(new FacebookError("Not answered by the stand-in: " + httpMethod + " " + graphPath));
				}
			}
		}.start();
	}

	public static interface RequestListener
	{
		void onComplete(String response);

		void onIOException(IOException e);

		void onFileNotFoundException(FileNotFoundException e);

		void onMalformedURLException(MalformedURLException e);

		void onFacebookError(FacebookError e);
	}
}
