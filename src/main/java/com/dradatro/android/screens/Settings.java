/*
 * Shows the app's settings screen, loads stored preferences from the GlobalSettings singleton into
 * checkboxes and preview labels, and writes each change back when the user taps a row, a checkbox
 * or a dialog choice. onCreate builds the view tree and then routes every tappable view to the
 * single onClick dispatcher, which switches on the view id. onResume refreshes the labels and
 * checkboxes each time the screen comes back to the front, so values changed by the sub-screens it
 * launches appear on return. Several choices are also reported as Flurry events, inside the
 * session that onStart opens and onStop closes. The exit button stops the services, closes the
 * database, sends the user to the home screen and kills the process.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.SportType;
import com.dradatro.android.data.User;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.dradatro.android.service.VoiceTracker;
import com.dradatro.net.HttpCallback;
import com.dradatro.net.ws.WebService;
import com.dradatro.util.DradatroUtils;

import java.util.HashMap;
import java.util.Hashtable;

public class Settings extends Activity implements View.OnClickListener {
	
	/**
	 * Set only by the exit button. If onResume runs while it is true, it clears the flag and
	 * restarts the Login screen with FLAG_ACTIVITY_CLEAR_TOP.
	 */
	private boolean mExit = false;
	
	/**
	 * Handles a pick in the sport type dialog built in onClick. SportType converts the dialog
	 * position into a GPS sport type, where -1 stands for the ask entry. The value is stored as
	 * the default, then the preview label and a Flurry event both get the same text.
	 */
	DialogInterface.OnClickListener sportTypeListListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialogInterface, int item) {
			
			int sportTypeGps = SportType.getGpsSportTypeByDialogChoiceWithAskItem(getApplicationContext(), item);
			
			GlobalSettings.getInstance(getApplicationContext()).setDefaultSportType(sportTypeGps);
			dialogInterface.dismiss();
			
			HashMap<String,String> map = new HashMap<String, String>();
			
			// -1 is never passed to SportType.toString. The localized ask string is shown and
			// logged for it instead, which matches how onResume renders the same stored value.
			if (sportTypeGps == -1) {
				TextView preview = (TextView)findViewById(R.id.sport_type_preview);
				preview.setText(getString(R.string.ask));
				map.put("Settings_Sporttype", getString(R.string.ask));
			} else {
				TextView preview = (TextView)findViewById(R.id.sport_type_preview);
				preview.setText(SportType.toString(Settings.this, sportTypeGps));
				map.put("Settings_Sporttype", SportType.toString(Settings.this, sportTypeGps));
			}
			FlurryAgent.onEvent("Settings_Sporttype", map);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The order matters. setLayout looks up containers that exist only in the main layout, and
        // setTouchEvents looks up views that exist only after setLayout has inflated the settings
        // layout into main_content. Any other order makes findViewById return null and the
        // listener calls throw.
        setContentView(R.layout.main);
        setLayout();
        setTouchEvents();
    }
    
    @Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LoginCredentials loginCredentials = null;
		
		
		switch (requestCode) {
		// returned from the user data screen: upload the edited user data
		case 1:
			// A null value means nobody is logged in, and then no upload is attempted.
			loginCredentials = GlobalSettings.getInstance(this).getLoginCredentials();
			if (loginCredentials != null) {
				User user = GlobalSettings.getInstance(this).getUserData();
				WebService.uploadUserData(loginCredentials, user, new HttpCallback() {
					
					@Override
					public void onSuccess(final int status, String response, Hashtable<String, String> headers) {
						// The web service callbacks are posted to the UI thread with
						// runOnUiThread. On success nothing further happens. On error, only the
						// HTTP status is logged.
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
							}
						});
					}
					
					@Override
					public void onError(final int status, Exception exception,	String response, Hashtable<String, String> headers) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								Log.e("dradatro", "Could not upload user data. Status=" + status);
							}
						});
						
					}
				});
			}
			break;
		default:
			break;
		}
	}
    
    /**
     * Builds the view tree: a logo on top, the menu bar with the settings button id passed in, and
     * the settings layout in the middle. It then fills the controls that need a value before the
     * first onResume.
     */
    private void setLayout() {
    	LinearLayout topContent = (LinearLayout)findViewById(R.id.top_content);
    	topContent.addView(new LogoImage(this));
    	
    	LinearLayout bottomContent = (LinearLayout)findViewById(R.id.bottom_content);
    	bottomContent.addView(new MenuButtons(this, R.id.bottom_menu_settings));
    	
    	FrameLayout mainContent = (FrameLayout)findViewById(R.id.main_content);
    	// The layout is inflated with a null root and then added. Because it becomes part of the
    	// activity's view tree, later findViewById calls on the activity can find its views.
    	mainContent.addView(RelativeLayout.inflate(this, R.layout.settings, null));
    	
    	// One CheckBox variable is reused for the online, auto upload and countdown boxes. Each
    	// one is set from its matching GlobalSettings getter.
    	CheckBox checkBox = (CheckBox)findViewById(R.id.online);
    	checkBox.setChecked(GlobalSettings.getInstance(this).isOnlineModus());
    	
    	checkBox = (CheckBox)findViewById(R.id.auto_upload);
    	checkBox.setChecked(GlobalSettings.getInstance(this).isAutoUpload());
    	
    	checkBox = (CheckBox)findViewById(R.id.checkbox_countdown);
    	checkBox.setChecked(GlobalSettings.getInstance(this).isCountdownOnStartEnabled());
    	
    	TextView preview = (TextView)findViewById(R.id.voice_modus_preview);
    	// The voice and heart rate labels are set again in onResume, which also covers changes
    	// made in their sub-screens.
    	if(GlobalSettings.getInstance(getApplicationContext()).getVoiceFeedbackSettings().isEnabled())
    	{
    		preview.setText(getResources().getString(R.string.settings_voice_modus_on));
    	}
    	else
    	{
    		preview.setText(getResources().getString(R.string.settings_voice_modus_off));
    	}
    	
    	preview = (TextView)findViewById(R.id.heart_rate_preview);
    	if(GlobalSettings.getInstance(getApplicationContext()).getHeartRateSettings().isEnabled())
    	{
    		preview.setText(getResources().getString(R.string.settings_heart_rate_on));
    	}
    	else
    	{
    		preview.setText(getResources().getString(R.string.settings_heart_rate_off));
    	}
    }
    
    /**
     * Both the row container and its checkbox get this listener, so a tap on either one reaches
     * onClick. There the row ids toggle the checkbox and fall through to the code that stores its
     * state.
     */
    private void setTouchEvents() {
    	findViewById(R.id.sport_type).setOnClickListener(this);
    	findViewById(R.id.unit_system).setOnClickListener(this);
    	findViewById(R.id.voice_modus).setOnClickListener(this);
    	findViewById(R.id.heart_rate).setOnClickListener(this);
    	
    	findViewById(R.id.online).setOnClickListener(this);
    	findViewById(R.id.online_back).setOnClickListener(this);
    	findViewById(R.id.altitude_service).setOnClickListener(this);   	
    	
    	findViewById(R.id.auto_upload).setOnClickListener(this);
    	findViewById(R.id.auto_upload_back).setOnClickListener(this);
    	
    	findViewById(R.id.linearlayout_countdown).setOnClickListener(this);
    	findViewById(R.id.checkbox_countdown).setOnClickListener(this);
    	
		findViewById(R.id.llGeoTaggingPause).setOnClickListener(this);
    	findViewById(R.id.chkGeoTaggingPause).setOnClickListener(this);
    	
    	findViewById(R.id.llGeoTaggingNotice).setOnClickListener(this);
    	findViewById(R.id.chkGeoTaggingNotice).setOnClickListener(this);
    	
    	findViewById(R.id.user_data).setOnClickListener(this);
    	
    	findViewById(R.id.socialnetworkaccounts).setOnClickListener(this);
    	
    	findViewById(R.id.help).setOnClickListener(this);
    	findViewById(R.id.about).setOnClickListener(this);
    	findViewById(R.id.promocode).setOnClickListener(this);
    	findViewById(R.id.logout).setOnClickListener(this);
    	findViewById(R.id.exit).setOnClickListener(this);
    	
    	// The pro ad image is looked up with a null check because the layout may not contain it.
    	// onResume checks for it the same way.
    	ImageView imgProAppAd = (ImageView)findViewById(R.id.img_pro_app_ad);
    	if(imgProAppAd!=null)
    		imgProAppAd.setOnClickListener(this);
    	
    }
    
    /**
     * Runs on first show and on every return from a sub-screen, so it rereads every displayed
     * setting. First it points SessionManager at the data file of the current user id.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	long userId = GlobalSettings.getInstance(this).getUserId();
		SessionManager.getInstance().switchDataFile((int)userId, this);
    	
		//hide ad for pro version
		View v = findViewById(R.id.img_pro_app_ad);
		if (v!=null)
			v.setVisibility(DradatroUtils.getVisibility(!GlobalSettings.getInstance(this).isNoAdsFeatureAvailable()));
		
		// In the pro version the promo code row and its divider line are removed from the layout
		// with GONE.
		if(GlobalSettings.isProVersion())
		{
			findViewById(R.id.promocode).setVisibility(View.GONE);
			findViewById(R.id.promocode_line).setVisibility(View.GONE);
		}
    	
    	TextView preview = (TextView)findViewById(R.id.logout_text);
    	// The same row serves as logout or login, depending on the login state. The onClick logout
    	// case handles both.
    	if(GlobalSettings.getInstance(this).isUserLoggedIn())
    		preview.setText(getResources().getString(R.string.settings_logout));
    	else preview.setText(getResources().getString(R.string.settings_login));
    	
		preview = (TextView)findViewById(R.id.sport_type_preview);
		// -1 shows the ask string, mirroring sportTypeListListener.
		if(GlobalSettings.getInstance(this).getDefaultSportType() == -1)
		{
			preview.setText(getString(R.string.ask));
		}
		else
		{
			preview.setText(SportType.toString(this, GlobalSettings.getInstance(this).getDefaultSportType()));
		}
    	
    	TextView altitudeServicePreview = (TextView)findViewById(R.id.altitude_service_preview);
    	if (GlobalSettings.getInstance(this).isUseOnlineAltitudeService()) {
    		altitudeServicePreview.setText(getResources().getString(R.string.online));
    	} else {
    		altitudeServicePreview.setText(getResources().getString(R.string.gps));
    	}
    	// This overrides the label set just above. In offline mode the altitude service is forced
    	// to GPS and the value is saved, so an earlier online choice is undone on the next resume.
    	if (!GlobalSettings.getInstance(this).isOnlineModus()) {
    		TextView preview2 = (TextView)findViewById(R.id.altitude_service_preview);
    		preview2.setText(getResources().getString(R.string.gps));
	    	GlobalSettings.getInstance(this).setAltitudeService(GlobalSettings.ALTITUDE_SERVICE_GPS);
	    	
    	}
    	
    	preview = (TextView)findViewById(R.id.unit_system_preview);
    	// The constants map to index 0 (metric) and index 1 (English) of settings_unit_systems,
    	// the same order the unit dialog in onClick uses. Any other stored value leaves the label
    	// unchanged.
    	switch (GlobalSettings.getInstance(this).getUnitSystem()) {
    	case GlobalSettings.UNIT_SYSTEM_METRIC:
    		preview.setText(getResources().getStringArray(R.array.settings_unit_systems)[0]);
    		break;
    	case GlobalSettings.UNIT_SYSTEM_ENGLISH:
    		preview.setText(getResources().getStringArray(R.array.settings_unit_systems)[1]);
    		break;
    	}
    	
    	preview = (TextView)findViewById(R.id.voice_modus_preview);
    	if(GlobalSettings.getInstance(getApplicationContext()).getVoiceFeedbackSettings().isEnabled())
    	{
    		preview.setText(getResources().getString(R.string.settings_voice_modus_on));
    	}
    	else
    	{
    		preview.setText(getResources().getString(R.string.settings_voice_modus_off));
    	}
    	
    	preview = (TextView)findViewById(R.id.heart_rate_preview);
    	if(GlobalSettings.getInstance(getApplicationContext()).getHeartRateSettings().isEnabled())
    	{
    		preview.setText(getResources().getString(R.string.settings_heart_rate_on));
    	}
    	else
    	{
    		preview.setText(getResources().getString(R.string.settings_heart_rate_off));
    	}
    	
    	CheckBox chkGeoTaggingPause = (CheckBox)findViewById(R.id.chkGeoTaggingPause);
    	chkGeoTaggingPause.setChecked(GlobalSettings.getInstance(this).isGeoTaggingPause());
    	
    	CheckBox chkGeoTaggingNotice = (CheckBox)findViewById(R.id.chkGeoTaggingNotice);
    	chkGeoTaggingNotice.setChecked(GlobalSettings.getInstance(this).isGeoTaggingNotice());
    	
    	// Reached only if the screen resumes after the exit button set the flag. The flag is
    	// cleared first, so the Login redirect fires once.
    	if (mExit) {
    		mExit = false;
    		Intent intent = new Intent(Settings.this, Login.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
    	}

    }
    
	/**
	 * Handles only the first press of back; held repeats with a repeat count above 0 go to super.
	 * When no session is running it stops the sensor and session trackers. In every case it starts
	 * the home screen and returns false without calling super.onKeyDown.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getRepeatCount() == 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (!GlobalSettings.getInstance(this).isSessionRunning()) {
					stopService(new Intent(this, SensorTracker.class));
					stopService(new Intent(this, SessionTracker.class));
				}
				Intent i= new Intent();
				i.setAction(Intent.ACTION_MAIN);
				i.addCategory(Intent.CATEGORY_HOME);
				startActivity(i);
				return false;
			default:
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
    
    /**
     * Single dispatcher for every view wired in setTouchEvents. map collects the one parameter
     * sent with some Flurry events. The dialog listeners build their own map because they run
     * later.
     */
    public void onClick(View v) {
    	HashMap<String,String> map = new HashMap<String, String>();
    	switch(v.getId()) {
    	
    	case R.id.img_pro_app_ad:
			// Opens the fixed market URI through DradatroUtils.openUrlNoError, then logs the ad
			// tap.
			DradatroUtils.openUrlNoError(this, "market://details?id=com.dradatro.android.pro");
			FlurryAgent.onEvent("Settings_Pro_Ad");
			break;
    	case R.id.sport_type:
    	
			// The choice is handled asynchronously by sportTypeListListener, not here.
			android.app.Dialog alert = SportType.buildGpsSportTypesSettingsDialog(this, null, sportTypeListListener);
			alert.show();
			break;
    	case R.id.unit_system:
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    // Item 0 gives metric and any other item gives English. The preview label uses the
		    // same array indexed by item, so for example item 1 displays entry 1 and stores
		    // UNIT_SYSTEM_ENGLISH.
		    builder.setItems(getResources().getStringArray(R.array.settings_unit_systems), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {
		    		int unitSystem;
		    		if (item == 0) {
		    			unitSystem = GlobalSettings.UNIT_SYSTEM_METRIC;
		    		} else {
		    			unitSystem = GlobalSettings.UNIT_SYSTEM_ENGLISH;
		    		}
		    		dialog.dismiss();
		    		GlobalSettings.getInstance(Settings.this).setUnitSystem(unitSystem);
			    	TextView preview = (TextView)findViewById(R.id.unit_system_preview);
			    	preview.setText(getResources().getStringArray(R.array.settings_unit_systems)[item]);
			    	
			    	HashMap<String,String> map = new HashMap<String, String>();
			    	
				    // The event label comes from reading the stored value back rather than from
				    // the local unitSystem.
				    if (GlobalSettings.getInstance(Settings.this).getUnitSystem()==GlobalSettings.UNIT_SYSTEM_METRIC) {
				    	map.put("Settings_Unitsystem", "Metric");
				    	FlurryAgent.onEvent("Settings_Unitsystem", map);
				    } else {
				    	map.put("Settings_Unitsystem", "English");
				    	FlurryAgent.onEvent("Settings_Unitsystem", map);
				    }
		    	}
		    });
		    builder.show();
    		break;
    	// the row toggles its checkbox and falls through to store the new state
    	case R.id.online_back:
    		CheckBox checkBox = (CheckBox)findViewById(R.id.online);
    		checkBox.setChecked(!checkBox.isChecked());
    	// When the checkbox itself is tapped, Android has already toggled it, so this code only
    	// reads its state. Reached through fall-through from the row, it reads the state toggled
    	// just above.
    	case R.id.online:
    		checkBox = (CheckBox)findViewById(R.id.online);
    		GlobalSettings.getInstance(this).setOnlineModus(checkBox.isChecked());
    		if (GlobalSettings.getInstance(this).isOnlineModus()) {
    			map.put("Settings_OnlineMode", "true");
    			FlurryAgent.onEvent("Settings_OnlineMode", map);
    		} else {
    			map.put("Settings_OnlineMode", "false");
    			FlurryAgent.onEvent("Settings_OnlineMode", map);
    		}
    		// Turning online mode on also switches the altitude service to online, and turning it
    		// off forces GPS. Both the preview label and the stored value follow the toggle.
    		if (!GlobalSettings.getInstance(this).isOnlineModus()) {
	    		TextView preview = (TextView)findViewById(R.id.altitude_service_preview);
	    		preview.setText(getResources().getString(R.string.gps));
	    		GlobalSettings.getInstance(this).setAltitudeService(GlobalSettings.ALTITUDE_SERVICE_GPS);
    		} else {
    			TextView preview = (TextView)findViewById(R.id.altitude_service_preview);
	    		preview.setText(getResources().getString(R.string.online));
	    		GlobalSettings.getInstance(this).setAltitudeService(GlobalSettings.ALTITUDE_SERVICE_ONLINE);
    		}
    		break;
    	// Item 0 gives GPS and any other item gives online. Online can be chosen even while
    	// offline mode is set, but onResume resets it to GPS on the next resume.
    	case R.id.altitude_service:
    		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		    builder2.setItems(getResources().getStringArray(R.array.settings_altitude_service), new DialogInterface.OnClickListener() {
		    	public void onClick(DialogInterface dialog, int item) {
		    		int altitudeService;
		    		if (item == 0) {
		    			altitudeService = GlobalSettings.ALTITUDE_SERVICE_GPS;
		    		} else {
		    			altitudeService = GlobalSettings.ALTITUDE_SERVICE_ONLINE;
		    		}
		    		dialog.dismiss();
		    		GlobalSettings.getInstance(Settings.this).setAltitudeService(altitudeService);
			    	TextView preview = (TextView)findViewById(R.id.altitude_service_preview);
			    	preview.setText(getResources().getStringArray(R.array.settings_altitude_service)[item]);
			    	
			    	HashMap<String,String> map = new HashMap<String, String>();
				    if (GlobalSettings.getInstance(Settings.this).isUseOnlineAltitudeService()) {
				    	map.put("Settings_UseOnlineAltitudeService", "true");
				    	FlurryAgent.onEvent("Settings_UseOnlineAltitudeService", map);
				    } else {
				    	map.put("Settings_UseOnlineAltitudeService", "false");
				    	FlurryAgent.onEvent("Settings_UseOnlineAltitudeService", map);
				    }
		    	}
		    });
		    builder2.show();
    		break;
    	// The same toggle-then-store fall-through as the online row, with an auto upload event
    	// logged with true or false.
    	case R.id.auto_upload_back:
    		checkBox = (CheckBox)findViewById(R.id.auto_upload);
    		checkBox.setChecked(!checkBox.isChecked());
    	case R.id.auto_upload:
    		checkBox = (CheckBox)findViewById(R.id.auto_upload);
    		GlobalSettings.getInstance(this).setAutoUpload(checkBox.isChecked());
    		if (GlobalSettings.getInstance(this).isAutoUpload()) {
    			map.put("Settings_Autoupload", "true");
    			FlurryAgent.onEvent("Settings_Autoupload", map);
    		} else {
    			map.put("Settings_Autoupload", "false");
    			FlurryAgent.onEvent("Settings_Autoupload", map);
    		}
    		break;
    	// The countdown and the two geotagging toggles below use the same fall-through, but they
    	// store their state without logging events.
    	case R.id.linearlayout_countdown:
    		checkBox = (CheckBox)findViewById(R.id.checkbox_countdown);
    		checkBox.setChecked(!checkBox.isChecked());
    	case R.id.checkbox_countdown:
    		checkBox = (CheckBox)findViewById(R.id.checkbox_countdown);
    		GlobalSettings.getInstance(this).setCountdownOnStart(checkBox.isChecked());
    		break;
    	// The voice and heart rate sub-screens use request code 0, which onActivityResult ignores.
    	// Their labels are refreshed by onResume when the screen returns.
    	case R.id.voice_modus:
    		Intent voiceModusIntent = new Intent(this, SettingsVoiceFeedback.class);
    		startActivityForResult(voiceModusIntent, 0);
    		break;
    	case R.id.heart_rate:
    		Intent heartRateIntent = new Intent(this, SettingsHeartRate.class);
    		startActivityForResult(heartRateIntent, 0);
    		break;
    	case R.id.llGeoTaggingPause:
    		checkBox = (CheckBox) findViewById(R.id.chkGeoTaggingPause);
    		checkBox.setChecked(!checkBox.isChecked());
    	case R.id.chkGeoTaggingPause:
    		checkBox = (CheckBox) findViewById(R.id.chkGeoTaggingPause);
    		GlobalSettings.getInstance(this).setGeoTaggingPause(checkBox.isChecked());
    		break;
    	case R.id.llGeoTaggingNotice:
    		checkBox = (CheckBox) findViewById(R.id.chkGeoTaggingNotice);
    		checkBox.setChecked(!checkBox.isChecked());
    	case R.id.chkGeoTaggingNotice:
    		checkBox = (CheckBox) findViewById(R.id.chkGeoTaggingNotice);
    		GlobalSettings.getInstance(this).setGeoTaggingNotice(checkBox.isChecked());
    		break;
    	// Request code 1 makes onActivityResult upload the stored user data on return. Without a
    	// login, a message dialog with a plain OK button is shown instead.
    	case R.id.user_data:
			if (GlobalSettings.getInstance(this).isUserLoggedIn())
			{
				Intent userDataIntent = new Intent(this, SettingsUserData.class);
				startActivityForResult(userDataIntent, 1);
			}
			else
			{
				(new AlertDialog.Builder(this)).setMessage(getString(R.string.not_logged_in)).setPositiveButton(getString(R.string.ok), null).show();
			}
    		break;
    	case R.id.socialnetworkaccounts:
    		if (GlobalSettings.getInstance(this).isUserLoggedIn())
			{
    			Intent accountsIntent = new Intent(this, SettingsSocialNetworkAccounts.class);
				// Request code 2 has no case in onActivityResult.
				startActivityForResult(accountsIntent, 2);
			}
			else
			{
				(new AlertDialog.Builder(this)).setMessage(getString(R.string.not_logged_in)).setPositiveButton(getString(R.string.ok), null).show();
			}
    		break;
    	case R.id.help:
    		Intent helpIntent = new Intent(this, Help.class);
    		startActivityForResult(helpIntent, 0);
    		
    		break;
    	case R.id.about:
    		Intent aboutIntent = new Intent(this, About.class);
    		startActivityForResult(aboutIntent, 0);
    		break;
    	case R.id.promocode:
    		Intent promocodeIntent = new Intent(this, PromoCode.class);
    		// Started without a request code, so no result comes back.
    		startActivity(promocodeIntent);
    		break;
    	// The same sequence handles both login and logout; only the event name depends on the
    	// current state. It detaches the user's data file (id -1), stops the sensor tracker,
    	// resets the stored user, clears the credentials, closes the database and the Facebook
    	// session, and then opens Login on top of a cleared stack.
    	case R.id.logout:
    		if(GlobalSettings.getInstance(this).isUserLoggedIn())
        		FlurryAgent.onEvent("Settings_Logout");
        	else FlurryAgent.onEvent("Settings_Login");
    		
    		SessionManager.getInstance().switchDataFile(-1, this);
			stopService(new Intent(getApplicationContext(), SensorTracker.class));
    		GlobalSettings.getInstance(this).resetUser();
    		((DradatroApplication)getApplication()).setLoginCredentials(null);
    		SessionManager.getInstance().closeDatabaseFile();
    		
    		//logout from facebook
    		((DradatroApplication)getApplication()).getFacebook(this).clearSession(this);
			
			Intent intent = new Intent(getApplicationContext(), Login.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
    		break;
    	case R.id.exit:

    		FlurryAgent.onEvent("Settings_Exit");
    		
    		// Set before the process is killed. If the screen resumes first, onResume uses it to
    		// restart at Login.
    		mExit = true;
    		
    		try {
        		
        		// Every exception thrown while stopping the three tracker services is caught and
        		// ignored, so the database is still closed and the exit continues.
        		stopService(new Intent(this, SessionTracker.class));
        		stopService(new Intent(this, SensorTracker.class));
        		stopService(new Intent(this, VoiceTracker.class));
        		
        		
        	} catch (Exception e) {}
        	
        	SessionManager.getInstance().closeDatabaseFile();
        	

			

            Intent i= new Intent();
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_HOME);
            startActivity(i);
            
            // This kills the app's own process. The break below is only reached if this call
            // returns.
            android.os.Process.killProcess(android.os.Process.myPid());
    		break;
    	}
    }
    
    @Override
    protected void onPause() {
    	// Only calls super; settings are saved at the moment each one changes, not here.
    	super.onPause();
    }
    
	@Override
    public void onStart()
    {
       super.onStart();
       // Opens a Flurry session for the visible period. onStop closes it, so the events logged in
       // between belong to that session.
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }
	
    @Override
    public void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }
    

}
