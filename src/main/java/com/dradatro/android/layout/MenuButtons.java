/*
 * Inflates the bottom_menu layout into a frame that fills its parent, then controls which of four
 * groups is visible: the bottom navigation menu, history controls, arrow controls and session
 * controls. Taps on the four navigation entries start the matching screen, unless the hosting
 * context already is that screen. The stop-session button stores a "stop" flag and reopens
 * SessionTraining. Each constructor must call init before the other setup steps, because those
 * steps look up views that exist only after inflation. The enabled state follows GlobalSettings:
 * while a session runs, the menu is swapped for the session controls.
 */
package com.dradatro.android.layout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.android.screens.History;
import com.dradatro.android.screens.Map;
import com.dradatro.android.screens.SessionTraining;
import com.dradatro.android.screens.Settings;

public class MenuButtons extends FrameLayout implements View.OnClickListener
{
	public static final int ID_HISTORY_CONTROLS = R.id.history_controls;
	public static final int ID_SESSION_CONTROLS = R.id.session_controls;
	public static final int ID_ARROW_CONTROLS = R.id.arrow_controls;

	public static final int ID_SESSION_BUTTON = R.id.bottom_menu_session;
	public static final int ID_SETTINGS_BUTTON = R.id.bottom_menu_settings;
	public static final int ID_HISTORY_BUTTON = R.id.bottom_menu_history;

	public static final int ID_BOTTOM_MENU = R.id.bottom_menu;

	/**
	 * Taken from the context's system service in init and used by every navigation tap, which
	 * vibrates for m_vibrateDuration milliseconds.
	 */
	private Vibrator m_vibrator = null;
	private int m_vibrateDuration = 25;

	/**
	 * Starts true, so the constructors' setEnabled(true) when no session runs changes nothing and
	 * leaves the visibility set up before it.
	 */
	private boolean mEnabled = true;

	public MenuButtons(Context context)
	{
		super(context);

		init(context);
		setTouchEvents();

		GlobalSettings settings = GlobalSettings.getInstance(context);
		setEnabled(!settings.isSessionRunning());
	}

	public MenuButtons(Context context, int type)
	{
		super(context);

		init(context);
		setTouchEvents();

		// type is a view id: one of the four navigation entries marks that entry as current, and
		// ID_HISTORY_CONTROLS skips the marking.
		colorateMenu(type);
		showControls(type);

		// Runs after showControls, so a running session hides whatever showControls chose and
		// shows the session controls instead.
		GlobalSettings settings = GlobalSettings.getInstance(context);
		setEnabled(!settings.isSessionRunning());
	}

	private void showControls(int type)
	{
		// Only ID_HISTORY_CONTROLS gets its own layout. Any other type, including a navigation
		// entry id, falls back to the plain bottom menu.
		switch(type)
		{
			case ID_HISTORY_CONTROLS:
				showHistoryControls();
				break;
			default:
				showMenu();
		}
	}

	public void showMenu()
	{
		findViewById(ID_HISTORY_CONTROLS).setVisibility(View.GONE);
		findViewById(ID_ARROW_CONTROLS).setVisibility(View.GONE);
		findViewById(ID_SESSION_CONTROLS).setVisibility(View.GONE);
		findViewById(ID_BOTTOM_MENU).setVisibility(View.VISIBLE);
	}

	public void showHistoryControls()
	{
		findViewById(ID_HISTORY_CONTROLS).setVisibility(View.VISIBLE);
		findViewById(ID_ARROW_CONTROLS).setVisibility(View.VISIBLE);
		findViewById(ID_SESSION_CONTROLS).setVisibility(View.GONE);
		findViewById(ID_BOTTOM_MENU).setVisibility(View.GONE);
	}

	/**
	 * Arrow controls remain visible here, like in showHistoryControls. Only showMenu and
	 * setEnabled hide the history controls, and only showMenu and hideArrowButtons hide the
	 * arrows.
	 */
	public void showSessionControls()
	{
		findViewById(ID_HISTORY_CONTROLS).setVisibility(View.GONE);
		findViewById(ID_ARROW_CONTROLS).setVisibility(View.VISIBLE);
		findViewById(ID_SESSION_CONTROLS).setVisibility(View.VISIBLE);
		findViewById(ID_BOTTOM_MENU).setVisibility(View.GONE);
	}

	/**
	 * Replaces View.setEnabled without calling it, so "enabled" here means only menu versus
	 * session controls. It acts only when the state really changes. Example: setEnabled(false) on
	 * a new instance hides the menu and shows the session controls, and a second setEnabled(false)
	 * does nothing.
	 */
	@Override
	public void setEnabled(boolean enable)
	{
		if(mEnabled != enable)
		{
			mEnabled = enable;

			if(enable)
			{
				findViewById(ID_BOTTOM_MENU).setVisibility(View.VISIBLE);
				findViewById(ID_SESSION_CONTROLS).setVisibility(View.GONE);
				findViewById(ID_HISTORY_CONTROLS).setVisibility(View.GONE);
			}
			else
			{
				findViewById(ID_BOTTOM_MENU).setVisibility(View.GONE);
				findViewById(ID_HISTORY_CONTROLS).setVisibility(View.GONE);
				findViewById(ID_SESSION_CONTROLS).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Highlights the entry for the current screen with its selected icon and the yellow text
	 * colour. The entry view must be a RelativeLayout whose child 0 is the ImageView and child 1
	 * the TextView.
	 */
	private void colorateMenu(int id)
	{
		if(id != ID_HISTORY_CONTROLS)
		{
			RelativeLayout child = (RelativeLayout) findViewById(id);
			TextView text = (TextView) child.getChildAt(1);
			ImageView image = (ImageView) child.getChildAt(0);

			switch(id)
			{
				case R.id.bottom_menu_session:
					image.setImageResource(R.drawable.buttonbar_training_s);
					break;

				case R.id.bottom_menu_history:
					image.setImageResource(R.drawable.buttonbar_history_s);
					break;

				case R.id.bottom_menu_settings:
					image.setImageResource(R.drawable.buttonbar_settings_s);
					break;

				case R.id.bottom_menu_map:
					image.setImageResource(R.drawable.buttonbar_map_s);
					break;
			}

			text.setTextColor(getResources().getColor(R.color.rt_yellow));
		}
	}

	private void init(Context context)
	{
		m_vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// Inflation must come first: every findViewById in this class searches the views added
		// here.
		addView(LinearLayout.inflate(getContext(), R.layout.bottom_menu, null));
		setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
	}

	private void setTouchEvents()
	{
		findViewById(R.id.button_stopsession).setOnClickListener(this);

		findViewById(R.id.bottom_menu_session).setOnClickListener(this);
		findViewById(R.id.bottom_menu_map).setOnClickListener(this);
		findViewById(R.id.bottom_menu_history).setOnClickListener(this);
		findViewById(R.id.bottom_menu_settings).setOnClickListener(this);
	}

	@Override
	public void onClick(View view)
	{
		switch(view.getId())
		{
			case R.id.bottom_menu_session:
			{
				// The instanceof check stops a tap on the current screen's own entry from stacking
				// a second copy of it. In that case there is no vibration either.
				if(!(getContext() instanceof SessionTraining))
				{
					m_vibrator.vibrate(m_vibrateDuration);

					Intent intent = new Intent(getContext(), SessionTraining.class);
					getContext().startActivity(intent);
				}
				break;
			}
			case R.id.bottom_menu_map:
			{
				if(!(getContext() instanceof Map))
				{
					m_vibrator.vibrate(m_vibrateDuration);

					Intent intent = new Intent(getContext(), Map.class);
					getContext().startActivity(intent);
				}
				break;
			}
			case R.id.bottom_menu_history:
			{
				if(!(getContext() instanceof History))
				{
					m_vibrator.vibrate(m_vibrateDuration);
					getContext().startActivity(new Intent(getContext(), History.class));
				}
				break;
			}
			case R.id.bottom_menu_settings:
			{
				if(!(getContext() instanceof Settings))
				{
					m_vibrator.vibrate(m_vibrateDuration);
					getContext().startActivity(new Intent(getContext(), Settings.class));
				}
				break;
			}

			case R.id.button_stopsession:
			{
				// The flag is written two ways: to the "stop" preferences file and as an Intent
				// extra. commit() writes synchronously, so the preference is stored before
				// SessionTraining starts. This button does not vibrate.
				SharedPreferences sharedPref = getContext().getSharedPreferences("stop", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();

				editor.putBoolean("stop", true);
				editor.commit();

				final Intent intent = new Intent(getContext(), SessionTraining.class);
				intent.putExtra("stop", true);
				getContext().startActivity(intent);

				break;
			}
		}
	}

	public void hideArrowButtons()
	{
		findViewById(ID_ARROW_CONTROLS).setVisibility(View.GONE);
	}
}
