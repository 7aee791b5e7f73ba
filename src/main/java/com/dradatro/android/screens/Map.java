package com.dradatro.android.screens;

import android.os.Bundle;
import android.view.Menu;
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
import com.dradatro.android.layout.FixedMyLocationOverlay;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.util.DradatroUtils;

/**
 * MapDisplay class.
 * <p>
 * This class implements the MapActivity which displays the current location on a Google maps
 * view.
 * It extends from {@link MapActivity}.
 * </p>
 * 
 */
public class Map extends MapActivity implements View.OnClickListener
{
	private MapView mMapView = null;
	private MenuButtons mMenuButtons = null;
	private Menu mMenu;
	private FixedMyLocationOverlay mMe;
	
	/**
	 * Returns true, if a route is displayed currently. 
	 */
	@Override
	protected boolean isRouteDisplayed()
	{
		// no route displayed in this activity
		return false;
	}

	/**
	 * The onCreate method creates the activity.
	 * It is called in the Activity-lifecycle and should not be called explicity.
	 * 
	 * @param savedInstanceState used for restoring the state when an instance is restored
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);

		// sets the default content for this activity
		setLayout();
		
		// Runs after setLayout, which inflates session_map; the ad image and the map view are
		// looked up only after that.
		setTouchEvents();

		// start up the map view
		mMapView = (MapView)findViewById(R.id.session_map);
		mMapView.setSatellite(false);
		mMapView.setBuiltInZoomControls(true);
		mMapView.setClickable(true);
		// Starts at zoom level 16; the user can change it with the built-in controls.
		mMapView.getController().setZoom(16);
		mMe = new FixedMyLocationOverlay(this, mMapView);
		mMapView.getOverlays().add(mMe);
	}

	/**
	 * This method sets the layout for the main-wrapping-layout.
	 */
	private void setLayout()
	{
		// add dradatro logo to the top-content
		LinearLayout ll = (LinearLayout)findViewById(R.id.top_content);
		ll.addView(new LogoImage(this));

		// add the menu buttons
		LinearLayout llMainContent = (LinearLayout)findViewById(R.id.bottom_content);
		mMenuButtons = new MenuButtons(this, R.id.bottom_menu_map);
		llMainContent.addView(mMenuButtons);

		// add content to main_content with the special session_map-layout
		FrameLayout fl = (FrameLayout)findViewById(R.id.main_content);
		View newChildView = RelativeLayout.inflate(this, R.layout.session_map, null);
		fl.addView(newChildView);
		
		// Erase Top Screen
		View topScreen = fl.findViewById(R.id.session_flipper_status);
		// The status area of session_map is hidden on this screen.
		topScreen.setVisibility(View.GONE);
	}
	
	/**
	 * A method which sets the OnClickListeners.
	 */
	private void setTouchEvents()
	{
		ImageView imgProAppAd = (ImageView)findViewById(R.id.img_pro_app_ad);
		// The ad image may be absent from the layout, so the listener is attached only when it is
		// found.
		if (imgProAppAd != null) {
			imgProAppAd.setOnClickListener(this);
		} 
	}
	
	/**
	 * Gets called if a user clicks the menu-button
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.map_menu, menu);
		mMenu = menu;
		// zoomToFit is never shown on this screen.
		mMenu.findItem(R.id.zoomToFit).setVisible(false);
		return true;
	}

	/**
	 * Handles the menu clicks.
	 * After a interaction, a boolean is returned to check if the method
	 * recovered properly.
	 * 
	 * @param item The selected menu-item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		case R.id.satellite:
			// The satellite and surface items toggle each other: only the one switching to the
			// other mode is visible.
			mMapView.setSatellite(true);
			mMenu.findItem(R.id.satellite).setVisible(false);
			mMenu.findItem(R.id.surface).setVisible(true);
			return true;
		case R.id.surface:
			mMapView.setSatellite(false);
			mMenu.findItem(R.id.satellite).setVisible(true);
			mMenu.findItem(R.id.surface).setVisible(false);
			return true;
		case R.id.center:
			centerOnMyLocation();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	private void centerOnMyLocation()
	{
		GeoPoint gp = mMe.getMyLocation();
		// Without a known location the map stays where it is.
		if (gp != null) {
			mMapView.getController().animateTo(gp);
		}		
	}
	
	/**
	 * Disables the current location watching.
	 */
	@Override
	protected void onPause()
	{
		// Stops location updates while the screen is not visible; onResume turns them on again in
		// online mode.
		mMe.disableMyLocation();
		super.onPause();
	}

	/**
	 * Shows the pro advertisement if neccessary and enables 
	 * the current location to be followed.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		
		View v = findViewById(R.id.ad_area);
		if (v != null) {
			// The ad area shows only when the no-ads feature is not available.
			v.setVisibility(DradatroUtils.getVisibility(!GlobalSettings.getInstance(this).isNoAdsFeatureAvailable()));
		}
		
		if (GlobalSettings.getInstance(this).isOnlineModus())
		{
			findViewById(R.id.map_container).setVisibility(View.VISIBLE);
			mMapView.setClickable(true);
			mMe.enableMyLocation();
			// Centres after a 500 ms pause on a separate thread, then on the UI thread that owns the
			// map view; if no fix is known by then, centerOnMyLocation leaves the map unmoved.
			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						Thread.sleep(500);
					}
					catch (InterruptedException e)
					{}
					runOnUiThread(new Runnable()
					{
						public void run()
						{
							centerOnMyLocation();
						}
					});
				}
			}).start();
		}
		else
		{
			// Offline, the map is hidden and location updates are not enabled.
			findViewById(R.id.map_container).setVisibility(View.GONE);
		}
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
	 * OnClick callback
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.img_pro_app_ad:
				DradatroUtils.openUrlNoError(this, "market://details?id=com.dradatro.android.pro");
				FlurryAgent.onEvent("Map_Pro_Ad");
				break;
		}
	}
}
