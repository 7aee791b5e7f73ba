/*
 * Edits extra details of the current session: pulse values, a note, three four-choice groups and a
 * temperature. onResume finds the session by the id kept in GlobalSettings, fills the fields and
 * sets mTempUnit. save reads that unit when it builds its range messages. save checks and converts
 * the input, writes it back through SessionManager, then picks one of three paths. It can open
 * UploadSession with the autoupload extra, ask the user in a dialog, or send the extra info
 * through WebService with this activity as the ProgressListener. Of the listener callbacks, only
 * onError does anything.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.net.ws.ProgressListener;
import com.dradatro.net.ws.WebService;
import com.dradatro.util.UnitConverter;

public class AdditionalInfo extends Activity implements View.OnClickListener, ProgressListener
{
	/**
	 * Pulse limits apply only to non-zero values, because 0 means the pulse was not entered.
	 */
	private final static int MAX_PULSE = 249;
	private final static int MIN_PULSE = 50;
	/**
	 * The Fahrenheit limits are the Celsius limits converted: 60 °C = 60 × 9/5 + 32 = 140 °F, and
	 * -60 °C = -76 °F.
	 */
	private final static int MAX_TEMP_C = 60;
	private final static int MIN_TEMP_C = -60;
	private final static int MAX_TEMP_F = 140;
	private final static int MIN_TEMP_F = -76;
	private final static int TOAST_DURATION = 2000;

	/**
	 * Set in onResume and used by save in its temperature range message; it stays empty if the
	 * unit system is neither metric nor English.
	 */
	private String mTempUnit = "";

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		setLayout();
		setTouchEvents();
	}
	
    private void setLayout()
    {
        LinearLayout topContent = (LinearLayout) findViewById(R.id.top_content);
        topContent.addView(new LogoImage(this));
        
        LinearLayout bottomContent = (LinearLayout) findViewById(R.id.bottom_content);
        // The bottom menu is hidden and the padding removed, so the form takes the whole content
        // area.
        bottomContent.setVisibility(View.GONE);
     
        FrameLayout mainContent = (FrameLayout) findViewById(R.id.main_content);
        mainContent.setPadding(0, 0, 0, 0);
        mainContent.addView(RelativeLayout.inflate(this, R.layout.additional_info, null));
    }
    
    private void setTouchEvents()
    {
        findViewById(R.id.radiogroup_feeling).setOnClickListener(this);
        findViewById(R.id.radiogroup_surface).setOnClickListener(this);
        findViewById(R.id.radiogroup_weather).setOnClickListener(this);
        // In onClick, only button_save leads to any action.
        findViewById(R.id.button_save).setOnClickListener(this);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// A session with the stored id must exist; the result is used without a null check.
		Session session = SessionManager.getInstance().getSessionById(GlobalSettings.getInstance(this).getSessionId());

		// Set session properties
		if(session.getAvgPulse() != 0)
			((EditText) findViewById(R.id.edittext_avg_pulse)).setText(Integer.toString(session.getAvgPulse()));
		if(session.getMaxPulse() != 0)
			((EditText) findViewById(R.id.edittext_max_pulse)).setText(Integer.toString(session.getMaxPulse()));
		if(session.getNote().length() != 0)
		((EditText) findViewById(R.id.edittext_note)).setText(session.getNote());
		
		// Ids 1 to 4 map to the four radio buttons; any other value leaves the group as the layout
		// defines it.
		switch(session.getFeelingId())
		{
			case 1:
				((RadioButton) findViewById(R.id.radiobutton_feeling_1)).setChecked(true);
				break;
			case 2:
				((RadioButton) findViewById(R.id.radiobutton_feeling_2)).setChecked(true);
				break;
			case 3:
				((RadioButton) findViewById(R.id.radiobutton_feeling_3)).setChecked(true);
				break;
			case 4:
				((RadioButton) findViewById(R.id.radiobutton_feeling_4)).setChecked(true);
				break;
		}
		
		switch(session.getSurfaceId())
		{
			case 1:
				((RadioButton) findViewById(R.id.radiobutton_surface_1)).setChecked(true);
				break;
			case 2:
				((RadioButton) findViewById(R.id.radiobutton_surface_2)).setChecked(true);
				break;
			case 3:
				((RadioButton) findViewById(R.id.radiobutton_surface_3)).setChecked(true);
				break;
			case 4:
				((RadioButton) findViewById(R.id.radiobutton_surface_4)).setChecked(true);
				break;
		}
		
		switch(session.getWeatherId())
		{
			case 1:
				((RadioButton) findViewById(R.id.radiobutton_weather_1)).setChecked(true);
				break;
			case 2:
				((RadioButton) findViewById(R.id.radiobutton_weather_2)).setChecked(true);
				break;
			case 3:
				((RadioButton) findViewById(R.id.radiobutton_weather_3)).setChecked(true);
				break;
			case 4:
				((RadioButton) findViewById(R.id.radiobutton_weather_4)).setChecked(true);
				break;
		}
		
		// NaN marks a missing temperature. The value is stored in Celsius and converted for
		// display, so a stored 20 shows as 68.0 under the English unit system.
		if(!Float.isNaN(session.getTemperature()))
		{
			switch(GlobalSettings.getInstance(this).getUnitSystem())
			{
				case GlobalSettings.UNIT_SYSTEM_ENGLISH:
					// Stored in Celsius, shown in Fahrenheit
					((EditText) findViewById(R.id.edittext_temperature)).setText(Float.toString(UnitConverter.convert(session.getTemperature(), UnitConverter.CELSIUS, UnitConverter.FAHRENHEIT)));
					break;
				default:
					((EditText) findViewById(R.id.edittext_temperature)).setText(Float.toString(session.getTemperature()));
					break;
			}
		}
		else
			((EditText) findViewById(R.id.edittext_temperature)).setText("");
		
		// This label is also used in save, so onResume must run before the user can save.
		switch(GlobalSettings.getInstance(this).getUnitSystem())
		{
			case GlobalSettings.UNIT_SYSTEM_METRIC:
				mTempUnit = getString(R.string.celsius_short);
				break;
			case GlobalSettings.UNIT_SYSTEM_ENGLISH:
				mTempUnit = getString(R.string.fahrenheit_short);
				break;
		}
		((TextView) findViewById(R.id.textview_temperature_unit)).setText(mTempUnit);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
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
    
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.button_save:
				save();
				break;
		}
	}
	
	private void save()
	{
		// Get session properties
		int avgPulse = 0;
		int maxPulse = 0;
		String note;
		int feelingId;
		int surfaceId;
		int weatherId;
		float temperature = 0;

		// Retrieve the session properties from the input fields
		try { avgPulse = Integer.parseInt(((EditText) findViewById(R.id.edittext_avg_pulse)).getText().toString()); } catch(Exception e) {}
		
		// For example, 45 and 250 are rejected, while 0, 50 and 249 pass.
		if(avgPulse > MAX_PULSE || (avgPulse < MIN_PULSE && avgPulse != 0))
		{
			Toast.makeText(this, String.format(this.getString(R.string.additionalinfo_max_min_pulse), MIN_PULSE, MAX_PULSE), TOAST_DURATION).show();
			findViewById(R.id.edittext_avg_pulse).requestFocus();
			return;
		}
		
		try { maxPulse = Integer.parseInt(((EditText) findViewById(R.id.edittext_max_pulse)).getText().toString()); } catch(Exception e) {}
		
		if(maxPulse > MAX_PULSE || (maxPulse < MIN_PULSE && maxPulse != 0))
		{
			Toast.makeText(this, String.format(this.getString(R.string.additionalinfo_max_min_pulse), MIN_PULSE, MAX_PULSE), TOAST_DURATION).show();
			findViewById(R.id.edittext_max_pulse).requestFocus();
			return;
		}
		
		note = ((EditText) findViewById(R.id.edittext_note)).getText().toString();
		
		// getCheckedRadioButtonId returns -1 when nothing is checked; no case matches that, so -1
		// is stored as the feeling id. The same holds for surface and weather below.
		feelingId = ((RadioGroup) findViewById(R.id.radiogroup_feeling)).getCheckedRadioButtonId();
		switch(feelingId)
		{
			case R.id.radiobutton_feeling_1:
				feelingId = 1;
				break;
			case R.id.radiobutton_feeling_2:
				feelingId = 2;
				break;
			case R.id.radiobutton_feeling_3:
				feelingId = 3;
				break;
			case R.id.radiobutton_feeling_4:
				feelingId = 4;
				break;
		}
		
		surfaceId = ((RadioGroup) findViewById(R.id.radiogroup_surface)).getCheckedRadioButtonId();
		switch(surfaceId)
		{
			case R.id.radiobutton_surface_1:
				surfaceId = 1;
				break;
			case R.id.radiobutton_surface_2:
				surfaceId = 2;
				break;
			case R.id.radiobutton_surface_3:
				surfaceId = 3;
				break;
			case R.id.radiobutton_surface_4:
				surfaceId = 4;
				break;
		}
		
		weatherId = ((RadioGroup) findViewById(R.id.radiogroup_weather)).getCheckedRadioButtonId();
		switch(weatherId)
		{
			case R.id.radiobutton_weather_1:
				weatherId = 1;
				break;
			case R.id.radiobutton_weather_2:
				weatherId = 2;
				break;
			case R.id.radiobutton_weather_3:
				weatherId = 3;
				break;
			case R.id.radiobutton_weather_4:
				weatherId = 4;
				break;
		}
		
		// An empty field becomes NaN, the same marker onResume uses for a missing temperature.
		if(((EditText) findViewById(R.id.edittext_temperature)).getText().toString().length() == 0)
		{
			temperature = Float.NaN;
		}
		else
		{
			// Text that fails to parse counts as out of range, so the range message is shown.
			try { temperature = Float.parseFloat(((EditText) findViewById(R.id.edittext_temperature)).getText().toString()); } catch(Exception e) { temperature = Float.POSITIVE_INFINITY; }

			// The default branch applies the Celsius limits to metric and to any other unit
			// system. English input is checked in Fahrenheit and only then converted, so 100 °F
			// passes and is stored as about 37.8 °C.
			switch(GlobalSettings.getInstance(this).getUnitSystem())
			{
				default:
					if(temperature > MAX_TEMP_C || temperature < MIN_TEMP_C)
					{
						Toast.makeText(this, String.format(this.getString(R.string.additionalinfo_max_min_temperature), MIN_TEMP_C, mTempUnit, MAX_TEMP_C, mTempUnit), TOAST_DURATION).show();
						findViewById(R.id.edittext_temperature).requestFocus();
						return;
					}
					break;
				case GlobalSettings.UNIT_SYSTEM_ENGLISH:
					if(temperature > MAX_TEMP_F || temperature < MIN_TEMP_F)
					{
						Toast.makeText(this, String.format(this.getString(R.string.additionalinfo_max_min_temperature), MIN_TEMP_F, mTempUnit, MAX_TEMP_F, mTempUnit), TOAST_DURATION).show();
						findViewById(R.id.edittext_temperature).requestFocus();
						return;
					}
					
					// Entered in Fahrenheit, stored in Celsius
					temperature = UnitConverter.convert(temperature, UnitConverter.FAHRENHEIT, UnitConverter.CELSIUS);

					break;
			}
		}

		// Update the session properties
		Session session = SessionManager.getInstance().getSessionById(GlobalSettings.getInstance(this).getSessionId());
		
		session.setAvgPulse(avgPulse);
		session.setMaxPulse(maxPulse);
		session.setNote(note);
		session.setFeelingId(feelingId);
		session.setSurfaceId(surfaceId);
		session.setWeatherId(weatherId);
		session.setTemperature(temperature);
		
		SessionManager.getInstance().updateSession(session, false);
		
		// Auto-upload is used only when the session is not online, auto-upload is enabled and a
		// user is logged in. The form is replaced by the upload screen.
		if(!session.isOnline() && GlobalSettings.getInstance(this).isAutoUpload() && GlobalSettings.getInstance(this).isUserLoggedIn())
		{
			Intent intent = new Intent(this, UploadSession.class);
			intent.putExtra("autoupload", true);
			startActivity(intent);
			finish();
		}
		else if(!session.isOnline() && GlobalSettings.getInstance(this).isUserLoggedIn())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.manualsession_upload))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
			
							Intent intent = new Intent(AdditionalInfo.this, UploadSession.class);
							intent.putExtra("autoupload", true);
							startActivity(intent);
							finish();
						}
					}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
							finish();
							startActivity(new Intent(AdditionalInfo.this, HistoryDetails.class));
						}
					});
					
			AlertDialog alert = builder.create();
			alert.show();
			
		}
		else
		{
			// This branch is reached when the session is already online or no user is logged in.
			// Only a logged-in user sends the extra info, with this activity as both context and
			// listener. Otherwise HistoryDetails opens, and the activity finishes in both cases.
			if(GlobalSettings.getInstance(this).isUserLoggedIn())
				WebService.uploadAdditionalSessionInfo(session, this, this);
			else
				startActivity(new Intent(this, HistoryDetails.class));
			
			finish();
		}
	}

	
	/*
	 * Upload callbacks (ProgressListener)
	 */
	
	public void updateProgress(int progress)
	{
	}
	
	public void updateProgress(int progress, int max)
	{
	}
	
	public void updateStatusText(int status, String message)
	{
	}
	
	public void onSuccess(int status, String message)
	{
	}

	/**
	 * save calls finish right after handing the upload to WebService, so this callback only logs
	 * and touches no views.
	 */
	public void onError(int status, Exception ex, String message)
	{
		// An exception occurred while the data was transmitted to the server
		Log.e("dradatro", "Additional session info could not be transmitted: " + message);
	}
}
