/*
 * Handles the OK button of the time entry dialog. It turns hours and minutes into total minutes in
 * msg.arg1, appends that value as a new custom time entry in the per-user preferences, and sends
 * the Message to the workout handler.
 */
package com.dradatro.android.data;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dradatro.android.layout.NumberPicker;

   class TimeOkListener implements View.OnClickListener
   {
      private final Dialog dialog;
      private final Message msg;
      private final NumberPicker hourPicker;
      private final NumberPicker minutePicker;
      private final SharedPreferences mSharedPref;
      private final int workoutType;
      private final Handler workoutSetter;
      final WorkoutItemListener workoutItemListener;

      TimeOkListener(WorkoutItemListener workoutItemListener, Dialog dialog, Message msg, NumberPicker hourPicker, NumberPicker minutePicker, SharedPreferences mSharedPref, int workoutType, Handler workoutSetter)
      {
         super();
         this.workoutItemListener = workoutItemListener;
         this.dialog = dialog;
         this.msg = msg;
         this.hourPicker = hourPicker;
         this.minutePicker = minutePicker;
         this.mSharedPref = mSharedPref;
         this.workoutType = workoutType;
         this.workoutSetter = workoutSetter;
      }

      public void onClick(View view)
      {
         this.dialog.dismiss();
         // 1 h 25 min gives 85. With the hour picker limited to 0 to 5, the largest value is 359.
         this.msg.arg1 = (60 * this.hourPicker.getCurrent() + this.minutePicker.getCurrent());
         SharedPreferences.Editor edit = this.mSharedPref.edit();
         // The count read here is the new entry's index; the count is then stored one higher.
         int index = this.mSharedPref.getInt(Workout.workoutTitles[this.workoutType], 0);
         edit.putInt(Workout.workoutTitles[this.workoutType], index + 1);
         edit.putInt(Workout.workoutTitles[this.workoutType] + index + "0", this.msg.arg1);
         edit.commit();
         this.workoutSetter.sendMessage(this.msg);
      }
   }
