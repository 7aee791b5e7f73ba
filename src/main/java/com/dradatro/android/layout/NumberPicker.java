/*
 * Keeps the value in mCurrent and treats the text field as its editable copy. Every entry point
 * that uses the value first calls readText, so a typed number becomes the base. setCurrent then
 * clamps the value to mStart..mEnd, and updateView writes it back with the post string. The field
 * and mCurrent can differ only while the user is typing.
 */
package com.dradatro.android.layout;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dradatro.android.pro.R;

/**
 * Picks a whole number within a range: a plus button, a text field and a minus button, taken
 * from the layout number_picker (ids increment, timepicker_input, decrement). A tap on a button
 * moves the value by the small step, a long press by the big step; the value stays within the
 * range. The text field shows the value followed by the post string (a unit such as "km") and
 * can also be typed into.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener, View.OnLongClickListener,
		View.OnFocusChangeListener {

	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;
	private int mSmallStep = 1;
	private int mBigStep = 1;
	private String mPostString = "";

	private final TextView mText;

	/**
	 * Creates the picker with the range 0..0, steps of 1 and no post string.
	 *
	 * @param context the context of the dialog that holds the picker
	 */
	public NumberPicker(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LayoutInflater.from(context).inflate(R.layout.number_picker, this, true);

		View increment = findViewById(R.id.increment);
		increment.setOnClickListener(this);
		increment.setOnLongClickListener(this);
		View decrement = findViewById(R.id.decrement);
		decrement.setOnClickListener(this);
		decrement.setOnLongClickListener(this);

		mText = (TextView) findViewById(R.id.timepicker_input);
		mText.setOnFocusChangeListener(this);
		updateView();
	}

	/**
	 * Sets the allowed values; the current value is moved into the range.
	 *
	 * @param start the smallest value
	 * @param end the largest value
	 */
	public void setRange(int start, int end) {
		mStart = start;
		mEnd = end;
		// Re-clamping keeps the old value valid for the new bounds. If start is larger than end,
		// the clamp always yields start.
		setCurrent(mCurrent);
	}

	/**
	 * @param bigStep the change of one long press
	 */
	public void setBigStep(int bigStep) {
		mBigStep = bigStep;
	}

	/**
	 * @param smallStep the change of one tap
	 */
	public void setSmallStep(int smallStep) {
		mSmallStep = smallStep;
	}

	/**
	 * @param postString the text shown after the value, e.g. a unit
	 */
	public void setPostString(String postString) {
		mPostString = postString;
		updateView();
	}

	/**
	 * A value typed into the text field counts as well, moved into the range.
	 *
	 * @return the picked value
	 */
	public int getCurrent() {
		readText();
		return mCurrent;
	}

	public void onClick(View view) {
		// Reading the text first makes a typed value the base of the step: with range 0..100, a
		// typed 98 and a small step of 5, a tap on increment gives 103, clamped to 100.
		readText();
		step(view, mSmallStep);
	}

	public boolean onLongClick(View view) {
		readText();
		step(view, mBigStep);
		// Returning true consumes the long press, so no click follows and the value moves by the
		// big step only.
		return true;
	}

	public void onFocusChange(View view, boolean hasFocus) {
		if (!hasFocus) {
			readText();
			// readText does not redraw, so this puts the clamped value and its post string back
			// into the field when the user leaves it.
			updateView();
		}
	}

	/**
	 * Moves the value up for the increment button and down for the decrement button.
	 */
	private void step(View button, int step) {
		if (button.getId() == R.id.increment) {
			setCurrent(mCurrent + step);
		} else if (button.getId() == R.id.decrement) {
			setCurrent(mCurrent - step);
		}
	}

	/**
	 * Sets the value, limited to the range, and shows it.
	 */
	private void setCurrent(int current) {
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		updateView();
	}

	/**
	 * Takes over the digits of the text field, e.g. "25 km" gives 25. Without digits the value
	 * stays as it is.
	 */
	private void readText() {
		String digits = mText.getText().toString().replaceAll("[^0-9]", "");
		// Nine digits, at most 999,999,999, always fit in an int, so parseInt cannot overflow; ten
		// or more digits leave the value unchanged.
		if (digits.length() > 0 && digits.length() < 10) {
			mCurrent = Math.max(mStart, Math.min(mEnd, Integer.parseInt(digits)));
		}
	}

	private void updateView() {
		mText.setText(mPostString.length() > 0 ? mCurrent + " " + mPostString : String.valueOf(mCurrent));
	}
}
