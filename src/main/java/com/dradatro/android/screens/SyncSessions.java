/*
 * Syncs sessions for a chosen date range and shows progress while the sync runs. The user picks
 * this week, month, year or all time, and syncSessions passes that range to SessionManager with
 * this activity as the SyncListener. Its callbacks move the progress bar, show a current/max
 * count, report errors, or close the screen on success. syncInProgress makes the sync button
 * toggle between starting a sync and requesting an abort. abortDownload raises the WebService
 * abort flag and shows a wait dialog that onSyncAborted dismisses, and syncCompleted clears both
 * flags on success, error and abort.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.Dialogs;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.pro.R;
import com.dradatro.net.ws.SyncListener;
import com.dradatro.net.ws.WebService;
import com.dradatro.util.ComputationUtil;
import com.dradatro.util.StringUtil;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class SyncSessions extends Activity implements View.OnClickListener, SyncListener
{
	private TextView mStatusTextView;
	private ProgressBar mProgress;

	/**
	 * Range starts computed in refreshUI and read by syncSessions when a sync begins.
	 */
	private Calendar today;
	private Calendar fromWeek;
	private Calendar fromMonth;
	private Calendar fromYear;

	private ProgressDialog mProgressDialog;
	/**
	 * True from the sync button press until syncCompleted runs on success, error or abort; decides
	 * what the button and the back key do.
	 */
	private boolean syncInProgress = false;

	@Override
    public void onCreate(Bundle savedInstanceState) 
	{        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        setLayout();
        setTouchEvents();
    }

	protected void onResume() 
	{
		super.onResume();
		refreshUI();
	}

	@Override
    public void onStart() 
    {
	    super.onStart();
	    FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
    public void onStop() 
    {
	    super.onStop();
	    FlurryAgent.onEndSession(this);
	}

	private void setLayout()
	{
		// Logo
		LinearLayout ll = (LinearLayout)findViewById(R.id.top_content);
		ll.addView(new LogoImage(this));		

		// Main Content
		FrameLayout fl = (FrameLayout)findViewById(R.id.main_content);
		fl.setPadding(0, 0, 0, 0);
		fl.addView(RelativeLayout.inflate(this, R.layout.syncsessions, null));

		// Progressbar
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The bar comes from its own layout, is scaled 0 to 100, and stays hidden until
		// enableUI(false) shows it.
		mProgress = (ProgressBar)inflater.inflate(R.layout.progressbar , null);
		mProgress.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		mProgress.setProgressDrawable(getResources().getDrawable(R.drawable.progessbar_style));
		mProgress.setMax(100);

		ll = (LinearLayout)findViewById(R.id.linearlayout_progress);		
		ll.addView(mProgress);
		mProgress.setVisibility(View.INVISIBLE);
		
		mStatusTextView = (TextView)findViewById(R.id.textview_status);
	}

	/**
	 * Range starts are recomputed on every resume so they follow the current date. Each starts at
	 * 00:00 of its first day; the week at the Monday on or before today, whatever the locale's first
	 * day of the week.
	 */
	private void refreshUI()
	{
		today = Calendar.getInstance();

		// Week
		fromWeek = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) - ComputationUtil.computeDayOfWeek(today.getTime()));
		((RadioButton)findViewById(R.id.radiobutton_week)).setText(new StringBuilder(getString(R.string.sync_week)).append("\n").append(StringUtil.calendarToDateString(fromWeek)).append(" - ").append(StringUtil.calendarToDateString(today)).toString());

		// Month
		fromMonth = new GregorianCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH), 1);
		((RadioButton)findViewById(R.id.radiobutton_month)).setText(new StringBuilder(getString(R.string.sync_month)).append("\n").append(StringUtil.calendarToDateString(fromMonth)).append(" - ").append(StringUtil.calendarToDateString(today)).toString());

		// Year
		fromYear = new GregorianCalendar(today.get(Calendar.YEAR), Calendar.JANUARY, 1);
		((RadioButton)findViewById(R.id.radiobutton_year)).setText(new StringBuilder(getString(R.string.sync_year)).append("\n").append(StringUtil.calendarToDateString(fromYear)).append(" - ").append(StringUtil.calendarToDateString(today)).toString());
	}

	private void setTouchEvents()
	{
		findViewById(R.id.button_sync).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) 
	{
		switch (v.getId()) 
		{
			case R.id.button_sync:
				// The same button starts a sync or, while one is running, requests an abort.
				if(syncInProgress)
					abortDownload();
				else
				{
					syncInProgress = true;
					enableUI(false);
					syncSessions();
				}
				break;
		}
	}

	private void abortDownload()
	{
        // Only raises the abort flag; the sync keeps going until it reports onSyncAborted, which
        // dismisses this dialog and re-enables the screen.
        WebService.setAbortDataTransmission(true);
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(getResources().getString(R.string.sync_stop_wait));
        mProgressDialog.show();
	}

	private void enableUI(boolean enable)
	{
		// Range choices are locked during a sync so the selection matches the running request, and
		// the button label flips between download and stop.
		findViewById(R.id.radiobutton_week).setEnabled(enable);
		findViewById(R.id.radiobutton_month).setEnabled(enable);
		findViewById(R.id.radiobutton_year).setEnabled(enable);
		findViewById(R.id.radiobutton_all).setEnabled(enable);

		mStatusTextView.setText("");
		
		if(enable)
		{			
			((Button)findViewById(R.id.button_sync)).setText(R.string.sync_download_sessions);
			mProgress.setVisibility(View.INVISIBLE);
			mStatusTextView.setVisibility(View.INVISIBLE);
		}
		else
		{			
			((Button)findViewById(R.id.button_sync)).setText(R.string.sync_stop);
			mProgress.setVisibility(View.VISIBLE);
			mStatusTextView.setVisibility(View.VISIBLE);
		}
	}

	private void syncSessions()
	{
		// Progress = 10% ( UI updated )
		mProgress.setProgress(10);

		// Both ends default to now, so with no radio button checked, from equals to; the all
		// choice moves from back to the epoch, 0 milliseconds.
		Calendar to = Calendar.getInstance();
		Calendar from = Calendar.getInstance();

		RadioGroup rg = (RadioGroup)findViewById(R.id.radiogroup_sync);

		switch(rg.getCheckedRadioButtonId())
		{
			case R.id.radiobutton_week:
				from = fromWeek;
				break;

			case R.id.radiobutton_month:
				from = fromMonth;
				break;

			case R.id.radiobutton_year:
				from = fromYear;
				break;

			case R.id.radiobutton_all:
				from.setTimeInMillis(0);
				break;
		}
		// This activity serves as both the context and the listener for SessionManager's sync.
		SessionManager.getInstance().syncSessions(from.getTimeInMillis(), to.getTimeInMillis(), this, this);
	}

	@Override
	public void onError(final int status, Exception e, String message) 
	{
		// Flags are cleared first; the error dialog and re-enabling go through runOnUiThread
		// because they touch dialogs and views.
		syncCompleted();
		
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Dialogs.showError(SyncSessions.this, status);
				enableUI(true);
			}
		});
	}

	@Override
	public void onSuccess(int status, String message) 
	{
		// On success the bar is set to 100 and the screen closes.
		syncCompleted();
		
		// Progress = 100%
		mProgress.setProgress(100);
		finish();
	}

	@Override
	public void updateProgress(int progress) 
	{
		mProgress.setProgress(progress);
	}

	@Override
	public void updateStatusText(int status, String message) 
	{
	}
	
	/**
	 * Shared by every end of a sync: lowers the abort flag raised by abortDownload and clears
	 * syncInProgress so the button starts a new sync again.
	 */
	private void syncCompleted()
	{
        WebService.setAbortDataTransmission(false);

        syncInProgress = false;
	}

	@Override
	public void onSyncAborted() 
	{
		syncCompleted();

		runOnUiThread(new Runnable() 
        {
            @Override
            public void run() 
            {
                // mProgressDialog stays null unless abortDownload has run at least once.
                if(mProgressDialog != null)
                	mProgressDialog.dismiss();

                enableUI(true);
            }
        });
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {	         
        switch(keyCode)
        {
            // Back during a sync also requests an abort, and the key event is still passed on to
            // the default handling.
            case KeyEvent.KEYCODE_BACK:
            	//Abort download if user presses back key during sync-in-progress 
                if(syncInProgress)
                	abortDownload();
            	break;
        }

        return super.onKeyDown(keyCode, event);
    }
    
    @Override
	public void updateProgress(final int curValue, final int maxValue) 
	{
    	runOnUiThread(new Runnable()
    	{
    		@Override
    		public void run()
    		{
    			// Shows the count as current / max, for example 3 / 12.
    			mStatusTextView.setText(new StringBuilder(String.valueOf(curValue)).append(" / ").append(maxValue).toString());
    		}
    	});
	}
}
