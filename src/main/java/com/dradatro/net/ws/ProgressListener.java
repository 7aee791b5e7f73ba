/*
 * Network listener that also receives status text and progress updates.
 */
package com.dradatro.net.ws;

public interface ProgressListener extends NetworkListener{
	public void updateStatusText(int textId, String text);
	public void updateProgress(int progress);
	public void updateProgress(int current, int max);
}
