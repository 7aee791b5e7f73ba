/*
 * Keeps the current session's end time moving forward on a background timer while the session is
 * not paused. pause and resume only flip a flag that the timer thread reads every tick, so no
 * ticks are skipped or rescheduled. HeartRateManager reads isPaused to decide whether to store
 * heart beats, and stop cancels the timer.
 */
package com.dradatro.android.logic;

import com.dradatro.android.database.Session;

import java.util.Timer;
import java.util.TimerTask;

public class SessionTimeManager
{
	private static SessionTimeManager instance = null;
	private static final int TIME_UPDATE_INTERVAL = 500;
	
	private Timer mTimer;
	private TimerTask mTimerTask;
	private boolean isPause = false;
	
	private SessionTimeManager(){
		
	}
	
	public static SessionTimeManager getInstance(){
		if(instance == null){
			instance = new SessionTimeManager();
		}
		return instance;
	}
	
	public void start(final Session session){
		this.isPause = false;
		this.mTimerTask = new TimerTask(){
			@Override
			public void run()
			{		
				/* Only refresh SessionTime when Session is not paused */
				if(!SessionTimeManager.this.isPause)
					session.setEndTime(System.currentTimeMillis());
			}
		};
		
		this.mTimer = new Timer();
		// Runs at once and then every 500 ms, so the end time trails the real time by at most
		// about half a second.
		this.mTimer.scheduleAtFixedRate(this.mTimerTask, 0, TIME_UPDATE_INTERVAL);
	}

	public void stop(){
		this.isPause = false;
		if(this.mTimerTask != null)
			this.mTimerTask.cancel();
		if(this.mTimer != null)
			this.mTimer.cancel();
	}
	
	public void pause(){
		this.isPause = true;
	}
	
	public void resume(){
		this.isPause = false;
	}
	
	public boolean isPaused(){
		return this.isPause;
	}
}
