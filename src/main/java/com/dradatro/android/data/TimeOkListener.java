package com.dradatro.android.data;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dradatro.android.layout.NumberPicker;

   /**
    * On OK, this stores hours and minutes as total minutes in the next custom TIME slot and sends
    * the value.
    */
   class TimeOkListener implements View.OnClickListener
   {
      private final Dialog t_d;
      private final Message msg;
      private final NumberPicker t_hourPicker;
      private final NumberPicker t_minutePicker;
      private final SharedPreferences mSharedPref;
      private final int workoutType;
      private final Handler workoutSetter;
      final WorkoutItemListener workoutItemListener;

      TimeOkListener(WorkoutItemListener workoutItemListener, Dialog t_d, Message msg, NumberPicker t_hourPicker, NumberPicker t_minutePicker, SharedPreferences mSharedPref, int workoutType, Handler workoutSetter)
      {
         super();
         this.workoutItemListener = workoutItemListener;
         this.t_d = t_d;
         this.msg = msg;
         this.t_hourPicker = t_hourPicker;
         this.t_minutePicker = t_minutePicker;
         this.mSharedPref = mSharedPref;
         this.workoutType = workoutType;
         this.workoutSetter = workoutSetter;
      }

      public void onClick(View view)
      {
         this.t_d.dismiss();
         // For example, 1 h 30 min gives 90 minutes, which the list formats from 5400 seconds.
         this.msg.arg1 = (60 * this.t_hourPicker.getCurrent() + this.t_minutePicker.getCurrent());
         SharedPreferences.Editor edit = this.mSharedPref.edit();
         // The current count is the new slot, and the count and value are committed together.
         int index = this.mSharedPref.getInt(Workout.workoutTitles[this.workoutType], 0);
         edit.putInt(Workout.workoutTitles[this.workoutType], index + 1);
         edit.putInt(Workout.workoutTitles[this.workoutType] + index + "0", this.msg.arg1);
         edit.commit();
         this.workoutSetter.sendMessage(this.msg);
      }
   }
