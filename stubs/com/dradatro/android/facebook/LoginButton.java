/*
 * Sign-in stand-in for the Facebook SDK classes that the app kept in this package (the copy is
 * missing). No network is used: signing in creates a local session token, and Graph requests are
 * answered locally.
 */
package com.dradatro.android.facebook;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.dradatro.android.pro.R;

import java.util.UUID;

/**
 * Button that signs in to Facebook, or signs out when a session exists. The stand-in signs in
 * without a dialog by giving the session a new local token, which it keeps in the SessionStore.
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
				SessionEvents.onLogoutBegin();
				mFb.clearSession(getContext());
				refreshDrawalbeAccordingToState(getContext());
				SessionEvents.onLogoutFinish();
			}
			else
			{
				mFb.setAccessToken("local-" + UUID.randomUUID().toString());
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
	 * Shows the logout image while a session exists, else the login image.
	 */
	public void refreshDrawalbeAccordingToState(Context context)
	{
		setBackgroundResource(mFb != null && mFb.isSessionValid() ? R.drawable.fb_logout_button : R.drawable.fb_login_button);
	}
}
