package com.dradatro.android.screens;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.SportType;
import com.dradatro.android.data.User;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.util.ComputationUtil;
import com.dradatro.util.StringUtil;
import com.dradatro.util.UnitConverter;

import java.util.Calendar;

/**
 * The ManualSession class.
 * <p>
 * This class implements an activity for manually creating a session.
 * </p>
 * 
 */
public class ManualSession extends Activity implements View.OnClickListener
{
	/**
	 * Upper limit for the distance field, checked against the value as typed, before any unit
	 * conversion in save().
	 */
	private static final float MAX_M = 200000f;
	/**
	 * 24 hours in milliseconds (24 × 60 × 60 × 1000); longer durations are rejected in save().
	 */
	private static final long MAX_DURATION = 86400000L;
	private static final int TOAST_DURATION = 2000;
	private static final int TIME_DIALOG_ID = 1;
	private static final int DATE_DIALOG_ID = 2;
	private long mStarttime;
	private int mDay, mMonth, mYear, mHour, mMinute;
	private int mSportType;
	/** Set once a start is picked in the date and time dialogs; onResume clears it with the start. */
	private boolean mStartPicked;
	private TextWatcher mDurationListener = new TextWatcher()
	{
		// Every edit of the distance, hours, minutes or seconds recalculates calories. Until a start
		// is picked in the date and time dialogs, it also moves the start so the session ends now,
		// e.g. 30 minutes gives a start 1,800,000 ms ago; a picked start stays.
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
			updateCalories();
			if (!mStartPicked)
			{
				mStarttime = System.currentTimeMillis() - getDuration();
				updateStartTime();
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{}

		public void afterTextChanged(Editable s)
		{}
	};
	
	/**
	 * A listener for a onClick event of a sport type selection in a ListDialog.
	 */
	DialogInterface.OnClickListener sportTypeListListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			mSportType = SportType.getSportTypeByAllDialogChoice(ManualSession.this, which);
			dialog.dismiss();
			// A choice of 0 leaves the preview label as it was.
			if (mSportType != 0)
			{
				TextView tv = (TextView) findViewById(R.id.textview_activity_preview);
				tv.setText(SportType.toString(ManualSession.this, mSportType));
			}
			// The estimate depends on the sport type.
			updateCalories();
		}
	};
	
	/**
	 * A callback to be invoked when a date has been set
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		// Only stores the date; mStarttime is rebuilt from date and time together in onTimeSet,
		// which the time dialog opened here leads to.
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateStartTime();
			showDialog(TIME_DIALOG_ID);
		}
	};

	/**
	 * A callback to be invoked when a time has been set
	 */
	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			// store the time-picker result
			mHour = hourOfDay;
			mMinute = minute;

			mHour = hourOfDay;
			mMinute = minute;
			// Seconds and milliseconds are not set, so they keep the values of the current clock.
			// The month is zero-based in both DatePicker and Calendar, so it passes through
			// unchanged.
			Calendar c = Calendar.getInstance();
			c.set(Calendar.YEAR, mYear);
			c.set(Calendar.MONTH, mMonth);
			c.set(Calendar.DAY_OF_MONTH, mDay);
			c.set(Calendar.HOUR_OF_DAY, mHour);
			c.set(Calendar.MINUTE, mMinute);
			mStarttime = c.getTimeInMillis();
			mStartPicked = true;
			updateStartTime();
		}
	};

	/**
	 * The onCreate-method creates the activity.
	 * It is called in the class lifecycle and should not be called explicitly.
	 * 
	 * @param savedInstanceState Used for restoring the state when an instance is restored
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		
		// The form's views come from the manual_session layout added here, so this must run before
		// setTouchEvents looks them up.
		setLayout();
		setTouchEvents();
	}

	/**
	 * The setLayout-method creates the content for the main-wrapping-layout.
	 */
	private void setLayout()
	{
		LinearLayout ll = (LinearLayout)findViewById(R.id.top_content);
		ll.addView(new LogoImage(this));

		// hide menu bar
		LinearLayout llMainContent = (LinearLayout)findViewById(R.id.bottom_content);
		llMainContent.setVisibility(LinearLayout.GONE);

		FrameLayout fl = (FrameLayout)findViewById(R.id.main_content);
		fl.setPadding(0, 0, 0, 0);
		
		View newChildView = RelativeLayout.inflate(this, R.layout.manual_session, null);
		fl.addView(newChildView);
	}
	
	/**
	 * The setTouchEvents-method handles the OnClick-events for the buttons and input-fields.
	 */
	private void setTouchEvents()
	{
		findViewById(R.id.linearlayout_activity).setOnClickListener(this);
		findViewById(R.id.linearlayout_time).setOnClickListener(this);
		findViewById(R.id.button_save).setOnClickListener(this);
		((EditText)findViewById(R.id.edittext_distance)).addTextChangedListener(mDurationListener);
		((EditText)findViewById(R.id.edittext_duration_h)).addTextChangedListener(mDurationListener);
		((EditText)findViewById(R.id.edittext_duration_m)).addTextChangedListener(mDurationListener);
		((EditText)findViewById(R.id.edittext_duration_s)).addTextChangedListener(mDurationListener);
	}
	
	/**
	 * Returns the duration (in milliseconds) which is filled in the hours-, mins- and secondsfields. 
	 * @return the duration (in milliseconds)
	 */
	private long getDuration()
	{
		// Each field is parsed on its own, and an empty or non-numeric field counts as 0. Fields
		// may exceed their natural range: 1 h, 90 min, 0 s gives 3,600,000 + 5,400,000 = 9,000,000
		// ms.
		long duration = 0L;
		try {
			duration += Long.parseLong(((EditText)findViewById(R.id.edittext_duration_h)).getText().toString()) * 60L * 60L * 1000L;
		} catch (Exception e) {
		}
		try {
			duration += Long.parseLong(((EditText)findViewById(R.id.edittext_duration_m)).getText().toString()) * 60L * 1000L;
		} catch (Exception e) {
		}
		try {
			duration += Long.parseLong(((EditText)findViewById(R.id.edittext_duration_s)).getText().toString()) * 1000L;
		} catch (Exception e) {
		}
		
		return duration;
	}
	
	/**
	 * A method which reads distance and duration and updates the calories
	 * appropriately
	 */
	private void updateCalories()
	{
		// retrieve the distance
		float distance = 0f;
		// An empty or non-numeric distance counts as 0 for the calorie estimate.
		try
		{
			distance = Float.parseFloat(((EditText) findViewById(R.id.edittext_distance)).getText().toString());
		}
		catch (Exception e)
		{
		}
		distance = GlobalSettings.getInstance(this).getUnitSystem() == GlobalSettings.UNIT_SYSTEM_ENGLISH ? UnitConverter.convert(distance, UnitConverter.MILE, UnitConverter.METER) : distance;
		
		// retrieve the duration (in millis)
		long duration = getDuration();
		
		// retrieve user data
		boolean gender = true;
		// Without stored user data, gender "M" and a weight of 75 are assumed.
		float weight = 75;
		User userData = GlobalSettings.getInstance(this).getUserData();
		if (userData != null) {
			gender = userData.getGender().equals("M");
			weight = userData.getWeight();
		}
		
		// compute average speed
		final float avgSpeed = ( 3.6f * distance ) / ( duration/1000 );
		
		// compute
		int calories = ComputationUtil.computeCalories(avgSpeed, duration, weight, mSportType, gender);
		
		((EditText)findViewById(R.id.edittext_calories)).setText(String.valueOf(calories));
	}

	/**
	 * The onResume-method is called in the Activity-lifecycle.
	 * Default initialization is done, i.e. the local variables are filled with default data etc.
	 */
	@Override
	protected void onResume()
	{
		// Runs on every resume, not only the first, so start time, date and time fields and sport
		// type are reset to now and to the stored default each time, dropping earlier choices.
		super.onResume();
		
		// init with default data
		mStarttime = System.currentTimeMillis();
		mStartPicked = false;
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mStarttime);
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mHour = c.get(Calendar.HOUR_OF_DAY);
		mMinute = c.get(Calendar.MINUTE);
		updateStartTime();
		
		TextView tv = (TextView) findViewById(R.id.textview_activity_preview);
		mSportType = GlobalSettings.getInstance(this).getDefaultSportType();
		// When the settings hold -1, sport type 1 is used.
		if (mSportType == -1)
			mSportType = 1;
		tv.setText(SportType.toString(this, mSportType));
		
		((TextView)findViewById(R.id.textview_distance_unit)).setText(GlobalSettings.getInstance(this).getUnitSystem() == GlobalSettings.UNIT_SYSTEM_ENGLISH ? getString(R.string.miles_short) : StringUtil.getLocalizedSmallDistanceUnit(this));
	}
	
	/**
	 * Callback method for the Activity-lifecycle
	 */
	@Override
	protected void onPause()
	{		
		super.onPause();
	}

	/**
	 * onStart() callback
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	/**
	 * onStop() callback
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	/**
	 * A callback for all onClick-events in this activity.
	 * 
	 * @param v The View which invoked this method
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.button_save:
				save();
				break;
			case R.id.linearlayout_activity:
				SportType.buildAllSportTypesDialog(this, null, sportTypeListListener).show();
				break;
			case R.id.linearlayout_time:
				// Only the date dialog is opened here; the time dialog follows from its callback.
				showDialog(DATE_DIALOG_ID);
				break;
		}
	}
	
	/**
	 * The save-method checks the input data for completeness and correctness
	 * and starts the {@link AdditionalInfo} activity if the data is valid.
	 */
	private void save()
	{
		// durations
		long duration = getDuration();
		
		// distance
		float distance = 0f;
		try
		{
			distance = Float.parseFloat(((EditText) findViewById(R.id.edittext_distance)).getText().toString());
		}
		catch (Exception e)
		{
		}
		
		// Checks run in this order and stop at the first failure, which shows a toast and focuses
		// the field concerned. A distance of 0, also what an empty field gives, passes.
		if (distance > MAX_M || distance < 0f) {
			Toast.makeText(this, getString(R.string.manualsession_max_distance), TOAST_DURATION).show();
			findViewById(R.id.edittext_distance).requestFocus();
		} else if (duration > MAX_DURATION) {
			Toast.makeText(this, getString(R.string.manualsession_max_duration), TOAST_DURATION).show();
			findViewById(R.id.edittext_duration_h).requestFocus();
		} else if (duration <= 0) {
			Toast.makeText(this, getString(R.string.manualsession_provide_info), TOAST_DURATION).show();
			findViewById(R.id.edittext_duration_h).requestFocus();			
		} else {
			// calories
			int calories = 0;
			try
			{
				// Calories that cannot be parsed are saved as 0.
				calories = Integer.parseInt(((EditText) findViewById(R.id.edittext_calories)).getText().toString());
			}
			catch (Exception e)
			{
			}
			
			// create the session
			Session session = new Session(mSportType);
			session.setType(Session.MANUAL);
			// Distance is converted only for unit system 2; otherwise the entered value is stored
			// as it is.
			switch (GlobalSettings.getInstance(this).getUnitSystem())
			{
				case GlobalSettings.UNIT_SYSTEM_ENGLISH:
					session.setDistance(UnitConverter.convert(distance, UnitConverter.MILE, UnitConverter.METER));
					break;
				default:
					session.setDistance(distance);
					break;
			}
			session.setStartTime(mStarttime);
			// The session spans exactly the entered duration, starting at mStarttime.
			session.setEndTime(mStarttime + duration);
			session.setCalories(calories);
			SessionManager.getInstance().addSession(session);
			// after the save, the new sessionId is stored to add some additional info
			GlobalSettings.getInstance(this).setSessionId(session.getId());
			// show the additional info activity for this session
			startActivity(new Intent(this, AdditionalInfo.class));
			// Closes the form so going back from AdditionalInfo does not return to it.
			finish();
		}
	}

	/**
	 * Creates the input dialogs for date- and time-choosing.
	 * 
	 * @param id An id which specifies the dialog to be opened
	 * @return The dialog specifyed by the id
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called once per id by showDialog; the dialog is then reused, and onPrepareDialog
		// refreshes its values before each show.
		final Dialog dialog;
		switch (id)
		{
		// creates a time picker to choose the time
			case TIME_DIALOG_ID:
				// false selects a 12-hour time picker.
				dialog = new TimePickerDialog(this, mTimeSetListener, mHour, mMinute, false);
				break;
			// creates a date picker to choose the date
			case DATE_DIALOG_ID:
				dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
				break;
			default:
				dialog = null;
		}
		return dialog;
	}

	/**
	 * Prepares the single dialogs for date- and time-choosing.
	 * 
	 * @param id An id which specifies the dialog to be opened
	 * @param dialog The dialog specifyed by the id
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		// Loads the current fields into the reused dialog, so it opens on the latest start date
		// and time.
		switch (id)
		{
			case TIME_DIALOG_ID:
				((TimePickerDialog) dialog).updateTime(mHour, mMinute);
				break;
			case DATE_DIALOG_ID:
				((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
				break;
		}
	}
	
	/**
	 * Updates the little field which displays the start time
	 */
	private void updateStartTime()
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(mStarttime);
		((TextView) findViewById(R.id.textview_time_preview)).setText(StringUtil.calendarToDateTimeString(c));
	}
}
