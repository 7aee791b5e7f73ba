/*
 * Shows a recorded session as a graph of speed, altitude and heart rate over run time, plus a
 * table of per-section statistics. Each onResume clears both traces and asks SessionManager for
 * the GPS trace and the heart-rate trace of the session chosen in GlobalSettings. Both answers
 * come back through the same handler, tagged by message.what; each stores its trace in
 * DradatroApplication and redraws the graph and the table. The checkboxes toggle bits in
 * mGraphFlag, which updateGraph reads to decide which series get values and are enabled.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.HistoryData;
import com.dradatro.android.data.SectionData;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.heartrate.data.HeartRateData;
import com.dradatro.android.layout.GraphView;
import com.dradatro.android.layout.HistoryTable;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.layout.SlideHandler;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.util.DradatroUtils;
import com.dradatro.util.StringUtil;
import com.dradatro.util.UnitConverter;

import java.util.Vector;

public class HistoryHistory extends Activity 
	implements View.OnClickListener
{
	/**
	 * Rebuilt from the GPS trace on every handler message.
	 */
	HistoryData mCurrentHistory = null;
	HistoryTable mHistoryTable  = null;
	/**
	 * Both traces are null from onResume until their load message arrives, and updateGraph and the
	 * progress bar test each one separately.
	 */
	private Vector<GpsData> mGpsTrace = null;
	private Vector<HeartRateData> mHeartRateTrace = null;
	
	/**
	 * Bit mask of visible series: FLAG_Y1 for speed, FLAG_Y2 for altitude and FLAG_Y3 for heart
	 * rate, matching graph indexes 0, 1 and 2 in updateGraph.
	 */
	private int mGraphFlag;
	private static final int FLAG_Y1 = 1;
	private static final int FLAG_Y2 = 2;
	private static final int FLAG_Y3 = 4;
	

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
		setLayout();	
		setTouchEvents();
		
		// The section table is created in code and placed into the statitic container of the
		// inflated layout.
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.statitic);
		mHistoryTable = new HistoryTable(layout.getContext());
		layout.addView(mHistoryTable);
		
		// Only constructing it is needed here; the reference is not kept.
		new SlideHandler(this);
		ImageView img_pro_app_ad = (ImageView) findViewById(R.id.img_pro_app_ad);
		// The ad image may be absent from the layout, so it is wired only when found.
		if(img_pro_app_ad != null)
			img_pro_app_ad.setOnClickListener(this);
		
		mGraphFlag = 0;
		// All three series start visible, 0 | 1 | 2 | 4 = 7, which matches the checkboxes set
		// checked below.
		mGraphFlag = mGraphFlag | FLAG_Y1 | FLAG_Y2 | FLAG_Y3;
		View.OnClickListener lst = new View.OnClickListener(){
			public void onClick(View v) {
				GraphView gv = (GraphView) findViewById(R.id.graphview);
				// Each checkbox is identified by comparing its label with the localized strings,
				// so the labels and those strings must stay identical.
				if (((CheckBox)v).isChecked()){
					if (((CheckBox)v).getText().equals(getString(R.string.speed))){
						gv.setTitleY1(getString(R.string.speed)+" ("+StringUtil.getLocalizedSpeedUnit(HistoryHistory.this)+")");
						mGraphFlag = mGraphFlag | FLAG_Y1;}
					else if (((CheckBox)v).getText().equals(getString(R.string.altitude))){
						gv.setTitleY2(getString(R.string.altitude)+" ("+StringUtil.getLocalizedSmallDistanceUnit(HistoryHistory.this)+")");
						mGraphFlag = mGraphFlag | FLAG_Y2;}
					else if (((CheckBox)v).getText().equals(getString(R.string.heart_rate))){
						gv.setTitleY3(getString(R.string.heart_rate)+" ("+getString(R.string.bpm)+")");
						mGraphFlag = mGraphFlag | FLAG_Y3;}
				} else {				
					// XOR clears the bit because a box being unchecked was checked before, so its
					// bit is set: 7 ^ FLAG_Y2 = 5 hides altitude. The axis titles are blanked or
					// restored alongside.
					if (((CheckBox)v).getText().equals(getString(R.string.speed))){
						gv.setTitleY1("");
						mGraphFlag = mGraphFlag ^ FLAG_Y1;}
					else if (((CheckBox)v).getText().equals(getString(R.string.altitude))){
						gv.setTitleY2("");
						mGraphFlag = mGraphFlag ^ FLAG_Y2;}
					else if (((CheckBox)v).getText().equals(getString(R.string.heart_rate))){
						gv.setTitleY3("");
						mGraphFlag = mGraphFlag ^ FLAG_Y3;}
				}
				// Redraws at once with the new mask, reusing whatever trace data is already
				// loaded.
				updateGraph();
			}
		};
				
		CheckBox chkSpeed = (CheckBox) findViewById(R.id.chkSessionGraph1);
		// setChecked does not fire the click listener, so the initial mask above must agree with
		// these checked states.
		chkSpeed.setChecked(true);
		chkSpeed.setOnClickListener(lst);
		CheckBox chkAltitude = (CheckBox) findViewById(R.id.chkSessionGraph2);
		chkAltitude.setChecked(true);
		chkAltitude.setOnClickListener(lst);
		CheckBox chkHeartRate = (CheckBox) findViewById(R.id.chkSessionGraph3);
		chkHeartRate.setChecked(true);
		chkHeartRate.setOnClickListener(lst);
		
		setupGraph();
    }
    
    private void setupGraph(){
    	GraphView gv = (GraphView)findViewById(R.id.graphview); 
    	gv.setTitleY1((getString(R.string.speed)+" ("+StringUtil.getLocalizedSpeedUnit(this)+")"));
		gv.setTitleY2((getString(R.string.altitude)+" ("+StringUtil.getLocalizedSmallDistanceUnit(this)+")"));
		gv.setTitleY3((getString(R.string.heart_rate)+" ("+getString(R.string.bpm)+")"));
		// The X labels are run times (setXMax with the session's run time).
		gv.setTitleX(getString(R.string.duration));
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
		
		// The ad area's visibility depends on whether the no-ads feature is available; the view
		// may be missing from the layout.
		View advertiseView = findViewById(R.id.ad_area); 
		if(advertiseView != null)
			advertiseView.setVisibility(DradatroUtils.getVisibility(!GlobalSettings.getInstance(this).isNoAdsFeatureAvailable()));
		
		
		long currentUserId = GlobalSettings.getInstance(this).getUserId();
		// The user's data file is selected before loading, so the traces come from that user's
		// data.
		SessionManager.getInstance().switchDataFile((int)currentUserId, this);	
		
		long currentSessionId = GlobalSettings.getInstance(this).getSessionId();
		
		// Clearing both traces first makes the progress bar wait for the current session's data
		// rather than a previous session's.
		mGpsTrace = null; 
		mHeartRateTrace = null;
		LogoImage.showProgressBar(this, true);
		
		// Both loads report to the same handler and their order of arrival is not fixed, so each
		// message redraws with whatever has arrived.
		SessionManager.getInstance().loadGpsTraceBySessionId(currentSessionId, handler);
		SessionManager.getInstance().loadHeartRateTraceBySessionId(currentSessionId, handler);
	}

	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message message) 
		{
			switch (message.what)
			{
				// what 1 carries the GPS trace under "gpsTrace", which is also published to the
				// application.
				case 1:
					@SuppressWarnings("unchecked")
					Vector<GpsData> gpsTrace=(Vector<GpsData>) message.getData().getSerializable("gpsTrace");
					mGpsTrace = gpsTrace;
					((DradatroApplication)getApplication()).setCurrentGpsTrace(mGpsTrace);
					break;	
				
				// what 2 carries the heart-rate trace under "heartRateTrace", which is published
				// the same way.
				case 2:
					@SuppressWarnings("unchecked")
					Vector<HeartRateData> heartRateTrace=(Vector<HeartRateData>) message.getData().getSerializable("heartRateTrace");
					mHeartRateTrace = heartRateTrace;
					((DradatroApplication)getApplication()).setCurrentHeartRateTrace(mHeartRateTrace);
					break;	
			}

			
			updateGraph();
			updateHistory();
			// The progress bar stays up until both traces are non-null, that is, after the second
			// message.
			if(mGpsTrace != null && mHeartRateTrace != null)
			{
				LogoImage.showProgressBar(HistoryHistory.this, false);
			}
		}
	};
	
	private void updateGraph()
	{
		GraphView gv = (GraphView)findViewById(R.id.graphview); 
		if(mGpsTrace != null)
		{
			// Speed gets an extra leading 0 so its curve starts at zero, while altitude has no
			// padding; with 3 GPS points speed is [0, s0, s1, s2] and altitude is [a0, a1, a2].
			float[] values = new float[mGpsTrace.size()+1];
			float[] altitudeValues = new float[mGpsTrace.size()];	
			values[0] = 0;
			for(int n = 0; n < mGpsTrace.size(); n++)
			{
				// The imperial unit system gives mph and feet; any other unit system gives km/h
				// and leaves altitude in meters.
				switch (GlobalSettings.getInstance(this).getUnitSystem())
				{
					// imperial unit system
					case GlobalSettings.UNIT_SYSTEM_ENGLISH:
						values[n+1] = UnitConverter.convert(mGpsTrace.get(n).getSpeed(), UnitConverter.METER_PER_SECOND, UnitConverter.MILES_PER_HOUR);
						altitudeValues[n] = UnitConverter.convert(mGpsTrace.get(n).getAltitude(), UnitConverter.METER, UnitConverter.FOOT);
						break;
						
					default:
						values[n+1] = UnitConverter.convert(mGpsTrace.get(n).getSpeed(), UnitConverter.METER_PER_SECOND, UnitConverter.KM_PER_HOUR);
						altitudeValues[n] = (float)mGpsTrace.get(n).getAltitude();
						break;
			   }
			}			
			// Values are replaced only for enabled series, so a hidden series keeps its older
			// values until it is shown again.
			if ((mGraphFlag & FLAG_Y1)==FLAG_Y1) gv.setValuesY1(values);
			if ((mGraphFlag & FLAG_Y2)==FLAG_Y2) gv.setValuesY2(altitudeValues);
		}
		// The enable flags follow the mask even before the GPS trace arrives.
		if ((mGraphFlag & FLAG_Y1)==FLAG_Y1) gv.setGraphEnabled(0,true); else gv.setGraphEnabled(0,false);
		if ((mGraphFlag & FLAG_Y2)==FLAG_Y2) gv.setGraphEnabled(1,true); else gv.setGraphEnabled(1,false);
		// The heart-rate series is touched only once its trace has loaded; it is padded with a
		// leading 0 like speed and drawn as an outline.
		if(mHeartRateTrace != null) 
		{
			if ((mGraphFlag & FLAG_Y3)==FLAG_Y3)
			{
				float[] values = new float[mHeartRateTrace.size()+1];
				values[0] = 0;
				for(int n = 0; n < mHeartRateTrace.size(); n++)
				{
					values[n+1] = mHeartRateTrace.get(n).getHeartRate();
				}
				
				gv.setValuesY3(values); 
				gv.setStyle(2, Paint.Style.STROKE);
				gv.setGraphEnabled(2,true);
			} else gv.setGraphEnabled(2,false);
		}

		// The X range is the session's run time, fetched synchronously from SessionManager by the
		// same session id; invalidate then makes the view redraw.
		if(mGpsTrace != null || mHeartRateTrace != null)
		{
			//Compute and set max x
			long currentSessionId = GlobalSettings.getInstance(this).getSessionId();
			Session session = SessionManager.getInstance().getSessionById(currentSessionId); 
			gv.setXMax(session.getRunTime());
			
			gv.invalidate();
		}
	}
	
	private void updateHistory()
	{
		// A new HistoryData is built on each call from the current GPS trace, which is still null
		// if only the heart-rate trace has arrived.
		mCurrentHistory = new HistoryData(mGpsTrace);
		mHistoryTable.clear();
		// Sections are computed in the chosen unit system, and each becomes one column of
		// distance, speed, elevation gain and elevation loss; with a null result the table stays
		// cleared and refreshView is not called.
		Vector<SectionData> result = mCurrentHistory.computeSectionData(GlobalSettings.getInstance(this).getUnitSystem());
		if(result != null)
		{
			for (SectionData entry : result)
			{
				mHistoryTable.addColumn(entry.getDistance(), entry.getSpeed(), entry.getElevationGain(), entry.getElevationLoss());
			}
			mHistoryTable.refreshView();
		}
	}
	
	private void setLayout() 
	{
		LinearLayout topLayout = (LinearLayout)findViewById(R.id.top_content);
		topLayout.addView(new LogoImage(this));
		
		LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.bottom_content);
		bottomLayout.addView(new MenuButtons(this, R.id.history_controls));
	
		FrameLayout mainLayout = (FrameLayout)findViewById(R.id.main_content);
		// The history layout is added at wrap-content size rather than filling the frame.
		android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(android.widget.FrameLayout.LayoutParams.WRAP_CONTENT, android.widget.FrameLayout.LayoutParams.WRAP_CONTENT);
		mainLayout.addView(RelativeLayout.inflate(this, R.layout.default_history, null), params);
		
		ImageView img = (ImageView)findViewById(R.id.session_flipper_status);
		// Sets the flipper status image for this screen.
		img.setImageResource(R.drawable.status3of3);
	}
	
	private void setTouchEvents()
	{
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right).setOnClickListener(this);
		findViewById(R.id.button_back).setOnClickListener(this);
		findViewById(R.id.button_upload).setOnClickListener(this);
	}
	
	public void onClick(View v)
	{
		switch(v.getId())
		{
			// Left opens HistoryMap and right opens HistoryDetails, whose own left arrow leads
			// back here.
			case R.id.left: 	startActivity(new Intent(this, HistoryMap.class)); break;
			case R.id.right: 	startActivity(new Intent(this, HistoryDetails.class)); break;
			case R.id.button_back: 	startActivity(new Intent(this, History.class)); break;
			case R.id.button_upload: 
				// Unlike in HistoryDetails, no autoupload extra is passed here.
				if(GlobalSettings.getInstance(this).isUserLoggedIn())
				{
					Intent intent = new Intent(this, UploadSession.class);
					startActivity(intent);	
				}
				else {
					new AlertDialog.Builder(this).setMessage(getString(R.string.not_logged_in)).setPositiveButton(getString(R.string.ok), null).show();
				} 
				
				break;
			// Opens the store entry of the pro app and records the click as an analytics event.
			case R.id.img_pro_app_ad:
				DradatroUtils.openUrlNoError(this, "market://details?id=com.dradatro.android.pro");
				FlurryAgent.onEvent("HistoryHistory_Pro_Ad");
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
