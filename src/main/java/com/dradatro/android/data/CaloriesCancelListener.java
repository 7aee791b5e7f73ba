package com.dradatro.android.data;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

   /**
    * Closes the calories picker without storing or sending anything, and reopens the CALORIES
    * list.
    */
   class CaloriesCancelListener implements View.OnClickListener
   {
      private final Dialog c_d;
      private final Context context;
      private final String title;
      private final int workoutType;
      private final Handler workoutSetter;
      final WorkoutItemListener workoutItemListener;

      CaloriesCancelListener(WorkoutItemListener workoutItemListener, Dialog c_d, Context context, Handler workoutSetter, String title, int workoutType)
      {
         super();
         this.workoutItemListener = workoutItemListener;
         this.c_d = c_d;
         this.context = context;
         this.workoutSetter = workoutSetter;
         this.title = title;
         this.workoutType = workoutType;
      }

      public void onClick(View view)
      {
         this.c_d.dismiss();
         // The list is rebuilt, so it reflects the stored entries and has delete mode off.
         Workout.followUpDialog(this.context, this.workoutSetter, this.title, this.workoutType);
      }
   }
