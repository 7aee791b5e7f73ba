/*
 * Handles the OK button of the calorie entry dialog. It reads the picker into the prepared
 * Message, appends the value as a new custom calories entry in the per-user preferences, then
 * hands the Message to the workout handler. The entry lands at the current count and the count
 * rises by one, which is the layout Workout.followUpDialog reads back.
 */
package com.dradatro.android.data;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dradatro.android.layout.NumberPicker;

    class CaloriesOkListener implements View.OnClickListener
    {
       private final Dialog dialog;
       private final Message msg;
       private final NumberPicker caloriesPicker;
       private final SharedPreferences mSharedPref;
       private final int workoutType;
       private final Handler workoutSetter;
       final WorkoutItemListener workoutItemListener;
       
       CaloriesOkListener(WorkoutItemListener workoutItemListener, Dialog dialog, Message msg, NumberPicker caloriesPicker, SharedPreferences mSharedPref, int workoutType , Handler workoutSetter)
       {
          super();
          this.workoutItemListener = workoutItemListener;
          this.dialog = dialog;
          this.msg = msg;
          this.caloriesPicker = caloriesPicker;
          this.mSharedPref = mSharedPref;
          this.workoutType = workoutType;
          this.workoutSetter = workoutSetter;
       }
     
       public void onClick(View view)
       {
          this.dialog.dismiss();
          this.msg.arg1 = this.caloriesPicker.getCurrent();
          SharedPreferences.Editor edit = this.mSharedPref.edit();
          // The stored count is the next free slot. With no entries yet it defaults to 0, so the
          // value goes under "calories00" and the count becomes 1; slot "1" is never written and
          // reads back as -1.
          int index = this.mSharedPref.getInt(Workout.workoutTitles[this.workoutType], 0);
          edit.putInt(Workout.workoutTitles[this.workoutType], index + 1);
          edit.putInt(Workout.workoutTitles[this.workoutType] + index + "0", this.msg.arg1);
          edit.commit();
          this.workoutSetter.sendMessage(this.msg);
       }
   }
