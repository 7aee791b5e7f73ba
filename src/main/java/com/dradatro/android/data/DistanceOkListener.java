/*
 * Handles the OK button of the distance entry dialog. It turns the two pickers into whole meters
 * in msg.arg1, appends that value as a new custom distance entry in the per-user preferences, and
 * sends the Message to the workout handler. Only slot "0" of the entry is written.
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

   class DistanceOkListener implements View.OnClickListener
   {
      private final Dialog dialog;
      private final Context context;
      private final Message msg;
      private final NumberPicker distanceKmPicker;
      private final NumberPicker distanceMPicker;
      private final SharedPreferences mSharedPref;
      private final int workoutType;
      private final Handler workoutSetter;
      final WorkoutItemListener workoutItemListener;

      DistanceOkListener(WorkoutItemListener workoutItemListener, Dialog dialog, Context context, Message msg, NumberPicker distanceKmPicker, NumberPicker distanceMPicker, SharedPreferences mSharedPref, int workoutType, Handler workoutSetter)
      {
         super();
         this.workoutItemListener = workoutItemListener;
         this.dialog = dialog;
         this.context = context;
         this.msg = msg;
         this.distanceKmPicker = distanceKmPicker;
         this.distanceMPicker = distanceMPicker;
         this.mSharedPref = mSharedPref;
         this.workoutType = workoutType;
         this.workoutSetter = workoutSetter;
      }

      public void onClick(View view)
      {
         this.dialog.dismiss();
         
         int unitSystem = GlobalSettings.getInstance(this.context).getUnitSystem();

         // Metric pickers hold km and m, so 10 km 500 m gives 10500. English pickers hold miles
         // and yards, which are summed as yards and scaled by 0.9144 m per yard with the fraction
         // truncated: 1 mi 0 yd is 1760 yd, or 1609.344 m, stored as 1609.
         switch (unitSystem)
         {
            case GlobalSettings.UNIT_SYSTEM_METRIC: 
               msg.arg1 = this.distanceKmPicker.getCurrent() * 1000 + this.distanceMPicker.getCurrent();
                  break;
            case GlobalSettings.UNIT_SYSTEM_ENGLISH: 
               msg.arg1 = (int) ( (float) (this.distanceKmPicker.getCurrent() * 1760 + this.distanceMPicker.getCurrent() ) * 0.9144f);
                  break;
         }
         
         SharedPreferences.Editor edit = this.mSharedPref.edit();
         // The current count doubles as the new entry's index and is then raised by one, so
         // entries stay numbered 0 to count-1 without gaps.
         int index = this.mSharedPref.getInt(Workout.workoutTitles[this.workoutType], 0);
         edit.putInt(Workout.workoutTitles[this.workoutType], 1 + index);
         edit.putInt(Workout.workoutTitles[this.workoutType] + index + "0", this.msg.arg1);
         edit.commit();
         this.workoutSetter.sendMessage(this.msg);
      }
   }
