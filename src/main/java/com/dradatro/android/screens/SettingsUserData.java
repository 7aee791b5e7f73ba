/*
 * Lets the user edit a profile (name, gender, country, birthday, height and weight) and stores it
 * through GlobalSettings. onResume switches the session data file to the current user, then
 * refreshScreen fills the widgets from the stored User, converting its values into the display
 * units chosen in the settings. Clicks go to onClick. The birthday row opens a date picker whose
 * callback, onDateSet, updates the birthday fields and the preview. Save runs onButtonSave, which
 * checks names, ranges and a minimum age before updateDataModel converts the inputs back and
 * stores them. The three birthday fields carry the chosen date between these steps.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.dradatro.android.data.User;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.util.DradatroUtils;
import com.dradatro.util.UnitConverter;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class SettingsUserData extends Activity implements View.OnClickListener, DatePickerDialog.OnDateSetListener
{
	/**
	 * Birthday as picked, with a 0-based month as Calendar and DatePickerDialog use; refreshScreen
	 * overwrites these from the stored User on each resume.
	 */
	private int m_birthdayDayOfMonth = 0;
	private int m_birthdayMonth = 1;
	private int m_birthdayYear = 1980;
	
	/**
	 * Aliases of the layout ids so that onClick can switch on them as case labels.
	 */
	private static final int ID_FIRST_NAME = R.id.first_name;
	private static final int ID_LAST_NAME = R.id.last_name;
	private static final int ID_GENDER_MALE = R.id.male;
	private static final int ID_GENDER_FEMALE = R.id.female;
	private static final int ID_BIRTHDAY = R.id.birthday;
	private static final int ID_WEIGHT = R.id.weight;
	private static final int ID_HEIGHT = R.id.height;
	private static final int ID_WEIGHT_KG = R.id.kg;
	private static final int ID_WEIGHT_LB = R.id.lb;
	private static final int ID_HEIGHT_CM = R.id.cm;
	private static final int ID_HEIGHT_FT = R.id.ft;
	private static final int ID_SAVE = R.id.save;
	private static final int ID_CANCLE = R.id.cancle;
	
	private Spinner mCountrySpinner;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);
		
		setLayout();
		setTouchEvents();
	}

	private void setLayout()
	{	
		LinearLayout topContent = (LinearLayout) findViewById(R.id.top_content);
		topContent.addView(new LogoImage(this));
		
		// The shared main layout's bottom bar is hidden, and this screen's form is inflated into
		// main_content with no padding.
		final LinearLayout bottomContent = (LinearLayout) findViewById(R.id.bottom_content);
		bottomContent.setVisibility(LinearLayout.GONE);
		
		final FrameLayout mainContent = (FrameLayout) findViewById(R.id.main_content);
		mainContent.setPadding(0, 0, 0, 0);
		mainContent.addView(RelativeLayout.inflate(this, R.layout.settings_user_data, null));
		
		((ImageView)findViewById(R.id.save)).setImageResource(R.drawable.ok);
		((ImageView)findViewById(R.id.cancle)).setImageResource(R.drawable.cancle);
		
		mCountrySpinner = (Spinner) this.findViewById(R.id.country_spinner);
		// Spinner positions index countries_long, while updateDataModel reads the code at the same
		// position from countries_short, so the two arrays must keep the same order and length.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.countries_long, R.layout.spinner);
		adapter.setDropDownViewResource(R.layout.spinner_item);
		
		mCountrySpinner.setAdapter(adapter);
	}

	private void setTouchEvents()
	{
		findViewById(ID_BIRTHDAY).setOnClickListener(this);
		findViewById(ID_CANCLE).setOnClickListener(this);
		findViewById(ID_SAVE).setOnClickListener(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// The data file is switched to the current user before refreshScreen runs, so each resume
		// shows that user's data.
		long userId = GlobalSettings.getInstance(this).getUserId();
		SessionManager.getInstance().switchDataFile((int)userId, this);
		
		refreshScreen();
	}

	private void refreshScreen() 
	{
		User userData = GlobalSettings.getInstance(this).getUserData();
		// With no stored user, a fresh User is shown, with its country taken from the device
		// locale.
		if(userData == null)
		{
			userData = new User();
			userData.setCountryCode(Locale.getDefault().getCountry());
		}
	
		RadioButton maleRB = ((RadioButton) findViewById(ID_GENDER_MALE));
		maleRB.setChecked(userData.getGender().equals("M"));
		
		RadioButton femaleRB = (RadioButton) findViewById(ID_GENDER_FEMALE);
		// Female is checked whenever male is not, so exactly one gender is on after a refresh.
		femaleRB.setChecked(!maleRB.isChecked());

		int countryPos = DradatroUtils.getCountryPosFromCountryCode(userData.getCountryCode(), this);
		this.mCountrySpinner.setSelection(countryPos);
		
		boolean heightInCm = GlobalSettings.getInstance(this).isHeightUnitInCm();
		boolean weightInKg = GlobalSettings.getInstance(this).isWeightUnitInKg();
		
		RadioButton cmRB = (RadioButton) findViewById(ID_HEIGHT_CM);
		cmRB.setChecked(heightInCm);
		RadioButton ftRB = (RadioButton) findViewById(ID_HEIGHT_FT);
		ftRB.setChecked(!heightInCm);
		
		RadioButton kgRB = (RadioButton) findViewById(ID_WEIGHT_KG);
		kgRB.setChecked(weightInKg);
		RadioButton lbRB = (RadioButton) findViewById(ID_WEIGHT_LB);
		lbRB.setChecked(!weightInKg);
		
		// A missing name shows the field's label text instead.
		String firstName = userData.getFirstName() == null ? getString(R.string.settings_first_name) : userData.getFirstName();
		String lastName = userData.getLastName() == null ? getString(R.string.settings_last_name) : userData.getLastName();
		
		TextView viewToEdit = (TextView) findViewById(ID_FIRST_NAME);
		viewToEdit.setText(firstName);
		
		viewToEdit = (TextView) findViewById(ID_LAST_NAME);
		viewToEdit.setText(lastName);
		
		viewToEdit = (TextView) findViewById(ID_WEIGHT);
		// Weight is stored in kilograms and converted for pounds: 70 kg shows as 70*2.2046 =
		// 154.322.
		if(weightInKg)
			viewToEdit.setText(""+userData.getWeight());
		else
			viewToEdit.setText(userData.getWeight()*2.2046f+"");
		
		viewToEdit = (TextView) findViewById(ID_HEIGHT);
		// Height is stored in metres: 1.75 shows as 175.0 in cm mode or 1.75*3.28084 = 5.741 in
		// feet mode.
		if(heightInCm)
			viewToEdit.setText(userData.getHeight()*100f+"");
		else
			viewToEdit.setText(userData.getHeight()*3.28084f+"");
		
		// The birthday is read in UTC, the calendar updateDataModel builds it in. Calendar's month is
		// 0-based, the same as DatePickerDialog's.
		Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		birthday.setTime(userData.getBirthday());
		m_birthdayDayOfMonth = birthday.get(Calendar.DAY_OF_MONTH);
		m_birthdayMonth = birthday.get(Calendar.MONTH);
		m_birthdayYear = birthday.get(Calendar.YEAR);
		// Calling onDateSet with no picker reuses its code to fill the preview text.
		this.onDateSet(null, m_birthdayYear, m_birthdayMonth, m_birthdayDayOfMonth);
	}
	
	/**
	 * Relies on onButtonSave having already parsed height and weight; called on its own, an empty
	 * field would make parseFloat throw.
	 */
	private void updateDataModel() 
	{	
		User userData = GlobalSettings.getInstance(this).getUserData();
		if(userData == null)
			userData = new User();

		TextView tv = (TextView) findViewById(ID_FIRST_NAME);
		userData.setFirstName(tv.getText().toString());
		
		tv = (TextView) findViewById(ID_LAST_NAME);
		userData.setLastName(tv.getText().toString());
		
		RadioButton rb = (RadioButton) findViewById(ID_GENDER_MALE);
		if(rb.isChecked())
			userData.setGender("M");
		else
			userData.setGender("F");
		
		int countryPos = mCountrySpinner.getSelectedItemPosition();
		// With no spinner selection, the stored country code is left unchanged.
		if(countryPos != AdapterView.INVALID_POSITION)
		{
			String[] countryCodes = getResources().getStringArray(R.array.countries_short);
			userData.setCountryCode(countryCodes[countryPos]);
		}
		
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC")); 
		// Only the date fields are set; the time of day keeps the current UTC time from
		// getInstance.
		calendar.set(m_birthdayYear, m_birthdayMonth, m_birthdayDayOfMonth);
		userData.setBirthday(calendar.getTime());
		
		tv = (TextView) findViewById(ID_HEIGHT);
		rb = (RadioButton) findViewById(ID_HEIGHT_CM);
		// The chosen units are saved as settings before the values are converted, so the next
		// refreshScreen shows the same units. Feet divide by 3.28084 and centimetres by 100 to get
		// metres.
		GlobalSettings.getInstance(this).setHeightUnitInCm(rb.isChecked());
		if(rb.isChecked())
			userData.setHeight(Float.parseFloat(tv.getText().toString())/100f);
		else
			userData.setHeight(Float.parseFloat(tv.getText().toString())/3.28084f);
		
		tv = (TextView) findViewById(ID_WEIGHT);
		rb = (RadioButton) findViewById(ID_WEIGHT_KG);
		GlobalSettings.getInstance(this).setWeightUnitInKg(rb.isChecked());
		if(rb.isChecked())
			userData.setWeight(Float.parseFloat(tv.getText().toString()));
		else
			userData.setWeight(Float.parseFloat(tv.getText().toString())/2.2046f);
		
		GlobalSettings.getInstance(this).setUserData(userData);
	}

	@Override
	public void onClick(View v) 
	{
		switch(v.getId())
		{
			case ID_BIRTHDAY: 
				// The dialog opens on the current birthday and reports the picked date back to
				// onDateSet on this activity.
				DatePickerDialog dpd = new DatePickerDialog(SettingsUserData.this, SettingsUserData.this, m_birthdayYear, m_birthdayMonth, m_birthdayDayOfMonth);
				dpd.show();
				break;
			case ID_CANCLE: 
				setResult(RESULT_CANCELED);
				finish();
				break;
			case ID_SAVE: 
				onButtonSave();
				
				break;
		}
	}
	
	private void onButtonSave() 
	{
		String firstname = ((TextView)findViewById(ID_FIRST_NAME)).getText().toString().trim();
		String lastname = ((TextView)findViewById(ID_LAST_NAME)).getText().toString().trim();
	
		// Names are trimmed first, so a name made only of spaces counts as empty and is refused.
		if( !(firstname.length() >= 1) || !(lastname.length() >= 1) )
		{
			new AlertDialog.Builder(SettingsUserData.this).setMessage(getString(R.string.name_required)).setPositiveButton(getString(R.string.ok), null).show();
			return;
		}
		
		// An empty or non-numeric field counts as -1, which the limits below refuse.
		float height = -1, weight = -1;
		try { height = Float.parseFloat(((TextView)findViewById(ID_HEIGHT)).getText().toString()); } catch (NumberFormatException e) {}
		try { weight = Float.parseFloat(((TextView)findViewById(ID_WEIGHT)).getText().toString()); } catch (NumberFormatException e) {}
		
		RadioButton cmRB = (RadioButton) findViewById(ID_HEIGHT_CM);
		if(cmRB.isChecked())
		{
			//Check minimum and maximum
			if( height < 120 || 220 < height )
			{
				new AlertDialog.Builder(SettingsUserData.this).setMessage(String.format(getString(R.string.wrong_height), 
						UnitConverter.getLocalizedHeightString(this, 120, cmRB.isChecked()),
						UnitConverter.getLocalizedHeightString(this, 220, cmRB.isChecked()))).setPositiveButton(getString(R.string.ok), null).show();
				return;
			}
		}
		else
		{
			//Check minimum and maximum (120 cm and 220 cm in feet)
			if( height < 3.9370081f || 7.217848f < height )
			{
				new AlertDialog.Builder(SettingsUserData.this).setMessage(String.format(getString(R.string.wrong_height), 
						UnitConverter.getLocalizedHeightString(this, 3.9370081f, cmRB.isChecked()),
						UnitConverter.getLocalizedHeightString(this, 7.217848f, cmRB.isChecked()))).setPositiveButton(getString(R.string.ok), null).show();
				return;
			}
		}
		
		RadioButton kgRB = (RadioButton) findViewById(ID_WEIGHT_KG);
		if(kgRB.isChecked())
		{
			//Check minimum and maximum
			if( weight < 30 || 250 < weight )
			{
				new AlertDialog.Builder(SettingsUserData.this).setMessage(String.format(getString(R.string.wrong_weight), 
						UnitConverter.getLocalizedWeightString(this, 30, kgRB.isChecked()),
						UnitConverter.getLocalizedWeightString(this, 250, kgRB.isChecked()))).setPositiveButton(getString(R.string.ok), null).show();
				return;
			}
		}
		else
		{
			//Check minimum and maximum in pounds
			if( weight < 67f || 551f < weight )
			{
				new AlertDialog.Builder(SettingsUserData.this).setMessage(String.format(getString(R.string.wrong_weight), 
						UnitConverter.getLocalizedWeightString(this, 67f, kgRB.isChecked()),
						UnitConverter.getLocalizedWeightString(this, 551f, kgRB.isChecked()))).setPositiveButton(getString(R.string.ok), null).show();
				return;
			}
		}
		
		//Check if >= 13 years
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The birthday is moved 13 years forward in UTC; if that moment is still in the future,
		// the user is under 13 and saving is refused. Someone born on day D of month M in year Y
		// may save from D M Y+13 on.
		calendar.set(m_birthdayYear+13, m_birthdayMonth, m_birthdayDayOfMonth);
		if( System.currentTimeMillis() < calendar.getTimeInMillis() )
		{
			new AlertDialog.Builder(SettingsUserData.this).setMessage(String.format(getString(R.string.wrong_birthday), 13)).setPositiveButton(getString(R.string.ok), null).show();
			return;
		}
		
		updateDataModel();
		// Result code 1 equals Activity.RESULT_FIRST_USER, which sets a save apart from the
		// RESULT_CANCELED sent by the cancel button.
		setResult(1, getIntent() );
		finish();
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
	{
		m_birthdayDayOfMonth = dayOfMonth;
		m_birthdayMonth = monthOfYear;
		m_birthdayYear = year;
		TextView tv = (TextView)findViewById(R.id.birthday_preview);
		// The preview shows day.month.year with the month made 1-based: day 5, month index 2, year
		// Y shows as "5.3.Y".
		tv.setText(dayOfMonth+"."+(monthOfYear+1)+"."+year);
	}
	
	/**
	 * Stores the tapped list index as the default sport type and closes the dialog.
	 */
	DialogInterface.OnClickListener sportTypeListListener = new DialogInterface.OnClickListener()
	{

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			GlobalSettings.getInstance(SettingsUserData.this).setDefaultSportType(which);
			dialog.dismiss();
		}
		
	};
	
}
