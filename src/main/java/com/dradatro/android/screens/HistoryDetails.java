/*
 * Shows the totals of one stored training session and routes the user to neighbouring screens, to
 * editing or to upload. Each onResume selects the user's data file, then compares the session id
 * from GlobalSettings with the one last requested. On a mismatch, or when nothing is cached, it
 * starts an asynchronous load whose result arrives through handler, is cached in
 * DradatroApplication and is rendered by updateSessionInfo. In onCreate, setLayout must run before
 * createUIControlHandles, because the detail views exist only once the history_details layout is
 * inflated.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.SportType;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.layout.SlideHandler;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.util.ComputationUtil;
import com.dradatro.util.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Details screen of the current session. It shows the session's totals and lets the user flip to
 * the history graph or the map, or upload. It reads the session id from GlobalSettings and shares
 * the loaded Session through DradatroApplication.
 */
public class HistoryDetails extends Activity implements View.OnClickListener
{
	private ImageView mImgIcon;
	private TextView mTxtTitle;
	private TextView mTxtDateTime;
	private TextView mTxtDuration;
	private TextView mTxtDistance;
	private TextView mTxtElevationGainLoss;
	private TextView mTxtMaxSpeed;
	private TextView mTxtAvgSpeed;
	private TextView mTxtAvgPace;
	private TextView mTxtCalories;
	private TextView mTxtPause;
	private TextView mTxtPauseHeader;
	private Button mBtnBack;
	private Button mBtnUpload;
	private MenuButtons mMenu;
	private SlideHandler mSlideHandler;
	/**
	 * Id of the session last requested; it is -1 on a new instance, so the first onResume reloads
	 * unless GlobalSettings also reports -1.
	 */
	long mCurrentSessionId = -1;
	/**
	 * Session shown on screen; null until onResume takes the cached one or the handler delivers a
	 * loaded one.
	 */
	Session mCurrentSession = null;
	
	/**
	 * Created in a field initializer on the main thread, so handleMessage runs there and may touch
	 * views; it receives the answer of SessionManager.loadSessionById.
	 */
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message) 
		{
			// The loaded Session comes under the Bundle key "sessions" and is published to the
			// application before rendering, so the next onResume can reuse it without reloading.
			mCurrentSession=(Session)message.getData().getSerializable("sessions");
			
			((DradatroApplication)getApplication()).setCurrentSession(mCurrentSession);
			LogoImage.showProgressBar(HistoryDetails.this, false);
			updateSessionInfo();
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);       
        setContentView(R.layout.main);        
        // Order matters: setLayout adds the logo, the menu bar and the history_details content, so
        // the views looked up next exist, and setTouchEvents then needs mBtnBack and mBtnUpload
        // already set.
        setLayout();
		createUIControlHandles();
		setTouchEvents();

		// Created here and again in updateSessionInfo for recorded sessions; a manual session
		// unregisters it.
		mSlideHandler = new SlideHandler(this);
    }

    //create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.history_details_menu, menu);
        return true;
    }

    //handle menu actions
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        switch(item.getItemId()) {
	        // Opens AdditionalInfo without any extras.
	        case R.id.edit_additional_info:
	            Intent startAdditionalInfoActivity = new Intent(HistoryDetails.this, AdditionalInfo.class);
	            startActivity(startAdditionalInfoActivity);
	            
	            handled = true;
	            break;
	        default:
	        	handled = super.onOptionsItemSelected(item);
	            break;
        }

        return handled;
    }

    
    private void createUIControlHandles()
    {
		mImgIcon = (ImageView)findViewById(R.id.icon);
		mTxtTitle = (TextView)findViewById(R.id.title);
		mTxtDateTime = (TextView)findViewById(R.id.date_time);
		mTxtDuration = (TextView)findViewById(R.id.duration);
		mTxtDistance = (TextView)findViewById(R.id.distance);
		mTxtElevationGainLoss = (TextView)findViewById(R.id.elevation_gain_loss);
		mTxtMaxSpeed = (TextView)findViewById(R.id.max_speed);
		mTxtAvgSpeed = (TextView)findViewById(R.id.avg_speed);
		mTxtAvgPace = (TextView)findViewById(R.id.avg_pace);
		mTxtCalories = (TextView)findViewById(R.id.calories);
		mTxtPause = (TextView)findViewById(R.id.pause);
		mTxtPauseHeader = (TextView)findViewById(R.id.pause_header);
		mBtnBack = (Button)findViewById(R.id.button_back);
		mBtnUpload = (Button)findViewById(R.id.button_upload);
    }

	private void setTouchEvents()
	{
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right).setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnUpload.setOnClickListener(this);
	}
	
	private void setLayout() 
	{
		LinearLayout topLayout = (LinearLayout)findViewById(R.id.top_content);
		topLayout.addView(new LogoImage(this));
		
		LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.bottom_content);
		mMenu = new MenuButtons(this, R.id.history_controls);
		bottomLayout.addView(mMenu);
	
		FrameLayout mainLayout = (FrameLayout)findViewById(R.id.main_content);
		// The detail views (title, date, distance, speeds and so on) come from this inflated
		// layout.
		mainLayout.addView(RelativeLayout.inflate(this, R.layout.history_details, null));
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The user's data file is selected before any load, so the session id is resolved in that
		// user's data; the user id is narrowed to int.
		long currentUserId = GlobalSettings.getInstance(this).getUserId();
		SessionManager.getInstance().switchDataFile((int)currentUserId, this);
	
		long currentSessionId = GlobalSettings.getInstance(this).getSessionId();
		mCurrentSession = ((DradatroApplication)getApplication()).getCurrentSession();
		// Reload when nothing is cached or the selected session changed; otherwise the cached
		// Session is rendered at once.
		if(mCurrentSession == null || mCurrentSessionId != currentSessionId)
		{
			LogoImage.showProgressBar(this, true);
			SessionManager.getInstance().loadSessionById(currentSessionId, handler);
			((DradatroApplication)getApplication()).setCurrentGpsTrace(null);
			mCurrentSessionId = currentSessionId;
		}
		else
			updateSessionInfo();
	}
	
	private void updateSessionInfo()
	{
		// A handler message carrying no session leaves the previous texts unchanged.
		if(mCurrentSession != null)
		{
			Date startDate = new Date(mCurrentSession.getStartTime());
			int elevationGain = mCurrentSession.getUpwardInMeter();
			int elevationLoss = mCurrentSession.getDownwardInMeter();
			
			// Day.month.two-digit-year and 24-hour time, in the device's default locale and time
			// zone.
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
			
			mTxtTitle.setText(SportType.toString(this, mCurrentSession.getSportType()));
			mImgIcon.setImageResource(SportType.getIconResId(mCurrentSession.getSportType()));
			mTxtDateTime.setText(new StringBuilder(dateFormat.format(startDate)));
			// Run time is held in milliseconds and is formatted as hours, minutes and seconds
			// after dividing by 1000.
			mTxtDuration.setText(ComputationUtil.formatTime((mCurrentSession.getRunTime() / 1000), "%02dh %02dm %02ds"));
			mTxtDistance.setText(UnitConverter.getLocalizedDistanceString(this, mCurrentSession.getDistance()));
			// Gain and loss are whole meters, each localized separately and joined with " / ".
			mTxtElevationGainLoss.setText(new StringBuilder().append(UnitConverter.getLocalizedAltitudeString(getApplicationContext(), elevationGain)).append( " / ").append(UnitConverter.getLocalizedAltitudeString(getApplicationContext(), elevationLoss)).toString());
			// The stored maximum is divided by 3.6, the km/h to m/s factor, so it reaches the
			// speed formatter in the same m/s unit as the average below.
			mTxtMaxSpeed.setText(UnitConverter.getLocalizedSpeedString(getApplicationContext(), (mCurrentSession.getMaxSpeed() / 3.6f)));
			
			double avgSpeedMs = 0;
			// Average speed is distance divided by run time in seconds: 5000 over 1,500,000 ms
			// gives 5000 / 1500 = 3.33 m/s; a zero run time keeps 0 instead of Infinity or NaN.
			if(mCurrentSession.getRunTime() > 0)
				avgSpeedMs = (double)mCurrentSession.getDistance() / (mCurrentSession.getRunTime() / 1000.0);
			
			mTxtAvgSpeed.setText(UnitConverter.getLocalizedSpeedString(getApplicationContext(), avgSpeedMs));
			// Pace is the same speed expressed in minutes per km, so 3.33 m/s becomes about 5.0
			// min/km.
			double avgSpeedMin = UnitConverter.convert(avgSpeedMs, UnitConverter.METER_PER_SECOND, UnitConverter.MINUTES_PER_KM);
			mTxtAvgPace.setText(UnitConverter.getLocalizedPaceString(getApplicationContext(), avgSpeedMin));
			
			mTxtCalories.setText(String.format("%d kcal", mCurrentSession.getCalories()));
			
			// Without both pulse values the pause slot shows the pause time; with them the slot is
			// reused for average and maximum heart rate, and its header is relabelled.
			if (mCurrentSession.getAvgPulse() == 0 || mCurrentSession.getMaxPulse() == 0) {
				mTxtPause.setText(ComputationUtil.formatTime((mCurrentSession.getPauseInMilliseconds() / 1000), "%02dh %02dm %02ds"));
			} else {
				mTxtPause.setText("\u00D8 " + mCurrentSession.getAvgPulse() + " / max. " + mCurrentSession.getMaxPulse());
				mTxtPauseHeader.setText(R.string.heart_rate_avg_max);
			}
            
			
			// Manual sessions get no arrow buttons, no flipper status and no slide gestures, so
			// the user stays here; recorded sessions get the history controls and a new
			// SlideHandler.
			if(mCurrentSession.isSessionTypeManual())
			{
				mMenu.hideArrowButtons();
				findViewById(R.id.session_flipper_status).setVisibility(View.INVISIBLE);
				mSlideHandler.unregister();
			}
			else
			{
				mMenu.showHistoryControls();
				findViewById(R.id.session_flipper_status).setVisibility(View.VISIBLE);
				mSlideHandler = new SlideHandler(this);
			}
		}
	}

	public void onClick(View v)
	{
		switch(v.getId())
		{
			// The arrows step to the neighbouring screens, left to HistoryHistory and right to
			// HistoryMap; back opens History.
			case R.id.left: 	startActivity(new Intent(this, HistoryHistory.class)); break;
			case R.id.right: 	startActivity(new Intent(this, HistoryMap.class)); break;
			case R.id.button_back: 	startActivity(new Intent(this, History.class)); break;
			case R.id.button_upload: 
				// Upload needs a logged-in user; otherwise a dialog is shown whose OK button only
				// closes it.
				if(GlobalSettings.getInstance(this).isUserLoggedIn())
				{
					Intent intent = new Intent(this, UploadSession.class);
					// Auto upload is requested unless the session is known to be online; one still
					// loading is checked by UploadSession once it has loaded it.
					if(mCurrentSession == null || !mCurrentSession.isOnline())
					{
						intent.putExtra("autoupload", true);
					}
					startActivity(intent);	
				}
				else {
					new AlertDialog.Builder(this).setMessage(getString(R.string.not_logged_in)).setPositiveButton(getString(R.string.ok), null).show();
				} 
				break;			
		}
	}
	
	/** (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    public void onStart() {
            // The analytics session is started here and ended in onStop, so it brackets the time
            // the screen is visible.
            super.onStart();
            //Start the session in the Flurry Agent
            FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    /** (non-Javadoc)
     * @see android.app.Activity#onStop()
     */
    @Override
    public void onStop() {
            super.onStop();
            //Stop the session in the Flurry Agent
            FlurryAgent.onEndSession(this);
    }
}
