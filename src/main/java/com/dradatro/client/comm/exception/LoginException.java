/*
 * Login failure exception that carries an error code, a message id and a cause; the constants name
 * the error codes.
 */
package com.dradatro.client.comm.exception;

public class LoginException extends DradatroException {

	public static final int INVALID_USER_OR_PASSWORD = 1;

	public static final int INVALID_FB_SESSION_KEY = 2;


	public LoginException(int errorCode, int errorMsgId, Throwable throwable){
		super(errorCode, errorMsgId, throwable);
	}

}
