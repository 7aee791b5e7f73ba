package com.dradatro.net.ws;

public interface NetworkListener {
	public void onSuccess(int connestatus, String response);
	public void onError(int connestatus, Exception e, String response);
}
