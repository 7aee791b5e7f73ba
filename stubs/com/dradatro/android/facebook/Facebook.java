/*
 * Sign-in stand-in for the Facebook SDK classes that the app kept in this package (the copy is
 * missing). No network is used: signing in creates a local session token, and Graph requests are
 * answered locally.
 */
package com.dradatro.android.facebook;

import android.content.Context;

/**
 * Holds the Facebook session of the app: the access token, or null when signed out.
 */
public class Facebook
{
	/**
	 * Permissions asked for at sign-in; the app posts to the user's feed.
	 */
	public static final String[] PERMISSIONS = new String[] { "publish_stream" };

	private String mAccessToken = null;

	public String getAccessToken()
	{
		return mAccessToken;
	}

	void setAccessToken(String accessToken)
	{
		mAccessToken = accessToken;
	}

	public boolean isSessionValid()
	{
		// Only a null token fails here; the Facebook SDK's check also fails a token whose expiry
		// time has passed.
		return mAccessToken != null;
	}

	/**
	 * Signs out: forgets the token here and in the current user's store.
	 */
	public void clearSession(Context context)
	{
		mAccessToken = null;
		SessionStore.clear(context);
	}
}
