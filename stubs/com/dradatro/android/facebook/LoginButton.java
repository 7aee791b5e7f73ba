/*
 * Sign-in stand-in for the Facebook SDK classes that the app kept in this package (the copy is
 * missing). No network is used: signing in creates a local session token, and Graph requests are
 * answered locally.
 */
package com.dradatro.android.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dradatro.android.pro.R;

import java.util.UUID;

/**
 * Button that signs in to Facebook, or signs out when a session exists. The stand-in signs in
 * without a dialog, always as the one Facebook user of this install, by giving the session a new
 * local token "user.session", which it keeps in the SessionStore.
 */
public class LoginButton extends Button
{
	private Facebook mFb;

	private final OnClickListener mClickListener = new OnClickListener()
	{
		public void onClick(View v)
		{
			if(mFb.isSessionValid())
			{
				// Sign-out ends at once here, with begin and finish fired back to back on this
				// thread; the SDK sample signs out over the network and fires the finish later.
				SessionEvents.onLogoutBegin();
				mFb.clearSession(getContext());
				refreshDrawalbeAccordingToState(getContext());
				SessionEvents.onLogoutFinish();
			}
			else
			{
				mFb.setAccessToken(facebookUser(getContext()) + "." + UUID.randomUUID().toString());
				SessionStore.save(mFb, getContext());
				refreshDrawalbeAccordingToState(getContext());
				SessionEvents.onLoginSuccess();
			}
		}
	};

	public LoginButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * Binds the button to the session. May be called again on every resume. The stand-in asks for
	 * no permissions.
	 */
	public void init(Facebook fb, String[] permissions)
	{
		mFb = fb;
		setOnClickListener(mClickListener);
	}

	/**
	 * The Facebook user of this install: made at the first sign-in, then kept across sign-ins.
	 */
	private static String facebookUser(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("facebook", Context.MODE_PRIVATE);
		if(!prefs.contains("user"))
			prefs.edit().putString("user", "local-" + UUID.randomUUID().toString()).commit();
		return prefs.getString("user", null);
	}

	/**
	 * Shows the logout image while a session exists, else the login image.
	 */
	public void refreshDrawalbeAccordingToState(Context context)
	{
		setBackgroundResource(mFb != null && mFb.isSessionValid() ? R.drawable.fb_logout_button : R.drawable.fb_login_button);
	}
}
