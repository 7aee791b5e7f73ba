/*
 * Defines integer ids for sport types and maps each id to a display label, a second "feed" label,
 * a drawable icon and a calorie factor. Two id lists drive the pickers: a GPS subset of 27 ids and
 * a full list of all 53 ids. The single-choice dialog builders turn a list into labels with
 * toString, preselect the row of the default sport type read from GlobalSettings, and leave it to
 * callers to turn the clicked index back into an id with the matching getXxxByDialogChoice method.
 * The lookups are stateless static switches, and the lists are rebuilt on each call, so nothing is
 * shared between calls.
 */
package com.dradatro.android.data;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;

/**
 * Static-only holder; ids are plain ints rather than an enum, so any int can be passed in and
 * unknown values reach each switch's default branch.
 */
public class SportType {

    /**
     * Sentinel for "ask each time", used only by the settings dialog's extra last row; it has no
     * label, no icon and no entry in either id list.
     */
    public static final int ASK = -1;
    /**
     * Ids 1 to 53 are each used exactly once. Switches and arrays below match on these values, so
     * changing a number changes which label, icon and formula an already stored id resolves to.
     */
    public static final int RUNNING = 1;
    public static final int NORDICWALKING = 2;
    public static final int CYCLING = 3;
    public static final int MOUNTAINBIKING = 4;
    public static final int OTHER = 5;
    public static final int SKATING = 6;
    public static final int HIKING = 7;
    public static final int CROSSCOUNTRY_SKIING = 8;
    public static final int SKIING = 9;
    public static final int SNOWBOARDING = 10;
    public static final int MOTORBIKING = 11;
    public static final int DRIVING = 12;
    public static final int SNOWSHOEING = 13;
    public static final int TREADMILL = 14;
    public static final int ERGOMETER = 15;
    public static final int ELLIPTICAL = 16;
    public static final int ROWING = 17;
    public static final int SWIMMING = 18;
    public static final int STROLLING = 19;
    public static final int RIDING = 20;
    public static final int GOLFING = 21;
    public static final int RACECYCLING = 22;
    public static final int TENNIS = 23;
    public static final int BADMINTON = 24;
    public static final int SQUASH = 25;
    public static final int YOGA = 26;
    public static final int AEROBICS = 27;
    public static final int MARTIAL_ARTS = 28;
    public static final int SAILING = 29;
    public static final int WINDSURFING = 30;
    public static final int PILATES = 31;
    public static final int CLIMBING = 32;
    public static final int FRISBEE = 33;
    public static final int STRENGTH_TRAINING = 34;
    public static final int VOLLEYBALL = 35;
    public static final int HANDBIKE = 36;
    public static final int CROSS_SKATING = 37;
    public static final int SOCCER = 38;
    public static final int SMOVEY_WALKING = 39;
    public static final int SMOVEY_EXERCISING = 40;
    public static final int SKIKE = 41;
    public static final int SURFING = 42;
    public static final int KITESURFING = 43;
    public static final int KAYAKING = 44;
    public static final int BASKETBALL = 45;
    public static final int SPINNING = 46;
    public static final int PARAGLIDING = 47;
    public static final int WAKEBOARDING = 48;
    public static final int FREECROSSEN = 49;
    public static final int DIVING = 50;
    public static final int TABLE_TENNIS = 51;
    public static final int HANDBALL = 52;
    public static final int SKITOUR = 53;

    /**
     * Order here is the on-screen order of the GPS pickers and also the index-to-id mapping used
     * when a choice is read back, so reordering shifts which id a given row index means. A new
     * array is allocated per call, so callers may modify the result freely.
     */
    public static int[] getGPSSportTypes() {
        return new int[]{RUNNING, CYCLING, MOUNTAINBIKING, RACECYCLING, NORDICWALKING, SKATING, HIKING, STROLLING, SMOVEY_WALKING, RIDING, SAILING, SURFING, KITESURFING, WAKEBOARDING, KAYAKING, HANDBIKE, CROSS_SKATING, SKIING, SNOWBOARDING, SNOWSHOEING, CROSSCOUNTRY_SKIING, SKITOUR, GOLFING, PARAGLIDING, MOTORBIKING, DRIVING, OTHER};
    }

    /**
     * Contains every id from 1 to 53 once, with indoor and ball sports first and outdoor ones
     * after. Index 0 is TREADMILL, which matters because getChoiceByAllSportType falls back to
     * index 0 for ids it cannot find.
     */
    public static int[] getAllSportTypes() {
        return new int[]{TREADMILL, ERGOMETER, ELLIPTICAL, STRENGTH_TRAINING, ROWING, SPINNING, SWIMMING, SMOVEY_EXERCISING, TENNIS, TABLE_TENNIS, BADMINTON, SQUASH, SOCCER, BASKETBALL, HANDBALL, FRISBEE, VOLLEYBALL, YOGA, AEROBICS, MARTIAL_ARTS, PILATES, CLIMBING, RUNNING, CYCLING, MOUNTAINBIKING, RACECYCLING, NORDICWALKING, SKATING, HIKING, STROLLING, SMOVEY_WALKING, RIDING, SAILING, WINDSURFING, SURFING, KITESURFING, WAKEBOARDING, KAYAKING, DIVING, HANDBIKE, CROSS_SKATING, SKIKE, FREECROSSEN, SKIING, SNOWBOARDING, SNOWSHOEING, CROSSCOUNTRY_SKIING, SKITOUR, GOLFING, PARAGLIDING, MOTORBIKING, DRIVING, OTHER};
    }

    /**
     * Resolves the localized label through the context's resources on every call. It needs a
     * non-null context even for ids that reach the default branch only after the switch.
     */
    public static String toString(Context context, int sportType) {
        switch (sportType) {
            case RUNNING:
                return context.getResources().getText(R.string.sporttype_running).toString();
            case CYCLING:
                return context.getResources().getText(R.string.sporttype_cycling).toString();
            case MOUNTAINBIKING:
                return context.getResources().getText(R.string.sporttype_mountainbiking).toString();
            case RACECYCLING:
                return context.getResources().getText(R.string.sporttype_racecycling).toString();
            case NORDICWALKING:
                return context.getResources().getText(R.string.sporttype_nordicwalking).toString();
            case SKATING:
                return context.getResources().getText(R.string.sporttype_skating).toString();
            case HIKING:
                return context.getResources().getText(R.string.sporttype_hiking).toString();
            case TREADMILL:
                return context.getResources().getText(R.string.sporttype_treadmill).toString();
            case ERGOMETER:
                return context.getResources().getText(R.string.sporttype_ergometer).toString();
            case ELLIPTICAL:
                return context.getResources().getText(R.string.sporttype_elliptical).toString();
            case ROWING:
                return context.getResources().getText(R.string.sporttype_rowing).toString();
            case SWIMMING:
                return context.getResources().getText(R.string.sporttype_swimming).toString();
            case TENNIS:
                return context.getResources().getText(R.string.sporttype_tennis).toString();
            case BADMINTON:
                return context.getResources().getText(R.string.sporttype_badminton).toString();
            case SQUASH:
                return context.getResources().getText(R.string.sporttype_squash).toString();
            case YOGA:
                return context.getResources().getText(R.string.sporttype_yoga).toString();
            case AEROBICS:
                return context.getResources().getText(R.string.sporttype_aerobics).toString();
            case MARTIAL_ARTS:
                return context.getResources().getText(R.string.sporttype_martial_arts).toString();
            case SAILING:
                return context.getResources().getText(R.string.sporttype_sailing).toString();
            case WINDSURFING:
                return context.getResources().getText(R.string.sporttype_windsurfing).toString();
            case PILATES:
                return context.getResources().getText(R.string.sporttype_pilates).toString();
            case CLIMBING:
                return context.getResources().getText(R.string.sporttype_climbing).toString();
            case FRISBEE:
                return context.getResources().getText(R.string.sporttype_frisbee).toString();
            case STRENGTH_TRAINING:
                return context.getResources().getText(R.string.sporttype_strength_training).toString();
            case VOLLEYBALL:
                return context.getResources().getText(R.string.sporttype_volleyball).toString();
            case HANDBIKE:
                return context.getResources().getText(R.string.sporttype_handbike).toString();
            case CROSS_SKATING:
                return context.getResources().getText(R.string.sporttype_cross_skating).toString();
            case SOCCER:
                return context.getResources().getText(R.string.sporttype_soccer).toString();
            case SMOVEY_WALKING:
                return context.getResources().getText(R.string.sporttype_smovey_walking).toString();
            case SMOVEY_EXERCISING:
                return context.getResources().getText(R.string.sporttype_smovey_exercising).toString();
            case STROLLING:
                return context.getResources().getText(R.string.sporttype_strolling).toString();
            case RIDING:
                return context.getResources().getText(R.string.sporttype_riding).toString();
            case SKIKE:
                return context.getResources().getText(R.string.sporttype_skiing).toString();
            case SURFING:
                return context.getResources().getText(R.string.sporttype_surfing).toString();
            case KITESURFING:
                return context.getResources().getText(R.string.sporttype_kitesurfing).toString();
            case WAKEBOARDING:
                return context.getResources().getText(R.string.sporttype_wakeboarding).toString();
            case KAYAKING:
                return context.getResources().getText(R.string.sporttype_kayaking).toString();
            case DIVING:
                return context.getResources().getText(R.string.sporttype_diving).toString();
            case GOLFING:
                return context.getResources().getText(R.string.sporttype_golfing).toString();
            case CROSSCOUNTRY_SKIING:
                return context.getResources().getText(R.string.sporttype_crosscountry_skiing).toString();
            case SKITOUR:
                return context.getResources().getText(R.string.sporttype_skitour).toString();
            case SKIING:
                return context.getResources().getText(R.string.sporttype_skiing).toString();
            case PARAGLIDING:
                return context.getResources().getText(R.string.sporttype_paragliding).toString();
            case FREECROSSEN:
                return context.getResources().getText(R.string.sporttype_freecrossen).toString();
            case SPINNING:
                return context.getResources().getText(R.string.sporttype_spinning).toString();
            case MOTORBIKING:
                return context.getResources().getText(R.string.sporttype_motorbiking).toString();
            case DRIVING:
                return context.getResources().getText(R.string.sporttype_driving).toString();
            case SNOWSHOEING:
                return context.getResources().getText(R.string.sporttype_snowshoeing).toString();
            case SNOWBOARDING:
                return context.getResources().getText(R.string.sporttype_snowboarding).toString();
            case OTHER:
                return context.getResources().getText(R.string.sporttype_other).toString();
            case TABLE_TENNIS:
                return context.getResources().getText(R.string.sporttype_table_tennis).toString();
            case BASKETBALL:
                return context.getResources().getText(R.string.sporttype_basketball).toString();
            case HANDBALL:
                return context.getResources().getText(R.string.sporttype_handball).toString();
            // ASK and any id outside 1 to 53 get an empty label rather than an exception.
            default:
                return "";
        }
    }

    /**
     * Same id coverage as toString but reads a separate set of facebook_ string resources, so
     * every id handled there must also be handled here or the feed text comes back empty.
     */
    public static String toFeedString(Context context, int sportType) {
        switch (sportType) {
            case RUNNING:
                return context.getResources().getText(R.string.facebook_running).toString();
            case CYCLING:
                return context.getResources().getText(R.string.facebook_cycling).toString();
            case MOUNTAINBIKING:
                return context.getResources().getText(R.string.facebook_mountainbiking).toString();
            case RACECYCLING:
                return context.getResources().getText(R.string.facebook_racecycling).toString();
            case NORDICWALKING:
                return context.getResources().getText(R.string.facebook_nordicwalking).toString();
            case SKATING:
                return context.getResources().getText(R.string.facebook_skating).toString();
            case HIKING:
                return context.getResources().getText(R.string.facebook_hiking).toString();
            case TREADMILL:
                return context.getResources().getText(R.string.facebook_treadmill).toString();
            case ERGOMETER:
                return context.getResources().getText(R.string.facebook_ergometer).toString();
            case ELLIPTICAL:
                return context.getResources().getText(R.string.facebook_elliptical).toString();
            case ROWING:
                return context.getResources().getText(R.string.facebook_rowing).toString();
            case SWIMMING:
                return context.getResources().getText(R.string.facebook_swimming).toString();
            case TENNIS:
                return context.getResources().getText(R.string.facebook_tennis).toString();
            case BADMINTON:
                return context.getResources().getText(R.string.facebook_badminton).toString();
            case SQUASH:
                return context.getResources().getText(R.string.facebook_squash).toString();
            case YOGA:
                return context.getResources().getText(R.string.facebook_yoga).toString();
            case AEROBICS:
                return context.getResources().getText(R.string.facebook_aerobics).toString();
            case MARTIAL_ARTS:
                return context.getResources().getText(R.string.facebook_martial_arts).toString();
            case SAILING:
                return context.getResources().getText(R.string.facebook_sailing).toString();
            case WINDSURFING:
                return context.getResources().getText(R.string.facebook_windsurfing).toString();
            case PILATES:
                return context.getResources().getText(R.string.facebook_pilates).toString();
            case CLIMBING:
                return context.getResources().getText(R.string.facebook_climbing).toString();
            case FRISBEE:
                return context.getResources().getText(R.string.facebook_frisbee).toString();
            case STRENGTH_TRAINING:
                return context.getResources().getText(R.string.facebook_strength_training).toString();
            case VOLLEYBALL:
                return context.getResources().getText(R.string.facebook_volleyball).toString();
            case HANDBIKE:
                return context.getResources().getText(R.string.facebook_handbike).toString();
            case CROSS_SKATING:
                return context.getResources().getText(R.string.facebook_cross_skating).toString();
            case SOCCER:
                return context.getResources().getText(R.string.facebook_soccer).toString();
            case SMOVEY_WALKING:
                return context.getResources().getText(R.string.facebook_smovey_walking).toString();
            case SMOVEY_EXERCISING:
                return context.getResources().getText(R.string.facebook_smovey_exercising).toString();
            case STROLLING:
                return context.getResources().getText(R.string.facebook_strolling).toString();
            case RIDING:
                return context.getResources().getText(R.string.facebook_riding).toString();
            case SKIKE:
                return context.getResources().getText(R.string.facebook_skiing).toString();
            case SURFING:
                return context.getResources().getText(R.string.facebook_surfing).toString();
            case KITESURFING:
                return context.getResources().getText(R.string.facebook_kitesurfing).toString();
            case WAKEBOARDING:
                return context.getResources().getText(R.string.facebook_wakeboarding).toString();
            case KAYAKING:
                return context.getResources().getText(R.string.facebook_kayaking).toString();
            case DIVING:
                return context.getResources().getText(R.string.facebook_diving).toString();
            case GOLFING:
                return context.getResources().getText(R.string.facebook_golfing).toString();
            case CROSSCOUNTRY_SKIING:
                return context.getResources().getText(R.string.facebook_crosscountryskiing).toString();
            case SKITOUR:
                return context.getResources().getText(R.string.facebook_skitour).toString();
            case SKIING:
                return context.getResources().getText(R.string.facebook_skiing).toString();
            case PARAGLIDING:
                return context.getResources().getText(R.string.facebook_paragliding).toString();
            case FREECROSSEN:
                return context.getResources().getText(R.string.facebook_freecrossen).toString();
            case SPINNING:
                return context.getResources().getText(R.string.facebook_spinning).toString();
            case MOTORBIKING:
                return context.getResources().getText(R.string.facebook_motorbiking).toString();
            case DRIVING:
                return context.getResources().getText(R.string.facebook_driving).toString();
            case SNOWSHOEING:
                return context.getResources().getText(R.string.facebook_snowshoeing).toString();
            case SNOWBOARDING:
                return context.getResources().getText(R.string.facebook_snowboarding).toString();
            case OTHER:
                return context.getResources().getText(R.string.facebook_other).toString();
            case TABLE_TENNIS:
                return context.getResources().getText(R.string.facebook_table_tennis).toString();
            case BASKETBALL:
                return context.getResources().getText(R.string.facebook_basketball).toString();
            case HANDBALL:
                return context.getResources().getText(R.string.facebook_handball).toString();
            // Unknown ids, including ASK, yield an empty string here too.
            default:
                return "";
        }
    }

    /**
     * Returns a drawable resource id for the sport. Most ids map to the drawable with the same
     * number (for example RUNNING, id 1, maps to sporttype1).
     */
    public static int getIconResId(int sportType) {
        switch (sportType) {
            case RUNNING:
                return R.drawable.sporttype1;
            case CYCLING:
                return R.drawable.sporttype3;
            case MOUNTAINBIKING:
                return R.drawable.sporttype4;
            case RACECYCLING:
                return R.drawable.sporttype22;
            case NORDICWALKING:
                return R.drawable.sporttype2;
            case SKATING:
                return R.drawable.sporttype6;
            case HIKING:
                return R.drawable.sporttype7;
            case TREADMILL:
                return R.drawable.sporttype14;
            case ERGOMETER:
                return R.drawable.sporttype15;
            case ELLIPTICAL:
                return R.drawable.sporttype16;
            case ROWING:
                return R.drawable.sporttype17;
            case SWIMMING:
                return R.drawable.sporttype18;
            case TENNIS:
                return R.drawable.sporttype23;
            case BADMINTON:
                return R.drawable.sporttype24;
            case SQUASH:
                return R.drawable.sporttype25;
            case YOGA:
                return R.drawable.sporttype26;
            case AEROBICS:
                return R.drawable.sporttype27;
            case MARTIAL_ARTS:
                return R.drawable.sporttype28;
            case SAILING:
                return R.drawable.sporttype29;
            case WINDSURFING:
                return R.drawable.sporttype30;
            case PILATES:
                return R.drawable.sporttype31;
            case CLIMBING:
                return R.drawable.sporttype32;
            case FRISBEE:
                return R.drawable.sporttype33;
            case STRENGTH_TRAINING:
                return R.drawable.sporttype34;
            case VOLLEYBALL:
                return R.drawable.sporttype35;
            case HANDBIKE:
                return R.drawable.sporttype36;
            case CROSS_SKATING:
                return R.drawable.sporttype37;
            case SOCCER:
                return R.drawable.sporttype38;
            case SMOVEY_WALKING:
                return R.drawable.sporttype39;
            case SMOVEY_EXERCISING:
                return R.drawable.sporttype40;
            case STROLLING:
                return R.drawable.sporttype19;
            case RIDING:
                return R.drawable.sporttype20;
            case SKIKE:
                return R.drawable.sporttype41;
            case SURFING:
                return R.drawable.sporttype42;
            case KITESURFING:
                return R.drawable.sporttype43;
            case WAKEBOARDING:
                return R.drawable.sporttype48;
            case KAYAKING:
                return R.drawable.sporttype44;
            case DIVING:
                return R.drawable.sporttype50;
            case GOLFING:
                return R.drawable.sporttype21;
            case CROSSCOUNTRY_SKIING:
                return R.drawable.sporttype8;
            case SKITOUR:
                return R.drawable.sporttype53;
            case SKIING:
                return R.drawable.sporttype9;
            case PARAGLIDING:
                return R.drawable.sporttype47;
            case FREECROSSEN:
                return R.drawable.sporttype49;
            case SPINNING:
                return R.drawable.sporttype46;
            case MOTORBIKING:
                return R.drawable.sporttype11;
            case DRIVING:
                return R.drawable.sporttype12;
            case SNOWSHOEING:
                return R.drawable.sporttype13;
            case SNOWBOARDING:
                return R.drawable.sporttype10;
            case OTHER:
                return R.drawable.sporttype5;
            case TABLE_TENNIS:
                return R.drawable.sporttype51;
            case BASKETBALL:
                return R.drawable.sporttype45;
            case HANDBALL:
                return R.drawable.sporttype52;
            // -1 is returned for ASK and unknown ids, so callers must check for it before passing
            // the value to anything expecting a real resource.
            default:
                return -1;
        }
    }

    /**
     * Builds, without showing, a picker over the GPS subset. The click listener receives the row
     * index, which the caller converts with getGpsSportTypeByDialogChoice because the labels come
     * from the same getGPSSportTypes order.
     */
    public static AlertDialog buildGpsSportTypesDialog(Context context, DialogInterface.OnCancelListener dialogCancelListener, DialogInterface.OnClickListener valueChangeListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.pick);
        // A null cancel listener simply leaves cancel handling at the builder's default.
        if (dialogCancelListener != null)
            builder.setOnCancelListener(dialogCancelListener);
        // Items are added only when a click listener is given, so with a null listener the dialog
        // shows the title alone. The preselected row comes from the stored default sport type, and
        // an id outside the GPS list (such as ASK) preselects row 0, which is RUNNING.
        if (valueChangeListener != null)
            builder.setSingleChoiceItems(getGpsSportTypesArray(context), getChoiceByGpsSportType(context, GlobalSettings.getInstance(context).getDefaultSportType()), valueChangeListener);
        // create() is used instead of show(), so the caller decides when to display the dialog.
        return builder.create();
    }

    /**
     * Label array aligned index-for-index with getGPSSportTypes, which keeps row i in the dialog
     * and id i in the list referring to the same sport.
     */
    private static CharSequence[] getGpsSportTypesArray(Context context) {
        int[] gpsSportypeIds = getGPSSportTypes();
        CharSequence[] gpsSportTypes = new CharSequence[gpsSportypeIds.length];
        for (int i = 0; i < gpsSportypeIds.length; i++)
            gpsSportTypes[i] = toString(context, gpsSportypeIds[i]);
        return gpsSportTypes;
    }

    /**
     * Inverse of the row mapping. For example, row 1 returns CYCLING, the second entry in the GPS
     * list. The context parameter is not consulted.
     */
    public static int getGpsSportTypeByDialogChoice(Context context, int selection) {
        int[] gpsSportypeIds = getGPSSportTypes();
        // A negative or too-large index falls back to RUNNING, which is also what row 0 shows, so
        // a bad index and row 0 give the same sport.
        if (selection < 0 || selection >= gpsSportypeIds.length)
            return RUNNING;
        return gpsSportypeIds[selection];
    }

    /**
     * Linear search for the id's row in the GPS list. The first match wins, and each id appears
     * there at most once.
     */
    private static int getChoiceByGpsSportType(Context context, int value) {
        int[] gpsSportypeIds = getGPSSportTypes();
        // Starting at 0 makes a missing id preselect the first row instead of leaving the dialog
        // with no checked item.
        int selection = 0;
        for (int i = 0; i < gpsSportypeIds.length; i++) {
            if (value == gpsSportypeIds[i]) {
                selection = i;
                break;
            }
        }
        return selection;
    }

    /**
     * Settings variant of the GPS picker with an extra last row for ASK. Its rows are read back
     * with getGpsSportTypeByDialogChoiceWithAskItem, not the plain mapping, because only that
     * method knows the extra index.
     */
    public static Dialog buildGpsSportTypesSettingsDialog(Context context, DialogInterface.OnCancelListener dialogCancelListener, DialogInterface.OnClickListener valueChangeListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.pick);
        if (dialogCancelListener != null)
            builder.setOnCancelListener(dialogCancelListener);
        if (valueChangeListener != null)
            builder.setSingleChoiceItems(getGpsSportTypesArrayWithAskItem(context), getChoiceByGpsSportTypeWithAskItem(context, GlobalSettings.getInstance(context).getDefaultSportType()), valueChangeListener);
        return builder.create();
    }

    /**
     * Maps a stored default to a row in the list that includes ASK. Ids in the GPS list map to 0
     * to 26, ASK maps to 27, and any other id maps to 0 (RUNNING).
     */
    private static int getChoiceByGpsSportTypeWithAskItem(Context context, int value) {
        int[] gpsSportypeIds = getGPSSportTypes();
        int selection = 0;
        // ASK is handled outside the loop because it is not in getGPSSportTypes, and the search
        // would otherwise fall back to row 0.
        if (value != SportType.ASK) {
            for (int i = 0; i < gpsSportypeIds.length; i++) {
                if (value == gpsSportypeIds[i]) {
                    selection = i;
                    break;
                }
            }
        } else {
            // The ASK row sits right after the last GPS entry, so its index equals the list
            // length. With the 27 GPS ids this gives 27.
            selection = gpsSportypeIds.length;
        }
        return selection;
    }

    /**
     * Reverses getChoiceByGpsSportTypeWithAskItem, so a stored ASK round-trips as ASK to row 27
     * and back to ASK.
     */
    public static int getGpsSportTypeByDialogChoiceWithAskItem(Context context, int selection) {
        int[] gpsSportypeIds = getGPSSportTypes();
        // Checked before the range test, because index length would otherwise be out of range and
        // turn into RUNNING.
        if (selection == gpsSportypeIds.length)
            return SportType.ASK;
        // Any other index outside 0 to length-1 falls back to RUNNING, as in the plain GPS
        // mapping.
        if (selection < 0 || selection >= gpsSportypeIds.length)
            return RUNNING;
        return gpsSportypeIds[selection];
    }

    /**
     * Builds one more slot than there are GPS ids. The first length slots mirror
     * getGpsSportTypesArray, and the last slot holds the localized "ask" text, matching the index
     * used for ASK above.
     */
    private static CharSequence[] getGpsSportTypesArrayWithAskItem(Context context) {
        int[] gpsSportypeIds = getGPSSportTypes();
        CharSequence[] gpsSportTypes = new CharSequence[gpsSportypeIds.length + 1];
        for (int i = 0; i < gpsSportypeIds.length; i++)
            gpsSportTypes[i] = toString(context, gpsSportypeIds[i]);
        // Written after the loop into the final slot, so the ASK row is always last no matter how
        // the GPS list is ordered.
        gpsSportTypes[gpsSportypeIds.length] = context.getString(R.string.ask);
        return gpsSportTypes;
    }

    /**
     * Picker over all 53 sports. Clicked rows map back through getSportTypeByAllDialogChoice,
     * whose order is the same getAllSportTypes list.
     */
    public static AlertDialog buildAllSportTypesDialog(Context context, DialogInterface.OnCancelListener dialogCancelListener, DialogInterface.OnClickListener valueChangeListener) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context);
        builder.setTitle(R.string.pick);
        if (dialogCancelListener != null)
            builder.setOnCancelListener(dialogCancelListener);
        // As in the GPS builder, items appear only with a non-null click listener. A default of
        // ASK, or any id not in the full list, preselects row 0, which here is TREADMILL.
        if (valueChangeListener != null)
            builder.setSingleChoiceItems(getAllSportTypesStringArray(context), getChoiceByAllSportType(context, GlobalSettings.getInstance(context).getDefaultSportType()), valueChangeListener);
        return builder.create();
    }

    /**
     * Public so other screens can show the same labels in the same order as the full-list dialog,
     * keeping row indexes interchangeable with getSportTypeByAllDialogChoice.
     */
    public static CharSequence[] getAllSportTypesStringArray(Context context) {
        int[] allSports = getAllSportTypes();
        CharSequence[] allSportTypes = new CharSequence[allSports.length];
        for (int i = 0; i < allSports.length; i++)
            allSportTypes[i] = toString(context, allSports[i]);
        return allSportTypes;
    }

    /**
     * For example, row 0 returns TREADMILL and row 22 returns RUNNING. An out-of-range row returns
     * RUNNING, not the row-0 sport, unlike the GPS mapping.
     */
    public static int getSportTypeByAllDialogChoice(Context context, int selection) {
        int[] allSports = getAllSportTypes();
        if (selection < 0 || selection >= allSports.length)
            return RUNNING;
        return allSports[selection];
    }

    /**
     * Linear search over the full list, returning the row of the first match or 0 when the id is
     * absent (for example ASK).
     */
    private static int getChoiceByAllSportType(Context context, int value) {
        int[] allSports = getAllSportTypes();
        int selection = 0;
        for (int i = 0; i < allSports.length; i++) {
            if (value == allSports[i]) {
                selection = i;
                break;
            }
        }
        return selection;
    }

    /**
     * Picks a per-sport factor, mostly from speed in miles per hour. Fixed-rate sports ignore
     * speed entirely. Most branches store into a float and widen on return, so their results carry
     * float precision. The STROLLING, RIDING and GOLFING branches and the non-male
     * DRIVING/MOTORBIKING branch return a double directly. The male flag is read only in the
     * MOTORBIKING/DRIVING case.
     */
    public static double calculateSportTypeCaloriesFactor(int sportType, double speedMph, float weight, boolean male) {
        float sportTypeFactor;
        switch (sportType) {
            case SportType.RUNNING:
            case SportType.TREADMILL:
                // Quadratic in speed, shared by RUNNING and TREADMILL. At 6 mph: 0.0024·36 −
                // 0.0104·6 + 0.1408 = 0.0864 − 0.0624 + 0.1408 = 0.1648. At 0 mph the result is
                // 0.1408, and the curve's lowest point is near 2.17 mph at about 0.1295.
                sportTypeFactor = (float) (0.0024 * speedMph * speedMph - 0.0104 * speedMph + 0.1408);
                break;
            case SportType.CYCLING:
            case SportType.ERGOMETER:
                // Exponential in speed, shared by CYCLING and ERGOMETER (HANDBIKE below uses the
                // same formula). At 16 mph: 0.0207·e^2 ≈ 0.0207·7.389 ≈ 0.1530.
                sportTypeFactor = (float) (0.0207 * Math.exp(0.125 * speedMph));
                break;
            case SportType.MOUNTAINBIKING:
                // Steeper exponent than plain cycling. At 10 mph: 0.0216·e^1.44 ≈ 0.0216·4.221 ≈
                // 0.0912.
                sportTypeFactor = (float) (0.0216 * Math.exp(0.144 * speedMph));
                break;
            case SportType.RACECYCLING:
                // Flatter exponent than plain cycling. At 20 mph: 0.0201·e^2.14 ≈ 0.0201·8.499 ≈
                // 0.1708.
                sportTypeFactor = (float) (0.0201 * Math.exp(0.107 * speedMph));
                break;
            case SportType.SKATING:
                // Linear in speed. At 10 mph: 0.04 + 0.116734 = 0.156734.
                sportTypeFactor = (float) (0.04 + 0.0116734 * speedMph);
                break;
            case SportType.HIKING:
                sportTypeFactor = 0.07f;
                break;
            case SportType.SKITOUR:
                // The same linear form 0.0619 + 0.0153·speed is also used for CROSS_SKATING, SKIKE
                // and CROSSCOUNTRY_SKIING. At 3 mph it gives 0.0459 + 0.0619 = 0.1078.
                sportTypeFactor = (float) (0.0153 * speedMph + 0.0619);
                break;
            case SportType.SKIING:
            case SportType.SNOWBOARDING:
                sportTypeFactor = 0.106f;
                break;
            case SportType.MOTORBIKING:
            case SportType.DRIVING:
                // Constant rate for motor travel. For male it falls through to the common return
                // as the float value.
                sportTypeFactor = 0.0166667f;
                // Non-male returns early with 10% less, about 0.0150, computed in double from the
                // float constant.
                if (!male) {
                    return sportTypeFactor * 0.9;
                }
                break;
            case SportType.SNOWSHOEING:
                sportTypeFactor = 0.166f;
                break;
            case SportType.ELLIPTICAL:
                // Running's quadratic scaled by 0.9. At 6 mph: 0.9·0.1648 = 0.14832.
                sportTypeFactor = (float) (0.9 * (0.0024 * speedMph * speedMph - 0.0104 * speedMph + 0.1408));
                break;
            case SportType.ROWING:
                // Linear in speed. At 5 mph: 0.0338 + 0.0329·5 = 0.0338 + 0.1645 = 0.1983.
                sportTypeFactor = (float) (0.0338 + 0.0329 * speedMph);
                break;
            case SportType.SWIMMING:
                // Speed is multiplied by a fixed scale before the linear term. At 1 mph:
                // 0.0037·65.6168 − 0.0006 ≈ 0.24278 − 0.0006 ≈ 0.2422.
                if (speedMph > 0) {
                    sportTypeFactor = (float) (0.0037 * (65.6168 * speedMph) - 0.0006);
                } else {
                    // Zero, negative or NaN speed fails the > 0 test and uses this fixed rate, so
                    // a stationary swim still gets a non-zero factor.
                    sportTypeFactor = 0.07055f;
                }
                break;
            case SportType.TENNIS:
                sportTypeFactor = 0.1151f;
                break;
            case SportType.BADMINTON:
                sportTypeFactor = 0.1151f;
                break;
            case SportType.SQUASH:
                sportTypeFactor = 0.152f;
                break;
            case SportType.YOGA:
                sportTypeFactor = 0.0578f;
                break;
            case SportType.AEROBICS:
                sportTypeFactor = 0.1154f;
                break;
            case SportType.MARTIAL_ARTS:
                sportTypeFactor = 0.108f;
                break;
            case SportType.SAILING:
                sportTypeFactor = 0.0467f;
                break;
            case SportType.WINDSURFING:
                sportTypeFactor = 0.0507f;
                break;
            case SportType.PILATES:
                sportTypeFactor = 0.0542f;
                break;
            case SportType.CLIMBING:
                sportTypeFactor = 0.183f;
                break;
            case SportType.FRISBEE:
                sportTypeFactor = 0.0530f;
                break;
            case SportType.STRENGTH_TRAINING:
                sportTypeFactor = 0.0926f;
                break;
            case SportType.VOLLEYBALL:
                sportTypeFactor = 0.0588f;
                break;
            case SportType.HANDBIKE:
                sportTypeFactor = (float) (0.0207 * Math.exp(0.125 * speedMph));
                break;
            case SportType.CROSS_SKATING:
                sportTypeFactor = (float) (0.0153 * speedMph + 0.0619);
                break;
            case SportType.SOCCER:
                sportTypeFactor = 0.1402f;
                break;
            case SportType.SMOVEY_WALKING:
                // The default quadratic scaled by 1.1. At 4 mph: 0.0080·16 − 0.0301·4 + 0.0822 =
                // 0.128 − 0.1204 + 0.0822 = 0.0898, then ×1.1 ≈ 0.0988.
                sportTypeFactor = 1.1f * (float) (0.0080 * speedMph * speedMph - 0.0301 * speedMph + 0.0822);
                break;
            case SportType.SMOVEY_EXERCISING:
                sportTypeFactor = 0.1154f;
                break;
            // This branch and the RIDING and GOLFING branches return double literals straight away
            // and skip the float variable, so no float rounding applies to them.
            case SportType.STROLLING:
                return 0.06044439971446991;
            case SportType.RIDING:
                return 0.1368888020515442;
            case SportType.SKIKE:
                sportTypeFactor = (float) (0.0619f + 0.0153f * speedMph);
                break;
            case SportType.SURFING:
                sportTypeFactor = 0.0507f;
                break;
            case SportType.KAYAKING:
                sportTypeFactor = 0.09920f;
                break;
            case SportType.KITESURFING:
                sportTypeFactor = 0.1060f;
                break;
            case SportType.WAKEBOARDING:
                sportTypeFactor = 0.1058f;
                break;
            case SportType.DIVING:
                sportTypeFactor = 0.0377f;
                break;
            case SportType.GOLFING:
                return 0.08622200042009354;
            case SportType.CROSSCOUNTRY_SKIING:
                sportTypeFactor = (float) (0.0619 + 0.0153 * speedMph);
                break;
            case SportType.PARAGLIDING:
                sportTypeFactor = 0.0467f;
                break;
            case SportType.FREECROSSEN:
                // Cycling's exponential with the speed shifted up before scaling, and Math.pow
                // with a literal base used in place of Math.exp. At 0 mph: 0.125·3.7282 ≈ 0.4660,
                // 2.71828^0.4660 ≈ 1.594, ×0.0207 ≈ 0.0330.
                sportTypeFactor = (float) (0.0207f * Math.pow(2.71828, 0.125 * (speedMph + 3.7282)));
                break;
            case SportType.SPINNING:
                sportTypeFactor = 0.1168f;
                break;
            // Sits before the last three cases, which is legal in Java. Case labels match by
            // value, so TABLE_TENNIS, BASKETBALL and HANDBALL still reach their own branches, and
            // only OTHER, ASK and unknown ids use this quadratic. At 4 mph it gives 0.0898; at 0
            // mph, 0.0822.
            case SportType.OTHER:
            default:
                sportTypeFactor = (float) (0.0080 * speedMph * speedMph - 0.0301 * speedMph + 0.0822);
                break;
            // Reached only by its own label. The break on the default branch above keeps default
            // values from falling into these constants.
            case SportType.TABLE_TENNIS:
                sportTypeFactor = 0.0177f;
                break;
            case SportType.BASKETBALL:
                sportTypeFactor = 0.1940f;
                break;
            case SportType.HANDBALL:
                sportTypeFactor = 0.1719f;
                break;
        }
        // Every break-terminated branch assigns sportTypeFactor first, which is what lets this
        // common return compile. The float is widened to double here.
        return sportTypeFactor;
    }
}
