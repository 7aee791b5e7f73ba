/*
 * Shows the GPS trace of one stored session on a map, with buttons to move to the other history
 * screens or to upload the session. onCreate builds the layout, wires the clicks and sets up a
 * street map at zoom 18 with one PathOverlay. Each onResume switches SessionManager to the current
 * user's data, then in online mode draws the trace cached in the application or asks
 * SessionManager to load it by session id. The loaded trace arrives in handler, which caches it in
 * the application and draws it. The options menu switches between satellite and surface view and
 * fits the path into the view.
 */
package com.dradatro.android.screens;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.layout.PathOverlay;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.util.DradatroUtils;

import java.util.Vector;

public class HistoryMap extends MapActivity implements View.OnClickListener
{
    /**
     * Found in onCreate only after setLayout has added the inflated session_map layout to
     * main_content.
     */
    private MapView mMapView = null;
    private PathOverlay mPathOverlay = null;
    /**
     * Trace being drawn, taken from the application cache in onResume or from the message in
     * handler.
     */
    Vector<GpsData> mGpsTrace = null;
    private MenuButtons mMenuButtons = null;
    /**
     * Saved by onCreateOptionsMenu so onOptionsItemSelected can swap item visibility; it stays
     * null until the menu has been created.
     */
    private Menu mMenu;
    /**
     * Read by handler to decide whether a freshly loaded path is centered; the shown code only
     * ever sets it to true.
     */
    private boolean mZoomToFit = true;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        setLayout();
        setTouchEvents();
        
        // This lookup runs after setLayout, which adds the session_map layout to the view tree.
        mMapView = (MapView)findViewById(R.id.session_map);
        mMapView.setSatellite(false);
        mMapView.setBuiltInZoomControls(true);
        mMapView.setClickable(true);
        MapController mapController  = mMapView.getController();
        // Starting zoom only; centerPath may change it once a path is drawn.
        mapController.setZoom(18);

        mPathOverlay = new PathOverlay(this, true);
        // Added once; onResume resets and refills this overlay instead of adding a new one.
        mMapView.getOverlays().add(mPathOverlay);
    }

    /*Called when an activity is created. It is used to load the layout and assign
     * it to this activity
     * Parameters:
     *     -
     * No parameters
     * Returns:
     *     void
     */
    private void setLayout()
    {
        // The logo view's progress bar is switched on and off through LogoImage.showProgressBar
        // while a trace loads.
        LinearLayout top_content = (LinearLayout) findViewById(R.id.top_content);
        top_content.addView(new LogoImage(this));

        LinearLayout bottom_content = (LinearLayout) findViewById(R.id.bottom_content);
        // Kept in a field so onResume can enable or disable these buttons.
        mMenuButtons = new MenuButtons(this, R.id.history_controls);
        bottom_content.addView(mMenuButtons);

        FrameLayout main_content = (FrameLayout) findViewById(R.id.main_content);
        // The map view, map_container and session_flipper_status views used below and in onCreate
        // come into the tree only through this inflated layout.
        main_content.addView(RelativeLayout.inflate(this, R.layout.session_map, null));

        ((ImageView) findViewById(R.id.session_flipper_status)).setImageResource(R.drawable.status2of3);
    }
    
    /*Called when an activity is created. It is used to assign actions to touch events
     * Parameters:
     *     -
     * No parameters
     * Returns:
     *     void
     */
    private void setTouchEvents()
    {
        // Navigation and upload buttons all route to onClick, which picks the action by view id.
        findViewById(R.id.left).setOnClickListener(this);
        findViewById(R.id.right).setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);
        findViewById(R.id.button_upload).setOnClickListener(this);

        // The ad image is looked up with a null check, so layouts without it still work.
        ImageView imgProAppAd = (ImageView) findViewById(R.id.img_pro_app_ad);
        if (imgProAppAd != null)
        {
            imgProAppAd.setOnClickListener(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.map_menu, menu);
        mMenu = menu;
        // The center item is never shown on this screen.
        mMenu.findItem(R.id.center).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Satellite and surface items are swapped so only the one that switches away from the
        // current view is visible, for example choosing satellite hides satellite and shows
        // surface.
        switch (item.getItemId())
        {
            case R.id.satellite:
                mMapView.setSatellite(true);
                mMenu.findItem(R.id.satellite).setVisible(false);
                mMenu.findItem(R.id.surface).setVisible(true);
                return (true);
            case R.id.surface:
                mMapView.setSatellite(false);
                mMenu.findItem(R.id.satellite).setVisible(true);
                mMenu.findItem(R.id.surface).setVisible(false);
                return (true);
            case R.id.zoomToFit:
            	// Fits the path that is drawn now and keeps the flag set so a trace that finishes
            	// loading later is fitted too.
            	mPathOverlay.centerPath(mMapView);
            	mZoomToFit = true;
            	return (true);
        }
        return super.onOptionsItemSelected(item);
    }
    
    protected void onPause()
    {
        // Dismisses the database update dialog that checkDbVersion in onResume may show.
        super.onPause();
        ((DradatroApplication)getApplication()).dismissDbUpdateDialog();
    }

    protected void onResume()
    {
        super.onResume();
        
        ((DradatroApplication)getApplication()).checkDbVersion(this);
        
        // The user id is narrowed to int for switchDataFile; switching first means the trace load
        // below reads this user's data.
        long userId = GlobalSettings.getInstance(this).getUserId();
        SessionManager.getInstance().switchDataFile((int)userId, this);
        
        // Id of the session whose trace is shown.
        long sessionId = GlobalSettings.getInstance(this).getSessionId();

        // enable menu buttons only while no session is running
        mMenuButtons.setEnabled(!GlobalSettings.getInstance(this).isSessionRunning());
        
        View adArea = findViewById(R.id.ad_area);
        if (adArea != null)
        {
            // show ad area unless the no-ads feature is available
            adArea.setVisibility(DradatroUtils.getVisibility(!GlobalSettings.getInstance(this).isNoAdsFeatureAvailable()));            
        }

        // Only online mode shows and fills the map; otherwise the container is hidden and no trace
        // is loaded.
        if (GlobalSettings.getInstance(this).isOnlineModus())
        {
            findViewById(R.id.map_container).setVisibility(View.VISIBLE);
            mMapView.setClickable(true);

            mGpsTrace = ((DradatroApplication)getApplication()).getCurrentGpsTrace();
            
            // With no cached trace the overlay is cleared and a progress bar shown until handler
            // receives the asynchronous load; a cached trace is redrawn and centered at once.
            if (mGpsTrace == null)
            {
                mPathOverlay.reset();
                LogoImage.showProgressBar(this, true);
                SessionManager.getInstance().loadGpsTraceBySessionId(sessionId, handler);
            }
            else
            {
                mPathOverlay.reset();
                mPathOverlay.setPathPoints(mGpsTrace, true);
                mPathOverlay.centerPath(mMapView);
            }
        }
        else
        {   // hide map panel
            findViewById(R.id.map_container).setVisibility(View.GONE);
        }
    }

    /**
     * Each branch starts a new activity; none finishes this one.
     */
    public void onClick(View v)
    {
        switch(v.getId()) {
            case (R.id.img_pro_app_ad): {
                // Opens the store listing without raising an error, then logs an analytics event.
                DradatroUtils.openUrlNoError(HistoryMap.this, "market://details?id=com.dradatro.android.pro");
                FlurryAgent.onEvent("HistoryMap_Pro_Ad");
                break;
            }
            case (R.id.left):
            {   // go to details page
                Intent intent = new Intent(this, HistoryDetails.class);
                startActivity(intent);
                break;
            }
            case (R.id.right):
            {   // go to history page
                Intent intent = new Intent(this, HistoryHistory.class);
                startActivity(intent);
                break;
            }
            case (R.id.button_back):
            {   // go back to the history overview
                Intent intent = new Intent(this, History.class);
                startActivity(intent);
                break;
            }
            case (R.id.button_upload):
            {   // upload session
                // Uploading needs a logged-in user; otherwise only an OK dialog is shown and
                // nothing is started.
                if(!GlobalSettings.getInstance(this).isUserLoggedIn())
                {
                    new AlertDialog.Builder(this).setMessage(getString(R.string.not_logged_in))
                        .setPositiveButton(getString(R.string.ok), null).show();
                }
                else
                {
                    Intent intent = new Intent(this, UploadSession.class);
                    startActivity(intent);
                }
                break;
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views directly.
     */
    Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {   // called when the gps trace requested in onResume has been loaded
            // Expects the trace under the bundle key gpsTrace as a serialized Vector of GpsData.
            mGpsTrace = (Vector<GpsData>)msg.getData().getSerializable("gpsTrace");
            
            ((DradatroApplication)getApplication()).setCurrentGpsTrace(mGpsTrace);
            
            LogoImage.showProgressBar(HistoryMap.this, false);
            mPathOverlay.setPathPoints(mGpsTrace, true);

            if (mZoomToFit)
            {   // path is zoomed to fit into mapView
                mPathOverlay.centerPath(mMapView);
            }
        }
    };
    
    /**
     * Required by MapActivity; this screen reports that no route is displayed.
     */
    protected boolean isRouteDisplayed()
    {
        return false;
    }

    @Override
    public void onStart()
    {
       super.onStart();
       // The analytics session is bracketed by onStart and onStop.
       FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    public void onStop()
    {
       super.onStop();
       FlurryAgent.onEndSession(this);
    }    
}
