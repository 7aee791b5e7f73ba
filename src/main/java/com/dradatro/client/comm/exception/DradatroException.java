/*
 * Reports a failed server operation as a checked exception with an error code, a message resource
 * id and an optional cause.
 */
package com.dradatro.client.comm.exception;

/**
 * Error of a server operation: a code (0 generic, subclasses define their own) and the id of the
 * R.string message to show the user, plus the cause if there is one. Checked, and not an
 * IOException, so callers can catch IOException first and DradatroException after it.
 */
public class DradatroException extends Exception {

	private static final long serialVersionUID = 2905176451376230184L;

	public DradatroException(int errorCode, int errorMsgId, Throwable throwable){
		// Code and id are kept only in the message text, e.g. "error code 0, message id 17";
		// throwable may be null when there is no cause.
		super("error code " + errorCode + ", message id " + errorMsgId, throwable);
	}
}
