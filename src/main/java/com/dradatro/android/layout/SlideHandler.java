/*
 * Turns horizontal swipes on a screen's main_content view into moves between screens in two rings.
 * A rightward swipe goes from Training to Compass to SessionHistory to SessionMap and back to
 * Training, and a leftward swipe goes the other way. The history ring runs HistoryDetails to
 * HistoryHistory to HistoryMap and back to HistoryDetails. ACTION_DOWN records the start point.
 * Each later event of the gesture checks whether the finger has moved more than 50 pixels mostly
 * sideways, and starts at most one screen per gesture.
 */
package com.dradatro.android.layout;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.dradatro.android.pro.R;
import com.dradatro.android.screens.HistoryDetails;
import com.dradatro.android.screens.HistoryHistory;
import com.dradatro.android.screens.HistoryMap;
import com.dradatro.android.screens.SessionCompass;
import com.dradatro.android.screens.SessionHistory;
import com.dradatro.android.screens.SessionMap;
import com.dradatro.android.screens.SessionTraining;

public class SlideHandler implements View.OnTouchListener
{
	private static final int ACTIVITY_TRAINING = 0;
	private static final int ACTIVITY_SESSION_MAP = 1;
	private static final int ACTIVITY_HISTORY = 2;
	private static final int ACTIVITY_COMPASS = 3;

	private static final int ACTIVITY_HISTORY_DETAILS = 4;
	private static final int ACTIVITY_HISTORY_MAP = 5;
	private static final int ACTIVITY_HISTORY_HISTORY = 6;

	private Point m_startPoint = null;
	private Activity m_activity = null;
	/**
	 * Stays -1 when the activity is none of the seven known screens. Swipes then start nothing.
	 */
	private int m_currentActivity = -1;
	private boolean m_slideInProgress = false;

	/**
	 * Registers itself as the touch listener at once. Call unregister to remove it.
	 */
	public SlideHandler(Activity activity)
	{
		m_activity = activity;
		m_activity.findViewById(R.id.main_content).setOnTouchListener(this);

		// The checks run in order, so if an activity matched more than one type, the last match
		// would win.
		if(m_activity instanceof SessionTraining)
		{
			m_currentActivity = ACTIVITY_TRAINING;
		}

		if(m_activity instanceof SessionMap)
		{
			m_currentActivity = ACTIVITY_SESSION_MAP;
		}

		if(m_activity instanceof SessionHistory)
		{
			m_currentActivity = ACTIVITY_HISTORY;
		}

		if(m_activity instanceof SessionCompass)
		{
			m_currentActivity = ACTIVITY_COMPASS;
		}

		if(m_activity instanceof HistoryDetails)
		{
			m_currentActivity = ACTIVITY_HISTORY_DETAILS;
		}

		if(m_activity instanceof HistoryMap)
		{
			m_currentActivity = ACTIVITY_HISTORY_MAP;
		}

		if(m_activity instanceof HistoryHistory)
		{
			m_currentActivity = ACTIVITY_HISTORY_HISTORY;
		}
	}

	public void unregister()
	{
		m_activity.findViewById(R.id.main_content).setOnTouchListener(null);
	}

	private boolean isHorizontalMove(Point startPoint, Point endPoint)
	{
		// Horizontal only when the x change is strictly larger than the y change. An exact
		// diagonal counts as vertical.
		if(Math.abs(startPoint.x - endPoint.x) > Math.abs(startPoint.y - endPoint.y))
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		Point currentPoint = new Point((int)event.getX(), (int)event.getY());
		int distance = 0;

		switch(event.getAction())
		{
			// Returning true for the down event lets this listener receive the rest of the
			// gesture.
			case MotionEvent.ACTION_DOWN:
				m_startPoint = currentPoint;
				m_slideInProgress = false;
				break;
			default:
				// Once a screen has been started, the rest of the gesture, up to the next
				// ACTION_DOWN, is passed on unhandled.
				if(m_slideInProgress)
				{
					return false;
				}

				// Example: a start at (100,200) and a current point at (160,220) give dx 60 > dy
				// 20, and 60 > 50, so the rightward transition is taken.
				if(isHorizontalMove(m_startPoint, currentPoint))
				{
					distance = currentPoint.x - m_startPoint.x;

					int slideDistance = 50;
					if(slideDistance < distance)
					{
						switch(m_currentActivity)
						{
							case ACTIVITY_TRAINING:
								m_activity.startActivity(new Intent(m_activity, SessionCompass.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_COMPASS:
								m_activity.startActivity(new Intent(m_activity, SessionHistory.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_HISTORY_DETAILS:
								m_activity.startActivity(new Intent(m_activity, HistoryHistory.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_HISTORY_HISTORY:
								m_activity.startActivity(new Intent(m_activity, HistoryMap.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_HISTORY_MAP:
								m_activity.startActivity(new Intent(m_activity, HistoryDetails.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_SESSION_MAP:
								m_activity.startActivity(new Intent(m_activity, SessionTraining.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_HISTORY:
								m_activity.startActivity(new Intent(m_activity, SessionMap.class));
								m_slideInProgress = true;
								break;
						}

						// Past the threshold the event is returned unhandled, even when
						// m_currentActivity matches no case. Shorter moves fall through to return
						// true.
						return false;
					}
					else if(distance < -slideDistance)
					{
						switch(m_currentActivity)
						{
							case ACTIVITY_TRAINING:
								m_activity.startActivity(new Intent(m_activity, SessionMap.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_COMPASS:
								m_activity.startActivity(new Intent(m_activity, SessionTraining.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_HISTORY_DETAILS:
								m_activity.startActivity(new Intent(m_activity, HistoryMap.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_HISTORY_HISTORY:
								m_activity.startActivity(new Intent(m_activity, HistoryDetails.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_HISTORY_MAP:
								m_activity.startActivity(new Intent(m_activity, HistoryHistory.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_SESSION_MAP:
								m_activity.startActivity(new Intent(m_activity, SessionHistory.class));
								m_slideInProgress = true;
								break;
							case ACTIVITY_HISTORY:
								m_activity.startActivity(new Intent(m_activity, SessionCompass.class));
								m_slideInProgress = true;
								break;
						}
						
						return false;
					}
				}
				break;
		}

		return true;
	}
}
