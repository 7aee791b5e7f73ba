/*
 * Reacts to a click in the entry list built by Workout.followUpDialog. The last position opens a
 * picker dialog for a new entry; its OK listener later fills and sends the Message prepared here,
 * and its Cancel listener reopens the list. Any other position either removes an entry, when
 * delete mode is set in the preferences, or sends the workout handler a Message. That Message
 * carries the type in what and the entry's values in arg1 and arg2. Preset values are hard-coded
 * per type and unit system, while custom values come from the array the list was built with.
 */
package com.dradatro.android.data;

import static com.dradatro.android.data.Workout.CALORIES;
import static com.dradatro.android.data.Workout.DISTANCE;
import static com.dradatro.android.data.Workout.DISTANCE_AND_TIME;
import static com.dradatro.android.data.Workout.PACE;
import static com.dradatro.android.data.Workout.TIME;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dradatro.android.layout.NumberPicker;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.util.ComputationUtil;

/**
 * One instance per shown list; its fields are fixed when followUpDialog builds that list.
 */
class WorkoutItemListener implements DialogInterface.OnClickListener
{
    /**
     * Also serves as the Message what and the index into Workout.workoutTitles.
     */
    private final int workoutType;
    /**
     * The labels exactly as shown, used only to find the add entry by its position.
     */
    private final CharSequence[] items;
    private final Context context;
    private final String title;
    /**
     * The same per-user preferences file the list was built from. It is read for delete_mode and
     * passed to the OK listeners for storing new entries.
     */
    private final SharedPreferences mSharedPref;
    private final Handler workoutSetter;
    /**
     * Custom values in list order: [i][0] and [i][1] are slots "0" and "1" of custom entry i, and
     * unfilled second slots hold -1.
     */
    private final int[][] customItemsValue;

      /**
       * Everything is captured at list build time, so a later change to the preferences shows up
       * in customItemsValue only once the list is rebuilt.
       */
      WorkoutItemListener(int workoutType, CharSequence[] items,
          Context context, String title, SharedPreferences mSharedPref,
          Handler workoutSetter, int[][] customItemsValue)
    {
      this.workoutType = workoutType;
      this.items = items;
      this.context = context;
      this.title = title;
      this.mSharedPref = mSharedPref;
      this.workoutSetter = workoutSetter;
      this.customItemsValue = customItemsValue;
    }

    public void onClick(DialogInterface dialog, final int item)
    {
       // A fresh Message per click. On the add path it is handed to the OK listener and sent only
       // when that dialog is confirmed.
       Message msg = new Message();
       // The handler tells workout types apart by what, since arg1 and arg2 change meaning with
       // the type.
       msg.what = workoutType;
       // followUpDialog always appends the add label last, so the final position is the add
       // request. With no custom entries and four presets, for example, add sits at position 4.
       if (items.length-1==item) {
           //add
           switch (workoutType) {
           // Two rows, distance on the first and duration on the second; DistanceAndTimeOkListener
           // turns them into meters in arg1 and minutes in arg2.
           case DISTANCE_AND_TIME:
              // The first picker holds whole km or miles, the second m or yd, as set by the unit
              // switch below.
              final NumberPicker dat_distanceKmPicker = new NumberPicker(context);
              dat_distanceKmPicker.setBigStep(10);
              dat_distanceKmPicker.setLayoutParams(new ViewGroup.LayoutParams(130, ViewGroup.LayoutParams.WRAP_CONTENT));
              final NumberPicker dat_distanceMPicker = new NumberPicker(context);
              dat_distanceMPicker.setBigStep(100);
              dat_distanceMPicker.setSmallStep(10);
              dat_distanceMPicker.setLayoutParams(new ViewGroup.LayoutParams(140, ViewGroup.LayoutParams.WRAP_CONTENT));
              
              // The second distance picker tops out below one larger unit: 990 of 1000 m, or 1750
              // of 1760 yd. The largest distance is 99 km 990 m (99990 m) in metric, or 99 mi 1750
              // yd (175990 yd, stored as 160925 m) in English units.
              int unitSystem = GlobalSettings.getInstance(context).getUnitSystem();
              switch (unitSystem)
              {
                 case GlobalSettings.UNIT_SYSTEM_METRIC:
                    dat_distanceKmPicker.setPostString("km");
                    dat_distanceKmPicker.setRange(0, 99);
                    dat_distanceMPicker.setPostString("m");
                    dat_distanceMPicker.setRange(0, 990);
                    break;
                 case GlobalSettings.UNIT_SYSTEM_ENGLISH:
                    dat_distanceKmPicker.setPostString("mi");
                    dat_distanceKmPicker.setRange(0, 99);
                    dat_distanceMPicker.setPostString("yd");
                    dat_distanceMPicker.setRange(0, 1750);
                    break;
              }
              // Hours 0 to 9 and minutes 0 to 59 cap the duration at 599 minutes.
              final NumberPicker hourPicker = new NumberPicker(context);
              hourPicker.setPostString("h");
              hourPicker.setRange(0, 9);
              hourPicker.setLayoutParams(new ViewGroup.LayoutParams(130, ViewGroup.LayoutParams.WRAP_CONTENT));
              final NumberPicker minutePicker = new NumberPicker(context);
              minutePicker.setPostString("min");
              minutePicker.setRange(0, 59);
              minutePicker.setBigStep(10);
              minutePicker.setLayoutParams(new ViewGroup.LayoutParams(140, ViewGroup.LayoutParams.WRAP_CONTENT));
              // The layout must be set before its picker rows and buttons can be found by id.
              final Dialog dat_d = new Dialog(context, com.dradatro.android.pro.R.style.Dradatro_Dialog);
              // requestWindowFeature has to precede setContentView, and the left icon can be set
              // only after the feature is requested.
              dat_d.requestWindowFeature(Window.FEATURE_LEFT_ICON);
              dat_d.setContentView(com.dradatro.android.pro.R.layout.number_picker_dialog);
              dat_d.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, com.dradatro.android.pro.R.drawable.distance_and_time);
              final LinearLayout dat_ll1 = (LinearLayout)dat_d.findViewById(com.dradatro.android.pro.R.id.picker_container_first_line);
              final LinearLayout dat_ll2 = (LinearLayout)dat_d.findViewById(com.dradatro.android.pro.R.id.picker_container_second_line);
              Button dat_okBtn = (Button) dat_d.findViewById(com.dradatro.android.pro.R.id.button_ok);
              Button dat_cancelBtn = (Button) dat_d.findViewById(com.dradatro.android.pro.R.id.button_cancel);

              // The listener reads the pickers only when OK is tapped, so their values at that
              // moment are what gets stored and sent.
              dat_okBtn.setOnClickListener(new DistanceAndTimeOkListener(this, dat_d, context, msg, dat_distanceKmPicker, dat_distanceMPicker, hourPicker, minutePicker, mSharedPref, workoutType, workoutSetter));

              // Cancel reopens the same entry list with the same title, which also switches delete
              // mode off.
              dat_cancelBtn.setOnClickListener(new DistanceAndTimeCancelListener(this, dat_d,
                    context, workoutSetter, title, workoutType));

              // The pickers are created in code and added to the layout's two rows: km or mi
              // before m or yd, and hours before minutes.
              dat_ll1.addView(dat_distanceKmPicker);
              dat_ll1.addView(dat_distanceMPicker);
              dat_ll2.addView(hourPicker);
              dat_ll2.addView(minutePicker);
              // The dialog title is the entry list's title, the workout type label passed down
              // from followUpDialog.
              dat_d.setTitle(title);
              dat_d.show();
              break;
           // Pace takes minutes 0 to 60 and seconds 0 to 59. PaceOkListener combines them into
           // seconds and converts per-mile input in English units.
           case PACE:
              final NumberPicker p_minutePicker = new NumberPicker(context);
              p_minutePicker.setPostString("min");
              p_minutePicker.setRange(0, 60);
              p_minutePicker.setBigStep(10);
              p_minutePicker.setLayoutParams(new ViewGroup.LayoutParams(130, ViewGroup.LayoutParams.WRAP_CONTENT));
              final NumberPicker p_secondPicker = new NumberPicker(context);
              p_secondPicker.setPostString("sec");
              p_secondPicker.setRange(0, 59);
              p_secondPicker.setBigStep(10);
              p_secondPicker.setLayoutParams(new ViewGroup.LayoutParams(140, ViewGroup.LayoutParams.WRAP_CONTENT));
              // Built on the same number_picker_dialog layout as the other types; only the icon
              // and pickers differ.
              final Dialog p_d = new Dialog(context, com.dradatro.android.pro.R.style.Dradatro_Dialog);
              p_d.requestWindowFeature(Window.FEATURE_LEFT_ICON);
              p_d.setContentView(com.dradatro.android.pro.R.layout.number_picker_dialog);
              p_d.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, com.dradatro.android.pro.R.drawable.pace);
              // Pace uses only the first picker row.
              final LinearLayout p_ll = (LinearLayout)p_d.findViewById(com.dradatro.android.pro.R.id.picker_container_first_line);
              Button p_okBtn = (Button) p_d.findViewById(com.dradatro.android.pro.R.id.button_ok);
              Button p_cancelBtn = (Button) p_d.findViewById(com.dradatro.android.pro.R.id.button_cancel);

              p_okBtn.setOnClickListener(new PaceOkListener(this, p_d, context, msg, p_minutePicker, p_secondPicker, mSharedPref, workoutType, workoutSetter));

              p_cancelBtn.setOnClickListener(new PaceCancelListener(this, p_d,
                    context, workoutSetter, title, workoutType));

              p_ll.addView(p_minutePicker);
              p_ll.addView(p_secondPicker);
              p_d.setTitle(title);
              p_d.show();
              break;
           // Same distance pickers as the distance-and-time case, without the time row;
           // DistanceOkListener stores only meters.
           case DISTANCE:
              final NumberPicker d_distanceKmPicker = new NumberPicker(context);
              d_distanceKmPicker.setBigStep(10);
              d_distanceKmPicker.setLayoutParams(new ViewGroup.LayoutParams(130, ViewGroup.LayoutParams.WRAP_CONTENT));
              final NumberPicker d_distanceMPicker = new NumberPicker(context);
              d_distanceMPicker.setBigStep(100);
              d_distanceMPicker.setSmallStep(10);
              d_distanceMPicker.setLayoutParams(new ViewGroup.LayoutParams(140, ViewGroup.LayoutParams.WRAP_CONTENT));
              // unitSystem was declared in the DISTANCE_AND_TIME case. All cases of a switch share
              // one scope, so it is only assigned here, and moving or removing that declaration
              // breaks this line.
              unitSystem = GlobalSettings.getInstance(context).getUnitSystem();
              switch (unitSystem)
              {
                 case GlobalSettings.UNIT_SYSTEM_METRIC:
                    d_distanceKmPicker.setPostString("km");
                    d_distanceKmPicker.setRange(0, 99);
                    d_distanceMPicker.setPostString("m");
                    d_distanceMPicker.setRange(0, 990);
                    break;
                 case GlobalSettings.UNIT_SYSTEM_ENGLISH:
                    d_distanceKmPicker.setPostString("mi");
                    d_distanceKmPicker.setRange(0, 99);
                    d_distanceMPicker.setPostString("yd");
                    d_distanceMPicker.setRange(0, 1750);
                    break;
              }
              final Dialog d_d = new Dialog(context, com.dradatro.android.pro.R.style.Dradatro_Dialog);
              d_d.requestWindowFeature(Window.FEATURE_LEFT_ICON);
              d_d.setContentView(com.dradatro.android.pro.R.layout.number_picker_dialog);
              d_d.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, com.dradatro.android.pro.R.drawable.distance);
              d_d.setContentView(com.dradatro.android.pro.R.layout.number_picker_dialog);
              final LinearLayout d_ll = (LinearLayout)d_d.findViewById(com.dradatro.android.pro.R.id.picker_container_first_line);
              Button d_okBtn = (Button) d_d.findViewById(com.dradatro.android.pro.R.id.button_ok);
              Button d_cancelBtn = (Button) d_d.findViewById(com.dradatro.android.pro.R.id.button_cancel);

              d_okBtn.setOnClickListener(new DistanceOkListener(this, d_d, context, msg, d_distanceKmPicker, d_distanceMPicker, mSharedPref, workoutType, workoutSetter));

              d_cancelBtn.setOnClickListener(new DistanceCancelListener(this, d_d,
                    context, workoutSetter, title, workoutType));

              d_ll.addView(d_distanceKmPicker);
              d_ll.addView(d_distanceMPicker);
              d_d.setTitle(title);
              d_d.show();
              break;
           // Hours 0 to 5 with minutes 0 to 59, so TimeOkListener stores at most 5 × 60 + 59 = 359
           // minutes.
           case TIME:
              final NumberPicker t_hourPicker = new NumberPicker(context);
              t_hourPicker.setPostString("h");
              t_hourPicker.setRange(0, 5);
              t_hourPicker.setLayoutParams(new ViewGroup.LayoutParams(140, ViewGroup.LayoutParams.WRAP_CONTENT));
              final NumberPicker t_minutePicker = new NumberPicker(context);
              t_minutePicker.setPostString("min");
              t_minutePicker.setRange(0, 59);
              t_minutePicker.setBigStep(10);
              t_minutePicker.setLayoutParams(new ViewGroup.LayoutParams(130, ViewGroup.LayoutParams.WRAP_CONTENT));
              final Dialog t_d = new Dialog(context, com.dradatro.android.pro.R.style.Dradatro_Dialog);
              t_d.requestWindowFeature(Window.FEATURE_LEFT_ICON);
              t_d.setContentView(com.dradatro.android.pro.R.layout.number_picker_dialog);
              t_d.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, com.dradatro.android.pro.R.drawable.time);
              final LinearLayout t_ll = (LinearLayout)t_d.findViewById(com.dradatro.android.pro.R.id.picker_container_first_line);
              Button t_okBtn = (Button) t_d.findViewById(com.dradatro.android.pro.R.id.button_ok);
              Button t_cancelBtn = (Button) t_d.findViewById(com.dradatro.android.pro.R.id.button_cancel);

              // TimeOkListener gets no Context, as minutes need no unit check.
              t_okBtn.setOnClickListener(new TimeOkListener(this, t_d, msg, t_hourPicker, t_minutePicker, mSharedPref, workoutType, workoutSetter));

              t_cancelBtn.setOnClickListener(new TimeCancelListener(this, t_d,
                    context, workoutSetter, title, workoutType));

              t_ll.addView(t_hourPicker);
              t_ll.addView(t_minutePicker);
              t_d.setTitle(title);
              t_d.show();
              break;
           // One picker covering 0 to 5000 kcal.
           case CALORIES:
              final NumberPicker c_caloriesPicker =  new NumberPicker(context);
              c_caloriesPicker.setPostString("kCal");
              c_caloriesPicker.setRange(0, 5000);
              c_caloriesPicker.setBigStep(500);
              c_caloriesPicker.setSmallStep(50);
              c_caloriesPicker.setLayoutParams(new ViewGroup.LayoutParams(270, ViewGroup.LayoutParams.WRAP_CONTENT));
              final Dialog c_d = new Dialog(context, com.dradatro.android.pro.R.style.Dradatro_Dialog);
              c_d.requestWindowFeature(Window.FEATURE_LEFT_ICON);
              c_d.setContentView(com.dradatro.android.pro.R.layout.number_picker_dialog);
              c_d.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, com.dradatro.android.pro.R.drawable.calories);
              final LinearLayout c_ll = (LinearLayout)c_d.findViewById(com.dradatro.android.pro.R.id.picker_container_first_line);
              Button c_okBtn = (Button) c_d.findViewById(com.dradatro.android.pro.R.id.button_ok);
              Button c_cancelBtn = (Button) c_d.findViewById(com.dradatro.android.pro.R.id.button_cancel);

              // CaloriesOkListener gets no Context, since it reads no unit setting; calories are
              // the same in both systems.
              c_okBtn.setOnClickListener(new CaloriesOkListener(this, c_d, msg, c_caloriesPicker, mSharedPref, workoutType, workoutSetter));

              c_cancelBtn.setOnClickListener(new CaloriesCancelListener(this, c_d,
                    context, workoutSetter, title, workoutType));
              c_ll.addView(c_caloriesPicker);
              c_d.setTitle(title);
              c_d.show();
              break;
           }
       } else
       {
          // Delete mode is read at click time from the flag the overlay image toggles. In that
          // mode the entry is not selected, and no Message is sent.
          if (mSharedPref.getBoolean("delete_mode", false))
          {
              // The raw list position is passed; removeCustomWorkout subtracts the preset count
              // itself and answers preset positions with a notice.
              Workout.removeCustomWorkout(context, workoutType, workoutSetter, item);
          }
          else
          {
              // Custom values were converted when they were stored, so below they are used as
              // read; only presets depend on the unit system.
              int unitSystem = GlobalSettings.getInstance(context).getUnitSystem();

              switch( workoutType )
              {
                  // arg1 is meters and arg2 is minutes.
                  case DISTANCE_AND_TIME:
                      switch (unitSystem)
                      {
                          case GlobalSettings.UNIT_SYSTEM_METRIC:
                             // Positions 0 to 3 match the preset labels in
                             // distance_and_time_metric, so this mapping and that array's order
                             // must change together.
                             switch( item )
                             {
                                case 0: //5km and 33min
                                         msg.arg1 = 5000;
                                         msg.arg2 = 33;
                                         break;
                                case 1: //7km 50min
                                         msg.arg1 = 7000;
                                         msg.arg2 = 50;
                                         break;
                                case 2: //2.4km 15min
                                         msg.arg1 = 2400;
                                         msg.arg2 = 15;
                                         break;
                                case 3: //10km 75min
                                        msg.arg1 = 10000;
                                        msg.arg2 = 75;
                                        break;
                                default://custom
                                        // Custom entries start after the four presets, so position
                                        // 4 is custom index 0. The offset must equal the number of
                                        // preset cases above, or the index points at the wrong
                                        // entry.
                                        msg.arg1 = customItemsValue[item-4][0];
                                        msg.arg2 = customItemsValue[item-4][1];
                                        break;
                             }
                             break;
                          // English presets are whole miles converted to meters and truncated: 3
                          // mi is 3 × 1609.344 = 4828.03 m, stored as 4828.
                          case GlobalSettings.UNIT_SYSTEM_ENGLISH:
                             switch( item )
                             {
                                case 0: //3miles and 33min
                                         msg.arg1 = 4828;
                                         msg.arg2 = 33;
                                         break;
                                case 1: //5miles 50min
                                         msg.arg1 = 8046;
                                         msg.arg2 = 50;
                                         break;
                                case 2: //1.5miles 15min
                                         msg.arg1 = 2414;
                                         msg.arg2 = 15;
                                         break;
                                case 3: //6miles 75min
                                        msg.arg1 = 9656;
                                        msg.arg2 = 75;
                                        break;
                                default://custom
                                        msg.arg1 = customItemsValue[item-4][0];
                                        msg.arg2 = customItemsValue[item-4][1];
                                        break;
                             }
                             break;
                      }
                      break;
                  // arg1 is a pace in seconds, so 6 min 30 s gives 390. Six presets here means
                  // custom entries start at position 6.
                  case PACE:
                      switch (unitSystem)
                      {
                          case GlobalSettings.UNIT_SYSTEM_METRIC:
                             switch( item )
                             {
                                // Metric presets are stored as typed: 6 min is 360 s.
                                case 0: msg.arg1 = 6*60;
                                        break;
                                case 1: msg.arg1 = 7*60;
                                        break;
                                case 2: msg.arg1 = 4*60;
                                        break;
                                case 3: msg.arg1 = 5*60;
                                        break;
                                case 4: msg.arg1 = 6*60+30;
                                        break;
                                case 5: msg.arg1 = 8*60;
                                        break;
                                default: //custom
                                        // For custom pace entries, arg2 carries slot "1", which
                                        // PaceOkListener never writes, so it is -1.
                                        msg.arg1 = customItemsValue[item-6][0];
                                        msg.arg2 = customItemsValue[item-6][1];
                                        break;
                             }
                             break;
                          case GlobalSettings.UNIT_SYSTEM_ENGLISH: 
                              switch( item )
                              {
                                 // Seconds per mile become seconds per 1000 m. For example,
                                 // (6 × 60) / 1.609344 = 223.69, which rounds to 224.
                                 case 0: msg.arg1 = Math.round( (6.0f*60.0f) / ComputationUtil.KMH_MPH_FACTOR );
                                         break;
                                 case 1: msg.arg1 = Math.round( (7.0f*60.0f) / ComputationUtil.KMH_MPH_FACTOR );
                                         break;
                                 case 2: msg.arg1 = Math.round( (4.0f*60.0f) / ComputationUtil.KMH_MPH_FACTOR );
                                         break;
                                 case 3: msg.arg1 = Math.round( (5.0f*60.0f) / ComputationUtil.KMH_MPH_FACTOR );
                                         break;
                                 case 4: msg.arg1 = Math.round( (6.0f*60.0f+30.0f) / ComputationUtil.KMH_MPH_FACTOR );
                                         break;
                                 case 5: msg.arg1 = Math.round( (8.0f*60.0f) / ComputationUtil.KMH_MPH_FACTOR );
                                         break;
                                 default: // custom
                                         msg.arg1 = customItemsValue[item-6][0];
                                         msg.arg2 = customItemsValue[item-6][1];
                                 break;
                              }
                              break;
                      } 
                      break;

                  // arg1 is meters; the metric presets are 5 km, 10.5 km, 21.1 km and 42.2 km.
                  case DISTANCE:
                      switch (unitSystem)
                      {
                          case GlobalSettings.UNIT_SYSTEM_METRIC:
                             switch( item )
                             {
                                case 0: msg.arg1 = 5000;
                                        break;
                                case 1: msg.arg1 = 10500;
                                        break;
                                case 2: msg.arg1 = 21100;
                                        break;
                                case 3: msg.arg1 = 42200;
                                        break;
                                default: //custom
                                        msg.arg1 = customItemsValue[item-4][0];
                                        msg.arg2 = customItemsValue[item-4][1];
                                        break;
                             }
                             break;
                          // Mile presets times the conversion factor times 1000 give meters,
                          // rounded up with Math.ceil rather than truncated as in the
                          // distance-and-time presets.
                          case GlobalSettings.UNIT_SYSTEM_ENGLISH:
                             switch( item )
                             {
                                // Math.ceil returns a whole double, so the int cast loses nothing.
                                case 0: msg.arg1 = (int)Math.ceil( 3.0f * ComputationUtil.KMH_MPH_FACTOR * 1000.0f );
                                        break;
                                case 1: msg.arg1 = (int)Math.ceil( (6.6f) * ComputationUtil.KMH_MPH_FACTOR * 1000.0f );
                                        break;
                                case 2: msg.arg1 = (int)Math.ceil( (13.1f) * ComputationUtil.KMH_MPH_FACTOR * 1000.0f );
                                        break;
                                case 3: msg.arg1 = (int)Math.ceil( (26.2f) * ComputationUtil.KMH_MPH_FACTOR * 1000.0f );
                                        break;
                                default: //custom
                                        msg.arg1 = customItemsValue[item-4][0];
                                        msg.arg2 = customItemsValue[item-4][1];
                                        break;
                             }
                             break;
                      }
                      break;

                  // Minutes are the same in both unit systems, so there is no unit switch. Six
                  // presets means custom entries start at position 6.
                  case TIME:
                             // These positions follow R.array.time, which both unit systems share.
                             switch( item )
                             {
                                case 0: msg.arg1 = 12;
                                        break;
                                case 1: msg.arg1 = 20;
                                        break;
                                case 2: msg.arg1 = 30;
                                        break;
                                case 3: msg.arg1 = 45;
                                        break;
                                case 4: msg.arg1 = 60;
                                        break;
                                case 5: msg.arg1 = 90;
                                        break;
                                default: //custom
                                        msg.arg1 = customItemsValue[item-6][0];
                                        msg.arg2 = customItemsValue[item-6][1];
                                        break;
                             }
                             break;
                  // arg1 is kcal; there are four presets, so custom entries start at position 4.
                  case CALORIES:
                             switch( item )
                             {
                                case 0: msg.arg1 = 200;
                                        break;
                                case 1: msg.arg1 = 500;
                                        break;
                                case 2: msg.arg1 = 800;
                                        break;
                                case 3: msg.arg1 = 1000;
                                        break;
                                default: //custom
                                        msg.arg1 = customItemsValue[item-4][0];
                                        msg.arg2 = customItemsValue[item-4][1];
                                        break;
                             }
                             break;
              }

              // Sent once for any selected preset or custom entry; the add and delete paths return
              // without reaching this call.
              this.workoutSetter.sendMessage(msg);
          }
       }
    }
 }
