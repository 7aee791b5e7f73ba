/*
 * Sign-in stand-in for the Facebook SDK classes that the app kept in this package (the copy is
 * missing). No network is used: signing in creates a local session token, and Graph requests are
 * answered locally.
 */
package com.dradatro.android.facebook;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells registered listeners about sign-in and sign-out. Listeners are called on the thread that
 * fires the event; LoginButton fires on the UI thread.
 */
public class SessionEvents
{
	private static final List<AuthListener> sAuthListeners = new ArrayList<AuthListener>();
	private static final List<LogoutListener> sLogoutListeners = new ArrayList<LogoutListener>();

	public static synchronized void addAuthListener(AuthListener listener)
	{
		sAuthListeners.add(listener);
	}

	public static synchronized void removeAuthListener(AuthListener listener)
	{
		sAuthListeners.remove(listener);
	}

	/**
	 * There is no removeLogoutListener or onLoginError here, unlike the SDK sample's
	 * SessionEvents, so logout listeners stay registered for good and onAuthFail is never fired.
	 */
	public static synchronized void addLogoutListener(LogoutListener listener)
	{
		sLogoutListeners.add(listener);
	}

	static void onLoginSuccess()
	{
		for(AuthListener listener : copy(sAuthListeners))
		{
			listener.onAuthSucceed();
		}
	}

	static void onLogoutBegin()
	{
		for(LogoutListener listener : copy(sLogoutListeners))
		{
			listener.onLogoutBegin();
		}
	}

	static void onLogoutFinish()
	{
		for(LogoutListener listener : copy(sLogoutListeners))
		{
			listener.onLogoutFinish();
		}
	}

	/**
	 * Listeners may add or remove listeners while being called, so a copy is walked.
	 */
	private static synchronized <T> List<T> copy(List<T> listeners)
	{
		return new ArrayList<T>(listeners);
	}

	public static interface AuthListener
	{
		void onAuthSucceed();

		void onAuthFail(String error);
	}

	public static interface LogoutListener
	{
		void onLogoutBegin();

		void onLogoutFinish();
	}
}
