/*
 * Drives the main training screen of a map-based activity. Before a session it shows a start
 * button; while one runs it shows a live map with the tracked path or a workout chart, a duration
 * clock and a pair of current-versus-average values chosen from five cycling controls. Sensor and
 * session data come from two bound services, delivered through the ServiceConnection callbacks and
 * polled by the updateRoutine handler every 500 ms, while the updateTime handler ticks the clock
 * every 300 ms. Starting goes through a sport type choice and an optional countdown into
 * startSession; stopping pauses the service and opens a dialog whose listeners save, discard or
 * resume. Paused time is kept in pauseStart and pause so the shown duration excludes it, and a
 * session-running flag in GlobalSettings, mirrored in mSessionRunning, decides whether services
 * are unbound or stopped when the screen leaves.
 */
package com.dradatro.android.screens;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.HeartRateSettings;
import com.dradatro.android.data.SportType;
import com.dradatro.android.data.User;
import com.dradatro.android.data.Workout;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.heartrate.data.RawHeartRateData;
import com.dradatro.android.layout.Countdown;
import com.dradatro.android.layout.Dialogs;
import com.dradatro.android.layout.DoAnimation;
import com.dradatro.android.layout.FixedMyLocationOverlay;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.layout.PathOverlay;
import com.dradatro.android.layout.SlideHandler;
import com.dradatro.android.layout.WorkoutView;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.logic.HeartRateManager;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.service.BatteryLevelBroadcastReceiver;
import com.dradatro.android.service.ISensorService;
import com.dradatro.android.service.ISessionService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.dradatro.util.ComputationUtil;
import com.dradatro.util.DradatroUtils;
import com.dradatro.util.UnitConverter;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * The Main Class 
 * 
 * This is the View for the screen/intent,
 * where the user can compare the actual values with the average values
 * of the actual session.
 * One can swipe for different value-category
 *
 */
public class SessionTraining extends MapActivity implements View.OnClickListener, View.OnFocusChangeListener, ServiceConnection {
	/**
	 * Arguments to layoutSessionWorkoutSwitch. WORKOUT, NOTIFICATION and REQUEST_ENABLE_BT share
	 * the value 1, but each is used in its own switch or call, so they never meet.
	 */
	private static final int WORKOUT = 1;
	private static final int SESSION = 0;
	/**
	 * Id of the ongoing notification posted in startSession; removeNotification cancels all of the
	 * app's notifications, not only this id.
	 */
	private static final int NOTIFICATION = 1;
	/**
	 * Request code sent with the Bluetooth enable request and matched again in onActivityResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	
	//CircleLine Zustände
	private static final int SHOW_STARTBUTTON = 1; 
	/**
	 * Together with SHOW_STARTBUTTON, these select the three layouts in updateUI.
	 */
	private static final int SHOW_MAP = 2; 
	private static final int SHOW_WORKOUT = 3;
	
	/**
	 * Both stay null until onServiceConnected delivers the binders, and both are reset to null on
	 * disconnect. They must be bound before startSession, resumeSession, discardSession or the
	 * updateTime handler runs, since those call them without a null check.
	 */
	private ISensorService mSensorService = null;
	private ISessionService mSessionService = null;
	
	/**
	 * Index of the displayed value pair, from 0 to 4, matching the CONTROL_ constants. nextControl
	 * advances it, and updateControl and updateRoutine read it.
	 */
	private int mCurrentControl = 0;
	
	private static final int CONTROL_SPEED = 0;
	private static final int CONTROL_PACE = 1;
	private static final int CONTROL_CALORIES = 2;
	private static final int CONTROL_ALTITUDE = 3;
	private static final int CONTROL_ELEVATION = 4;
	
	/**
	 * True once a workout is chosen in the workout dialog. It keeps setStatusTopText from
	 * overwriting the workout text and changes which switch buttons the SHOW_MAP state shows.
	 */
	private boolean mWorkoutSelected = false;
	/**
	 * Local mirror of the running flag stored in GlobalSettings. onResume uses it to pick the
	 * session or start layout and to decide whether to bind the services.
	 */
	private boolean mSessionRunning = false;
	
	/**
	 * Sport type passed to the session service on start, taken either from the default setting or
	 * from the sport type dialog.
	 */
	private int mSelectedSportType;
	
	//Timestamp um Untertaste die unzeitig gedräckt wurde herauszufiltern.
	private long mStartButtonPressedTimestamp = 0;

	/**
	 * Set when a geotag tap pauses the session. onResume clears it and resumes the session when
	 * the Geotag screen returns.
	 */
	private boolean mGeoTaggingSelected = false;

	/**
	 * Delay in milliseconds between runs of updateRoutine.
	 */
	private static final int UPDATE_INTERVAL = 500;
	
	/**
	 * Created in startSession and unregistered together with the battery receiver when a session
	 * ends.
	 */
	private SlideHandler mSlideHandler;
	
	/**
	 * Registered for battery change broadcasts for the length of a session.
	 */
	private BatteryLevelBroadcastReceiver mBatteryLevelBroadcastReceiver;
	
	private MenuButtons mMenuButtons = null;
	
	private MapView mMap = null;
	private PathOverlay mPathOverlay = null;
	private WorkoutView mWorkoutView = null;
	
	/**
	 * Location overlay whose fix centers the map in updateRoutine. It is enabled in onResume and
	 * disabled in onPause.
	 */
	private FixedMyLocationOverlay mMe;
	
	/**
	 * Shared heart rate manager. mHandler is attached to it between onStart and onStop.
	 */
	private HeartRateManager mHrManager;
	
	
	/**
	 * This function is part of the activity life cycle, 
	 * where the activity is started or initialized.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be built before the touch events, since setTouchEvents looks up views
        // that setLayout adds.
        super.onCreate(savedInstanceState);
        
        // layout view
        setLayout();        
        
        // touch and view effects
        setTouchEvents();
              
        String id = "YOUR_SALT_PREFIX";
		
		id += android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		
		id += "YOUR_SALT_SUFFIX";
		
		// Kept for onStart, onStop and onActivityResult, which register the reading handler and
		// trigger sensor scans.
		mHrManager = HeartRateManager.getInstance(SessionTraining.this);
        
    }
    
    
    /**
     * Fills the main layout with three regions: a logo on top, the session menu at the bottom and
     * the inflated training content in between. It then wires the map overlays. The path overlay
     * is added before the location overlay, so the location marker draws above the path.
     */
    private void setLayout() {
		setContentView(R.layout.main);
		
		// logo
		LinearLayout ll = (LinearLayout) findViewById(R.id.top_content);
		ll.addView(new LogoImage(this));
		
		// bottom menu
		ll = (LinearLayout) findViewById(R.id.bottom_content);
		mMenuButtons = new MenuButtons(this, R.id.bottom_menu_session);
		ll.addView(mMenuButtons);
		
		// main content, get views
		FrameLayout fl = (FrameLayout) findViewById(R.id.main_content);
		// The training layout is inflated into main_content here, so the map and heart rate views
		// looked up below exist only after this line.
		fl.addView(RelativeLayout.inflate(this, R.layout.session_training, null));
		
		// google Maps
		mMap = (MapView) findViewById(R.id.session_training_map);  
		mPathOverlay = new PathOverlay(this, false);
		mMap.getOverlays().add(mPathOverlay);
		
		mMe = new FixedMyLocationOverlay(this, mMap);
        mMap.getOverlays().add(mMe);
        
        mTxtHeartRate = (TextView) findViewById(R.id.txtHeartRate);
        mImgHeartRate = (ImageView) findViewById(R.id.imgHeartRate);
    }
    
    /**
     * Routes every interactive view to onClick. yellow_area also gets a focus listener, and that
     * listener is what cycles the displayed control in onFocusChange.
     */
    private void setTouchEvents() {  	    	
    	findViewById(R.id.yellow_area).setOnFocusChangeListener(this);
		
		// initialize controller
    	findViewById(R.id.right).setOnClickListener(this);
    	findViewById(R.id.left).setOnClickListener(this);
    	findViewById(R.id.button_start).setOnClickListener(this);
    	findViewById(R.id.button_stopsession).setOnClickListener(this);
		findViewById(R.id.yellow_area).setOnClickListener(this);
		findViewById(R.id.circle_line).setOnClickListener(this);
		findViewById(R.id.session_switch).setOnClickListener(this);
		findViewById(R.id.workout_switch).setOnClickListener(this);
		findViewById(R.id.switch_to_chart).setOnClickListener(this);
		findViewById(R.id.switch_to_map).setOnClickListener(this);
		findViewById(R.id.geotag_map).setOnClickListener(this);
		findViewById(R.id.geotag_workout).setOnClickListener(this);
		findViewById(R.id.imgHeartRate).setOnClickListener(this);
    	
    }
    
   
    /**
     * Convinient Method to call the TextViews
     * and Formatting the Presentation of the Value in a dynamic way
     * 
     * @param resId The Id of the TextView
     * @param value The Value to set
     * @param commaUnderTen The Grade of Precision under 10
     * @param commaUnderHundred The Grade of Precision under 100
     * @param commaElse The Grade of Precision 
     */
    private void setText(final int resId, final double value, final int commaUnderTen, final int commaUnderHundred, final int commaElse) {    	
		// get text view
		final TextView tv = (TextView) findViewById(resId);
		
		// display according to value
		if (value < 10.0d) {
			
			// Precision follows magnitude. For example, 7.26 with commaUnderTen 1 gives 7.3, and
			// 123.4 with commaElse 0 gives 123. Negative values always take this first branch. The
			// replace turns a locale decimal comma into a point.
			tv.setText(String.format("%." + commaUnderTen + "f", value).replace(",", "."));
			
		} else if (value < 100.0d) {
			tv.setText(String.format("%." + commaUnderHundred + "f", value).replace(",", "."));
		} else {
			
			tv.setText(String.format("%." + commaElse + "f", value).replace(",", "."));
		}
    }
    
    /**
     * 
     * This method switch to the Session Mode,
     * when in Workout Mode is pressed in the Circleline
     * 
     * 
     */
    private void switchToSession() {
    	// The flag must be cleared before setStatusTopText, which rewrites the status text only
    	// when no workout is selected. Any existing WorkoutView stays in its container.
    	mWorkoutSelected = false;   
    	setStatusTopText();    	
    	layoutSessionWorkoutSwitch(SESSION);	
    }
    
    /**
     * 
     * This method start the WorkoutPopUp,
     * when in Session Mode is pressed in the Circleline
     *
     * 
     */
    private void switchToWorkout() {
    	// The dialog reports the chosen workout to workoutSetter; nothing on screen changes until
    	// that handler runs.
    	Workout.getWorkoutDialog(this, workoutSetter).show();
    }
    
    /**
     * Receives the workout choice from the dialog. msg.what, arg1 and arg2 carry the workout
     * parameters, which pass unchanged to Workout.getString and WorkoutView. The view is created
     * and added to its container only once; later choices only update its arguments, so the
     * container never holds two views.
     */
    Handler workoutSetter = new Handler() {
    	@Override
        public void handleMessage(final Message msg) { 
 
    		layoutSessionWorkoutSwitch(WORKOUT);
        	
    		// set workout selection
    		mWorkoutSelected = true;	    	
    		    		
    		// set status text
    		final TextView tv = (TextView) findViewById(R.id.status_text);
    		tv.setText(Workout.getString(getApplicationContext(), msg.what, msg.arg1, msg.arg2));
    		
    		if (mWorkoutView == null) {
    			mWorkoutView = new WorkoutView(getApplicationContext(), msg.what, msg.arg1, msg.arg2);
    			
    			final FrameLayout fl = (FrameLayout) findViewById(R.id.session_workout_view_container);
    			
    			fl.addView(mWorkoutView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
    		} else {
    			mWorkoutView.setArguments(msg.what, msg.arg1, msg.arg2);
    		}
    		
    		mWorkoutView.invalidate();
    	}
    };

    
    /**
     * 
     * This Method is responsible for changing the layout elements 
     * for the switching between workout and session mode.
     * 
     * 
     */
    private void layoutSessionWorkoutSwitch(final int switchTo)
    {
    	// Animates the circle line and the two switch images between the session and workout
    	// positions, and swaps which switch shows the pressed image. Any switchTo value other than
    	// SESSION or WORKOUT does nothing.
    	final ImageView sessionSwitch = (ImageView) findViewById(R.id.session_switch);
    	final ImageView workoutSwitch = (ImageView) findViewById(R.id.workout_switch);
    	final ImageView switchCircleLine = (ImageView) findViewById(R.id.session_workout_switch);
    	TextView startTextBottom;
    	TranslateAnimation ta1;
    	TranslateAnimation ta2;
    
    	final Display display = getWindowManager().getDefaultDisplay();
		final int width = display.getWidth();

		switch(switchTo) {
			case SESSION:
				   	
		    	startTextBottom = (TextView) findViewById(R.id.button_start_label);
		    	startTextBottom.setText(getString(R.string.session));
		    	
		    	// Session case: the circle line slides from 105 px right back to its layout
		    	// position, and both switches slide from 30 px left back to theirs. setFillBefore
		    	// and setFillAfter hold the start and end positions so the views do not jump.
		    	ta1 = new TranslateAnimation(105.0f,0.0f,0.0f,0.0f);
				ta2 = new TranslateAnimation(-30.0f,0.0f,0.0f,0.0f);
				
				ta1.setFillAfter(true);
				ta1.setFillBefore(true);
				ta1.setDuration(500);
				
				ta2.setFillAfter(true);
				ta2.setFillBefore(true);
				ta2.setDuration(500);
				
				switchCircleLine.startAnimation(ta1);
	   			
				sessionSwitch.startAnimation(ta2);
				sessionSwitch.setImageResource(R.drawable.session_type_left_pressed);
	
				workoutSwitch.startAnimation(ta2);
				workoutSwitch.setImageResource(R.drawable.session_type_right);
	   		
				break;
			case WORKOUT:
				
		    	startTextBottom = (TextView) findViewById(R.id.button_start_label);
		    	startTextBottom.setText(getString(R.string.workout_title));

			    final int offset = DradatroUtils.convertDipToPixels(this, 30);
			    // Distance for the circle line to reach the right side: screen width minus both
			    // image widths, plus the circle line's left padding, minus 30 dip and 10 dip. For
			    // example, at density 1 with width 480, switch 100, circle 200 and padding 20:
			    // 480-100-200+20-30-10 = 160 px.
			    final int slide = width - workoutSwitch.getWidth() - switchCircleLine.getWidth() + switchCircleLine.getPaddingLeft() - offset - DradatroUtils.convertDipToPixels(this, 10);
							    
			    ta1 = new TranslateAnimation(0.0f, slide, 0.0f, 0.0f);
			    // Both switches move 30 dip to the left and stay there because of fillAfter.
			    ta2 = new TranslateAnimation(0.0f, -offset, 0.0f, 0.0f);
				
				ta1.setFillAfter(true);
				ta1.setFillBefore(true);
				ta1.setDuration(500);
				
				ta2.setFillAfter(true);
				ta2.setFillBefore(true);
				ta2.setDuration(500);
				
				switchCircleLine.startAnimation(ta1);
			
				sessionSwitch.startAnimation(ta2);
				sessionSwitch.setImageResource(R.drawable.session_type_left);
	
				workoutSwitch.startAnimation(ta2);
				workoutSwitch.setImageResource(R.drawable.session_type_right_pressed);
				
				break;
	   		}
    	}
    
    
	@Override
	public void onClick(final View v) {
		// Both slide-in animations are loaded fresh on each click, because the chart and map cases
		// give them different start offsets.
		final Animation slideRightIn = AnimationUtils.loadAnimation(this, R.anim.slide_right_in);
		final Animation slideLeftIn = AnimationUtils.loadAnimation(this, R.anim.slide_left_in);
		
		switch (v.getId()) {
			
			case R.id.left:
				startActivity(new Intent(this, SessionCompass.class));			
				break;
			case R.id.right:			
				startActivity(new Intent(this, SessionMap.class));
				break;
			// Stop and start share one toggle. A running session is paused and the stop dialog
			// opens; otherwise a new session starts.
			case R.id.button_stopsession:
			case R.id.button_start:
			
				//nach click wird 2sek lang gewartet bis ein neuer zugelassen werden darf
				if (System.currentTimeMillis() > (mStartButtonPressedTimestamp + 2000)) {
					// If the service is unbound or the call fails, sessionRunning stays false and
					// the finally block takes the start path.
					boolean sessionRunning = false;
					try {
						if (mSessionService != null) {
							sessionRunning = mSessionService.sessionRunning();
						}
					} catch (final RemoteException re) {
						Log.e("dradatro", re.toString());
					} finally {
                        if (sessionRunning) {
							stopSessionAndShowDialog();
						} else {							
							// -1 means no default sport type is stored, so the user picks one and
							// sportTypeListener continues to the countdown.
							if (GlobalSettings.getInstance(this).getDefaultSportType() == -1) {
								
								SportType.buildGpsSportTypesDialog(this, null, sportTypeListener).show();
							} else {
								mSelectedSportType = GlobalSettings.getInstance(this).getDefaultSportType();
								
								startCountdown();
							}
						}	
					}
				}
				
				// The timestamp is renewed on every press, including ignored ones, so repeated
				// taps keep extending the lockout. With presses at 0, 1500 and 3000 ms, only the
				// first acts, and the next accepted press must come more than 2000 ms after 3000.
				mStartButtonPressedTimestamp = System.currentTimeMillis(); 
				
				break;
				
				// When the heart rate feature is unavailable, a dialog offers to open the app's
				// store page. When the feature is available, the tap does nothing.
				case R.id.imgHeartRate: {
					if (GlobalSettings.getInstance(this).isHeartRateFeatureAvailable() == false) {
						
						new AlertDialog.Builder(this).
							setMessage(getString(R.string.heart_rate_not_available)).
							setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									DradatroUtils.openUrlNoError(SessionTraining.this, "market://details?id=com.dradatro.android.pro");
								}
							}).
						setNegativeButton(R.string.no, null).show();
					}
				}
				
				break;
	
				case R.id.circle_line:
				case R.id.yellow_area:			
					// A click on either view only plays an out-and-in animation on both; no
					// control state changes here.
					DoAnimation.outAndInRight(findViewById(R.id.yellow_area));
					DoAnimation.outAndInLeft(findViewById(R.id.circle_line));
				
				break;
				
				case R.id.switch_to_chart:
				
					// Chart side: the workout container slides in at once, the map button and
					// geotag button slide in after 800 ms, and the map container slides out.
					slideRightIn.setStartOffset(800);
					slideLeftIn.setStartOffset(0);
					findViewById(R.id.switch_to_map).startAnimation(slideRightIn);
					findViewById(R.id.geotag_workout).startAnimation(slideRightIn);
					findViewById(R.id.workout_container).startAnimation(slideLeftIn);			
					findViewById(R.id.map_container).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));
					
					updateUI(SHOW_WORKOUT);	
				
					break;
					
				case R.id.geotag_map:
				case R.id.geotag_workout:	
					
					if (GlobalSettings.getInstance(this).isGeotaggingFeatureAvailable() == false) {
						
						new AlertDialog.Builder(SessionTraining.this).
							setMessage(getString(R.string.geotagging_not_available)).
							setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									DradatroUtils.openUrlNoError(SessionTraining.this, "market://details?id=com.dradatro.android.pro");
								}
							}).
							setNegativeButton(R.string.no, null).show();
					} else {
						// With pause-on-geotag enabled, the session is paused and
						// mGeoTaggingSelected is set, so onResume resumes the session when the
						// Geotag screen closes.
						if (GlobalSettings.getInstance(this).isGeoTaggingPause()) {
							mGeoTaggingSelected = true;
							stopSession();
						}
						startActivity(new Intent(this, Geotag.class));
					}
					
					break;				
					
				case R.id.switch_to_map:
					
					// Mirror of switch_to_chart: the map container slides in at once, and the
					// chart button and geotag button slide in after 800 ms.
					slideLeftIn.setStartOffset(800);
					slideRightIn.setStartOffset(0);
					findViewById(R.id.switch_to_chart).startAnimation(slideLeftIn);
					findViewById(R.id.geotag_map).startAnimation(slideLeftIn);
					findViewById(R.id.map_container).startAnimation(slideRightIn);
					findViewById(R.id.workout_container).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
					
					updateUI(SHOW_MAP);					
				
					break;
					
				case R.id.session_switch:	
					
					switchToSession();
					
				break;
				
				case R.id.workout_switch:	
					
					switchToWorkout();
					
				break;				
			}
	}
	
	/**
	 * Stops the session
	 */
	private void stopSession(){
			
		// Pauses rather than ends the service session and records pauseStart; resume, cancel and
		// save later add the paused span to pause from it. Removing the updateTime messages
		// freezes the clock. When the service is unbound, nothing happens and pauseStart keeps its
		// old value.
		if (mSessionService != null) {
			try {
				mSessionService.pauseSession();
				// pauseStart is set only if pauseSession returns without a RemoteException.
				pauseStart = new GregorianCalendar();
			} catch (final RemoteException re) {
				Log.e("dradatro", re.toString());
			}
			updateTime.removeMessages(0);
		}
	}
	
	
	
	/**
	 * Stops the session and Shows Dialog
	 */
	private void stopSessionAndShowDialog(){
			
		// The session is paused first, so every choice in the dialog starts from a paused service
		// and a current pauseStart.
		stopSession();
		
		Dialogs.getStopDialog(this, stopListener, cancelListener).show();
		
	}
	
	
	/**
	 * Listens to Dialog Pop-Up
	 */
	DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener() {
									
		// Remembers that the save choice was made, because case 0 falls through into case 1's
		// shared stop code. It is reset inside the save branch, so a later discard is not taken as
		// a save.
		private boolean save = false;									
									
		@Override			
		public void onClick(final DialogInterface dialog, final int which) {
										
			// If the button was pressed, start up the session edit screen.
			try {
				// Item index of the stop dialog: 0 saves, 1 discards after a confirmation, 2
				// resumes. Other indexes are ignored.
				switch (which) {
					case 0:								
						save = true;
						
					
					case 1:
										
						dialog.dismiss();
						
						// Both running flags are cleared before either branch. If the user cancels
						// the discard confirmation, the stop dialog reopens.
						GlobalSettings.getInstance(SessionTraining.this).setSessionRunning(false);
						mSessionRunning = false;	
						
						if (save) {	
							
							save = false;
							
							removeNotification();
							removeBatteryBroadcastReceiver();							
							mMenuButtons.showMenu();
							updateUI(SHOW_STARTBUTTON);
							
							// set time to zero
							final TextView tv = (TextView) findViewById(R.id.duration);				
							tv.setText(ComputationUtil.formatTime(0, "%02d:%02d:%02d"));
							
							// The final paused span is added before stopping. For example, paused
							// at 10:10:00 and saved at 10:12:00 adds 120000 ms.
							pause += new GregorianCalendar().getTimeInMillis() - pauseStart.getTimeInMillis();
							
							// Ends the service session with false, where discardSession passes
							// true; the returned id is stored in GlobalSettings before
							// AdditionalInfo opens.
							final long id = mSessionService.stopSession(false);	
							GlobalSettings.getInstance(SessionTraining.this).setSessionId(id);
							
							startActivity(new Intent(SessionTraining.this, AdditionalInfo.class));
							
						// discard 
						} else {
							
							// Discard needs a second confirmation. Its positive listener drops the
							// session and resets the screen; its negative listener reopens the
							// stop dialog with the same listeners.
							Dialogs.getDeleteDialog(
								SessionTraining.this,
								
								new DialogInterface.OnClickListener() {									
									@Override			
									public void onClick(final DialogInterface dialog, final int which) {
										
										dialog.dismiss();
														
										discardSession();
										
										removeNotification();
										removeBatteryBroadcastReceiver();									
										mMenuButtons.showMenu();
										updateUI(SHOW_STARTBUTTON);
										
										// set time to zero
										final TextView tv = (TextView) findViewById(R.id.duration);				
										tv.setText(ComputationUtil.formatTime(0, "%02d:%02d:%02d"));										
									}
								},
								
								new DialogInterface.OnClickListener() {									
									@Override			
									public void onClick(final DialogInterface dialog, final int which) {
										dialog.dismiss();
										Dialogs.getStopDialog(SessionTraining.this, stopListener, cancelListener).show();
									}
								}
								
							).show();
							
						}
						
					break;
					
					// Resuming adds the paused span, restores the running flags and restarts the
					// clock through resumeSession.
					case 2:
						
						dialog.dismiss();
						
						resumeSession();											
						
					break;					
				}
				
			} catch (RemoteException re) {
				
				Log.e("dradatro", "Error on stopListener.onClick Session: " + re.toString());
			}			
		}			
	};
	
	/**
	 * Listens to Dialog Pop-Up
	 */
	DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {									
				
		@Override			
		public void onCancel(final DialogInterface dialog) {								
			
			// Closing the stop dialog without a choice counts the pause and resumes the session and
			// the timer, but only while the service is bound.
			if (mSessionService != null) {
				pause += new GregorianCalendar().getTimeInMillis() - pauseStart.getTimeInMillis();
				mMenuButtons.showSessionControls();
				dialog.dismiss();
				try {
					mSessionService.resumeSession();
				} catch (final RemoteException re) {
					Log.e("dradatro", re.toString());
				}
				updateTime.sendEmptyMessage(0);
			}
			
		}			
	};

	/**
	 * Advances to the next control when yellow_area loses focus and shows that control's 1-based
	 * number. For example, elevation (index 4) wraps to speed, and 1 is shown.
	 */
	@Override
	public void onFocusChange(final View v, final boolean hasFocus) {
		switch (v.getId()) {
		case R.id.yellow_area:
			if (!hasFocus) {
				final TextView controlNumber = (TextView) findViewById(R.id.control_number);
				controlNumber.setText(String.valueOf(nextControl()));
			}
			break;
		}
	}

	/**
	 * Switches between the three screen states by setting view visibility. SHOW_MAP also depends
	 * on workout selection and online mode. Without a workout, the chart button is hidden, and the
	 * map container is hidden when offline. With a workout while offline, the map button is hidden
	 * and the chart button shown.
	 */
	private void updateUI(final int status) {
		switch (status) {
			case SHOW_WORKOUT:				
				findViewById(R.id.map_and_workout_container).setVisibility(View.VISIBLE);
				findViewById(R.id.map_container).setVisibility(View.GONE);
				findViewById(R.id.workout_container).setVisibility(View.VISIBLE);				
				findViewById(R.id.session_container).setVisibility(View.GONE);
																
				// SHOW_WORKOUT hides switch_to_chart and shows switch_to_map so the user can
				// switch back.
				findViewById(R.id.session_flipper_status).setVisibility(View.VISIBLE);
				findViewById(R.id.switch_to_map).setVisibility(View.VISIBLE);
				findViewById(R.id.switch_to_chart).setVisibility(View.GONE);
				
				break;
			case SHOW_STARTBUTTON:	
				findViewById(R.id.session_container).setVisibility(View.VISIBLE);
				findViewById(R.id.map_and_workout_container).setVisibility(View.GONE);	
				
				findViewById(R.id.session_flipper_status).setVisibility(View.GONE);				
				
				break;
			case SHOW_MAP:
							
				findViewById(R.id.map_and_workout_container).setVisibility(View.VISIBLE);
				findViewById(R.id.map_container).setVisibility(View.VISIBLE);
				findViewById(R.id.session_training_map).setVisibility(View.VISIBLE);
				findViewById(R.id.workout_container).setVisibility(View.GONE);
				
				findViewById(R.id.session_container).setVisibility(View.GONE);
				
				findViewById(R.id.session_flipper_status).setVisibility(View.VISIBLE);
				findViewById(R.id.switch_to_chart).setVisibility(View.VISIBLE);
				
				
				if (mWorkoutSelected) {
					if (!GlobalSettings.getInstance(this).isOnlineModus()) {
						findViewById(R.id.switch_to_map).setVisibility(View.GONE);
						findViewById(R.id.switch_to_chart).setVisibility(View.VISIBLE);
					}
					
				} else {
					findViewById(R.id.switch_to_chart).setVisibility(View.GONE);
					
					if (!GlobalSettings.getInstance(this).isOnlineModus()) {
						findViewById(R.id.map_container).setVisibility(View.GONE);
					} else {
						findViewById(R.id.map_container).setVisibility(View.VISIBLE);
					}
				}
				
				break;			
			}
	} 

	
	/**
	 * Back first aborts a running countdown and consumes the key. Otherwise it stops both tracker
	 * services unless a session is running, brings the home screen forward, and returns false
	 * without calling the superclass.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// only the first press, not repeats
		if (event.getRepeatCount() == 0) {

			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				
				// cancel countdown, if it is running
				if (mCountdown != null && mCountdown.isInProgress()) {
					mCountdown.abort();
					return true;
				}
				
				// With a session running, the tracker services are left alone so tracking
				// continues after leaving the screen.
				if (!GlobalSettings.getInstance(this).isSessionRunning()) {
					
					stopService(new Intent(this, SensorTracker.class));
					stopService(new Intent(this, SessionTracker.class));					
				} 
				
				final Intent i = new Intent();
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	
	/**	
	 * listener that manages the click on the sport type item from popup 
	 */
	DialogInterface.OnClickListener sportTypeListener = new DialogInterface.OnClickListener() {
		// Maps the dialog row to a sport type, then proceeds exactly as when a default sport type
		// exists.
		public void onClick(final DialogInterface dialog, final int which) {
			
			mSelectedSportType = SportType.getGpsSportTypeByDialogChoice(getApplicationContext(), which);					
			
			startCountdown();
			
			dialog.dismiss();
		}
	};
	
	/**
	 * Sets the unit labels and icons for the current control in the chosen unit system, reports
	 * the view change to analytics, then restarts updateRoutine so the values are redrawn at once.
	 * A unit system other than metric or English leaves the labels unchanged.
	 */
	private void updateControl() {
		final HashMap<String, String> map = new HashMap<String, String>();
		final ImageView bottomControlImage = (ImageView) findViewById(R.id.bottom_control_image);
		final TextView bottomControlUnit = (TextView) findViewById(R.id.bottom_control_unit);
		final ImageView topControlImage = (ImageView) findViewById(R.id.top_control_image);
		final TextView topControlUnit = (TextView) findViewById(R.id.top_control_unit);
		final TextView distanceUnit = (TextView) findViewById(R.id.distance_unit);

		// toggle distance unit
		switch (GlobalSettings.getInstance(this).getUnitSystem()) {
		
			case GlobalSettings.UNIT_SYSTEM_METRIC:
				distanceUnit.setText("km");
				break;
					
			case GlobalSettings.UNIT_SYSTEM_ENGLISH:
				distanceUnit.setText("mi");		
			
			break;
		}		
		
		// according to current control
		switch (mCurrentControl) {
		// Speed: current and average speed, both in km/h or mph; the top icon is hidden.
		case CONTROL_SPEED:
			
			// modify top control
			topControlImage.setVisibility(View.GONE);
			
			// modify bottom control
			bottomControlImage.setImageResource(R.drawable.avg_icon);
			
			switch (GlobalSettings.getInstance(this).getUnitSystem()) {
			
				case GlobalSettings.UNIT_SYSTEM_METRIC:
					topControlUnit.setText("km/h");
					bottomControlUnit.setText("km/h");
					break;
						
				case GlobalSettings.UNIT_SYSTEM_ENGLISH:
					topControlUnit.setText("mph");
					bottomControlUnit.setText("mph");		
				
				break;
			}		
			
			map.put("SessionTraining_ViewChanged", "SessionTraining_Speed");
			FlurryAgent.onEvent("SessionTraining_ViewChanged", map);
			
			break;

		case CONTROL_PACE:
			
			switch (GlobalSettings.getInstance(this).getUnitSystem()) {
			
				case GlobalSettings.UNIT_SYSTEM_METRIC:
					topControlUnit.setText("min/km");
					bottomControlUnit.setText("min/km");
					break;
						
				case GlobalSettings.UNIT_SYSTEM_ENGLISH:
					topControlUnit.setText("min/mi");
					bottomControlUnit.setText("min/mi");		
				
				break;
			}	
	
			map.put("SessionTraining_ViewChanged", "SessionTraining_Pace");
			FlurryAgent.onEvent("SessionTraining_ViewChanged", map);
			
			break;
			
		// Calories: total kcal on top, average pace below.
		case CONTROL_CALORIES:
	
			// modify top control
			topControlUnit.setText("kcal");
	
			// modify bottom control
			switch (GlobalSettings.getInstance(this).getUnitSystem()) {
			
				case GlobalSettings.UNIT_SYSTEM_METRIC:
					bottomControlUnit.setText("min/km");
					break;
						
				case GlobalSettings.UNIT_SYSTEM_ENGLISH:
					bottomControlUnit.setText("min/mi");		
				
				break;
			}	
	
			map.put("SessionTraining_ViewChanged", "SessionTraining_Calories");
			FlurryAgent.onEvent("SessionTraining_ViewChanged", map);
			
			break;
			
		// Altitude: current altitude on top and maximum speed below, marked by the max text
		// instead of an icon.
		case CONTROL_ALTITUDE:
			
			// modify top control
			topControlImage.setImageResource(R.drawable.altitude_icon);
			topControlImage.setVisibility(View.VISIBLE);
										
			// modify bottom control
			bottomControlImage.setVisibility(View.GONE);
			findViewById(R.id.bottom_control_max_text).setVisibility(View.VISIBLE);							
			
			switch (GlobalSettings.getInstance(this).getUnitSystem()) {
			
				case GlobalSettings.UNIT_SYSTEM_METRIC:
					topControlUnit.setText("m");
					bottomControlUnit.setText("km/h");
					break;
						
				case GlobalSettings.UNIT_SYSTEM_ENGLISH:
					topControlUnit.setText("ft");
					bottomControlUnit.setText("mph");		
				
				break;
			}
	
			map.put("SessionTraining_ViewChanged", "SessionTraining_Altitude");
			FlurryAgent.onEvent("SessionTraining_ViewChanged", map);
			
			break;
			
		// Elevation: total ascent on top and total descent below, each with its own icon.
		case CONTROL_ELEVATION:		
			
			// modify top control
			topControlImage.setImageResource(R.drawable.altitude_up_icon);	
			
			// modify bottom control
			findViewById(R.id.bottom_control_max_text).setVisibility(View.INVISIBLE);						
			bottomControlImage.setVisibility(View.VISIBLE);
			bottomControlImage.setImageResource(R.drawable.altitude_down_icon);		
			
			switch (GlobalSettings.getInstance(this).getUnitSystem()) {
			
				case GlobalSettings.UNIT_SYSTEM_METRIC:
					topControlUnit.setText("m");					
					bottomControlUnit.setText("m");
					break;
						
				case GlobalSettings.UNIT_SYSTEM_ENGLISH:
					topControlUnit.setText("ft");					
					bottomControlUnit.setText("ft");
				
				break;
			}	
			
			map.put("SessionTraining_ViewChanged", "SessionTraining_Elevation");
			FlurryAgent.onEvent("SessionTraining_ViewChanged", map);
			
			break;
		}
		
		// Pending messages are removed before sending one, which keeps a single update loop, since
		// every handled message schedules the next.
		updateRoutine.removeMessages(0);
		updateRoutine.sendEmptyMessage(0);
	}

	/**
	 * Switches to the next of the five controls and returns its 1-based number.
	 */
	private int nextControl() {
		// Cycles through 0 to 4: from 4 the increment gives 5, which wraps to 0.
		mCurrentControl = (mCurrentControl + 1);
		if (mCurrentControl == 5)
			mCurrentControl = 0;

		updateControl();

		return mCurrentControl + 1;
	}
	
	/**
	 * Total paused milliseconds of the current session. startSession resets it, and both handlers
	 * subtract it from the elapsed time.
	 */
	long pause = 0;
	
	
	/**
	 * Clock loop: shows now minus startTime minus pause, reports that value to the session
	 * service, and re-posts itself every 300 ms while the stored running flag is set. For example,
	 * started at 10:00:00, now 10:05:30, with 30000 ms paused, gives 300000 ms, which is formatted
	 * from 300 seconds.
	 */
	Handler updateTime = new Handler() {
		@Override
		public void handleMessage(final Message msg) { 
			
			final GregorianCalendar currentTime = new GregorianCalendar(); 
			
			final int duration = (int)(currentTime.getTimeInMillis() -  startTime.getTimeInMillis() - pause);		
			final TextView tv = (TextView) findViewById(R.id.duration);				
			
			tv.setText(ComputationUtil.formatTime(duration / 1000, "%02d:%02d:%02d"));
			
			try {
				mSessionService.onTimerUpdate(duration);
			} catch (final RemoteException re) {
				Log.e("dradatro", "Could not update timer of session service: " + re.getMessage());
			}
			
            // Clearing the flag, or removeMessages in stopSession, ends the loop; restarting it
            // needs a fresh sendEmptyMessage.
            if (GlobalSettings.getInstance(SessionTraining.this).isSessionRunning()) {
            	sendEmptyMessageDelayed(0, 300);
            }
		}
	};

	
	/**
	 * this routine should be called to update the GUI.
	 * 
	 */
	Handler updateRoutine = new Handler() {
		// Polling loop that refreshes the compass, distance, both control values, workout
		// progress, path, GPS icon and map center. It re-posts itself every UPDATE_INTERVAL ms
		// until onPause removes it. Values stay 0 while a service is unbound, and after a
		// RemoteException the finally block still draws whatever was read so far.
		@Override
		public void handleMessage(final Message msg) {
			double topValue = 0.0, bottomValue = 0.0;
			
			if (mSensorService !=null && mSessionService !=null ) {
				int distance = 0;
				int calories = 0;				
				
				try {
					
					final String compass = mSensorService.getCompassString();
					
					// An empty compass string leaves the previous direction text on screen.
					if (!compass.equals("")) {
						final TextView tv = (TextView) findViewById(R.id.direction);	
						tv.setText(compass);
					}
						
					
					distance = (int) mSessionService.getDistance(UnitConverter.METER);
					final double cal = mSessionService.getCalories();
					calories = (int) cal;	
					
					// startTime is null until the first session starts, so the workout chart
					// receives progress only after that.
					if ( startTime != null )
					{
						final GregorianCalendar currentTime = new GregorianCalendar();
					
						// The same elapsed time as updateTime, but in whole seconds; 150 s becomes
						// 2.5 minutes below.
						final int duration = (int)((currentTime.getTimeInMillis() - startTime.getTimeInMillis() - pause)  / 1000);
						
						// Minutes run, with their fraction: 150 s gives 2.5.
						final float durationInMinutes = duration / 60f;
					
						if ( mWorkoutView != null )
						{
							mWorkoutView.setCurrentDuration(durationInMinutes);
							mWorkoutView.setCurrentDistance(distance);
							mWorkoutView.setCurrentCalories(calories);
						}
					}
					
					float avgSpeed = mSessionService.getAvgSpeedInMetersPerSecond();
					float curSpeed = mSensorService.getSpeedInMetersPerSecond();
					
					// Small speeds are shown as standing still: averages under 0.1 m/s and current
					// speeds under 0.555 m/s (about 2 km/h) become 0.
					if ( avgSpeed  < 0.1 )
						avgSpeed = 0;
					
					if ( curSpeed < 0.555 )
						curSpeed = 0;
										
					switch (mCurrentControl) {
						case CONTROL_SPEED:
							topValue = UnitConverter.getLocalizedSpeed(getApplicationContext(), curSpeed);
							bottomValue = UnitConverter.getLocalizedSpeed(getApplicationContext(), avgSpeed);
							break;
		
		
						case CONTROL_PACE:
							
							topValue = UnitConverter.getLocalizedPace(getApplicationContext(), curSpeed);
							bottomValue = UnitConverter.getLocalizedPace(getApplicationContext(), avgSpeed);
							
							break;
						case CONTROL_CALORIES:
							topValue = cal;
							
							// set pace
							bottomValue = UnitConverter.getLocalizedPace(getApplicationContext(), avgSpeed);
							
							break;
						// Only the bottom value is computed here; the top altitude is read in the
						// drawing step.
						case CONTROL_ALTITUDE:						
														
							bottomValue = UnitConverter.getLocalizedSpeed(getApplicationContext(), mSessionService.getMaxSpeedInMetersPerSecond());
							
							break;
							
						case CONTROL_ELEVATION:				
														
							topValue = UnitConverter.getLocalizedAltitude(getApplicationContext(), mSessionService.getUpward(UnitConverter.METER));
							bottomValue = UnitConverter.getLocalizedAltitude(getApplicationContext(), mSessionService.getDownward(UnitConverter.METER));
							
							break;
							
						}
				
				}catch (final RemoteException e) {
					Log.e("dradatro", e.toString());
				} finally {	
					

					// draw values
					switch (mCurrentControl) {
					case CONTROL_SPEED:
						
						setText(R.id.top_control, topValue, 1, 1, 0);
																		
						// A NaN average is drawn as 0.0 instead.
						if (Double.isNaN(bottomValue)) {						
							setText(R.id.bottom_control, 0.0, 1, 1, 0);
						} else {									
							setText(R.id.bottom_control, bottomValue, 1, 1, 0);
						}													
						
						break;
					case CONTROL_PACE:												
												
						// Pace in decimal minutes becomes mm:ss. For example, 5.5 gives 05:30 and
						// 4.25 gives 04:15.
						final TextView tv1 = (TextView) findViewById(R.id.top_control);
						tv1.setText(String.format("%02d:%02d",
								(int)topValue,
								(int)((topValue - (int)topValue) * 60)
								));
						
						final TextView tv2 = (TextView) findViewById(R.id.bottom_control);
						
							if (Double.isNaN(bottomValue)) {	
								tv2.setText("00:00");
							} else {
								tv2.setText(String.format("%02d:%02d",
										(int)bottomValue,
										(int)((bottomValue - (int)bottomValue) * 60)
										));
							}	
						
						break;
					case CONTROL_CALORIES:
						setText(R.id.top_control, topValue, 0, 0, 0);					
						
						final TextView tv3 = (TextView) findViewById(R.id.bottom_control);
						
						if (Double.isNaN(bottomValue)) {	
							tv3.setText("00:00");
						} else {
							tv3.setText(String.format("%02d:%02d",
									(int)bottomValue,
									(int)((bottomValue - (int)bottomValue) * 60)
									));
						}
						
						break;
						
					case CONTROL_ALTITUDE:
						
						// Altitude is read inside finally, so it is fetched even if an earlier
						// call failed; a failure here leaves 0.
						int altitude = 0;
						
						try
						{
							altitude = mSessionService.getAltitude();
						}
						catch (final RemoteException e1)
						{
							Log.e("dradatro", "SessionTraining updateRoutine getAltitude failed");
						}
						
						setText(R.id.top_control, UnitConverter.getLocalizedAltitude(getApplicationContext(), altitude), 0, 0, 0);
										
						if (Double.isNaN(bottomValue)) {	
							setText(R.id.bottom_control, 0.0, 1, 1, 0);							
						} else {					
							setText(R.id.bottom_control, bottomValue, 1, 1, 0);
						}										
						
						break;
						
					case CONTROL_ELEVATION:	
						
						if (Double.isNaN(topValue)) {		
							setText(R.id.top_control, 0.0, 0, 0, 0);
						} else {					
							setText(R.id.top_control, topValue, 0, 0, 0);
						}							
						
						if (Double.isNaN(bottomValue)) {	
							setText(R.id.bottom_control, 0.0, 0, 0, 0);
						} else {					
							setText(R.id.bottom_control, bottomValue, 0, 0, 0);
						}	
			
					}
					
			
					// draw the distance
					setText(R.id.distance, UnitConverter.getLocalizedDistance(
						SessionTraining.this, distance), 2, 1, 0);
					
				}

				
								
			}
			
			// The path is rebuilt from the full GPS list on every tick: the overlay is reset,
			// refilled, and the map redrawn.
			if (mSessionService != null) {
				try {						
					final List<GpsData> locationList = mSessionService.getGPSData();			
					mPathOverlay.reset();
					mPathOverlay.setPathPoints(locationList, true);
					mMap.invalidate();
				} catch (final RemoteException e) {
					e.printStackTrace();
				}
			}
			
			if (mSensorService != null) {
				Location lastLocation = null;
				try {
					lastLocation = mSensorService.getLastLocation();					
				} catch (final RemoteException re) {
					Log.e("dradatro", re.toString());
				} finally {					
					
					final ImageView gps = (ImageView) findViewById(R.id.gps);
					
					if (lastLocation != null) {
						// Accuracy in meters picks the icon: 100 or more is red, above 15 is
						// orange, and 15 or less is green. For example, 15 gives green and 15.1
						// gives orange. No location at all gives red.
						if (100.0f <= lastLocation.getAccuracy()) {
							gps.setImageResource(R.drawable.gps_red);
						} else if (15.0f < lastLocation.getAccuracy()) {
							gps.setImageResource(R.drawable.gps_orange);
						} else {
							gps.setImageResource(R.drawable.gps_green);	
						}
					} else {
						gps.setImageResource(R.drawable.gps_red);
					}
					
					// Centers on the location overlay's fix, not the service location, and sets
					// zoom 18 on every tick.
					final GeoPoint location = mMe.getMyLocation();
					
					if (location != null) {
						mMap.getController().animateTo(location);
						mMap.getController().setZoom(18);
					}
				}
			} else {
				final ImageView gps = (ImageView) findViewById(R.id.gps);		
				gps.setImageResource(R.drawable.gps_red);
			}
			
			// tell myself again with some delay
			sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
		}
	};

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Restores the layout for the current running state and refreshes the status text, controls
	 * and heart rate icon. It binds the services when no session runs and starts updateRoutine. It
	 * then handles stop requests from shared preferences or the intent, and resumes a session
	 * paused for geotagging.
	 */
	@Override
	protected void onResume() {
		try {
			super.onResume();			
		} catch (final Exception e) {
			e.printStackTrace();
		}
		mMap.getController().setZoom(20);
		mMe.enableMyLocation();
		mMap.setEnabled(true);
		
		// Without a local running session, the stored flag is also reset to false.
		if (!mSessionRunning) {	
			((ImageView) findViewById(R.id.gps)).setImageResource(R.drawable.gps_red);
			GlobalSettings.getInstance(this).setSessionRunning(mSessionRunning);
			mMenuButtons.showMenu();
			updateUI(SHOW_STARTBUTTON);
		} else {
			mMenuButtons.showSessionControls();
			updateUI(SHOW_MAP);
		}
		
		setStatusTopText();
		
		updateControl();
		
		// A gray heart and a dash mark that no heart rate sensor is connected.
		if (HeartRateManager.getInstance(SessionTraining.this).isConnected() == false) {
			mTxtHeartRate.setText("-");       
	        mImgHeartRate.setBackgroundResource(R.drawable.heart_gray);
		} else {
			mImgHeartRate.setBackgroundResource(R.drawable.heart);
		}
		
		// bind logic service
		if (!mSessionRunning)
			((DradatroApplication) getApplication()).bindServices(this);
		
		updateRoutine.sendEmptyMessage(0);
		
		// A stop request stored under the "stop" preference is handled once and then cleared, so
		// it does not reopen the dialog on the next resume.
		final SharedPreferences sharedPref = getSharedPreferences("stop", MODE_PRIVATE);
		boolean stopRequested = sharedPref.getBoolean("stop", false);
		
		if (stopRequested) {
			stopSessionAndShowDialog(); 
			SharedPreferences.Editor editor = sharedPref.edit();
			editor.putBoolean("stop", false);
			editor.commit();
		}
		
		// A stop can also arrive as a boolean extra on the launching intent.
		final Bundle extras = getIntent().getExtras(); 
		if (extras != null) {
			boolean stop = extras.getBoolean("stop");
			if (stop) {
				stopSessionAndShowDialog();
			}
		}
		
		// if geotagging was selected and session is paused, resume
		if (mGeoTaggingSelected) {
			mGeoTaggingSelected = false;
			resumeSession();
		}
	}

	
	/**
	 * Writes the user's full name into the status text. If a user id is set but no user data
	 * exists, the text becomes empty; if no user id (-1) is stored, the default status string is
	 * used. While a workout is selected it does nothing, leaving the workout text.
	 */
	private void setStatusTopText(){
		
		if (!mWorkoutSelected) {
			final TextView tv = (TextView) findViewById(R.id.status_text);
			
			if (GlobalSettings.getInstance(this).getUserId() != -1L) {
				final User user = GlobalSettings.getInstance(this).getUserData();
				if (user == null) {
					tv.setText("");
				}  
				else {
					tv.setText(user.getFirstName() + " " + user.getLastName());
				}
			} else {
				tv.setText(R.string.status_text);
			}			
		}
	}
	
	
	/**
	 * Stops the update loop and location updates and hides the map. The services stay bound while
	 * a session runs, so tracking continues.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		updateRoutine.removeMessages(0);
		
		if (!GlobalSettings.getInstance(this).isSessionRunning()) {
			((DradatroApplication) getApplication()).unbindServices();
		}
		
		mMe.disableMyLocation();
		
		mMap.setEnabled(false);
		
		findViewById(R.id.session_training_map).setVisibility(View.GONE);
	}

	private void removeNotification() {
		
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();
	}
	
	
	/**
	 * Any exception, such as the receiver not being registered, is swallowed. When
	 * unregisterReceiver throws, mSlideHandler.unregister is skipped.
	 */
	private void removeBatteryBroadcastReceiver() {
		try {
			unregisterReceiver(mBatteryLevelBroadcastReceiver);
			mSlideHandler.unregister();
		} catch (Exception e) {
			
		}
	}

	
	/**
	 * Resume form second activity (pause)
	 */
	private void resumeSession() {
		// Requires pauseStart from an earlier stopSession. The paused span is added to pause
		// before the clock restarts; for example, a 45 s pause adds 45000 ms.
		pause += new GregorianCalendar().getTimeInMillis() - pauseStart.getTimeInMillis();
		GlobalSettings.getInstance(this).setSessionRunning(true);
		mSessionRunning = true;
		
		// update UI
		mMenuButtons.showSessionControls();
		updateUI(SHOW_MAP);
		findViewById(R.id.session_flipper_status).setVisibility(View.VISIBLE);
		
		try {
			mSessionService.resumeSession();
		} catch (RemoteException re) {
			Log.e("dradatro", "Could not invoke resumeSession on session service: " + re.toString());
		}
		updateTime.sendEmptyMessage(0);
	}
	
	
	private void discardSession() {
		try {
			// Passing true drops the session in the service, unlike the false used when saving.
			mSessionService.stopSession(true);
		} catch (final RemoteException re) {
			Log.e("dradatro", "Error on discard Session: " + re.toString());
		}
	}
	
	/**
	 * startTime is set at each session start. pauseStart is set at each pause and read at resume,
	 * cancel or save.
	 */
	GregorianCalendar startTime;
    GregorianCalendar pauseStart;
    
	/**
	 * Non-null once a countdown has been created; the back key aborts it while it is in progress.
	 */
	private Countdown mCountdown = null;
	
	private void startCountdown() {				
		
		// With the countdown setting on, only a Countdown is created here, and this method does
		// not call startSession.
		if (GlobalSettings.getInstance(this).isCountdownOnStartEnabled()) {
			mCountdown = new Countdown(this);		
		} else {
			startSession();
		}
	}
	
	/**
	 * Marks the session running, shows the session controls and map, and starts the service
	 * session. It then registers the battery receiver, resets the clock origin and pause total,
	 * and starts the clock loop. Last, it posts an ongoing notification that reopens this activity
	 * and logs whether a workout was chosen.
	 */
	public void startSession() {

		GlobalSettings.getInstance(SessionTraining.this).setSessionRunning(true);
		mSessionRunning = true;			
		mMenuButtons.showSessionControls();
		updateUI(SHOW_MAP);
		mSlideHandler = new SlideHandler(SessionTraining.this);
		
		try {
			mSessionService.startSession(mSelectedSportType);
		} catch (final RemoteException re) {
			Log.e("dradatro", re.toString());
		}
		
		// get battery level 
		mBatteryLevelBroadcastReceiver = new BatteryLevelBroadcastReceiver(this);
		registerReceiver(mBatteryLevelBroadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		
		// save start time
		startTime = new GregorianCalendar();
				
		// pause must be zeroed along with the new startTime, or time paused in a previous session
		// would be subtracted from this one.
		pause = 0;
		
		updateTime.sendEmptyMessage(0);
		
		final NotificationManager notificationManager = (NotificationManager) SessionTraining.this.getSystemService(NOTIFICATION_SERVICE);
		final PendingIntent contentIntent = PendingIntent.getActivity(SessionTraining.this.getApplicationContext(), 
        		0, new Intent(SessionTraining.this.getApplicationContext(), SessionTraining.class), 0);
		
		final Notification notification = new Notification(R.drawable.note_icon, SessionTraining.this.
        		getResources().getString(R.string.ticker_notice), System.currentTimeMillis());
        notification.setLatestEventInfo(SessionTraining.this, SessionTraining.this.getResources().
        		getString(R.string.app_name), 
        		SessionTraining.this.getResources().getString(R.string.ticker_content), contentIntent);
        // FLAG_ONGOING_EVENT keeps the user from clearing the notification; it stays until
        // removeNotification runs.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notificationManager.notify(NOTIFICATION, notification);
		
        if (mWorkoutSelected) {
        	FlurryAgent.onEvent("SessionTraining_Start_Workout");
        } else {
        	FlurryAgent.onEvent("SessionTraining_Start_Session");
        }
	}
	
	
	/**
	 * Both services report here, and the binder type tells them apart. An instanceof check on Stub
	 * matches only binders from the same process. When the GPS provider is off, the icon turns red
	 * and a dialog asks the user to enable it.
	 */
	@Override
	public void onServiceConnected(final ComponentName name, final IBinder service) {		
		if (service instanceof ISensorService.Stub) {
			mSensorService = ISensorService.Stub.asInterface(service);
			
			try {
				if (mSensorService!=null && !mSensorService.isProviderEnabled()) {
					((ImageView) findViewById(R.id.gps)).setImageResource(R.drawable.gps_red);
					Dialogs.getGPSDialog(SessionTraining.this).show();
				}
			} catch (RemoteException re) {
				
			}
		}
		
		if (service instanceof ISessionService.Stub) {
			mSessionService = ISessionService.Stub.asInterface(service);
		}
	}

	/**
	 * Any disconnect clears both references, so the null checks in the readers skip service calls
	 * until a reconnect.
	 */
	@Override
	public void onServiceDisconnected(final ComponentName name) {
		mSensorService = null;
		mSessionService = null;
	}
	
	/**
	 * Closes the shared session database when this activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		
        // close database connection
        SessionManager.getInstance().closeDatabaseFile();
            	
		super.onDestroy();
	}

	
	private ImageView mImgHeartRate;
	private TextView mTxtHeartRate;
	
	
	/**
	 * Records the carrier info and starts analytics, then attaches the heart rate handler. When
	 * heart rate is enabled, it asks to switch on Bluetooth, or scans for a sensor if Bluetooth is
	 * on and none is connected.
	 */
	@Override
	public void onStart() {	
		super.onStart();
		
		GlobalSettings.carrierInfo = DradatroUtils.retrieveCarrierInfo(this);
		
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		
		mHrManager.addHandler(mHandler);
		
		final HeartRateSettings heartRateSettings = GlobalSettings.getInstance(SessionTraining.this).getHeartRateSettings();	
		if (heartRateSettings.isEnabled()) { 
			
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	        if (!bluetoothAdapter.isEnabled()) {
	            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	        } else {
	        	if (!mHrManager.isConnected()) {
					mHrManager.invokeScan();
			    }
	        }		
		}		
	}
	
	/**
	 * Only the Bluetooth request is handled. On success a scan starts unless a sensor is already
	 * connected; otherwise the result is only logged.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    switch (requestCode) {
	    case REQUEST_ENABLE_BT:
	        if (resultCode == RESULT_OK) {
	            if (!mHrManager.isConnected()) {
					mHrManager.invokeScan();
			    }
	        } else {
	        	Log.d("dradatro", "BT not enabled");	        	
	        }
	    }
	}	
	
	/**
	 * Detaches the heart rate handler so readings are no longer pushed to this screen while it is
	 * stopped.
	 */
	@Override
	public void onStop() {			
		super.onStop();
		mHrManager.removeHandler(mHandler);		
		FlurryAgent.onEndSession(this);
	}
	
	
	
	 /**
	  * Receives heart rate readings from HeartRateManager on the main thread. A reading of 0 is
	  * shown as "-", and any reading switches the icon to the active heart.
	  */
	 private final Handler mHandler = new Handler() {
         @Override
         public void handleMessage(final Message msg) {
             switch (msg.what) {
            	 
                 case HeartRateManager.MESSAGE_READ:
                     final RawHeartRateData data = (RawHeartRateData) msg.obj;
                     
                     if (data.getHeartRate() == 0) {
                    	 mTxtHeartRate.setText("-");
                     } else {
                    	 mTxtHeartRate.setText(String.valueOf(data.getHeartRate()));
                     }                    
                     
                     mImgHeartRate.setBackgroundResource(R.drawable.heart);
                     
                     break;
             }
         }
     };
	
}
