package com.dradatro.android.data;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dradatro.android.layout.NumberPicker;

    /**
     * On OK, this stores the picked kcal value unchanged in the next custom CALORIES slot and
     * sends it.
     */
    class CaloriesOkListener implements View.OnClickListener
    {
       private final Dialog c_d;
       private final Message msg;
       private final NumberPicker c_caloriesPicker;
       private final SharedPreferences mSharedPref;
       private final int workoutType;
       private final Handler workoutSetter;
       final WorkoutItemListener workoutItemListener;
       
       CaloriesOkListener(WorkoutItemListener workoutItemListener, Dialog c_d, Message msg, NumberPicker c_caloriesPicker, SharedPreferences mSharedPref, int workoutType , Handler workoutSetter)
       {
          super();
          this.workoutItemListener = workoutItemListener;
          this.c_d = c_d;
          this.msg = msg;
          this.c_caloriesPicker = c_caloriesPicker;
          this.mSharedPref = mSharedPref;
          this.workoutType = workoutType;
          this.workoutSetter = workoutSetter;
       }
     
       public void onClick(View view)
       {
          this.c_d.dismiss();
          this.msg.arg1 = this.c_caloriesPicker.getCurrent();
          SharedPreferences.Editor edit = this.mSharedPref.edit();
          // The current count is the new slot. Only the "0" key is written, and msg.arg2 stays 0.
          int index = this.mSharedPref.getInt(Workout.workoutTitles[this.workoutType], 0);
          edit.putInt(Workout.workoutTitles[this.workoutType], index + 1);
          edit.putInt(Workout.workoutTitles[this.workoutType] + index + "0", this.msg.arg1);
          edit.commit();
          this.workoutSetter.sendMessage(this.msg);
       }
   }
