/*
 * Shows the session history screen: a table of per-section distance, speed and elevation, and a
 * graph of speed, altitude and, with a connected heart-rate monitor, heart rate over the run time.
 * While resumed, it binds to SessionTracker, and a Handler pulls the GPS points from the bound
 * ISessionService every 5 seconds. It rebuilds the table through HistoryData and the graph from
 * the points plus the heart-rate data of the application's current session. Checkboxes flip bits
 * in mGraphFlag to pick the drawn series and trigger an immediate refresh. onPause stops the
 * polling and unbinds, and onStart and onStop bracket a Flurry analytics session.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.view.KeyEvent;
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
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.heartrate.data.HeartRateData;
import com.dradatro.android.layout.GraphView;
import com.dradatro.android.layout.HistoryTable;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.layout.SlideHandler;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.logic.HeartRateManager;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.service.ISessionService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.dradatro.util.DradatroUtils;
import com.dradatro.util.StringUtil;
import com.dradatro.util.UnitConverter;

import java.util.Vector;

/**
 * show the history tab with information like distance, speed, altitude.
 * If a HR-Monitor is connected, the Graph can display the HeartRate over time
 *
 */
public class SessionHistory extends Activity implements View.OnClickListener
{
	/**
	 * Set and cleared by ServiceManager; while it is null, the poll sees no points.
	 */
	private ISessionService i_sessionService;
	private ServiceManager m_serviceManager = new ServiceManager();
	HistoryTable m_historyTable;
	
	private MenuButtons mMenuButtons;
	
	/**
	 * Refresh period of the history handler, in milliseconds.
	 */
	private static final int UPDATE_INTERVAL = 5000;
	
	private HeartRateManager mHrManager;
	
	/**
	 * Bit mask of the shown graph series: FLAG_Y1 speed, FLAG_Y2 altitude, FLAG_Y3 heart rate;
	 * speed plus altitude is 1 | 2 = 3.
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
       
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.statitic);
        m_historyTable = new HistoryTable(rl.getContext());
        rl.addView(m_historyTable);
        
        new SlideHandler(this);
        
        ImageView imgProAppAd = (ImageView) findViewById(R.id.img_pro_app_ad);
        if (imgProAppAd != null){
        	imgProAppAd.setOnClickListener(this);
        }
        
		mHrManager = HeartRateManager.getInstance(this);
		
		// The heart-rate series starts enabled only with a connected monitor, giving 7, otherwise
		// 3; the third checkbox below is checked to match.
		if (mHrManager.isConnected()){
			mGraphFlag = FLAG_Y1 | FLAG_Y2 | FLAG_Y3;
		}
		else{
			mGraphFlag = FLAG_Y1 | FLAG_Y2;
		}
		
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v){
				GraphView graph = (GraphView) findViewById(R.id.graphview);
				// Checkboxes are told apart by comparing their label text with the string
				// resources, so the labels must equal those strings exactly.
				if (((CheckBox)v).isChecked()){
					if (((CheckBox)v).getText().equals(getString(R.string.speed))){
						graph.setTitleY1(getString(R.string.speed) + " (" + StringUtil.getLocalizedSpeedUnit(SessionHistory.this) + ")");
						mGraphFlag = mGraphFlag | FLAG_Y1;
					}
					else if (((CheckBox)v).getText().equals(getString(R.string.altitude))){
						graph.setTitleY2(getString(R.string.altitude) + " (" + StringUtil.getLocalizedSmallDistanceUnit(SessionHistory.this) + ")");
						mGraphFlag = mGraphFlag | FLAG_Y2;
					}
					else if (((CheckBox)v).getText().equals(getString(R.string.heart_rate))){
						graph.setTitleY3(getString(R.string.heart_rate) + " (" + getString(R.string.bpm) + ")");
						mGraphFlag = mGraphFlag | FLAG_Y3;
					}
				}
				else{
					if (((CheckBox)v).getText().equals(getString(R.string.speed))){
						graph.setTitleY1("");
						// XOR flips the bit, which clears it here because a box being unchecked
						// was checked with its bit set, as the initial mask and checkbox states
						// agree.
						mGraphFlag = mGraphFlag ^ FLAG_Y1;
					}
					else if (((CheckBox)v).getText().equals(getString(R.string.altitude))){
						graph.setTitleY2("");
						mGraphFlag = mGraphFlag ^ FLAG_Y2;
					}
					else if (((CheckBox)v).getText().equals(getString(R.string.heart_rate))){
						graph.setTitleY3("");
						mGraphFlag = mGraphFlag ^ FLAG_Y3;
					}
				}
				// Redraws at once instead of waiting up to 5 seconds for the next tick.
				updateRoutine.sendEmptyMessage(0);
			}
		};
		
		CheckBox checkbox = (CheckBox) findViewById(R.id.chkSessionGraph1);
		checkbox.setChecked(true);
		checkbox.setOnClickListener(listener);

		checkbox = (CheckBox) findViewById(R.id.chkSessionGraph2);
		checkbox.setChecked(true);
		checkbox.setOnClickListener(listener);

		checkbox = (CheckBox) findViewById(R.id.chkSessionGraph3);
		checkbox.setChecked(mHrManager.isConnected());
		checkbox.setOnClickListener(listener);

		setupGraph();
    }

	private void setupGraph(){
		GraphView graph = (GraphView) findViewById(R.id.graphview);
		
		graph.setTitleY1(new StringBuilder(getString(R.string.speed))
		.append(" (").append(StringUtil.getLocalizedSpeedUnit(this))
		.append(")").toString());

		graph.setTitleY2(new StringBuilder(getString(R.string.altitude)).append(" (")
		.append(StringUtil.getLocalizedSmallDistanceUnit(this))
		.append(")").toString());
		
		// The heart-rate title is set only with a connected monitor, matching the initial mask.
		if (mHrManager.isConnected()){
			graph.setTitleY3(new StringBuilder(getString(R.string.heart_rate))
				.append(" (")
				.append(getString(R.string.bpm)).append(")")
				.toString()
			);
		}
		
		// The X labels are run times (setXMax with the session's run time).
		graph.setTitleX(getString(R.string.duration));
	}
	
	private void setLayout()
	{
		// create logo image
		LinearLayout ll = (LinearLayout)findViewById(R.id.top_content);
		ll.addView(new LogoImage(this));
		
		ll = (LinearLayout)findViewById(R.id.bottom_content);		
		mMenuButtons = new MenuButtons(this, R.id.bottom_menu_session);
		ll.addView(mMenuButtons);
		
		// add history layout to main container
        FrameLayout fl = ((FrameLayout)findViewById(R.id.main_content));
        fl.addView(RelativeLayout.inflate(this, R.layout.default_history, null));
        
	}
	
    private void setTouchEvents()
    {
    	// set touch event listener
		findViewById(R.id.left).setOnClickListener(this);
		findViewById(R.id.right).setOnClickListener(this);		
    }
    

	private Handler updateRoutine = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
        	// Starts empty, so a skipped or failed remote call leaves no points and the table
        	// keeps its previous contents.
        	Vector<GpsData> gpsDataStorage = new Vector<GpsData>();

        	try
        	{
        		if(null != i_sessionService)        			
					gpsDataStorage.addAll(i_sessionService.getGPSData());
        	}
        	catch (RemoteException e) {}
        	finally 
        	{
        		// The table is rebuilt only when points exist, while the graph is redrawn on every
        		// tick, even with none.
        		if(!gpsDataStorage.isEmpty())
        		{
   		            HistoryData historyData = new HistoryData(gpsDataStorage);      		         
   		            updateHistory(historyData);
        		}
				// Heart-rate data and the run time come from the application's current session,
				// not from the bound service.
				Vector<HeartRateData> heartRateData = ((DradatroApplication) getApplication()).getCurrentSession().getHeartRateData();		            
	            updateGraph(gpsDataStorage, heartRateData, ((DradatroApplication) getApplication()).getCurrentSession().getRunTime());
        	}  
        	
            // Reschedules itself with what 0, which onPause removes to end the loop.
            sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
        }
    };
    
    
    private void updateGraph(Vector<GpsData> gpsDataStorage, Vector<HeartRateData> hrDataStorage, int maxX){
    	GraphView graph = (GraphView) findViewById(R.id.graphview);
     	
     	// Speed gets a leading 0 so its line starts at zero: three points give [0, s0, s1, s2],
     	// while altitude holds exactly three values.
     	float[] speed = new float[gpsDataStorage.size()+1];
     	float[] altitude = new float[gpsDataStorage.size()];
     	
    	speed[0] = 0;
        for (int i = 0; i < gpsDataStorage.size(); i++)
        {
			// The unit system is read again for each point; English converts to miles per hour and
			// feet, and any other value to km/h with altitude left in meters.
			switch (GlobalSettings.getInstance(this).getUnitSystem()) {
			case GlobalSettings.UNIT_SYSTEM_ENGLISH: {
				speed[i+1] = UnitConverter.convert(gpsDataStorage.get(i).getSpeed(), UnitConverter.METER_PER_SECOND, UnitConverter.MILES_PER_HOUR);
				altitude[i] = UnitConverter.convert(gpsDataStorage.get(i).getAltitude(), UnitConverter.METER, UnitConverter.FOOT);

				break;
			}
			default: {
				speed[i+1] = UnitConverter.convert(gpsDataStorage.get(i).getSpeed(), UnitConverter.METER_PER_SECOND, UnitConverter.KM_PER_HOUR);
				altitude[i] = gpsDataStorage.get(i).getAltitude();
				break;
			}
			}
        }
        // Graph indexes 0, 1 and 2 belong to the Y1, Y2 and Y3 series; a cleared bit only disables
        // drawing and passes no new values.
        if ((mGraphFlag & FLAG_Y1) == FLAG_Y1){
        	graph.setValuesY1(speed);
        	graph.setGraphEnabled(0, true);
        }
        else {
        	graph.setGraphEnabled(0, false);
        }
        if ((mGraphFlag & FLAG_Y2) == FLAG_Y2){
        	graph.setValuesY2(altitude);
        	graph.setGraphEnabled(1, true);
        }
        else {
        	graph.setGraphEnabled(1, false);
        }
        if ((mGraphFlag & FLAG_Y3) == FLAG_Y3){
	        // Like speed, heart rate gets a leading 0, so n samples give n + 1 values.
	        float[] heartRate = new float[hrDataStorage.size()+1];
	        heartRate[0] = 0;
	        for (int i = 0; i < hrDataStorage.size(); i++) {
	        	heartRate[i+1] = hrDataStorage.get(i).getHeartRate();
	        }
	        graph.setValuesY3(heartRate);
	        graph.setStyle(2, Paint.Style.STROKE);
	        graph.setGraphEnabled(2, true);
        }
        else{
        	// GraphView draws nothing until every series has labels, so the hidden line gets a value.
        	graph.setValuesY3(new float[1]);
        	graph.setGraphEnabled(2, false);
        }
        // The x range is the session run time passed in by the handler.
        graph.setXMax(maxX);
        
        graph.invalidate();
    }
    
    private void updateHistory(HistoryData history)
    {
   		// Cleared first so sections are not appended to the previous tick's columns; a null
   		// section list leaves the table cleared without a refreshView call.
   		m_historyTable.clear();
   		
        // Sections are computed in the user's unit system, so they follow the same setting as the
        // graph.
        Vector<SectionData> sectionDataList = history.computeSectionData(GlobalSettings.getInstance(this).getUnitSystem());
		
        if (null != sectionDataList)
        {
            for (SectionData sectionData : sectionDataList )
            {
            	m_historyTable.addColumn(sectionData.getDistance(), sectionData.getSpeed(), sectionData.getElevationGain(), sectionData.getElevationLoss());
            }
            
            m_historyTable.refreshView();
        }
    }
    
    @Override
	protected void onResume()
	{
		super.onResume();
		
		View v;

		if ((v = findViewById (R.id.ad_area))!=null){
			// The ad area's visibility follows whether the no-ads feature is unavailable.
			v.setVisibility(DradatroUtils.getVisibility(!GlobalSettings.getInstance(this).isNoAdsFeatureAvailable()));
		}

		
		bindServices();
			
		// set session directory
		long userId = GlobalSettings.getInstance(this).getUserId();
		// Points SessionManager at the current user's data file, narrowing the id to int.
		SessionManager.getInstance().switchDataFile((int)userId, this);
			
		mMenuButtons.showSessionControls();
		
		// update timer
		updateRoutine.sendEmptyMessage(0);
	}
	
	private void bindServices()
	{
		Intent serviceIntent = new Intent(this, SessionTracker.class);
		// Flag 0 does not create the service; startService creates it, and the connection then
		// arrives through ServiceManager.
		bindService(serviceIntent, m_serviceManager, 0);
		startService(serviceIntent);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		updateRoutine.removeMessages(0);
        // Any exception is swallowed, which covers unbinding a connection that is not registered.
        try { unbindService(m_serviceManager); } catch(Exception e) {};
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		if(event.getRepeatCount()==0)
		{
			// override back hard key
			switch(keyCode)
			{
				case KeyEvent.KEYCODE_BACK:

					// With no running session, both tracker services are stopped before the home
					// screen opens.
					if(GlobalSettings.getInstance(this).isSessionRunning() == false)
					{
						// if the user don't start the session we don't need the services anymore
						stopService(new Intent(this, SensorTracker.class));
						stopService(new Intent(this, SessionTracker.class));
					}
					
					Intent i = new Intent();
					i.setAction(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					startActivity(i);

					return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onClick(View view)
	{
		// The ad image opens the store page and logs an analytics event; left goes to the map
		// screen and right to the compass screen.
		switch(view.getId())
		{
			case R.id.img_pro_app_ad:
				DradatroUtils.openUrlNoError(this, "market://details?id=com.dradatro.android.pro");
				FlurryAgent.onEvent("SessionHistoy_Pro_Ad");
				break;
				
			case R.id.left: 
				startActivity(new Intent(this, SessionMap.class));
				break;
			case R.id.right: 
				startActivity(new Intent(this, SessionCompass.class));
				break;		
		}
	}
	
	 private class ServiceManager implements ServiceConnection 
	    {
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				i_sessionService = ISessionService.Stub.asInterface(service);
			}
	
			public void onServiceDisconnected(ComponentName name) 
			{			
				i_sessionService = null;
			}
		};
	
		@Override
		public void onStart() {
			super.onStart();
			// Starts a Flurry session for each visible period of the screen; onStop ends it.
			FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		}
	 	
		@Override
		public void onStop() {
			super.onStop();
			FlurryAgent.onEndSession(this);
		}
}
