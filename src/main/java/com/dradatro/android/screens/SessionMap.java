/*
 * Shows the current tracking session on a map. In online mode, onResume binds to SessionTracker
 * and starts a Handler loop. Every UPDATE_INTERVAL ms the loop fetches GPS points through
 * ISessionService, redraws the path overlay, and then either follows the user's location or fits
 * the whole path. ServiceManager sets mSessionService when the service connects, and the loop
 * skips the redraw while it is null. onPause stops the loop and unbinds; in offline mode the map
 * container is hidden.
 */
package com.dradatro.android.screens;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.FixedMyLocationOverlay;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.layout.PathOverlay;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.service.ISessionService;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.dradatro.util.DradatroUtils;

import java.util.List;

public class SessionMap extends MapActivity implements View.OnClickListener  {
	
	/**
	 * Delay in milliseconds between loop passes, so the path refreshes about every two seconds.
	 */
	private static final int UPDATE_INTERVAL = 2000;
	/**
	 * Null until ServiceManager connects and again after a disconnect; every loop pass checks it
	 * before fetching.
	 */
	private ISessionService mSessionService = null;
	private ServiceManager mSessionServiceManager = new ServiceManager();
    private MapView mMapView = null;
	private PathOverlay mPathOverlay = null;
	private MenuButtons mMenuButtons = null;
	private FixedMyLocationOverlay mMe;
	/**
	 * Camera modes: only zoom-to-fit at start. Each menu action sets one of these flags and clears
	 * the other.
	 */
	private boolean mZoomToFit = true;
	private boolean mCenterLocation = false;
	/**
	 * Kept from onCreateOptionsMenu so the satellite and surface handlers can swap which of those
	 * two items is visible.
	 */
	private Menu mMenu;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setLayout and setTouchEvents look up views in this layout. setLayout also inflates
        // session_map into main_content, which must happen before the MapView lookup below.
        setContentView(R.layout.main);
        
        setLayout();
        setTouchEvents();
        
        mMapView = (MapView) findViewById(R.id.session_map);
        mMapView.setSatellite(false);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setClickable(true);
        mMapView.getController().setZoom(18);
        
        // The path overlay goes into the list before the location overlay.
        mPathOverlay = new PathOverlay(this, false);
        mMapView.getOverlays().add(mPathOverlay);
        mMe = new FixedMyLocationOverlay(this,mMapView);
		mMapView.getOverlays().add(mMe);	
    }
    
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	long userId = GlobalSettings.getInstance(this).getUserId(); 
    	// Switches to the current user's data file before any session data is read.
    	SessionManager.getInstance().switchDataFile((int)userId, this);
    	
    	View v = findViewById(R.id.ad_area);
    	if(v!=null)
    		v.setVisibility(DradatroUtils.getVisibility(!GlobalSettings.getInstance(this).isNoAdsFeatureAvailable()));
    	
    	if(GlobalSettings.getInstance(this).isOnlineModus())
    	{
    		findViewById(R.id.map_container).setVisibility(View.VISIBLE);
    		mMapView.refreshDrawableState();
    		mMapView.preLoad();
    		
    		// The menu buttons are disabled while a session is running.
    		this.mMenuButtons.setEnabled(GlobalSettings.getInstance(this).isSessionRunning() == false);
    		
    		// Binding is asynchronous, so early loop passes may run with mSessionService still
    		// null and only do the centering.
    		bindServices();
    		
    		mMapView.setEnabled(true);
    		mMapView.setClickable(true);
    		mMe.enableMyLocation();
    		// Starts the loop at once; each pass schedules the next one.
    		updateRoutine.sendEmptyMessage(0);
    	}
    	else
    	{
    		findViewById(R.id.map_container).setVisibility(View.GONE);
    	}
    }

    @Override
    protected void onPause() {
    	super.onPause();

    	// Mirrors onResume: only online mode started the loop and location updates and bound the
    	// tracker, so only then are they stopped and the tracker unbound.
    	if(GlobalSettings.getInstance(this).isOnlineModus())
    	{
	    	updateRoutine.removeMessages(0);
	    	unbindService(mSessionServiceManager);
	    	mMe.disableMyLocation();
	    	mMapView.setEnabled(false);
    	}
    }

    private void bindServices() {
    	Intent serviceIntent = new Intent(this, SessionTracker.class);
        this.bindService(serviceIntent, mSessionServiceManager, Context.BIND_AUTO_CREATE);
        // Starting as well as binding keeps SessionTracker running after onPause unbinds;
        // onKeyDown stops it when no session is running.
        this.startService(serviceIntent);
    }
    
    private void setTouchEvents()
    {
    	findViewById(R.id.left).setOnClickListener(this);
    	findViewById(R.id.right).setOnClickListener(this);
    	
    	ImageView imgProAppAd = (ImageView) findViewById(R.id.img_pro_app_ad);
    	if(imgProAppAd != null)
    		imgProAppAd.setOnClickListener(this);
    }
    
    private class ServiceManager implements ServiceConnection {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only a binder that is an ISessionService.Stub is wrapped; any other binder leaves
			// mSessionService null, so no path is drawn.
			if (service instanceof ISessionService.Stub) {
				mSessionService = ISessionService.Stub.asInterface(service);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mSessionService = null;
		}

    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.map_menu, menu);
	    this.mMenu = menu; 
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    switch (item.getItemId()) {
	    case R.id.center:
	    	centerOnMyLocation();
	        return true;
	    case R.id.zoomToFit:
	    	// Fits the path now; the loop keeps fitting it on later passes.
	    	mPathOverlay.centerPath(mMapView);
	    	mZoomToFit = true;
	    	mCenterLocation = false;
	        return true;
	    case R.id.satellite:
	    	mMapView.setSatellite(true);
	    	mMenu.findItem(R.id.satellite).setVisible(false);
	    	mMenu.findItem(R.id.surface).setVisible(true);
	        return true;
	    case R.id.surface:
	    	mMapView.setSatellite(false);
	    	mMenu.findItem(R.id.satellite).setVisible(true);
	    	mMenu.findItem(R.id.surface).setVisible(false);
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	private void centerOnMyLocation()
	{
		// Before a location fix this returns null; then only the mode flags change, and the loop
		// retries on each pass.
		GeoPoint location = mMe.getMyLocation();
		if(location != null){
    		mMapView.getController().animateTo(location);
    		mMapView.getController().setZoom(18);
		}
    	mCenterLocation = true;
    	mZoomToFit = false;
	}
	
	// Periodically redraws the tracked path and re-centers the map
	private Handler updateRoutine = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	    	if (mSessionService!=null){
	    		try {
	    			List<GpsData> locationList = mSessionService.getGPSData();
	    			// The overlay is reset and given the whole list each pass.
	    			mPathOverlay.reset();
	    			mPathOverlay.setPathPoints(locationList, true);
	    			
	    			mMapView.refreshDrawableState();
					mMapView.preLoad();
	    			mMapView.invalidate();
				} catch (RemoteException e) {
					// After a remote failure the pass still centers and reschedules.
					Log.e("fitapp", e.toString());
				}
	    	}	
	    	
	    	if(mCenterLocation){
		    	centerOnMyLocation();
	    	}
	    		
    		if(mZoomToFit){
    			// If centerPath returns false, centerOnMyLocation runs, which also switches to
    			// follow-location mode until zoom-to-fit is chosen again.
    			if(mPathOverlay.centerPath(mMapView) == false)
    				centerOnMyLocation();
    		}
	        
	        // Reschedules on every pass; only removeMessages in onPause ends the loop.
	        sendEmptyMessageDelayed(0, UPDATE_INTERVAL);
	    }
	};
	
    private void setLayout() {
        
        LinearLayout ll = (LinearLayout) findViewById(R.id.top_content);
        ll.addView(new LogoImage(this));
        
        ll = (LinearLayout) findViewById(R.id.bottom_content);
        this.mMenuButtons = new MenuButtons(this, R.id.bottom_menu_session);
        ll.addView(this.mMenuButtons);
        this.mMenuButtons.showSessionControls();
        
        FrameLayout fl = (FrameLayout)findViewById(R.id.main_content);
        // This inflated layout holds the session_map view that onCreate looks up.
        fl.addView(RelativeLayout.inflate(this, R.layout.session_map, null));
    }

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The left and right buttons open the training and history screens.
		case R.id.left:
			Intent intent = new Intent(this, SessionTraining.class);
			startActivity(intent);
			break;
		case R.id.right:
			intent = new Intent(this, SessionHistory.class);
			startActivity(intent);
			break;
		case R.id.img_pro_app_ad:
			DradatroUtils.openUrlNoError(this, "market://details?id=com.example.fitapp.pro");
	    	FlurryAgent.onEvent("SessionMap_Pro_Ad");
			break;
		default:
			break;
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Only the first press is handled here; repeated key events go to super.
        if (event.getRepeatCount() == 0) {
            switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            	// The trackers are stopped only when no session is running, so an active session
            	// keeps recording after leaving.
            	if(GlobalSettings.getInstance(this).isSessionRunning() == false)
            	{
 		        	stopService(new Intent(this, SensorTracker.class));
 		        	stopService(new Intent(this, SessionTracker.class));
            	}
 		        
 		       // Sends the user to the home screen instead of finishing this activity.
 		       Intent i = new Intent();
 		        i.setAction(Intent.ACTION_MAIN);
 		        i.addCategory(Intent.CATEGORY_HOME);
 		        startActivity(i);
 		       
                return false;
        }
    }

    return super.onKeyDown(keyCode, event);
}
	@Override
	public void onStart() {
		super.onStart();
		// The analytics session runs from onStart to onStop.
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
    
}
