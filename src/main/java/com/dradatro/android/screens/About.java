/*
 * Builds an about screen by inflating the shared main layout and filling its three areas: a logo
 * on top, menu buttons at the bottom, and the about layout in the middle. The middle area gets the
 * app name and version text. The screen finishes itself whenever it is paused, and a Flurry
 * analytics session runs from onStart to onStop.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;

public class About extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		setLayout();
	}
	
    private void setLayout()
    {
        LinearLayout topContent = (LinearLayout) findViewById(R.id.top_content);
        topContent.addView(new LogoImage(this));
        
        LinearLayout bottomContent = (LinearLayout) findViewById(R.id.bottom_content);
        bottomContent.addView(new MenuButtons(this, R.id.bottom_menu_settings));
     
        FrameLayout mainContent = (FrameLayout) findViewById(R.id.main_content);
        // This inflated layout holds txtAppVersion, so it must be added before the lookup below,
        // or that lookup returns null.
        mainContent.addView(RelativeLayout.inflate(this, R.layout.about, null));
        
        TextView txtVersion = (TextView) findViewById(R.id.txtAppVersion);
        txtVersion.setText(this.getString(R.string.app_name) + " version " + GlobalSettings.appVersion);
    }

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Any pause ends the activity, so the about screen is never kept on the back stack.
		finish();
	}
	
    @Override
    public void onStart()
    {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
    
    @Override
    public void onStop()
    {
    	super.onStop();
        FlurryAgent.onEndSession(this);
    }		
}
