/*
 * Draws one or two horizontal progress tracks, each with a runner bitmap placed by the fraction of
 * a workout target reached. The constructor and setArguments turn two int arguments into a target
 * according to the workout type, and the setCurrent methods store live progress. Each of these
 * calls invalidate, so onDraw recomputes the positions on the next frame. For pace and
 * distance-and-time workouts a second "Workout Goal" track shows where the goal pace would be by
 * now, and the "Me" runner is red when behind it and green otherwise.
 */
package com.dradatro.android.layout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.view.View;

import com.dradatro.android.data.Workout;
import com.dradatro.android.pro.R;
import com.dradatro.util.DradatroUtils;

public class WorkoutView extends View {
	private Context mContext;

	private int mWorkoutType;
	private int mDistanceInMeters;
	private int mCalories;
	private float mDurationInMinutes;

	/**
	 * Progress at the last completed 1000 m in pace mode, subtracted so that each kilometre is
	 * measured from zero; moved only inside onDraw and cleared by setArguments.
	 */
	private int mDistanceOffsetInMeters;
	private float mDurationOffsetInMinutes;

	private int mCurrentDistanceInMeters;
	private int mCurrentCalories;
	private float mCurrentDurationInMinutes;

	private Bitmap mBmpGreenRunner;
	private Bitmap mBmpRedRunner;

	/**
	 * Always drawn on the goal track, while mBmpDrawRunner is chosen on each frame from the green
	 * and red bitmaps.
	 */
	private Bitmap mBmpChallengeRunner;

	private Bitmap mBmpDrawRunner;

	/**
	 * arg1 and arg2 depend on the type: meters and minutes for DISTANCE_AND_TIME, seconds per
	 * kilometre for PACE (300 gives 5.0 minutes for 1000 m), and the single target for the other
	 * types, which ignore arg2.
	 */
	public WorkoutView(Context context, int workoutType, int arg1, int arg2) {
		super(context);

		mDistanceOffsetInMeters = 0;

		mCurrentDistanceInMeters = 0;
		mCurrentCalories = 0;
		mDurationOffsetInMinutes = 0;
		mCurrentDurationInMinutes = 0;

		this.mContext = context;

		mBmpGreenRunner = BitmapFactory.decodeResource(context.getResources(), R.drawable.workout_runner_green);
		mBmpRedRunner = BitmapFactory.decodeResource(context.getResources(), R.drawable.workout_runner_red);

		mBmpChallengeRunner = BitmapFactory.decodeResource(context.getResources(), R.drawable.workout_runner_normal);

		mWorkoutType = workoutType;

		switch (mWorkoutType) {
			case Workout.DISTANCE_AND_TIME:
				mDistanceInMeters = arg1;
				mDurationInMinutes = arg2;
				break;
			case Workout.PACE:
				mDistanceInMeters = 1000;
				mDurationInMinutes = (float) arg1 / 60;
				break;
			case Workout.DISTANCE:
				mDistanceInMeters = arg1;
				break;
			case Workout.TIME:
				mDurationInMinutes = arg1;
				break;
			case Workout.CALORIES:
				mCalories = arg1;
				break;
		}

		invalidate();

	}

	public void setArguments(int workoutType, int arg1, int arg2) {
		mWorkoutType = workoutType;
		// Clearing the offsets restarts pace counting from the current totals' origin, as if no
		// kilometre had been completed.
		mDurationOffsetInMinutes = 0;
		mDistanceOffsetInMeters = 0;

		switch (mWorkoutType) {
			case Workout.DISTANCE_AND_TIME:
				mDistanceInMeters = arg1;
				mDurationInMinutes = arg2;
				break;
			case Workout.PACE:
				mDistanceInMeters = 1000;
				mDurationInMinutes = (float) arg1 / 60;
				break;
			case Workout.DISTANCE:
				mDistanceInMeters = arg1;
				break;
			case Workout.TIME:
				mDurationInMinutes = arg1;
				break;
			case Workout.CALORIES:
				mCalories = arg1;
				break;
		}

		invalidate();
	}

	public void setCurrentDistance(int currentDistance) {
		this.mCurrentDistanceInMeters = currentDistance;

		invalidate();
	}

	public void setCurrentCalories(int currentCalories) {
		this.mCurrentCalories = currentCalories;

		invalidate();
	}

	public void setCurrentDuration(float currentDuration) {
		this.mCurrentDurationInMinutes = currentDuration;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 1 draws only the "Me" track; pace and distance-and-time set it to 2.
		int pathCount = 1;

		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.DST_OUT);

		int iHeight = this.getHeight();
		// The track width leaves 55 dp free at the right edge.
		int iWidth = this.getWidth() - DradatroUtils.convertDipToPixels(mContext, 55);

		int iOffsetYellowRunner = 5;
		// Five ticks split the track into quarters: 0, 25, 50, 75 and 100 percent.
		int iSkipPathNumbers = 5;
		float fYellowRunner = 0;
		float fBlueRunner = 0;

		switch (mWorkoutType) {
			case Workout.PACE:
				// restart the comparison once another 1000 m are done
				if (mDistanceInMeters + mDistanceOffsetInMeters <= mCurrentDistanceInMeters) {
					// For a 1000 m target with 5.5 minutes elapsed at 1000 m, the offsets become
					// 1000 and 5.5, so on this redraw both fractions drop to 0 and the next
					// kilometre is compared.
					mDurationOffsetInMinutes = mCurrentDurationInMinutes;
					mDistanceOffsetInMeters = mCurrentDistanceInMeters;
				}
				// falls through
			case Workout.DISTANCE_AND_TIME:
				if (mDistanceInMeters != 0) {
					// For 2500 of 5000 m this gives 0.5; at 12 of 30 goal minutes the goal runner
					// is at 0.4, so "Me" is ahead and drawn green.
					fYellowRunner = (float) (mCurrentDistanceInMeters - mDistanceOffsetInMeters) / (float) mDistanceInMeters;
				}
				if (mDurationInMinutes != 0) {
					fBlueRunner = (mCurrentDurationInMinutes - mDurationOffsetInMinutes) / (float) mDurationInMinutes;
				}
				pathCount = 2;
				break;
			case Workout.DISTANCE:
				if (mDistanceInMeters != 0) {
					fYellowRunner = (float) mCurrentDistanceInMeters / (float) mDistanceInMeters;
				}
				break;
			case Workout.TIME:
				if (mDurationInMinutes != 0) {
					fYellowRunner = mCurrentDurationInMinutes / (float) mDurationInMinutes;
				}
				break;
			case Workout.CALORIES:
				if (mCalories != 0) {
					fYellowRunner = (float) mCurrentCalories / (float) mCalories;
				}
				break;
		}

		// Values above 1 are capped so that a runner stops at the end of its track.
		if (fYellowRunner > 1.0) {
			fYellowRunner = 1.0f;
		}
		if (fBlueRunner > 1.0) {
			fBlueRunner = 1.0f;
		}

		// In single-track modes fBlueRunner stays 0, so the runner is green for any fraction of
		// zero or more.
		if (fYellowRunner < fBlueRunner) {
			mBmpDrawRunner = mBmpRedRunner;
		} else {
			mBmpDrawRunner = mBmpGreenRunner;
		}

		// With two tracks and a height of 240 px, the "Me" line sits at 80 and the goal line at
		// 9/4 of that, 180.
		float yPos = (iHeight / 2) + 10;

		if (pathCount != 1) {
			yPos = (iHeight * 4) / 12;
		}

		Paint pGray = new Paint();
		pGray.setColor(Color.GRAY);
		pGray.setStrokeWidth(3);
		pGray.setAlpha(70);
		pGray.setFlags(Paint.ANTI_ALIAS_FLAG);

		// draw gray vertical lines
		for (int i = 0; i < iSkipPathNumbers; ++i) {
			// Integer division happens before the float assignment: for iWidth 405 the ticks land
			// at 5, 103, 202, 301 and 400.
			float xPos = (iOffsetYellowRunner) + ((iWidth - (iOffsetYellowRunner * 2)) * i) / (iSkipPathNumbers - 1);

			if (pathCount == 1) {
				canvas.drawLine(xPos, yPos - mBmpDrawRunner.getHeight(), xPos, yPos + mBmpDrawRunner.getHeight(), pGray);
			} else {
				// With two tracks the gray lines run from above the upper line to below the lower
				// line at 9/4 of yPos.
				canvas.drawLine(xPos, yPos - mBmpDrawRunner.getHeight(), xPos, ((yPos * 9) / 4) + mBmpDrawRunner.getHeight(), pGray);
			}
		}

		Paint pThickYellow = new Paint();
		pThickYellow.setColor(Color.parseColor("#feac00"));
		pThickYellow.setStrokeWidth(3);
		pThickYellow.setTextAlign(Paint.Align.RIGHT);
		pThickYellow.setFlags(Paint.ANTI_ALIAS_FLAG);

		if (pathCount == 1) {
			// draw yellow vertical lines
			for (int i = 0; i < iSkipPathNumbers; ++i) {
				float xPos = (iOffsetYellowRunner) + ((iWidth - (iOffsetYellowRunner * 2)) * i) / (iSkipPathNumbers - 1);
				canvas.drawLine(xPos, yPos - iOffsetYellowRunner, xPos, yPos, pThickYellow);
			}
			canvas.drawLine(iOffsetYellowRunner - 1, yPos, iWidth - iOffsetYellowRunner + 1, yPos, pThickYellow);
			canvas.drawText("Me", iWidth - (iOffsetYellowRunner * 2), yPos - iOffsetYellowRunner, pThickYellow);

			// The left edge is the fraction of the usable width less half the bitmap, and its
			// bottom sits 5 px below the line.
			canvas.drawBitmap(mBmpDrawRunner,
							  (iWidth - (iOffsetYellowRunner * 2) - (mBmpDrawRunner.getWidth() / 2)) * fYellowRunner, yPos - mBmpDrawRunner.getHeight() + 5,
							  null);
			// Returning here skips the goal track and its paint.
			return;
		}

		Paint pThickBlue = new Paint();
		pThickBlue.setColor(Color.parseColor("#2d637d"));
		pThickBlue.setStrokeWidth(3);
		pThickBlue.setTextAlign(Paint.Align.RIGHT);
		pThickBlue.setFlags(Paint.ANTI_ALIAS_FLAG);

		// draw yellow vertical lines
		for (int i = 0; i < iSkipPathNumbers; ++i) {
			float xPos = (iOffsetYellowRunner) + ((iWidth - (iOffsetYellowRunner * 2)) * i) / (iSkipPathNumbers - 1);
			canvas.drawLine(xPos, yPos - iOffsetYellowRunner, xPos, yPos, pThickYellow);
		}
		{
			canvas.drawLine(iOffsetYellowRunner - 1, yPos, iWidth - iOffsetYellowRunner + 1, yPos, pThickYellow);
			canvas.drawText("Me", iWidth - (iOffsetYellowRunner * 2), yPos - iOffsetYellowRunner, pThickYellow);
			// draw yellow runner
			canvas.drawBitmap(mBmpDrawRunner, (iWidth - (iOffsetYellowRunner * 2) - (mBmpDrawRunner.getWidth() / 2)) * fYellowRunner, yPos -
			mBmpDrawRunner.getHeight() + 5, null);
		}

		// blue challenge line
		yPos = (yPos * 9) / 4;
		// draw blue vertical lines
		for (int i = 0; i < iSkipPathNumbers; ++i) {
			float xPos = (iOffsetYellowRunner) + ((iWidth - (iOffsetYellowRunner * 2)) * i) / (iSkipPathNumbers - 1);
			canvas.drawLine(xPos, yPos - iOffsetYellowRunner, xPos, yPos, pThickBlue);
		}
		canvas.drawLine(iOffsetYellowRunner - 1, yPos, iWidth - iOffsetYellowRunner + 1, yPos, pThickBlue);
		// The goal track repeats the tick and line layout of the "Me" track, using the blue paint
		// at the lower yPos.
		canvas.drawText("Workout Goal", iWidth - (iOffsetYellowRunner * 2), yPos - iOffsetYellowRunner, pThickBlue);
		// draw blue challenge runner
		canvas.drawBitmap(mBmpChallengeRunner,
						  (iWidth - (iOffsetYellowRunner * 2) - (mBmpChallengeRunner.getWidth() / 2)) * fBlueRunner, yPos - mBmpChallengeRunner
						  .getHeight() + 5, null);
	}
}
