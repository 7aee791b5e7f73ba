/*
 * Receives a login result: the user, or the HTTP status and response.
 */
package com.dradatro.net.ws;

import com.dradatro.android.data.User;

public interface LoginListener {
	
	public void onSuccess(User user);
	public void onError(int httpStatus, String response);
	
}
