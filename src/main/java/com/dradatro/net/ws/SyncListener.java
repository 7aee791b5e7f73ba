/*
 * Progress listener that is also told when a sync is aborted.
 */
package com.dradatro.net.ws;

public interface SyncListener extends ProgressListener {
	
	public void onSyncAborted();

}
