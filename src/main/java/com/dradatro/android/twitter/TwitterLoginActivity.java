/*
 * Shows a full-screen WebView that loads the URL passed in the intent's "URL" extra; an empty
 * string loads nothing.
 */
package com.dradatro.android.twitter;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class TwitterLoginActivity  extends Activity
{
	private String m_URL = "";
	
	
	/**
	 * Requires an extras bundle holding "URL"; without it, reading the extra or its length throws.
	 */
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		//create webview
		WebView webview = new WebView(this);
		//set content view
		setContentView(webview);
		//set url
		m_URL = getIntent().getExtras().getString("URL");
		//load url if necessary
		if(m_URL.length() > 0)
			webview.loadUrl(m_URL);
		
	}
	
	
	protected void onPause() 
	{
		super.onPause();
	}

}
