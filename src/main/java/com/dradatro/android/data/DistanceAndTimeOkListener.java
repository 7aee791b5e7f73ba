/*
 * Handles the OK button of the distance-and-time entry dialog. It turns the two distance pickers
 * into whole meters in msg.arg1 and the hour and minute pickers into minutes in msg.arg2. It then
 * stores both as the next custom entry for the workout type and sends the Message to the workout
 * handler.
 */
package com.dradatro.android.data;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dradatro.android.layout.NumberPicker;
import com.dradatro.android.logic.GlobalSettings;

   class DistanceAndTimeOkListener implements View.OnClickListener
   {
      private final Dialog dialog;
      private final Context context;
      private final Message msg;
      private final NumberPicker distanceKmPicker;
      private final NumberPicker distanceMPicker;
      private final NumberPicker hourPicker;
      private final NumberPicker minutePicker;
      private final SharedPreferences mSharedPref;
      private final int workoutType;
      private final Handler workoutSetter;
      final WorkoutItemListener workoutItemListener;

      DistanceAndTimeOkListener(WorkoutItemListener workoutItemListener, Dialog dialog, Context context, Message msg, NumberPicker distanceKmPicker, NumberPicker distanceMPicker, NumberPicker hourPicker, NumberPicker minutePicker, SharedPreferences mSharedPref, int workoutType, Handler workoutSetter)
      {
         super();
         this.workoutItemListener = workoutItemListener;
         this.dialog = dialog;
         this.context = context;
         this.msg = msg;
         this.distanceKmPicker = distanceKmPicker;
         this.distanceMPicker = distanceMPicker;
         this.hourPicker = hourPicker;
         this.minutePicker = minutePicker;
         this.mSharedPref = mSharedPref;
         this.workoutType = workoutType;
         this.workoutSetter = workoutSetter;
      }

      public void onClick(View view)
      {
         this.dialog.dismiss();
         
         int unitSystem = GlobalSettings.getInstance(this.context).getUnitSystem();

         // In metric the pickers give km and m, so 5 km and 250 m give 5250. In English units they
         // give miles and yards, which are summed as yards and scaled by 0.9144 m per yard, with
         // the cast dropping the fraction: 3 mi 880 yd is 6160 yd, or 5632.7 m, stored as 5632.
         switch (unitSystem)
         {
            case GlobalSettings.UNIT_SYSTEM_METRIC: 
                  msg.arg1 = (this.distanceKmPicker.getCurrent() * 1000 + this.distanceMPicker.getCurrent());
                  break;
            case GlobalSettings.UNIT_SYSTEM_ENGLISH: 
                  msg.arg1 = (int) ( (float) (this.distanceKmPicker.getCurrent() * 1760 + this.distanceMPicker.getCurrent() ) * 0.9144f);
                  break;
         }
         
        // 2 h 15 min gives 135.
        msg.arg2 = this.hourPicker.getCurrent() * 60 + this.minutePicker.getCurrent(); 
        SharedPreferences.Editor edit = this.mSharedPref.edit();
        // The count is the index of the new entry. Its two values go under slots "0" and "1", and
        // the count then rises by one, so entries stay numbered 0 to count-1.
        int index = this.mSharedPref.getInt(Workout.workoutTitles[this.workoutType], 0);
        edit.putInt(Workout.workoutTitles[this.workoutType], 1 + index);
        edit.putInt(Workout.workoutTitles[this.workoutType] + index + "0", this.msg.arg1);
        edit.putInt(Workout.workoutTitles[this.workoutType] + index + "1", this.msg.arg2);
        edit.commit();
        this.workoutSetter.sendMessage(this.msg); 
      }
   }
