/*
 * Edits the voice feedback settings held by GlobalSettings and lets the user hear sample
 * announcements from the voice service. onCreate builds the screen, wires the listeners, then
 * binds to and starts VoiceTracker; ServiceManager sets mVoiceService once connected, and
 * playSample uses it only when it is set. onResume selects the last user's data file before
 * refreshScreen copies the stored settings into the widgets. save runs from the Done button and
 * from onPause, writes the widgets back through updateDataModel and finishes the activity. Both
 * seek bars hold an interval minus one, so progress 0 means an interval of 1.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.VoiceFeedbackSettings;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.service.IVoiceService;
import com.dradatro.android.service.VoiceTracker;
import com.dradatro.util.DradatroUtils;

import java.util.HashMap;

public class SettingsVoiceFeedback extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

	// UI
	private CheckBox chkVoiceFeedbackEnabled;
	private CheckBox chkTimeEnabled;
	private CheckBox chkDistanceEnabled;
	private SeekBar sbTimeInterval;
	private TextView tvTimeInterval;
	private SeekBar sbDistanceInterval;
	private TextView tvDistanceInterval;
	private CheckBox chkSoundOnDistance;
	private CheckBox chkSayTime;
	private CheckBox chkSayDistance;
	private CheckBox chkSayPace;
	private CheckBox chkSaySpeed;
	private CheckBox chkSayCalories;
	private CheckBox chkSaySystemEvents;
	
	/**
	 * Holds the inflated settings layout; createUIControlHandles looks up its controls inside it,
	 * so setLayout must run first.
	 */
	private FrameLayout contentFrame;
	
	// Service
	private Intent serviceIntent;
	/**
	 * One connection callback instance, passed to both bindService and unbindService.
	 */
	private ServiceManager mVoiceServiceManager = new ServiceManager();
	/**
	 * Stays null until ServiceManager sets it on connection, so sample taps before the service
	 * connects do nothing.
	 */
	private IVoiceService mVoiceService = null;
	
	/**
	 * Local codes passed from onClick to playSample to pick which sample command is sent; they
	 * only need to differ from each other.
	 */
	private static final int SAMPLE_DISTANCE = 0;
	private static final int SAMPLE_SOUND = 1;
	private static final int SAMPLE_DURATION = 2;
	private static final int SAMPLE_PACE = 3;
	private static final int SAMPLE_SPEED = 4;
	private static final int SAMPLE_CALORIES = 5;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
		// Order matters: setLayout creates contentFrame, createUIControlHandles reads from it, and
		// setTouchEvents uses the handles that call assigns.
		setLayout();

		createUIControlHandles();
		setTouchEvents();

		serviceIntent = new Intent(getApplicationContext(), VoiceTracker.class);

		// With flags 0, bindService does not create the service itself; startService right after
		// creates it, and the connection callback fires once it is running.
		bindService(serviceIntent, mVoiceServiceManager, 0);
		startService(serviceIntent);
	}

	private void createUIControlHandles()
	{
		chkVoiceFeedbackEnabled = (CheckBox)contentFrame.findViewById(R.id.chk_voice_feedback_enabled);
		chkTimeEnabled = (CheckBox)contentFrame.findViewById(R.id.chk_time_enabled);
		chkDistanceEnabled = (CheckBox)contentFrame.findViewById(R.id.chk_distance_enabled);
		sbTimeInterval = (SeekBar)contentFrame.findViewById(R.id.sb_time_interval);
		tvTimeInterval = (TextView)contentFrame.findViewById(R.id.tv_time_interval);
		sbDistanceInterval = (SeekBar)contentFrame.findViewById(R.id.sb_distance_interval);
		tvDistanceInterval = (TextView)contentFrame.findViewById(R.id.tv_distance_interval);
		chkSoundOnDistance = (CheckBox)contentFrame.findViewById(R.id.chk_sound_on_distance);
		chkSayTime = (CheckBox)contentFrame.findViewById(R.id.chk_say_time);
		chkSayDistance = (CheckBox)contentFrame.findViewById(R.id.chk_say_distance);
		chkSayPace = (CheckBox)contentFrame.findViewById(R.id.chk_say_pace);
		chkSaySpeed = (CheckBox)contentFrame.findViewById(R.id.chk_say_speed);
		chkSayCalories = (CheckBox)contentFrame.findViewById(R.id.chk_say_calories);		
		chkSaySystemEvents = (CheckBox)contentFrame.findViewById(R.id.chk_say_system_events);
	}
	
	@SuppressWarnings("deprecation")
	private void setLayout()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.top_content);
		// The shared main layout has top, bottom and main slots; this screen puts the logo on top,
		// hides the bottom bar and places its settings layout in the main frame.
		ll.addView(new LogoImage(this));

		ll = (LinearLayout)findViewById(R.id.bottom_content);
		ll.setVisibility(View.GONE);

		contentFrame = (FrameLayout)findViewById(R.id.main_content);
		contentFrame.setPadding(0, 0, 0, 0);
		contentFrame.addView(RelativeLayout.inflate(this, R.layout.settings_voice_feedback, null));				
	}
	
	private void setTouchEvents()
	{
		chkVoiceFeedbackEnabled.setOnClickListener(this);
		chkTimeEnabled.setOnClickListener(this);
		chkDistanceEnabled.setOnClickListener(this);
		sbTimeInterval.setOnSeekBarChangeListener(this);
		sbDistanceInterval.setOnSeekBarChangeListener(this);
		
		// The Done button and the sample icons are looked up on the whole activity rather than on
		// contentFrame; each click reaches onClick and is routed by view id.
		findViewById(R.id.button_done).setOnClickListener(this);
		findViewById(R.id.ImageView_sound).setOnClickListener(this);
		findViewById(R.id.ImageView_distance).setOnClickListener(this);
		findViewById(R.id.ImageView_duration).setOnClickListener(this);
		findViewById(R.id.ImageView_pace).setOnClickListener(this);
		findViewById(R.id.ImageView_speed).setOnClickListener(this);		
		findViewById(R.id.ImageView_calories).setOnClickListener(this);
	}
	
	protected void onResume() 
	{
		super.onResume();
		long lastUser = GlobalSettings.getInstance(this).getUserId();
		// The stored user id is a long but switchDataFile takes an int, so it is narrowed; this
		// runs before refreshScreen so the settings shown belong to that user's data file.
		SessionManager.getInstance().switchDataFile((int)lastUser, this);
		refreshScreen();
	}

	@Override
	protected void onPause()
	{
		// save also calls finish, so leaving this screen for any reason stores the current widget
		// state and closes the activity.
		save();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Bound in onCreate, so released here.
		unbindService(mVoiceServiceManager);
		super.onDestroy();
	}

	@Override
	public void onStart() 
	{
		super.onStart();
		// Analytics session opened here and closed in onStop; the event sent from updateDataModel
		// falls inside it.
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	public void onStop() 
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
    	{
    		case R.id.button_done:
    			save();
    			break;

    		// The click has already toggled the box; when the feature check fails, the box is
    		// unchecked again and a dialog offers to open the store listing, while No only closes
    		// the dialog.
    		case R.id.chk_voice_feedback_enabled:
    			//If voice feedback is enabled and user doesn't have pro-version, show popup
    			if(GlobalSettings.getInstance(this).isVoiceFeedbackFeatureAvailable() == false)
    			{
    				chkVoiceFeedbackEnabled.setChecked(false);
					new AlertDialog.Builder(this)
			     	.setMessage(getString(R.string.voice_feedback_not_available))
			     	.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
			     		public void onClick(DialogInterface dialog, int which) {
			     			DradatroUtils.openUrlNoError(SettingsVoiceFeedback.this, "market://details?id=com.dradatro.android.pro");
			     		}
			     	})
			     	.setNegativeButton(R.string.no, null)
			     	.show();
    			}
    			break;

    		case R.id.chk_time_enabled:
    			// An interval bar is usable only while its checkbox is checked; refreshScreen
    			// applies the same rule on load.
    			sbTimeInterval.setEnabled(this.chkTimeEnabled.isChecked());    			
    			break;

    		case R.id.chk_distance_enabled:
    			sbDistanceInterval.setEnabled(this.chkDistanceEnabled.isChecked());
    			break;

    		case R.id.ImageView_sound:
    			playSample(SAMPLE_SOUND);
    			break;

    		case R.id.ImageView_distance:
    			playSample(SAMPLE_DISTANCE);
    			break;

    		case R.id.ImageView_duration:
    			playSample(SAMPLE_DURATION);
    			break;

    		case R.id.ImageView_pace:
    			playSample(SAMPLE_PACE);
    			break;

    		case R.id.ImageView_speed:
    			playSample(SAMPLE_SPEED);
    			break;
    			
    		case R.id.ImageView_calories:
    			playSample(SAMPLE_CALORIES);
    			break;
    			
    		default:
    			break;
    	}     
	}

	/**
	 * Sends one fixed demo command to the voice service. Nothing happens when the service is not
	 * connected yet or is already speaking, so repeated taps do not stack samples; a
	 * RemoteException is logged and swallowed.
	 */
	private void playSample(int sample)
	{
		if(mVoiceService != null)
		{
			try
			{
				if (!mVoiceService.isVoiceFeedbackInProgress())
				{
					switch(sample)
					{
						case SAMPLE_SOUND:
								mVoiceService.putBeepCommand();
								break;

						case SAMPLE_DISTANCE:
							    // The sample arguments are fixed demo values handed straight to
							    // the service; nothing on this screen depends on their units.
							    mVoiceService.putDistanceCommand(20000);
								break;
	
						case SAMPLE_DURATION:
							    mVoiceService.putDurationCommand(7520);
								break;
	
						case SAMPLE_PACE:
								mVoiceService.putPaceCommand(4.87f);
								break;
	
						case SAMPLE_SPEED:
								mVoiceService.putSpeedCommand(2.368f);
								break;
								
						case SAMPLE_CALORIES:
							    mVoiceService.putCaloriesCommand(540);
							    break;
					}
				}
			}
			catch (RemoteException e) 
			{
				Log.e("dradatro", e.toString());
			}	
		}
	}

	/**
	 * Called from both the Done button and onPause; after Done, finish leads to onPause and so to
	 * a second save with the same widget values.
	 */
	private void save()
	{
		updateDataModel();
		finish();
	}
	
	private void refreshScreen()
	{
		VoiceFeedbackSettings voiceFeedbackSettings = GlobalSettings.getInstance(this).getVoiceFeedbackSettings();
		
		chkVoiceFeedbackEnabled.setChecked(voiceFeedbackSettings.isEnabled());
		chkDistanceEnabled.setChecked(voiceFeedbackSettings.isDistanceEnabled());
		chkTimeEnabled.setChecked(voiceFeedbackSettings.isTimeEnabled());
		chkSoundOnDistance.setChecked(voiceFeedbackSettings.isSoundOnDistance());
		chkSayDistance.setChecked(voiceFeedbackSettings.isSayDistance());
		chkSayTime.setChecked(voiceFeedbackSettings.isSayTime());
		chkSayPace.setChecked(voiceFeedbackSettings.isSayPace());
		chkSaySpeed.setChecked(voiceFeedbackSettings.isSaySpeed());
		chkSayCalories.setChecked(voiceFeedbackSettings.isSayCalories());
		chkSaySystemEvents.setChecked(voiceFeedbackSettings.isSaySystemEvents(false));

		// Progress is the interval minus one, so a stored interval of 5 becomes progress 4; the
		// label is also set directly because setProgress only notifies onProgressChanged when the
		// value actually changes.
		sbTimeInterval.setProgress(voiceFeedbackSettings.getTimeInterval() - 1);
		setTimeIntervalText(voiceFeedbackSettings.getTimeInterval());
		sbTimeInterval.setEnabled(voiceFeedbackSettings.isTimeEnabled());

		sbDistanceInterval.setProgress(voiceFeedbackSettings.getDistanceInterval() - 1);
		setDistanceIntervalText(voiceFeedbackSettings.getDistanceInterval());
		sbDistanceInterval.setEnabled(voiceFeedbackSettings.isDistanceEnabled());
	}

	/**
	 * Reads the widgets into the shared VoiceFeedbackSettings object, persists it through
	 * saveVoiceFeedbackSettings, then reports whether voice feedback is enabled as an analytics
	 * event.
	 */
	private void updateDataModel()
	{
		VoiceFeedbackSettings voiceFeedbackSettings = GlobalSettings.getInstance(this).getVoiceFeedbackSettings();
		
		voiceFeedbackSettings.setEnabled(chkVoiceFeedbackEnabled.isChecked());
		voiceFeedbackSettings.setDistanceEnabled(chkDistanceEnabled.isChecked());
		// Adds back the one that refreshScreen subtracted: progress 0 is stored as interval 1.
		voiceFeedbackSettings.setDistanceInterval(sbDistanceInterval.getProgress() + 1);
		voiceFeedbackSettings.setTimeEnabled(chkTimeEnabled.isChecked());
		voiceFeedbackSettings.setTimeInterval(sbTimeInterval.getProgress() + 1);
		voiceFeedbackSettings.setSoundOnDistance(chkSoundOnDistance.isChecked());
		voiceFeedbackSettings.setSayDistance(chkSayDistance.isChecked());
		voiceFeedbackSettings.setSayTime(chkSayTime.isChecked());
		voiceFeedbackSettings.setSayPace(chkSayPace.isChecked());
		voiceFeedbackSettings.setSaySpeed(chkSaySpeed.isChecked());
		voiceFeedbackSettings.setSayCalories(chkSayCalories.isChecked());
		voiceFeedbackSettings.setSaySystemEvents(chkSaySystemEvents.isChecked());
		
		GlobalSettings.getInstance(this).saveVoiceFeedbackSettings();
		
		HashMap <String,String> params = new HashMap<String, String>();
		
		// The enabled flag is read back from GlobalSettings after the save; both branches send the
		// same event name, with a true or false parameter.
		if(GlobalSettings.getInstance(this).getVoiceFeedbackSettings().isEnabled())
		{
			params.put("Settings_VoiceFeedback_Enabled", "true");
			FlurryAgent.onEvent("Settings_VoiceFeedback_Enabled", params);
		}
		else				
		{
			params.put("Settings_VoiceFeedback_Enabled", "false");
			FlurryAgent.onEvent("Settings_VoiceFeedback_Enabled", params);
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) 
	{
		// Keeps each label in step while a bar moves, including moves made by setProgress in
		// refreshScreen; progress 2 on the time bar shows 3 followed by the short minute string.
		switch(seekBar.getId())
		{
			case R.id.sb_time_interval:
				setTimeIntervalText(progress + 1);
				break;

			case R.id.sb_distance_interval:
				setDistanceIntervalText(progress + 1);
				break;
		}
	}

	private void setDistanceIntervalText(int interval)
	{
		String unit;

		// The unit follows the unit system: metric shows the km string and anything else the short
		// miles string, so interval 3 reads as 3, a space, then that unit.
		if(GlobalSettings.getInstance(this).getUnitSystem() == GlobalSettings.UNIT_SYSTEM_METRIC)
			unit = getString(R.string.km);
		else
			unit = getString(R.string.miles_short);

		tvDistanceInterval.setText(new StringBuilder(String.valueOf(interval)).append(" ").append(unit).toString());
	}

	private void setTimeIntervalText(int interval)
	{
		tvTimeInterval.setText(new StringBuilder(String.valueOf(interval)).append(" ").append(getString(R.string.minute_short)).toString());
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) 
	{
		//nothing to do
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) 
	{
		//nothing to do
	}
	
	/**
	 * Receives the binding requested in onCreate and publishes the voice service interface into
	 * mVoiceService.
	 */
	private class ServiceManager implements ServiceConnection
	{
		@Override  
	    public void onServiceConnected(ComponentName className, IBinder boundService) 
		{
			// The check passes only when the binder is a Stub instance, which holds when the
			// service runs in this process; otherwise mVoiceService stays null and the sample
			// icons do nothing.
			if(boundService instanceof IVoiceService.Stub)
				mVoiceService = IVoiceService.Stub.asInterface(boundService);
	    }

	    @Override  
	    public void onServiceDisconnected(ComponentName className) 
	    {
	      //nothing to do
	    }
	}
}
