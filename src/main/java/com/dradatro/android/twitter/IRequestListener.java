/*
 * Callback pair through which a status post reports its outcome exactly once, as success or as an
 * error text.
 */
package com.dradatro.android.twitter;

public interface IRequestListener
{
	
	/**
	 * Called when the request was completed successfully.
	 */
	public void onComplete();

	/**
	 * Called when the request failed, e.g. because signing failed, the server
	 * answered with a status code other than 200 or an I/O error occurred.
	 */
	public void onError(final String error);

}
