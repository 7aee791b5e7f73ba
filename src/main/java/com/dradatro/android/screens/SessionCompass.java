/*
 * Shows a compass screen: while resumed, it binds to SensorTracker, and a Handler polls the bound
 * ISensorService every 200 ms for a heading and its label. setCompass then writes the text and
 * turns the pin by the shorter arc. i_sensorService is filled and cleared only by the
 * ServiceManager callbacks, and the poll skips the service while it is null, so ticks before the
 * connection just reschedule. onPause stops the polling and unbinds. The back key stops both
 * tracker services when no session runs and opens the home screen, and the side buttons switch to
 * the history and training screens.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.layout.SlideHandler;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.service.ISensorService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;

/**
 * show the directions compass
 */
public class SessionCompass extends Activity implements View.OnClickListener
{
	/**
	 * Null until the bound service connects and again after it disconnects.
	 */
	private ISensorService i_sensorService = null;
	private ServiceManager m_serviceManager = new ServiceManager();	
	
	private MenuButtons mMenuButtons; 

    /**
     * End angle of the last pin animation, kept negated from the heading, so the next animation
     * can start where the pin was left.
     */
    private float m_currentDegree = 0f;
    private ImageView m_compassPin = null;
    private TextView m_compassText = null;
    
	/**
	 * Polling period of the compass handler, in milliseconds.
	 */
	private static final int UPDATE_INTERVAL = 200;

    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.main);
        
        setLayout();
        
        // set buttons listeners
        setTouchEvents();
        
        // get image view ref
        m_compassPin = (ImageView)findViewById(R.id.compass_pin);
        m_compassText = (TextView)findViewById(R.id.compass_textfield);
        
        // activate slide navigation
        new SlideHandler(this);        
	}
    
    private void setTouchEvents()
    {
    	// set touch event listener
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right).setOnClickListener(this);		
    }
	
	private void bindServices()
	{
		Intent serviceIntent = new Intent(this, SensorTracker.class);
		// Flag 0 does not create the service, so the connection only arrives once startService on
		// the next line has created it; both calls are needed.
		bindService(serviceIntent, m_serviceManager, 0);
		startService(serviceIntent);
	}
	
	private void setLayout()
	{
		// create logo image
		LinearLayout ll = (LinearLayout)findViewById(R.id.top_content);
		ll.addView(new LogoImage(this));
		
		ll = (LinearLayout)findViewById(R.id.bottom_content);
		mMenuButtons = new MenuButtons(this, R.id.bottom_menu_session);
		ll.addView(mMenuButtons);
		
		// show session tabs
		mMenuButtons.showSessionControls();
		
		// add compass layout to main container
        FrameLayout fl = ((FrameLayout)findViewById(R.id.main_content));        
        fl.addView(RelativeLayout.inflate(this, R.layout.session_compass, null));
	}
	
	
	private class ServiceManager implements ServiceConnection 
	{
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			i_sensorService = ISensorService.Stub.asInterface(service);
		}

		public void onServiceDisconnected(ComponentName name) 
		{			
			i_sensorService = null;
		}
	}
	
    private void setCompass(float degree, String degreeString)
    {
       	if(!Float.isNaN(degree))
       	{
       		// Java's remainder keeps the sign, so 370 becomes 10 and -30 stays -30.
       		degree = degree%360;
       		
       		// The cast truncates, so 123.7 shows as "123° " followed by the label.
       		String text = (int)degree + "° " + degreeString;
       		m_compassText.setText(text);

       		// Negated so the pin turns against the heading.
       		degree = degree * -1;
       		
       		RotateAnimation rotateCompass;
       		
       		// rotate along the shorter way around the circle
       		if(m_currentDegree < degree)
       		{
       			// Example: going forward from -350 to -10 is 340 degrees, so the target is shifted
       			// to -370 and the pin moves 20 degrees back instead.
       			if(m_currentDegree - degree < -180)
       				rotateCompass = new RotateAnimation(m_currentDegree, degree - 360, RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
       			else
           			rotateCompass = new RotateAnimation(m_currentDegree, degree, RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
       		}
       		else
       		{
       			// Example: going back from -10 to -350 is 340 degrees, so the start is shifted to
       			// -370 and the pin moves 20 degrees forward to -350.
       			if(degree - m_currentDegree < -180)
       				rotateCompass = new RotateAnimation(m_currentDegree - 360, degree , RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
       			else
       				rotateCompass = new RotateAnimation(m_currentDegree, degree , RotateAnimation.RELATIVE_TO_SELF,0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
       		}
       		
       		// Keeps the pin at the end angle after the animation, because a view animation does
       		// not change the view's own rotation.
       		rotateCompass.setFillAfter(true);
       		m_compassPin.startAnimation(rotateCompass);
       		
       		// Stored without the 360 shift; shifted and unshifted angles look the same, so the
       		// next animation starts from the pin's shown position.
       		m_currentDegree = degree;
       	}        
    }   

    private Handler updateRoutine = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	// No service call while unbound, but the message is still rescheduled below.
        	if(null != i_sensorService)
        	{
        		float degree = 0;
        		String degreeString = "";
        		try
        		{                
	    			// If either remote call throws, the finally block still shows whatever was
	    			// read, so a failure on the first call shows 0 and an empty label.
	    			degree = i_sensorService.getCompassDegree();        			
	    			degreeString = i_sensorService.getCompassString();
        		}
        		catch (RemoteException e) {}
        		finally { setCompass(degree, degreeString); }
        	}        	
            // Reschedules itself with what 0, which onPause removes to end the loop.
            sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
        }
    };
    
    @Override
	protected void onResume()
	{
		super.onResume();
			
		bindServices();
			
		// set session directory
		long userId = GlobalSettings.getInstance(this).getUserId();
		// Points SessionManager at the current user's data file on each resume, narrowing the user
		// id to int.
		SessionManager.getInstance().switchDataFile((int)userId, this);
		
		// update timer
		updateRoutine.sendEmptyMessage(0);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops the pending poll so the handler stops calling into the service while paused.
		updateRoutine.removeMessages(0);
        // Any exception is swallowed, which covers unbinding a connection that is not registered.
        try { unbindService(m_serviceManager); } catch(Exception e) {};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(event.getRepeatCount()==0)
		{
			// override back hard key
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:
					
					// With no running session, the sensor and session trackers are stopped, since
					// screens start them on resume.
					if(GlobalSettings.getInstance(this).isSessionRunning() == false)
					{
						// if the user don't start the session we don't need the services anymore
						stopService(new Intent(this, SensorTracker.class));
						stopService(new Intent(this, SessionTracker.class));
					}
					
					// Builds the launcher's home intent, so back leads to the home screen.
					Intent i = new Intent();
					i.setAction(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					startActivity(i);
					
					return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onClick(View view)
	{
		// Left goes to the history screen, right to the training screen.
		switch(view.getId())
		{
			case R.id.left: 
				startActivity(new Intent(this, SessionHistory.class));
				break;
			case R.id.right: 
				startActivity(new Intent(this, SessionTraining.class));
				break;
		}
	}
}
