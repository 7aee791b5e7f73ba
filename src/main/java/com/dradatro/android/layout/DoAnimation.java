package com.dradatro.android.layout;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.dradatro.android.pro.R;

/**
 * Helper class for layout animations.
 *
 */
public class DoAnimation {
	/**
	 * Pass as repeat to loop forever: the counter is then never incremented, so it never equals
	 * -1.
	 */
	public static int INFINITE = -1;
	
	/**
	 * Out and in sliding operation to the right.
	 * @param layout Layout to animate.
	 */
	public static void outAndInRight(View layout) {
		Animation right_out = AnimationUtils.loadAnimation(layout.getContext(), R.anim.slide_right_out);
		Animation right_in = AnimationUtils.loadAnimation(layout.getContext(), R.anim.slide_right_in);
		
		doAnimation(layout, right_out, right_in, 0);
	}
	
	/**
	 * Out and in sliding operation to the left.
	 * @param layout Layout to animate.
	 */
	public static void outAndInLeft(View layout) {
		Animation left_out = AnimationUtils.loadAnimation(layout.getContext(), R.anim.slide_left_out);
		Animation left_in = AnimationUtils.loadAnimation(layout.getContext(), R.anim.slide_left_in);
		
		doAnimation(layout, left_out, left_in, 0);
	}
	
	/**
	 * Out and in fade operation.
	 * @param layout Layout to animate.
	 * @param repeat Number of repeats.
	 */
	public static void fadeOutAndIn(View layout, int repeat) {
		Animation fade_in = AnimationUtils.loadAnimation(layout.getContext(), R.anim.fade_in);
		Animation fade_out = AnimationUtils.loadAnimation(layout.getContext(), R.anim.fade_out);
		
		fade_in.setDuration(1000);
		fade_out.setDuration(1000);
		
		// fade_in is passed as the first animation, so the view fades in before it fades out.
		doAnimation(layout, fade_in, fade_out, repeat);
	}
	
	/**
	 * "Breathing" (bigger/smaller) operation.
	 * @param layout Layout to animate.
	 * @param repeat Number of repeats.
	 */
	public static void bigAndSmall(View layout, int repeat) {
		Animation breath = AnimationUtils.loadAnimation(layout.getContext(), R.anim.breath);
		// With no second animation, breath restarts itself.
		doAnimation(layout, breath, null, repeat);
	}
	
	/**
	 * Clears a layout animation.
	 * @param layout Layout to remove animation from.
	 */
	public static void clearAnimation(View layout) {
		layout.clearAnimation();
	}
	
	/*
	 * Implements the animation functionality.
	 */
	private static void doAnimation(final View view, final Animation firstAnimation, final Animation secondAnimation, final int repeatTimes) {
		// One listener drives both animations: the end of first starts second, and the end of
		// second starts first.
		firstAnimation.setAnimationListener(new Animation.AnimationListener() {
			
			int counter = 0;
			
			Animation first = firstAnimation;
			Animation second = secondAnimation;
			
			@Override
			public void onAnimationStart(Animation animation) {
				if (animation.equals(first)) {
					// While repeats remain, second (or first itself when null) gets this listener
					// so that its end restarts first. With repeat 0 it never gets it, so first and
					// second each play once.
					if (counter != repeatTimes) {
						
						if (second == null)
							second = first;
						
						second.setAnimationListener(this);
					}
				}
				if (repeatTimes != DoAnimation.INFINITE) {
					counter++;
				}
				// The counter counts starts of listened animations. At repeatTimes, second loses
				// the listener and plays once more without restarting first.
				if (counter == repeatTimes)
					second.setAnimationListener(null);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if (animation.equals(first)) {
					// Tells the view's focus listener it lost focus each time first ends.
					if (view.getOnFocusChangeListener() != null)
						view.getOnFocusChangeListener().onFocusChange(view, false);
					if (second != null)
						view.startAnimation(second);
				}
				if (animation.equals(second)) {
					view.startAnimation(first);
				}
			}
		});		
		view.startAnimation(firstAnimation);
	}
}
