/*
 * Sign-in stand-in for the Facebook SDK classes that the app kept in this package (the copy is
 * missing). No network is used: signing in creates a local session token, and Graph requests are
 * answered locally.
 */
package com.dradatro.android.facebook;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for Graph replies.
 */
public final class Util
{
	private Util()
	{
	}

	/**
	 * Parses a Graph reply. A reply with an "error" object is thrown as a FacebookError.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError
	{
		// Unlike the SDK's parseJson, bare true or false replies and error_code keys get no
		// special handling.
		JSONObject json = new JSONObject(response);
		if(json.has("error"))
		{
			JSONObject error = json.getJSONObject("error");
			throw new FacebookError(error.optString("message"));
		}
		return json;
	}
}
