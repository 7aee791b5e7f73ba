/*
 * Reports the app-install event to a web service and records its success in the private "dradatro"
 * preferences, so callers can check isAppInstallEventReported before reporting again. getInstance
 * creates one shared instance lazily on first use. onError does nothing, so a failed report leaves
 * the flag false and a later call can send it again.
 */
package com.dradatro.android.logic;

import android.content.Context;
import android.content.SharedPreferences;

import com.dradatro.net.HttpCallback;
import com.dradatro.net.ws.WebService;

import java.util.Date;
import java.util.Hashtable;

public class AppEventReporter {
	
	private static AppEventReporter instance = null;
	
	public class AppEvents {
		public static final String INSTALL = "app_install";
	}
	
	private AppEventReporter() {}
	
	public static AppEventReporter getInstance() {
		if (instance == null) {
			instance = new AppEventReporter();
		}
		return instance;
	}
	
	public void reportAppInstallEvent(final Context context) {
		WebService.reportAppEvent(context, AppEvents.INSTALL, null, new Date(), GlobalSettings.udid, new HttpCallback() {
			@Override
			public void onSuccess(int statusCode, String result, Hashtable<String, String> responseHeaders) {
				// The file name and key must match those read in isAppInstallEventReported.
				SharedPreferences sharedPref = context.getSharedPreferences("dradatro", Context.MODE_PRIVATE);
				// remember that the install event has been reported
				sharedPref.edit().putBoolean("events.appInstall", true).commit();
			}

			@Override
			public void onError(int statusCode, Exception ex, String response, Hashtable<String, String> responseHeaders) {
			}
		});
	}
	
	public boolean isAppInstallEventReported(final Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("dradatro", Context.MODE_PRIVATE);
		// This stays false until a report has reached onSuccess.
		return sharedPref.getBoolean("events.appInstall", false);
	}

}
