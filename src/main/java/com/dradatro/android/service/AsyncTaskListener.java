package com.dradatro.android.service;

/**
 * Interface class for async task handling.
 * Interface to allow asynchronous task handle progress updates and completion
 * notifications to registered listeners.
 */
public interface AsyncTaskListener {

	/**
	 * Handles updates for the task's progress.
	 *
	 * @param task the task invoking this callback method
	 * @param progress the task's current progress
	 */
	public void onProgressUpdate(Object task, Integer... progress);

	/**
	 * Callback method invoked when the asynchronous task is finished processing.
	 * 
	 * @param task the task invoking this callback method
	 * @param result the result of the operation
	 */
	public void onPostExecute(Object task, Object result);
}
