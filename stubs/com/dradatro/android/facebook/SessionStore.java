/*
 * Sign-in stand-in for the Facebook SDK classes that the app kept in this package (the copy is
 * missing). No network is used: signing in creates a local session token, and Graph requests are
 * answered locally.
 */
package com.dradatro.android.facebook;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradatro.android.logic.GlobalSettings;

/**
 * Keeps the Facebook token in the current user's preferences ("dradatro" + user id), under the key
 * that GlobalSettings reads for the login credentials.
 */
public class SessionStore
{
	private static final String TOKEN = "FB_ACCESS_TOKEN";

	public static boolean save(Facebook session, Context context)
	{
		SharedPreferences.Editor editor = getPreferences(context).edit();
		// No expiry time is saved or restored with the token, unlike the SDK sample's
		// SessionStore.
		editor.putString(TOKEN, session.getAccessToken());
		return editor.commit();
	}

	public static boolean restore(Facebook session, Context context)
	{
		session.setAccessToken(getPreferences(context).getString(TOKEN, null));
		return session.isSessionValid();
	}

	static void clear(Context context)
	{
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putString(TOKEN, null);
		editor.commit();
	}

	private static SharedPreferences getPreferences(Context context)
	{
		long userId = GlobalSettings.getInstance(context).getUserId();
		return context.getSharedPreferences("dradatro" + userId, Context.MODE_PRIVATE);
	}
}
