/*
 * Shows a four-column table of distance, pace, speed and elevation gain/loss entries. A flat list
 * holds the cell texts: every four entries in a row make one table row, and the first four are the
 * headers. clear resets the list to the headers and rebuilds the views. addColumn inserts a row of
 * formatted values just beneath the headers, and refreshView rebuilds the views so the new row
 * appears.
 */
package com.dradatro.android.layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.util.DradatroUtils;
import com.dradatro.util.UnitConverter;

import java.util.Vector;

public class HistoryTable extends TableLayout{
	Vector<String> m_gridData = new Vector<String>();
	/**
	 * Column widths in pixels, converted from 35, 50, 75 and 130 dip and indexed by column.
	 */
	int m_width[] = new int[4];
	public HistoryTable(Context c) {
		super(c);
		m_width[0] = DradatroUtils.convertDipToPixels(c, 35);
		m_width[1] = DradatroUtils.convertDipToPixels(c, 50);
		m_width[2] = DradatroUtils.convertDipToPixels(c, 75);
		m_width[3] = DradatroUtils.convertDipToPixels(c, 130);
		clear();
	}
	public void clear(){
		m_gridData.clear();
		// The distance header follows the unit system setting.
		switch (GlobalSettings.getInstance(getContext()).getUnitSystem()) {
		case GlobalSettings.UNIT_SYSTEM_METRIC:
			m_gridData.add(getResources().getString(R.string.km));
			break;

		case GlobalSettings.UNIT_SYSTEM_ENGLISH:
			m_gridData.add(getResources().getString(R.string.miles_short));
			break;

		default:
			break;
		}
		
		m_gridData.add(getResources().getString(R.string.pace));
		m_gridData.add(getResources().getString(R.string.speed));
		m_gridData.add(getResources().getString(R.string.elevation_gain_loss));
		update();
	}
	/**
	 * Rebuilds every row from m_gridData. Each cell is a text view inside a frame whose background
	 * shows through one-pixel padding as grid lines. Headers get only a bottom line, with white
	 * text on the frame colour. Body cells get a white background with bottom and right lines, and
	 * first-column cells also get a left line.
	 */
	private void update(){
		removeAllViews();
		TableRow tr = null;
		int counter = 0;
		for (String text : m_gridData) {
			TextView tv = new TextView(getContext());
			tv.setText(text);
			tv.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
			FrameLayout fl = new FrameLayout(getContext());
			fl.setBackgroundColor(Color.parseColor("#4c7492"));
			if(counter<4)
			{				
				fl.setPadding(0,0,0,1);
				tv.setTextColor(Color.parseColor("#ffffff"));
			}
			else if(counter%4 ==0)
			{
				fl.setPadding(1,0,1,1);
				tv.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			else
			{
				fl.setPadding(0,0,1,1);
				tv.setBackgroundColor(Color.parseColor("#ffffff"));
			}
			// A row is created at column 0 but added to the table only at column 3, so an
			// incomplete group of entries at the end is not shown.
			switch (counter % 4) {
			case 0:
				tr = new TableRow(getContext());
				tv.setWidth(m_width[0]);
				fl.addView(tv);
				tr.addView(fl);
				break;
			case 1:
				tv.setWidth(m_width[1]);
				fl.addView(tv);
				tr.addView(fl);
				break;
			case 2:
				tv.setWidth(m_width[2]);
				fl.addView(tv);
				tr.addView(fl);
				break;
			case 3:
				tv.setWidth(m_width[3]);
				fl.addView(tv);
				tr.addView(fl);
				addView(tr);
				break;

			default:
				break;
			}
			counter ++;
		}
	}

	public void refreshView(){
		update();
	}

	/**
	 * Inserts at indices 4 to 7, so the newest entry becomes the first row under the headers and
	 * earlier ones move down. The screen changes only after refreshView.
	 */
	public void addColumn(float meters, float metersPerSecond, int elevationGain, int elevationLoss){
		float flDistance = UnitConverter.getLocalizedDistance(getContext(), meters);

		String strDistance;
		// Distance shows one decimal only when its tenths digit is non-zero. 5.37 gives 53 % 10 =
		// 3 and prints "5.4", while 5.04 gives 0 and prints "5".
		if ((((int) (flDistance * 10)) % 10) > 0) {
			strDistance = String.format("%.1f", flDistance);
		} else {
			strDistance = Integer.toString((int) flDistance);
		}
		float flPaceMinPerKm = UnitConverter.convert(metersPerSecond, UnitConverter.METER_PER_SECOND, UnitConverter.MINUTES_PER_KM);
		String strPace = UnitConverter.getLocalizedPaceString(getContext(), flPaceMinPerKm);
		// Keeps the first five characters of the localized pace string, which must be at least
		// that long or substring throws.
		strPace = strPace.substring(0, 5);

		m_gridData.add(4,strDistance);
		m_gridData.add(5,strPace);
		m_gridData.add(6,UnitConverter.getLocalizedSpeedString(getContext(), metersPerSecond));
		m_gridData.add(7,UnitConverter.getLocalizedAltitudeString(getContext(), elevationGain)+" / "+UnitConverter.getLocalizedAltitudeString(getContext(), elevationLoss));
	}

}
