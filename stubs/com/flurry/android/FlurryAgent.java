/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android), whose old API with these calls is not
 * available. An analytics stand-in: nothing is recorded or sent outside the process; calls are only
 * written to the debug log.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Session and event calls of the analytics agent.
 */
public final class FlurryAgent
{
	private static final String TAG = "FlurryAgent";

	private FlurryAgent()
	{
	}

	public static void onStartSession(Context context, String apiKey)
	{
		// apiKey is ignored; Flurry's agent reports the session to its servers under that key.
		Log.d(TAG, "start session " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context)
	{
		Log.d(TAG, "end session " + context.getClass().getSimpleName());
	}

	public static void onEvent(String eventId)
	{
		Log.d(TAG, "event " + eventId);
	}

	public static void onEvent(String eventId, Map<String, String> parameters)
	{
		Log.d(TAG, "event " + eventId + " " + parameters);
	}
}
