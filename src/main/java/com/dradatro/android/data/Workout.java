/*
 * Drives the workout choice as a chain of dialogs. First comes a list of workout types; then, for
 * the chosen type, a list of presets, any stored custom entries and a final add entry, whose
 * clicks go to WorkoutItemListener. Custom entries are read from and rewritten in the per-user
 * preferences. A delete_mode flag in the same file, switched by an overlay image, decides whether
 * a click selects or removes an entry. Cancelling an entry list reopens the type list, and the
 * delete prompts reopen the entry list. getString turns stored values into list labels.
 */
package com.dradatro.android.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.util.ComputationUtil;

import java.util.Iterator;
import java.util.Vector;

/**
 * Builds the workout selection dialogs. Custom entries live in the per-user preferences file
 * "dradatro" + userId: the count sits under the workout title key, and each entry's two values
 * sit under title + index + "0" and title + index + "1".
 */
public class Workout {
    /**
     * Workout type codes. Each one indexes workoutTitles and the per-type resource arrays, and is
     * sent to the handler as Message.what.
     */
    public static final int DISTANCE_AND_TIME = 0;
    public static final int PACE = 1;
    public static final int DISTANCE = 2;
    public static final int TIME = 3;
    public static final int CALORIES = 4;

    /**
     * Order must match the type codes, since workoutTitles[workoutType] is the key prefix for each
     * type's stored count and entries.
     */
    final static String[] workoutTitles = {
        "distance_and_time",
        "pace",
        "distance",
        "time",
        "calories"};

    /**
     * Shows the workout type list. The clicked position is passed on as the workout type, so the
     * entries of R.array.workout must follow the order of the type codes; the clicked label
     * becomes the entry list's title.
     */
    public static Dialog getWorkoutDialog(final Context context, final Handler workoutSetter) {

        final CharSequence[] items = context.getResources().getTextArray( com.dradatro.android.pro.R.array.workout );
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle( com.dradatro.android.pro.R.string.workout_title );

        builder.setItems(items, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int item)
            {
                Workout.followUpDialog(context, workoutSetter, items[item].toString(), item);
            }
        });

        return builder.create();
    }

    /**
     * Called in delete mode with the clicked list position. Positions below the number of presets
     * get a notice. Other positions are mapped to a custom index, confirmed, and removed by
     * shifting later entries down one slot. Every outcome reopens the entry list, so the user
     * stays on the same workout type.
     */
    public static void removeCustomWorkout(final Context context, final int workoutType, final Handler workoutSetter, int item)
    {
        final long userId = GlobalSettings.getInstance(context).getUserId();
        final SharedPreferences mSharedPref = context.getSharedPreferences("dradatro"+userId, Context.MODE_PRIVATE);
        CharSequence[][] itemsArray = null;
        // The preset count depends on the unit system, so the same arrays followUpDialog used to
        // build the list are loaded here to map the position back.
        switch (GlobalSettings.getInstance(context).getUnitSystem())
        {
            case GlobalSettings.UNIT_SYSTEM_METRIC:
                itemsArray = new CharSequence[][]
                     { context.getResources().getTextArray( com.dradatro.android.pro.R.array.distance_and_time_metric ),
                       context.getResources().getTextArray( com.dradatro.android.pro.R.array.pace_metric ),
                       context.getResources().getTextArray( com.dradatro.android.pro.R.array.distance_metric ),
                       context.getResources().getTextArray( com.dradatro.android.pro.R.array.time ),
                       context.getResources().getTextArray( com.dradatro.android.pro.R.array.calories )
                     };
                break;
            case GlobalSettings.UNIT_SYSTEM_ENGLISH:
                itemsArray = new CharSequence[][]
                     { context.getResources().getTextArray( com.dradatro.android.pro.R.array.distance_and_time_english ),
                       context.getResources().getTextArray( com.dradatro.android.pro.R.array.pace_english ),
                       context.getResources().getTextArray( com.dradatro.android.pro.R.array.distance_english ),
                       context.getResources().getTextArray( com.dradatro.android.pro.R.array.time ),
                       context.getResources().getTextArray( com.dradatro.android.pro.R.array.calories )
                     };
                break;
        }
        final int numberStandardItems = itemsArray[workoutType].length;
        // position among the custom entries, negative for a standard entry
        final int index = item-numberStandardItems;
        int numberCustomItemsTemp = mSharedPref.getInt(workoutTitles[workoutType], 0);
        // A negative stored count is reset to 0 and saved, so later code can size loops and arrays
        // from it.
        if (numberCustomItemsTemp<0)
        {
           mSharedPref.edit().putInt(workoutTitles[workoutType],0).commit();
           numberCustomItemsTemp = 0;
        }
        final int numberCustomItems = numberCustomItemsTemp; 
        // the list reopens under the workout type's label, as getWorkoutDialog opened it
        final String title = context.getResources().getTextArray(com.dradatro.android.pro.R.array.workout)[workoutType].toString();
       
        if (index>=0)
        {
            AlertDialog.Builder adb = new AlertDialog.Builder(context);          
            adb.setMessage(com.dradatro.android.pro.R.string.workout_delete_q);
            adb.setPositiveButton(com.dradatro.android.pro.R.string.delete_session_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor edit = mSharedPref.edit();
                    edit.putInt(workoutTitles[workoutType], numberCustomItems-1);
                    // Example: three entries, deleting index 0. The count becomes 2, entries 1 and
                    // 2 move to slots 0 and 1, and the keys of slot 2 are removed. Moved values
                    // are read from mSharedPref, not the uncommitted editor, so each read still
                    // sees the old data.
                    for (int i=index+1;i<numberCustomItems;i++)
                    {
                        edit.putInt(workoutTitles[workoutType]+(i-1)+"0", mSharedPref.getInt(workoutTitles[workoutType]+i+"0", -1));
                        edit.putInt(workoutTitles[workoutType]+(i-1)+"1", mSharedPref.getInt(workoutTitles[workoutType]+i+"1", -1));
                    }
                    edit.remove(workoutTitles[workoutType]+(numberCustomItems-1)+"0");
                    edit.remove(workoutTitles[workoutType]+(numberCustomItems-1)+"1");
                    edit.commit();

                    // The list is rebuilt after the commit, so it no longer shows the deleted
                    // entry; followUpDialog also turns delete mode off.
                    dialog.dismiss();
                    Workout.followUpDialog(context, workoutSetter, title,workoutType);
                }
            });
            adb.setNegativeButton(com.dradatro.android.pro.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Workout.followUpDialog(context, workoutSetter, title,workoutType);
                }
            });
            adb.show();
        }
        else
        {
            // A preset cannot be removed, so the notice only reopens the list.
            AlertDialog.Builder adb = new AlertDialog.Builder(context);          
            adb.setMessage(com.dradatro.android.pro.R.string.workout_not_custom);
            adb.setPositiveButton(com.dradatro.android.pro.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   dialog.dismiss();
                   Workout.followUpDialog(context, workoutSetter, title,workoutType);
                }
            });
            adb.show();
        }
    }

    /**
     * Turns a custom entry's stored values into its list label. Depending on item, first is
     * meters, pace seconds, minutes or kcal, and second is minutes for distance and time. English
     * units pick the English format strings and scale distances by 0.6213712 to miles.
     */
    public static String getString(Context context, int item, int first, int second)
    {
        String[] formatStrings = null;
        float multiplicator = 1.0f;
        switch (GlobalSettings.getInstance(context).getUnitSystem())
        {
            case GlobalSettings.UNIT_SYSTEM_METRIC:
                formatStrings = context.getResources().getStringArray(com.dradatro.android.pro.R.array.workout_format_strings_metric);
                break;
            case GlobalSettings.UNIT_SYSTEM_ENGLISH:
                formatStrings = context.getResources().getStringArray(com.dradatro.android.pro.R.array.workout_format_strings_english);
                multiplicator = 0.6213712f;                
                break;               
        }

        String result = "";
        
        switch (item) {
        case DISTANCE_AND_TIME:
            // Meters become km or miles: 5000 m passes 5.0 in metric, or about 3.107 in English
            // units (5000 × 0.6213712 / 1000).
            result = String.format( formatStrings[item], ( (float)first * multiplicator ) / 1000.0f, second );
            break;
        case PACE:
            // first is seconds per 1000 m; dividing gives seconds per mile, shown as min:sec.
            result = ComputationUtil.formatTime( Math.round(first / multiplicator) * 60, formatStrings[item]);
            break;
        case DISTANCE:
            result = String.format( formatStrings[item], (float)first * multiplicator  / 1000.0f );
            break;
        case TIME:
            // first is minutes, and formatTime is handed seconds, so 90 becomes 5400.
            result = ComputationUtil.formatTime( first * 60, formatStrings[item] );
            break;
        case CALORIES:
            result = String.format( formatStrings[item], first );
            break;
        }
        return result;
    }

   /**
    * Builds and shows the entry list for one workout type: the unit-dependent presets, one
    * formatted label per custom entry, then the add label as the last item. WorkoutItemListener
    * relies on that order, treating the last position as add and positions past the presets as
    * indexes into customItemsValue.
    */
   static void followUpDialog(final Context context, final Handler workoutSetter, final String title, final int workoutType)
   {
     final long userId = GlobalSettings.getInstance(context).getUserId();
     final SharedPreferences mSharedPref = context.getSharedPreferences("dradatro" + userId, Context.MODE_PRIVATE);
     // Each new list starts outside delete mode, whatever the flag was left at before.
     mSharedPref.edit().putBoolean("delete_mode", false).commit();
     CharSequence[][] itemsArray = null;
     switch(GlobalSettings.getInstance(context).getUnitSystem())
     {
        case GlobalSettings.UNIT_SYSTEM_METRIC:
           itemsArray = new CharSequence[][] { 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.distance_and_time_metric), 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.pace_metric), 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.distance_metric), 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.time), 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.calories) };
           break;
        case GlobalSettings.UNIT_SYSTEM_ENGLISH:
           itemsArray = new CharSequence[][] { 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.distance_and_time_english), 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.pace_english), 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.distance_english), 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.time), 
               context.getResources().getTextArray(com.dradatro.android.pro.R.array.calories) };
           break;
     }
      final Vector<String> itemsVector = new Vector<String>();
     for (final CharSequence item:itemsArray[workoutType])
        itemsVector.add(item.toString());
     int customItemsSize = mSharedPref.getInt(workoutTitles[workoutType], 0);
     // A negative count is stored back as 0, so the array below can be allocated.
     if (customItemsSize<0)
     {
        mSharedPref.edit().putInt(workoutTitles[workoutType],0).commit();
        customItemsSize = 0;
     }

     // custom entries are stored under title + index + "0" / "1"
     int[][] customItemsValue = new int[customItemsSize][2];
     // Missing keys read back as -1. Single-value types never write slot "1", so their second
     // value is -1.
     for(int i=0;i<customItemsSize;i++)
     {
        customItemsValue[i][0]=mSharedPref.getInt(workoutTitles[workoutType]+i+"0", -1);
        customItemsValue[i][1]=mSharedPref.getInt(workoutTitles[workoutType]+i+"1", -1);
        itemsVector.add(Workout.getString(context, workoutType, customItemsValue[i][0], customItemsValue[i][1]));
     }
     // This must stay last, because WorkoutItemListener treats position items.length - 1 as the
     // add request.
     itemsVector.add(context.getString(com.dradatro.android.pro.R.string.workout_add));
    final CharSequence[] items = new CharSequence[itemsVector.size()];
    int j = 0;
    Iterator<String> iterator = itemsVector.iterator();
    while (iterator.hasNext())
    {
       items[j] = iterator.next();
       j++;
    }
     AlertDialog.Builder builder = new AlertDialog.Builder(context);
     builder.setTitle(title);
     // Backing out of this list reopens the workout type list.
     builder.setOnCancelListener(new DialogInterface.OnCancelListener()
     {
        public void onCancel(DialogInterface dialog)
        {
           Workout.getWorkoutDialog(context, workoutSetter).show();
        }
     });
     // customItemsValue is handed to the listener, which reads a chosen custom entry's values from
     // it instead of the preferences.
     builder.setItems(items, new WorkoutItemListener(workoutType, items, context, title, mSharedPref, workoutSetter, customItemsValue));
     AlertDialog alertDialog = builder.create();
     // Adds 44 pixels of space below the list; the overlay added next spans the whole dialog.
     alertDialog.getListView().setPadding(0, 0, 0, 44);
     alertDialog.show();
     // MATCH_PARENT lays the overlay over the whole dialog. The delete image
     // can only be found after this view is added.
     alertDialog.addContentView(RelativeLayout.inflate(context, com.dradatro.android.pro.R.layout.number_picker_dialog_delete_button_overlay, null), 
          new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
     final ImageView image_delete = (ImageView) alertDialog.findViewById(com.dradatro.android.pro.R.id.delete);
     // Each tap flips delete_mode in the preferences and swaps the image between delete and
     // delete_s. WorkoutItemListener reads the flag on the next item click, so the flag, not the
     // image, decides the action.
     image_delete.setOnClickListener(new View.OnClickListener()
     {
        public void onClick(View v)
        {
           long userId = GlobalSettings.getInstance(context).getUserId();
           SharedPreferences mSharedPref = context.getSharedPreferences("dradatro"+userId, Context.MODE_PRIVATE);
           if(mSharedPref.getBoolean("delete_mode", false))
           {
              image_delete.setImageResource(com.dradatro.android.pro.R.drawable.delete);
              mSharedPref.edit().putBoolean("delete_mode", false).commit();
           }
           else
           {
              image_delete.setImageResource(com.dradatro.android.pro.R.drawable.delete_s);
              mSharedPref.edit().putBoolean("delete_mode", true).commit();
           }
        }
     });
     return;
   }
}
