/*
 * Persists the two OAuth token strings of a Twitter session in a private preferences file named
 * from the current user id, so each user id keeps separate tokens. save, restore and clear all
 * resolve that file the same way, so the user id must not change between saving and restoring.
 */
package com.dradatro.android.twitter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradatro.android.logic.GlobalSettings;

public class SessionStore
{
	private static final String TOKEN = "TW_ACCESS_TOKEN";
	private static final String SECRET = "TW_TOKEN_SECRET";

	public static boolean save(Twitter session, Context context)
	{
		long userId = GlobalSettings.getInstance(context).getUserId();
		SharedPreferences sharedPref = context.getSharedPreferences("dradatro"+ userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(TOKEN, session.getAccessToken());
		editor.putString(SECRET, session.getTokenSecret());
		// Returns whether commit wrote the values to storage synchronously.
		return editor.commit();
	}

	public static boolean restore(Twitter session, Context context)
	{
		long userId = GlobalSettings.getInstance(context).getUserId();
		SharedPreferences savedSession = context.getSharedPreferences("dradatro"+ userId, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		session.setTokenSecret(savedSession.getString(SECRET, null));
		// Missing, null or empty stored values make restore return false.
		return session.isSessionValid();
	}

	public static void clear(Context context) 
	{
		long userId = GlobalSettings.getInstance(context).getUserId();
		SharedPreferences sharedPref = context.getSharedPreferences("dradatro"+ userId, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Putting null removes the key, so a later restore reads null and reports an invalid
		// session.
		editor.putString(TOKEN, null);
		editor.putString(SECRET, null);
		editor.commit();
	}
}
