/*
 * Activity that only sets the help layout as its content; it keeps no state and handles no input.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.os.Bundle;

import com.dradatro.android.pro.R;

/**
 * Shows the help texts, started from the settings screen.
 */
public class Help extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
