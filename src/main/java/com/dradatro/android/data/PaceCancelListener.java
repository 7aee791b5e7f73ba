/*
 * Dismisses the pace entry dialog on Cancel and shows the pace entry list again through
 * Workout.followUpDialog, with the same title and workout type. No pace is stored, and the handler
 * is not messaged.
 */
package com.dradatro.android.data;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;

   class PaceCancelListener implements View.OnClickListener
   {
      private final Dialog dialog;
      private final Context context;
      private final String title;
      private final int workoutType;
      private final Handler workoutSetter;
      final WorkoutItemListener workoutItemListener;

      PaceCancelListener(WorkoutItemListener workoutItemListener, Dialog dialog, Context context, Handler workoutSetter, String title, int workoutType)
      {
         super();
         this.workoutItemListener = workoutItemListener;
         this.dialog = dialog;
         this.context = context;
         this.workoutSetter = workoutSetter;
         this.title = title;
         this.workoutType = workoutType;
      }

      public void onClick(View view)
      {
         this.dialog.dismiss();
         // The reopened list is built fresh, so it shows the custom entries as currently stored.
         Workout.followUpDialog(this.context, this.workoutSetter, this.title, this.workoutType);
      }
   }
