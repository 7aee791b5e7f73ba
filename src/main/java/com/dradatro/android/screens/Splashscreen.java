/*
 * Shows a fullscreen splash for about a second, then routes to the next screen. Each onResume
 * checks the database version and posts a delayed message to splashHandler. Running on the main
 * thread, the handler records carrier info and shows a blocking dialog when the provider check
 * fails. Otherwise it reports the install once, then opens the training screen for a known user or
 * a running session, or else the login screen.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.dradatro.android.database.SessionManager;
import com.dradatro.android.logic.AppEventReporter;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.util.DradatroUtils;

public class Splashscreen extends Activity 
{
    /**
     * Delay in milliseconds before splashHandler routes away.
     */
    private static final long SPLASHTIME = 1000;
    
    @Override
    public void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
        setContentView(R.layout.splashscreen); 
    }
    
    /**
     * Created with the activity on the main thread, so its messages are handled there and may
     * start activities and show dialogs.
     */
    private Handler splashHandler = new Handler()
    {
        public void handleMessage(Message msg) 
        {
        	long lastUser;
        	
        	GlobalSettings.carrierInfo = DradatroUtils.retrieveCarrierInfo(Splashscreen.this);
        	
        	// The dialog cannot be cancelled, so the user must choose; both buttons finish the
        	// splash, and Yes first opens a store search.
        	if(GlobalSettings.isTMobileVersion() && GlobalSettings.getInstance(Splashscreen.this).isProviderTMobile() == false)
        	{
				new AlertDialog.Builder(Splashscreen.this)
		     	.setMessage(getString(R.string.only_for_tmobile))
		     	.setCancelable(false)
		     	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
		     		public void onClick(DialogInterface dialog, int which) {
		     			DradatroUtils.openUrlNoError(Splashscreen.this, "market://search?q=dradatro");
		     			Splashscreen.this.finish();
		     		}
		     	})
		     	.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
		     		public void onClick(DialogInterface dialog, int which) {
		     			Splashscreen.this.finish();
		     		}
		     	}).show();        		
        	}
    		else
    		{
    			if(AppEventReporter.getInstance().isAppInstallEventReported(Splashscreen.this) == false)
    				AppEventReporter.getInstance().reportAppInstallEvent(Splashscreen.this);

    			lastUser = GlobalSettings.getInstance(Splashscreen.this).getUserId();
    			// A stored user id other than -1, or a running session, leads to SessionTraining
    			// with that user's data file; otherwise the login path cancels all notifications
    			// and switches to data file -1.
    			if ((lastUser != -1) || (GlobalSettings.getInstance(Splashscreen.this).isSessionRunning()))
    			{
    				SessionManager.getInstance().switchDataFile((int)lastUser, Splashscreen.this);
    				Intent intent = new Intent(Splashscreen.this, SessionTraining.class);
    				startActivity(intent);
    			}
                else
                {
					startActivity(new Intent(Splashscreen.this, Login.class));
	    			NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
	    			nm.cancelAll();
	    			SessionManager.getInstance().switchDataFile(-1, Splashscreen.this);
	    			super.handleMessage(msg);
                }
    			// Done once the next screen is open, so back there does not return to the splash.
    			finish();
    		}
        }
    };
    
    @Override  
    protected void onResume() 
    {
        super.onResume();

        GlobalSettings.getInstance(this);

    	DradatroApplication application = (DradatroApplication)this.getApplication();    	
    	application.checkDbVersion(this);
   	 	
    	// A new delayed message is posted on every resume, in place of one still pending.
    	splashHandler.removeMessages(0);
    	// new Message() has what 0, which is why removeMessages(0) above matches it.
    	splashHandler.sendMessageDelayed(new Message(), SPLASHTIME);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        ((DradatroApplication)getApplication()).dismissDbUpdateDialog();
    }
}
