/*
 * Lists the stored sessions of the current user and lets them open, delete, sync or add a session.
 * onResume checks the database version, switches to the user's data file and asks SessionManager
 * to load sessions in the background. The handler receives them as a Vector and rebuilds the list,
 * one row per session, with each session id kept in a hidden TextView under ID_ID. A row tap opens
 * the details screen, or in delete mode asks to confirm deletion; the delete icon toggles
 * mDeleteMode. The back key goes to the home screen instead of closing, first stopping the
 * tracking services if a session is running.
 */
package com.dradatro.android.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.dradatro.android.data.SportType;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.layout.LogoImage;
import com.dradatro.android.layout.MenuButtons;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;
import com.dradatro.util.ComputationUtil;
import com.dradatro.util.DradatroUtils;
import com.dradatro.util.UnitConverter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class History extends Activity  implements View.OnClickListener 
{
	/**
	 * View id of the hidden TextView that holds a row's session id; onClick finds it again by this
	 * id.
	 */
	private static final int ID_ID = 666;
	/**
	 * When true, tapping a row asks to delete it; when false, it opens the session details.
	 */
	private boolean mDeleteMode = false;

	LinearLayout mHistoryList = null;
	ImageView mDeleteImage = null;
	ImageView mSyncImage = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.main);

		// The history content is inflated here, before the handles are looked up, because the
		// delete and sync icons are part of it.
		this.setLayout();

		createUIControlHandles();

		setTouchEvents();
	}

	private void createUIControlHandles()
	{
		this.mHistoryList = (LinearLayout) findViewById(R.id.history_list);
		this.mDeleteImage = (ImageView) findViewById(R.id.imgDeleteSession);
		this.mSyncImage = (ImageView) findViewById(R.id.imgSync);
	}

	private void setTouchEvents()
	{
		this.mDeleteImage.setOnClickListener(this);
		this.mSyncImage.setOnClickListener(this);
		findViewById(R.id.linearlayout_addmanualsession).setOnClickListener(this);

		// The ad image is not in every layout, hence the null check.
		ImageView imgProAppAd = (ImageView) findViewById(R.id.img_pro_app_ad);
		if(imgProAppAd != null)
		{
			imgProAppAd.setOnClickListener(this);
		}
	}

	private void setLayout()
	{
		// top layout
		LinearLayout top_content = (LinearLayout) findViewById(R.id.top_content);
		top_content.addView(new LogoImage(this));

		// options
		LinearLayout bottom_content = (LinearLayout) findViewById(R.id.bottom_content);
		bottom_content.addView(new MenuButtons(this,R.id.bottom_menu_history));

		// content layout
		View history = RelativeLayout.inflate(this,R.layout.history,null);
		FrameLayout main_content = (FrameLayout) findViewById(R.id.main_content);
		main_content.addView(history);
	}

	/**
	 * Turns on the progress bar; the handler turns it off once the sessions arrive.
	 */
	public void updateSessions()
	{
		LogoImage.showProgressBar(this, true);

		SessionManager.getInstance().loadSessions(handler);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		((DradatroApplication) getApplication()).checkDbVersion(this);

		long userId = GlobalSettings.getInstance(this).getUserId();
		// Each user has their own data file, selected by the id narrowed to int.
		SessionManager.getInstance().switchDataFile((int) userId, this);

		// Reloads on every resume so changes made on the details, manual and sync screens appear.
		this.updateSessions();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		((DradatroApplication) getApplication()).dismissDbUpdateDialog();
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

	@Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{   
		// Only the first press counts; auto-repeated key events go to the default handling.
		if (event.getRepeatCount() == 0)
		{
			switch (keyCode)
			{
			case KeyEvent.KEYCODE_BACK:
				// stop the tracking services if a session is running
				boolean sessionRunning = GlobalSettings.getInstance(this).isSessionRunning();
				if(sessionRunning)
				{
					Intent intent = new Intent(this, SensorTracker.class);
					this.stopService(intent);

					intent = new Intent(this, SessionTracker.class);
					this.stopService(intent);
				}

				// Sends the user to the home screen while this activity stays in the background.
				Intent intent = new Intent();

				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);

				startActivity(intent);

				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	};

	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Setting the flag to true and then toggling it always leaves delete mode off when the
		// user comes back.
		case R.id.linearlayout_addmanualsession:
			this.startActivity(new Intent(this, ManualSession.class));
			this.mDeleteMode = true;
			toggleDelete();
			break;

		case R.id.img_pro_app_ad:
			DradatroUtils.openUrlNoError(this, "market://details?id=com.dradatro.android.pro");
			break;

		case R.id.imgDeleteSession:
			toggleDelete();
			break;

		case R.id.imgSync:
			this.startActivity(new Intent(this, SyncSessions.class));
			this.mDeleteMode = true;
			toggleDelete();
			break;

		// Any other click comes from a session row, since the rows are the only other views that
		// get this listener.
		default:
			if (this.mDeleteMode)
			{
				// get the id of the item that is selected for deleting:
				final TextView sessionId = (TextView) v.findViewById(ID_ID);

				// mark selected item in orange
				v.findViewById(R.id.item).setBackgroundColor(this.getResources().getColor(R.color.rt_orange));

				// show popup to confirm delete
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(this.getString(R.string.history_delete))
				.setCancelable(false)
				.setPositiveButton(this.getString(R.string.delete_session_ok), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Deletes by the parsed id, then reloads the list, which also clears the
						// orange highlight.
						SessionManager.getInstance().deleteSession(Long.parseLong(sessionId.getText().toString()));
						History.this.updateSessions();
						dialog.cancel();
					}
				})
				.setNegativeButton(this.getString(R.string.cancel),new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// deselect the item and cancel
						History.this.updateSessions();
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			} else
			{
				// The chosen id is handed over through the shared settings, not the intent.
				TextView sessionId = (TextView) v.findViewById(ID_ID);
				long id = Long.parseLong(sessionId.getText().toString());
				GlobalSettings settings = GlobalSettings.getInstance(this);
				settings.setSessionId(id);

				Intent intent = new Intent(this, HistoryDetails.class);
				startActivityForResult(intent, 0);
			}
			break;
		}
	}

	/**
	 * Flips the mode and swaps the icon; the hint toast only appears when entering delete mode.
	 */
	private void toggleDelete()
	{
		this.mDeleteMode = !this.mDeleteMode;
		if (this.mDeleteMode)
		{
			Toast toast = Toast.makeText(this, R.string.tap_delete, Toast.LENGTH_LONG);
			toast.show();

			mDeleteImage.setImageResource(R.drawable.delete_s);
		} else
		{
			mDeleteImage.setImageResource(R.drawable.delete);
		}
	}

	// handler to receive the sessions from asynch thread
	Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// The loader's message must carry a Vector of sessions under the key "sessions".
			@SuppressWarnings("unchecked")
			Vector<Session> sessions = (Vector<Session>) msg.getData().getSerializable("sessions");
			// Old rows are cleared first so a reload does not duplicate them.
			mHistoryList.removeAllViews();

			// removes progress bar in top bar
			LogoImage.showProgressBar(History.this, false);

			for (Session session : sessions)
			{
				RelativeLayout historySession = new RelativeLayout(getApplicationContext());
				View parent = LinearLayout.inflate(historySession.getContext(), R.layout.history_session, null);
				historySession.addView(parent);

				// Session Type:
				TextView tvSessionType = (TextView) historySession.findViewById(R.id.sport_type);
				tvSessionType.setText(SportType.toString(History.this.getApplicationContext(), session.getSportType()));

				// Session Image:
				ImageView sessionImage = (ImageView) historySession.findViewById(R.id.session_image);
				sessionImage.setImageResource(SportType.getIconResId(session.getSportType()));

				// Online or not:
				ImageView onlineImage = (ImageView) historySession.findViewById(R.id.update_image);
				if (session.isOnline())
				{
					onlineImage.setImageResource(R.drawable.syncicon_20x20);
				}
				else
				{        		  
					onlineImage.setImageResource(R.drawable.syncicon_not_synced_20x20); 
				}

				// Distance:
				TextView tvDistance = (TextView) historySession.findViewById(R.id.distance);
				tvDistance.setText(UnitConverter.getLocalizedDistanceString(History.this.getApplicationContext(), session.getDistance()));

				// Date:
				TextView tvDate = (TextView) historySession.findViewById(R.id.date);
				Date date = new Date(session.getStartTime());
				SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
				StringBuilder sb = new StringBuilder(format.format(date));
				tvDate.setText(sb);

				// Duration:	      
				int runTime = session.getRunTime() / 1000;
				TextView tvDuration = (TextView) historySession.findViewById(R.id.duration);
				// The run time in milliseconds becomes seconds, and the substrings cut off leading
				// zero fields. For 45 s, "00h 00m 45s" minus 8 characters is "45s"; for 754 s,
				// "00h 12m 34s" minus 4 characters is "12m 34s". From one hour up, all fields are
				// shown.
				if (runTime<60)
				{
					tvDuration.setText(ComputationUtil.formatTime(runTime, "%02dh %02dm %1ds").substring(8));
				}
				else if(runTime<3600)
				{
					tvDuration.setText(ComputationUtil.formatTime(runTime, "%02dh %1dm %1ds").substring(4));
				}
				else
				{
					tvDuration.setText(ComputationUtil.formatTime(runTime, "%1dh %1dm %1ds"));
				}

				// Hidden view carrying the session id, read back in onClick.
				TextView tvId = new TextView(getApplicationContext());
				tvId.setId(ID_ID);
				tvId.setVisibility(View.GONE);
				tvId.setText(String.valueOf(session.getId()));

				RelativeLayout layout = (RelativeLayout) historySession.findViewById(R.id.item);
				layout.addView(tvId);
				// The click target is the item layout, so onClick finds both ID_ID and R.id.item
				// through v.
				layout.setOnClickListener(History.this);

				mHistoryList.addView(historySession);
			}
		}
	};

	@Override
	protected void onDestroy() 
	{
		// Closes the session database file before the activity is destroyed.
		SessionManager.getInstance().closeDatabaseFile();
		super.onDestroy();
	}
}
