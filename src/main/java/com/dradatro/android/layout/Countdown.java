/*
 * Shows a countdown overlay on the training screen, ticks it down once per second on its own
 * thread, then starts the training session on the UI thread. Creating the object binds the voice
 * service when that feature is available, inflates the overlay, wires the buttons and starts the
 * thread. The duration buttons change mCountdown under the same lock the thread decrements it
 * under. Tapping the overlay ends the countdown early and still starts the session, while abort()
 * removes the overlay without starting it.
 */
package com.dradatro.android.layout;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatro.android.data.VoiceFeedbackSettings;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.screens.SessionTraining;
import com.dradatro.android.service.IVoiceService;
import com.dradatro.android.service.VoiceTracker;

/**
 * Implements the functionality for the training start countdown.
 *
 */
public class Countdown implements Runnable, View.OnClickListener {
	/**
	 * Toggled by the mute checkbox; when true, no countdown numbers or session-start announcement
	 * are spoken.
	 */
	private boolean mMute = false;
	
	private ServiceManager mVoiceServiceManager = new ServiceManager();	
	/**
	 * Stays null until onServiceConnected receives a matching binder; every spoken call checks it
	 * first.
	 */
	private IVoiceService mVoiceService = null;
	
	private SessionTraining mSessionTrainingScreen;
	private View mCountdownLayout;
	private TextView mCountdownView;
	private int mCountdown;
	private boolean mIsCountdownRunning = true;
	private boolean mAbort = false;
	
	/**
	 * Initializes the countdown with the training screen.
	 * 
	 * @param sessionTrainingScreen Reference to the training screen.
	 */
	public Countdown(SessionTraining sessionTrainingScreen) {
		this.mSessionTrainingScreen = sessionTrainingScreen;

				
		if (GlobalSettings.getInstance(mSessionTrainingScreen).isVoiceFeedbackFeatureAvailable()) {
			Intent serviceIntent = new Intent(mSessionTrainingScreen.getApplicationContext(), VoiceTracker.class);
			// Flag 0 means binding does not create the service; the startService call does that.
			mSessionTrainingScreen.bindService(serviceIntent, mVoiceServiceManager, 0);
			mSessionTrainingScreen.startService(serviceIntent);	
		}		
		
		RelativeLayout rl = (RelativeLayout)mSessionTrainingScreen.findViewById(R.id.main_screen_overlay);
		mCountdownLayout = RelativeLayout.inflate(mSessionTrainingScreen, R.layout.countdown, null);
		rl.addView(mCountdownLayout);
		
		mSessionTrainingScreen.findViewById(R.id.relativelayout_countdown).setOnClickListener(this);
		mSessionTrainingScreen.findViewById(R.id.button_five).setOnClickListener(this);
    mSessionTrainingScreen.findViewById(R.id.button_fifteen).setOnClickListener(this);
    mSessionTrainingScreen.findViewById(R.id.button_thirty).setOnClickListener(this);
    mSessionTrainingScreen.findViewById(R.id.checkbox_mute).setOnClickListener(this);
        
    mCountdownView = (TextView)mSessionTrainingScreen.findViewById(R.id.textview_countdown);
    
    // The stored duration; the duration buttons overwrite both this count and the stored value.
    mCountdown = GlobalSettings.getInstance(mSessionTrainingScreen).getCountdownDuration();

    // start countdown
    Thread t = new Thread(this);		
    t.start();				
	}

	/**
	 * Countdown thread.
	 */
	public void run() {
		mAbort = false;
		VoiceFeedbackSettings voiceFeedbackSettings = GlobalSettings.getInstance(mSessionTrainingScreen).getVoiceFeedbackSettings();
		long startTime, processingTime;
		// Runs while the count is above 1: starting at 3 it shows 3 and 2 and announces 2 and 1,
		// then leaves the loop with the count at 1.
		while (mCountdown > 1 && mIsCountdownRunning && !mAbort) {
			startTime = System.currentTimeMillis();
			try {
				
				
				mSessionTrainingScreen.runOnUiThread(new Runnable() {
					public void run() {
						mCountdownView.setText(Integer.toString(mCountdown));
					}
				});
				
				// synchronized with the duration buttons in onClick
				synchronized (this) {
					mCountdown--;
					if (mVoiceService != null && voiceFeedbackSettings.isSaySystemEvents(true) && mMute==false) {
						// Announces the already decremented value at 30, 20, 10 and at 5 or below.
						if (mCountdown == 30 || mCountdown == 20 || mCountdown == 10 || mCountdown <= 5) {
							say(mCountdown);
						}
					}					
				}
				// Sleeping 1000 ms minus the time spent keeps each tick near one second; a pass
				// taking a second or more skips the sleep.
				processingTime = System.currentTimeMillis() - startTime;
				if (processingTime < 1000)
					Thread.sleep(1000-processingTime);
			} catch (InterruptedException e) {
			}
		}
		// Both the normal and the aborted exit clear the flag and the count, so isInProgress turns
		// false either way.
		mIsCountdownRunning = false;
		mCountdown = 0;
		if (!mAbort)
			startSession();
	}
	
	private class ServiceManager implements ServiceConnection
	{
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			// Any other binder type leaves mVoiceService null, so nothing is spoken.
			if(service instanceof IVoiceService.Stub) 
			{
				mVoiceService = IVoiceService.Stub.asInterface(service);
			}
		}

		public void onServiceDisconnected(ComponentName name) 
		{
				
		}
	}
	
	private void saySessionStarted() {
		if (mVoiceService != null) {
			try {
				mVoiceService.putSessionStartedCommand();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Let's the device say the current countdown value.
	 * 
	 * @param countdown Countdown value.
	 */
	private void say(int countdown) {
		if (mVoiceService != null) {
			try {
				mVoiceService.putCountdownCommand(countdown);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Closes the countdown and starts the session in the main thread.
	 */
	private void startSession() {
		// Announcement, overlay removal and session start run on the UI thread because this is
		// called from the countdown thread.
		mSessionTrainingScreen.runOnUiThread(new Runnable() {
			public void run() {
				VoiceFeedbackSettings voiceFeedbackSettings = GlobalSettings.getInstance(mSessionTrainingScreen).getVoiceFeedbackSettings();
				if (mVoiceService != null && voiceFeedbackSettings.isSaySystemEvents(true) && mMute==false)
					saySessionStarted();
								
				RelativeLayout rl = (RelativeLayout) mSessionTrainingScreen.findViewById(R.id.main_screen_overlay);
				rl.removeView(mCountdownLayout);			
				mSessionTrainingScreen.startSession();
			}
		});
	}

	@Override
	public void onClick(View view) {
    switch (view.getId()) {
      case R.id.relativelayout_countdown:
        mIsCountdownRunning = false;
        break;
      case R.id.button_five:
        // Locked together with the decrement in run so the chosen value is not overwritten
        // mid-tick; it is also stored as the duration for later countdowns.
        synchronized (this) {
          mCountdown = 5;
        
      		GlobalSettings.getInstance(mSessionTrainingScreen).setCountdownDuration(mCountdown);
        }
        break;
      case R.id.button_fifteen:
        synchronized (this) {
          mCountdown = 15;
          
          GlobalSettings.getInstance(mSessionTrainingScreen).setCountdownDuration(mCountdown);
        }
        break;
      case R.id.button_thirty:
        synchronized (this) {
          mCountdown = 30;
          
          GlobalSettings.getInstance(mSessionTrainingScreen).setCountdownDuration(mCountdown);
        }
        break;
    	case R.id.checkbox_mute:
    		mMute = !mMute;
    		break;
    }		
	}

	/**
	 * Returns if the countdown is in progress.
	 * 
	 * @return Whether countdown is in progress.
	 */
	public boolean isInProgress() {
		return mIsCountdownRunning;
	}

	/** 
	 * Aborts the countdown and removes it from the training screen. No training session
	 * will be started.
	 */
	public void abort() {
		// The loop sees mAbort at its next check and exits without starting the session; the
		// overlay is removed on the UI thread right away.
		mAbort = true;
		mSessionTrainingScreen.runOnUiThread(new Runnable() {
			public void run() {
				RelativeLayout rl = (RelativeLayout)mSessionTrainingScreen.findViewById(R.id.main_screen_overlay);
				rl.removeView(mCountdownLayout);
			}
		});
	}

}
