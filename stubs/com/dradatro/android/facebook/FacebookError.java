/*
 * Sign-in stand-in for the Facebook SDK classes that the app kept in this package (the copy is
 * missing). No network is used: signing in creates a local session token, and Graph requests are
 * answered locally.
 */
package com.dradatro.android.facebook;

/**
 * An error reported by Facebook.
 */
public class FacebookError extends Throwable
{
	private static final long serialVersionUID = 1L;

	public FacebookError(String message)
	{
		// Only a message is kept; the SDK's FacebookError also carries an error type and code.
		super(message);
	}
}
