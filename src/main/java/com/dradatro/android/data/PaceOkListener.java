/*
 * Handles the OK button of the pace entry dialog. It reads minutes and seconds into msg.arg1 as a
 * pace in seconds, converting per-mile input when English units are set. It then appends the value
 * as a new custom pace entry and sends the Message to the workout handler.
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
import com.dradatro.util.ComputationUtil;

   class PaceOkListener implements View.OnClickListener
   {
      private final Dialog dialog;
      private final Context context;
      private final Message msg;
      private final NumberPicker minutePicker;
      private final NumberPicker secondPicker;
      private final SharedPreferences mSharedPref;
      private final int workoutType;
      private final Handler workoutSetter;
      final WorkoutItemListener workoutItemListener;

      PaceOkListener(WorkoutItemListener workoutItemListener, Dialog dialog, Context context, Message msg, NumberPicker minutePicker, NumberPicker secondPicker, SharedPreferences mSharedPref, int workoutType, Handler workoutSetter)
      {
         super();
         this.workoutItemListener = workoutItemListener;
         this.dialog = dialog;
         this.context = context;
         this.msg = msg;
         this.minutePicker = minutePicker;
         this.secondPicker = secondPicker;
         this.mSharedPref = mSharedPref;
         this.workoutType = workoutType;
         this.workoutSetter = workoutSetter;
      }

      public void onClick(View view)
      {
         this.dialog.dismiss();
         
         int unitSystem = GlobalSettings.getInstance(this.context).getUnitSystem();

         // The unit system is read at click time. Metric input is kept as entered, so 4 min 45 s
         // gives 285; with minutes limited to 0 to 60 and seconds to 0 to 59, the largest value is
         // 3659.
         switch (unitSystem)
         {
            case GlobalSettings.UNIT_SYSTEM_METRIC: 
               msg.arg1 = (this.minutePicker.getCurrent() * 60 + this.secondPicker.getCurrent());
               break;
            case GlobalSettings.UNIT_SYSTEM_ENGLISH:
               // Seconds per mile become seconds per 1000 m. For example, 5 min 30 s gives
               // round(330 / 1.609344) = round(205.05) = 205.
               msg.arg1 = Math.round( (this.minutePicker.getCurrent() * 60 + this.secondPicker.getCurrent() ) / ComputationUtil.KMH_MPH_FACTOR );
               break;
         }
         
         // The entry is written at index = current count, and the count then rises by one.
         // commit() returns only after the write, so the entry is stored before the handler is
         // told.
         SharedPreferences.Editor edit = this.mSharedPref.edit();
         int index = this.mSharedPref.getInt(Workout.workoutTitles[this.workoutType], 0);
         edit.putInt(Workout.workoutTitles[this.workoutType], 1 + index);
         edit.putInt(Workout.workoutTitles[this.workoutType] + index + "0", this.msg.arg1);
         edit.commit();
         this.workoutSetter.sendMessage(this.msg);
      }
   }
