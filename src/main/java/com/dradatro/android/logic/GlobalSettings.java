/*
 * Holds the app's process-wide configuration as one lazily created instance, plus static device,
 * app and license fields, all backed by Android SharedPreferences. Settings live in several kinds
 * of preference files: a GlobalUserId file that holds the current user id, a per-user file named
 * "dradatro" followed by that id, and shared files for promotion features and session state.
 * Construction first works out the package edition, then loads promotion features before user
 * settings, because loading voice feedback depends on them. Every setter updates the cached field
 * and commits to the current user's file at once, so the user id must be set before per-user
 * values are written.
 */
package com.dradatro.android.logic;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.dradatro.android.data.HeartRateSettings;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.PromotionFeature;
import com.dradatro.android.data.PromotionFeatureList;
import com.dradatro.android.data.User;
import com.dradatro.android.data.VoiceFeedbackSettings;
import com.dradatro.android.pro.R;
import com.dradatro.util.ComputationUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

/**
 * The type Global settings.
 */
public class GlobalSettings {

    /**
     * Value that denotes if a value is not defined.
     */
    public static final int NOT_DEFINED = -1;

    /**
     * The constant UNIT_SYSTEM_METRIC.
     */
    public static final int UNIT_SYSTEM_METRIC = 1;

    /**
     * The constant UNIT_SYSTEM_ENGLISH.
     */
    public static final int UNIT_SYSTEM_ENGLISH = 2;
    /**
     * Used by loadUserSettings when the user's file has no UnitSystem entry, so a new user starts
     * with metric units.
     */
    private final static int UNIT_SYSTEM_DEFAULT = UNIT_SYSTEM_METRIC;

    /**
     * The constant ALTITUDE_SERVICE_ONLINE.
     */
    public static final int ALTITUDE_SERVICE_ONLINE = 1;
    /**
     * The constant ALTITUDE_SERVICE_GPS.
     */
    public static final int ALTITUDE_SERVICE_GPS = 2;

    /**
     * Name of the preference file for session state. It carries no user id, so session values stay
     * the same across user switches.
     */
    private final static String SP_STORE_GLOBAL_SETTINGS = "GLOBAL_SETTINGS";
    /**
     * Key of the application metadata entry that the constructor reads into appSecret.
     */
    private final static String METADATA_APP_SECRET = "APP_SECRET";

    /**
     * The single cached instance. It is created by the first getInstance call and replaced as a
     * whole by reset.
     */
    private static GlobalSettings mInstance = null;

    /**
     * True selects the online altitude service and false selects GPS altitude. It is set through
     * setAltitudeService and stored as a boolean under AltitudeService.
     */
    private boolean mUseOnlineAltitudeService = true;

    /**
     * Gets instance.
     *
     * @param context the context
     * @return the instance
     */
    public static GlobalSettings getInstance(Context context) {
        // The context passed on the first call is kept for the life of the instance; contexts
        // passed on later calls are ignored.
        if (mInstance == null) {
            mInstance = new GlobalSettings(context);
        }
        // Runs on every call, so a user id written to the GlobalUserId file since the last call is
        // picked up, and that user's settings are reloaded before the instance is returned.
        mInstance.checkUserId();
        return mInstance;
    }

    /**
     * The Device vendor.
     */
    public static String deviceVendor = "";
    /**
     * The Device name.
     */
    public static String deviceName = "";
    /**
     * The Device firmware.
     */
    public static String deviceFirmware = "";

    /**
     * The Carrier info.
     */
    public static String[] carrierInfo = new String[] { "", "", "" };

    /**
     * The constant appKey.
     */
    public static String appKey = "";
    /**
     * The constant appVersion.
     */
    public static String appVersion = "";
    /**
     * The constant appName.
     */
    public static String appName = "";
    /**
     * The constant appSecret.
     */
    public static String appSecret = "";
    /**
     * The constant udid.
     */
    public static String udid = "";

    /**
     * Recomputed from the package name on each construction. Feature and heart rate loading read
     * it, so it must be set before loadSettings runs.
     */
    private static boolean proVersion = false;
    private static boolean tmobileVersion = false;
    /**
     * validLicense and licenseChecked stay false until setValidLicense is called; nothing in this
     * class computes them.
     */
    private static boolean validLicense = false;
    private static boolean licenseChecked = false;
    /**
     * Overwritten by the constructor for one specific package name.
     */
    public static String facebookAppId = "YOUR_FACEBOOK_APP_ID";

    private VoiceFeedbackSettings mVoiceFeedbackSettings;
    private HeartRateSettings mHeartRateSettings;
    private User mUser;
    private LoginCredentials mLoginCredentials;
    private boolean mOnlineModus;
    private boolean mAutoUpload;
    private boolean mGeoTaggingNotice;
    private boolean mGeoTaggingPause;
    private int mUnitSystem;
    /**
     * Selects the per-user preference file. Settings for id 42 live in "dradatro42", and
     * NOT_DEFINED gives "dradatro-1".
     */
    private long mUserId;
    private boolean mCountdownOnStart;
    /**
     * This starting value matches the default that loadUserSettings uses when nothing is stored.
     */
    private int mCountdownDuration = 15;

    /**
     * Replaced by loadFeatures and updatePromoFeatures; the feature-available checks consult
     * whichever list is current.
     */
    private PromotionFeatureList mPromotionFeatureList = new PromotionFeatureList();

    static {
        // The Build fields are only guarded against null, so an empty manufacturer or model stays
        // empty.
        deviceVendor = Build.MANUFACTURER;
        if (deviceVendor == null) {
            deviceVendor = "";
        }
        deviceName = Build.MODEL;
        if (deviceName == null) {
            deviceName = "";
        }
        // A release string of "4.4" gives the firmware "Android 4.4"; a null release gives just
        // "Android".
        deviceFirmware = Build.VERSION.RELEASE;
        if (deviceFirmware == null) {
            deviceFirmware = "Android";
        } else {
            deviceFirmware = "Android " + deviceFirmware;
        }
    }

    private Context mContext;

    private GlobalSettings(Context context) {
        this.mContext = context;
        mVoiceFeedbackSettings = new VoiceFeedbackSettings();
        mHeartRateSettings = new HeartRateSettings();
        appName = context.getString(R.string.app_name);

        // Reset to false so that a rebuild through reset works out the edition from the package
        // name alone.
        proVersion = false;
        try {
            // The package name serves as appKey and decides the edition: one package name marks a
            // pro build, and another marks pro together with the tmobileVersion flag.
            appKey = context.getApplicationInfo().packageName;
            if (appKey != null) {
                if ("com.dradatro.android.pro".equals(appKey)) {
                    proVersion = true;
                }
                if ("com.dradatro.android.dradatro.tmobile".equals(appKey)) {
                    proVersion = true;
                    tmobileVersion = true;
                    facebookAppId = "YOUR_TMOBILE_FACEBOOK_APP_ID";
                }
            }

            // Must come after the edition check, because loadHeartRateSettings and
            // loadVoiceFeedbackSettings consult isProVersion while loading.
            loadSettings();

            // These lookups run after loadSettings. A NameNotFoundException here therefore leaves
            // the loaded settings intact, and only appVersion and appSecret keep their previous
            // values.
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(appKey, PackageManager.GET_META_DATA);
            appVersion = pInfo.versionName;
            appSecret = context.getPackageManager().getApplicationInfo(appKey, PackageManager.GET_META_DATA).metaData.getString(METADATA_APP_SECRET);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.e("dradatro", e.toString());
        }
        // Read outside the try block, so udid is set even when the package lookups fail.
        udid = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
    }

    /**
     * Is pro version boolean.
     *
     * @return the boolean
     */
    public static boolean isProVersion() {
        return proVersion;
    }

    /**
     * Is t mobile version boolean.
     *
     * @return the boolean
     */
    public static boolean isTMobileVersion() {
        return tmobileVersion;
    }

    /**
     * Is geotagging feature available boolean.
     *
     * @return the boolean
     */
    public boolean isGeotaggingFeatureAvailable() {
        // Each feature check passes for any pro build; otherwise it asks the current promotion
        // list whether the named key is valid.
        return GlobalSettings.isProVersion() || mPromotionFeatureList.isPromotionFeatureValid("geoTagging");
    }

    /**
     * Is voice feedback feature available boolean.
     *
     * @return the boolean
     */
    public boolean isVoiceFeedbackFeatureAvailable() {
        return GlobalSettings.isProVersion() || mPromotionFeatureList.isPromotionFeatureValid("voiceFeedback");
    }

    /**
     * Is no ads feature available boolean.
     *
     * @return the boolean
     */
    public boolean isNoAdsFeatureAvailable() {
        return GlobalSettings.isProVersion() || mPromotionFeatureList.isPromotionFeatureValid("noAds");
    }

    /**
     * Is heart rate feature available boolean.
     *
     * @return the boolean
     */
    public boolean isHeartRateFeatureAvailable() {
        return GlobalSettings.isProVersion() || mPromotionFeatureList.isPromotionFeatureValid("heartRate");
    }

    /**
     * Is valid license boolean.
     *
     * @return the boolean
     */
    public static boolean isValidLicense() {
        return validLicense;
    }

    /**
     * Sets valid license.
     *
     * @param valid the valid
     */
    public static void setValidLicense(boolean valid) {
        // Records the result and marks the check as done, so isLicenseChecked can tell "not
        // checked yet" apart from "checked and invalid".
        validLicense = valid;
        licenseChecked = true;
    }

    /**
     * Is license checked boolean.
     *
     * @return the boolean
     */
    public static boolean isLicenseChecked() {
        return licenseChecked;
    }

    /**
     * Is licensed pro version boolean.
     *
     * @return the boolean
     */
    public static boolean isLicensedProVersion() {
        // Needs both the pro package and a positive license result, so a pro build returns false
        // until a license check has succeeded.
        return proVersion && validLicense;
    }

    /**
     * Reset user.
     */
    public void resetUser() {
        // Credentials are cleared first, while mUserId still names the outgoing user, so the
        // blanked values are written into that user's file. The id is then set to NOT_DEFINED,
        // which skips any reload.
        this.setLoginCredentials(null);
        this.setUserId(NOT_DEFINED);
        // With null, setUserData only drops the cached user and writes nothing, so the stored
        // profile fields remain in the file.
        this.setUserData(null);
    }

    private void loadSettings() {
        // The id is read before anything else because every per-user file name is built from it.
        mUserId = mContext.getSharedPreferences("GlobalUserId", Context.MODE_PRIVATE).getLong("GlobalUserId", NOT_DEFINED);
        // Features load before user settings because loadVoiceFeedbackSettings decides its enabled
        // flag through isVoiceFeedbackFeatureAvailable.
        loadFeatures();
        loadUserSettings();
    }

    private void loadFeatures() {
        // Features live in the shared "dradatro" file, which has no user id, so they apply to
        // every user on the device.
        final long now = System.currentTimeMillis();
        this.mPromotionFeatureList = new PromotionFeatureList();
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro", Context.MODE_PRIVATE);
        for (int i = 0; i < PromotionFeatureList.KEY_LIST.length; i++) {
            String featureKey = PromotionFeatureList.KEY_LIST[i];
            boolean enabled = sharedPref.getBoolean("features." + featureKey + ".enabled", false);
            if (enabled) {
                // A feature counts only if its stored enabled flag is true and its validTo lies
                // strictly after now. A missing validTo defaults to 0, so that feature is never
                // enabled, and a validTo equal to now is also dropped.
                long validTo = sharedPref.getLong("features." + featureKey + ".validTo", 0);
                if (validTo > now) {
                    this.mPromotionFeatureList.enablePromotionFeature(featureKey, validTo);
                }
            }
        }
        // This grant exists only in memory with no expiry. It is never written to preferences and
        // is added again on every load for this package name.
        if ("com.dradatro.android.dradatro.orange".equals(appKey)) {
            this.mPromotionFeatureList.enablePromotionFeature("noAds", Long.MAX_VALUE);
        }
    }

    private void loadUserSettings() {
        // Defaults apply key by key. A user with no file gets metric units, online mode, online
        // altitude, auto upload, countdown on start with duration 15, and both geotagging notice
        // and pause turned on.
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        mUnitSystem = sharedPref.getInt("UnitSystem", UNIT_SYSTEM_DEFAULT);
        mOnlineModus = sharedPref.getBoolean("Online", true);
        // AltitudeService stores the boolean flag, not an ALTITUDE_SERVICE constant.
        mUseOnlineAltitudeService = sharedPref.getBoolean("AltitudeService", true);
        mAutoUpload = sharedPref.getBoolean("AutoUpload", true);
        mCountdownOnStart = sharedPref.getBoolean("CountdownOnStart", true);
        mCountdownDuration = sharedPref.getInt("CountdownDuration", 15);
        mGeoTaggingNotice = sharedPref.getBoolean("GeoTaggingNotice", true);
        mGeoTaggingPause = sharedPref.getBoolean("GeoTaggingPause", true);
        // These sub-loads run after the scalar settings, and all of them read the same per-user
        // file named from mUserId.
        loadVoiceFeedbackSettings();
        loadHeartRateSettings();
        loadUserData();
        loadLoginCredentials();
    }

    private void loadUserData() {
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        // The existing User object is reused and overwritten field by field, so references handed
        // out earlier see the new user's values.
        if (this.mUser == null) {
            this.mUser = new User();
        }
        this.mUser.setFirstName(sharedPref.getString("FirstName", null));
        this.mUser.setLastName(sharedPref.getString("LastName", null));
        this.mUser.setWeight(sharedPref.getFloat("Weight", ComputationUtil.DEFAULT_SPORTSMAN_WEIGHT));
        this.mUser.setHeight(sharedPref.getFloat("Height", 1.80f));
        // Gender is stored as a boolean Male flag, and a missing entry loads as male.
        this.mUser.setGender(sharedPref.getBoolean("Male", true) ? ComputationUtil.GENDER_MALE_STRING : ComputationUtil.GENDER_FEMALE_STRING);

        // Month is zero-based as in Calendar, so the defaults 1980, 0 and 1 give 1 January 1980.
        final int year = sharedPref.getInt("Year", 1980);
        final int month = sharedPref.getInt("Month", 0);
        final int day = sharedPref.getInt("Day", 1);
        // Calendar.set with three fields keeps the hour, minute and second of the current UTC
        // time, so the birthday carries that time of day.
        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.set(year, month, day);
        this.mUser.setBirthday(calendar.getTime());
        this.mUser.setCountryCode(sharedPref.getString("CountryCode", "AT"));
    }

    private void loadLoginCredentials() {
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        // Any stored LoginType other than DRADATRO_LOGIN takes the token-only branch. A file with
        // no entry counts as DRADATRO_LOGIN, with an empty e-mail and password rather than null.
        final int loginType = sharedPref.getInt("LoginType", LoginCredentials.DRADATRO_LOGIN);
        final String fbAccessToken = sharedPref.getString("FB_ACCESS_TOKEN", null);
        if (loginType == LoginCredentials.DRADATRO_LOGIN) {
            this.mLoginCredentials = new LoginCredentials(sharedPref.getString("EMail", ""), sharedPref.getString("Password", ""));
            // The stored token is attached to e-mail logins as well, so a token saved earlier
            // stays available after the login type changes.
            this.mLoginCredentials.setFbAccessToken(fbAccessToken);
        } else {
            this.mLoginCredentials = new LoginCredentials(fbAccessToken);
        }
    }

    /**
     * Check user id.
     */
    public void checkUserId() {
        // Compares the stored id with the cached one; when the id is unchanged, the only cost is
        // this read.
        final long userId = mContext.getSharedPreferences("GlobalUserId", Context.MODE_PRIVATE).getLong("GlobalUserId", NOT_DEFINED);
        if (userId != this.mUserId) {
            // Going through setUserId writes the new id to the file and reloads settings, unless
            // the new id is NOT_DEFINED. In that case the cached fields keep the previous user's
            // values.
            this.setUserId(userId);
        }
    }

    /**
     * Reset.
     */
    public void reset() {
        // Builds a new instance from the stored preferences and installs it as the singleton. This
        // object, and any references to it, keep their old state.
        mInstance = new GlobalSettings(mContext);
    }

    /**
     * Is online modus boolean.
     *
     * @return the boolean
     */
    public boolean isOnlineModus() {
        return this.mOnlineModus;
    }

    /**
     * Is auto upload boolean.
     *
     * @return the boolean
     */
    public boolean isAutoUpload() {
        return this.mAutoUpload;
    }

    /**
     * Is geo tagging notice boolean.
     *
     * @return the boolean
     */
    public boolean isGeoTaggingNotice() {
        return this.mGeoTaggingNotice;
    }

    /**
     * Is geo tagging pause boolean.
     *
     * @return the boolean
     */
    public boolean isGeoTaggingPause() {
        return this.mGeoTaggingPause;
    }

    /**
     * Gets unit system.
     *
     * @return the unit system
     */
    public int getUnitSystem() {
        return this.mUnitSystem;
    }

    /**
     * Gets user id.
     *
     * @return the user id
     */
    public long getUserId() {
        return this.mUserId;
    }

    /**
     * Gets voice feedback settings.
     *
     * @return the voice feedback settings
     */
    public VoiceFeedbackSettings getVoiceFeedbackSettings() {
        return this.mVoiceFeedbackSettings;
    }

    /**
     * Gets heart rate settings.
     *
     * @return the heart rate settings
     */
    public HeartRateSettings getHeartRateSettings() {
        return this.mHeartRateSettings;
    }

    /**
     * Gets user data.
     *
     * @return the user data
     */
    public User getUserData() {
        return this.mUser;
    }

    /**
     * Gets login credentials.
     *
     * @return the login credentials
     */
    public LoginCredentials getLoginCredentials() {
        return this.mLoginCredentials;
    }

    /**
     * Sets login credentials.
     *
     * @param loginCredentials the login credentials
     */
    public void setLoginCredentials(LoginCredentials loginCredentials) {
        this.mLoginCredentials = loginCredentials;

        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        if (loginCredentials == null) {
            // On null, the login type, e-mail and password are blanked and the token is written as
            // null.
            editor.putInt("LoginType", NOT_DEFINED);
            editor.putString("EMail", "");
            editor.putString("Password", "");
            editor.putString("FB_ACCESS_TOKEN", null);
        } else {
            editor.putInt("LoginType", loginCredentials.getLoginType());
            // Only the fields of the active login type are written; the other type's stored values
            // are left as they were.
            if (loginCredentials.getLoginType() == LoginCredentials.DRADATRO_LOGIN) {
                editor.putString("EMail", loginCredentials.getEmail());
                editor.putString("Password", loginCredentials.getPassword());
            } else {
                editor.putString("FB_ACCESS_TOKEN", loginCredentials.getFbAccessToken());
            }
        }
        // commit writes synchronously, so the values are stored when the method returns. The other
        // setters in this class work the same way.
        editor.commit();
    }

    /**
     * Sets user data.
     *
     * @param user the user
     */
    public void setUserData(User user) {
        this.mUser = user;
        // A null user is cached, but nothing is written, so the previous profile stays in the
        // file.
        if (this.mUser != null) {
            final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("FirstName", user.getFirstName());
            editor.putString("LastName", user.getLastName());
            editor.putFloat("Weight", user.getWeight());
            editor.putFloat("Height", user.getHeight());
            // Any gender string other than GENDER_MALE_STRING is stored as female.
            editor.putBoolean("Male", user.getGender().equals(ComputationUtil.GENDER_MALE_STRING));
            // read in UTC, the calendar loadUserData builds the birthday in
            final Calendar birthday = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
            birthday.setTime(user.getBirthday());
            // Stores the zero-based Calendar month, which is exactly what loadUserData passes back
            // to Calendar.set.
            editor.putInt("Year", birthday.get(Calendar.YEAR));
            editor.putInt("Month", birthday.get(Calendar.MONTH));
            editor.putInt("Day", birthday.get(Calendar.DAY_OF_MONTH));
            editor.putString("CountryCode", user.getCountryCode());
            editor.commit();
        }
    }

    /**
     * Sets user id.
     *
     * @param userId the user id
     */
    public void setUserId(long userId) {
        // An unchanged id does nothing, so repeated calls never rewrite preferences or reload
        // settings.
        if (userId != this.mUserId) {
            this.mUserId = userId;
            final SharedPreferences globalPref = mContext.getSharedPreferences("GlobalUserId", Context.MODE_PRIVATE);
            // The id is stored before reloading, so a later checkUserId sees the new id and does
            // not start a second reload.
            globalPref.edit().putLong("GlobalUserId", this.mUserId).commit();

            // only reload user settings if a user is logged in
            if (this.mUserId != NOT_DEFINED) {
                this.loadUserSettings();
            }
        }
    }

    /**
     * Sets unit system.
     *
     * @param unitSystem the unit system
     */
    public void setUnitSystem(int unitSystem) {
        // Values other than the two constants are ignored without any write; for example, 3 leaves
        // both the field and the file unchanged.
        if ((unitSystem == UNIT_SYSTEM_METRIC) || (unitSystem == UNIT_SYSTEM_ENGLISH)) {
            this.mUnitSystem = unitSystem;
            // Written to the file of the current mUserId, so a call made before setUserId stores
            // the value for the previous or undefined user.
            final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
            sharedPref.edit().putInt("UnitSystem", this.mUnitSystem).commit();
        }
    }

    /**
     * Sets online modus.
     *
     * @param enabled the enabled
     */
    public void setOnlineModus(boolean enabled) {
        this.mOnlineModus = enabled;
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("Online", enabled).commit();
    }

    /**
     * Sets auto upload.
     *
     * @param enabled the enabled
     */
    public void setAutoUpload(boolean enabled) {
        this.mAutoUpload = enabled;
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("AutoUpload", enabled).commit();
    }

    /**
     * Sets geo tagging notice.
     *
     * @param enabled the enabled
     */
    public void setGeoTaggingNotice(boolean enabled) {
        this.mGeoTaggingNotice = enabled;
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("GeoTaggingNotice", enabled).commit();
    }

    /**
     * Sets geo tagging pause.
     *
     * @param enabled the enabled
     */
    public void setGeoTaggingPause(boolean enabled) {
        this.mGeoTaggingPause = enabled;
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("GeoTaggingPause", enabled).commit();
    }

    /**
     * Save voice feedback settings.
     */
    public void saveVoiceFeedbackSettings() {
        // Writes every voice feedback field from the cached settings object. Callers therefore
        // change that object through getVoiceFeedbackSettings and then call this method.
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("vf_enabled", mVoiceFeedbackSettings.isEnabled());
            editor.putBoolean("vf_time_enabled", mVoiceFeedbackSettings.isTimeEnabled());
            editor.putBoolean("vf_distance_enabled", mVoiceFeedbackSettings.isDistanceEnabled());
            editor.putBoolean("vf_touch_enabled", mVoiceFeedbackSettings.isTouchEnabled());
            editor.putInt("vf_time_interval", mVoiceFeedbackSettings.getTimeInterval());
            editor.putInt("vf_distance_interval", mVoiceFeedbackSettings.getDistanceInterval());
            editor.putBoolean("vf_sound_on_distance", mVoiceFeedbackSettings.isSoundOnDistance());
            editor.putBoolean("vf_say_time", mVoiceFeedbackSettings.isSayTime());
            editor.putBoolean("vf_say_distance", mVoiceFeedbackSettings.isSayDistance());
            editor.putBoolean("vf_say_pace", mVoiceFeedbackSettings.isSayPace());
            editor.putBoolean("vf_say_speed", mVoiceFeedbackSettings.isSaySpeed());
            editor.putBoolean("vf_say_calories", mVoiceFeedbackSettings.isSayCalories());
            editor.putBoolean("vf_say_system_events", mVoiceFeedbackSettings.isSaySystemEvents(false));
            editor.commit();
        } else {
            Log.e("dradatro", "Could not save voice feedback settings: sharedPref=null.");
        }
    }

    /**
     * Load voice feedback settings.
     */
    public void loadVoiceFeedbackSettings() {
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // The stored enabled flag is used only when the feature is available. Otherwise it is
            // forced off in memory while the stored flag stays unchanged, so availability is
            // checked again on every load.
            if (isVoiceFeedbackFeatureAvailable()) {
                mVoiceFeedbackSettings.setEnabled(sharedPref.getBoolean("vf_enabled", true));
            } else {
                mVoiceFeedbackSettings.setEnabled(false);
                Log.e("dradatro", "voicefeedbacksettings denied loading");
            }
            // The remaining options load whether or not the feature is available; the defaults
            // give a time interval of 5 and a distance interval of 1.
            mVoiceFeedbackSettings.setTimeEnabled(sharedPref.getBoolean("vf_time_enabled", false));
            mVoiceFeedbackSettings.setDistanceEnabled(sharedPref.getBoolean("vf_distance_enabled", true));
            mVoiceFeedbackSettings.setTouchEnabled(sharedPref.getBoolean("vf_touch_enabled", false));
            mVoiceFeedbackSettings.setTimeInterval(sharedPref.getInt("vf_time_interval", 5));
            mVoiceFeedbackSettings.setDistanceInterval(sharedPref.getInt("vf_distance_interval", 1));
            mVoiceFeedbackSettings.setSoundOnDistance(sharedPref.getBoolean("vf_sound_on_distance", false));
            mVoiceFeedbackSettings.setSayTime(sharedPref.getBoolean("vf_say_time", true));
            mVoiceFeedbackSettings.setSayDistance(sharedPref.getBoolean("vf_say_distance", true));
            mVoiceFeedbackSettings.setSayPace(sharedPref.getBoolean("vf_say_pace", false));
            mVoiceFeedbackSettings.setSaySpeed(sharedPref.getBoolean("vf_say_speed", false));
            mVoiceFeedbackSettings.setSayCalories(sharedPref.getBoolean("vf_say_calories", false));
            mVoiceFeedbackSettings.setSaySystemEvents(sharedPref.getBoolean("vf_say_system_events", true));
        } else {
            Log.e("dradatro", "Could not load voice feedback settings: sharedPref=null.");
        }
    }

    /**
     * Save heart rate settings.
     */
    public void saveHeartRateSettings() {
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            // Only the enabled flag is stored, under hr_autosearch_enabled.
            editor.putBoolean("hr_autosearch_enabled", mHeartRateSettings.isEnabled());
            editor.commit();
        } else {
            Log.e("dradatro", "Could not save heart rate settings: sharedPref=null.");
        }
    }

    /**
     * Load heart rate settings.
     */
    public void loadHeartRateSettings() {
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            // This depends on the pro edition alone, unlike isHeartRateFeatureAvailable, so a
            // heart rate promotion by itself leaves this flag off after loading.
            if (GlobalSettings.isProVersion()) {
                mHeartRateSettings.setEnabled(sharedPref.getBoolean("hr_autosearch_enabled", false));
            } else {
                mHeartRateSettings.setEnabled(false);
                Log.e("dradatro", "heartratesettings denied loading");
            }
        } else {
            Log.e("dradatro", "Could not load heart rate settings: sharedPref=null.");
        }
    }

    /**
     * Is session running boolean.
     *
     * @return the boolean
     */
    public boolean isSessionRunning() {
        // Session state is read from preferences on every call instead of being cached, so
        // separate components see each other's writes.
        return mContext.getSharedPreferences(SP_STORE_GLOBAL_SETTINGS, Context.MODE_PRIVATE).getBoolean("SessionRunning", false);
    }

    /**
     * Sets session running.
     *
     * @param running the running
     */
    public void setSessionRunning(boolean running) {
        final SharedPreferences sharedPref = mContext.getSharedPreferences(SP_STORE_GLOBAL_SETTINGS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("SessionRunning", running);
        editor.commit();
    }

    /**
     * Gets session id.
     *
     * @return the session id
     */
    public long getSessionId() {
        // Returns -1 when no session id has been stored.
        return mContext.getSharedPreferences(SP_STORE_GLOBAL_SETTINGS, Context.MODE_PRIVATE).getLong("SessionId", -1);
    }

    /**
     * Sets session id.
     *
     * @param sessionId the session id
     */
    public void setSessionId(long sessionId) {
        final SharedPreferences sharedPref = mContext.getSharedPreferences(SP_STORE_GLOBAL_SETTINGS, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong("SessionId", sessionId);
        editor.commit();
    }

    /**
     * Gets default sport type.
     *
     * @return the default sport type
     */
    public int getDefaultSportType() {
        // Read straight from the current user's file each time, and -1 when no sport type has been
        // saved.
        return mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE).getInt("SportType", -1);
    }

    /**
     * Sets default sport type.
     *
     * @param sportType the sport type
     */
    public void setDefaultSportType(int sportType) {
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("SportType", sportType);
        editor.commit();
    }

    /**
     * Is height unit in cm boolean.
     *
     * @return the boolean
     */
    public boolean isHeightUnitInCm() {
        // Not cached; it is read from the current user's file each time and defaults to true when
        // unset.
        return mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE).getBoolean("HeightCm", true);
    }

    /**
     * Sets height unit in cm.
     *
     * @param heightInCm the height in cm
     */
    public void setHeightUnitInCm(boolean heightInCm) {
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("HeightCm", heightInCm);
        editor.commit();
    }

    /**
     * Is weight unit in kg boolean.
     *
     * @return the boolean
     */
    public boolean isWeightUnitInKg() {
        return mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE).getBoolean("WeightKg", true);
    }

    /**
     * Sets weight unit in kg.
     *
     * @param weightInKg the weight in kg
     */
    public void setWeightUnitInKg(boolean weightInKg) {
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("WeightKg", weightInKg);
        editor.commit();
    }

    /**
     * Is user logged in boolean.
     *
     * @return the boolean
     */
    public boolean isUserLoggedIn() {
        // Logged in here only means that a user id other than NOT_DEFINED is set; credentials are
        // not checked.
        return this.mUserId != NOT_DEFINED;
    }

    /**
     * Is use online altitude service boolean.
     *
     * @return the boolean
     */
    public boolean isUseOnlineAltitudeService() {
        return this.mUseOnlineAltitudeService;
    }

    /**
     * Sets altitude service.
     *
     * @param altitudeService the altitude service
     */
    public void setAltitudeService(int altitudeService) {
        // An unknown value leaves the flag as it was, but the current flag is still written back
        // to the file.
        switch (altitudeService) {
            case ALTITUDE_SERVICE_ONLINE:
                this.mUseOnlineAltitudeService = true;
                break;
            case ALTITUDE_SERVICE_GPS:
                this.mUseOnlineAltitudeService = false;
                break;
            default:
                break;
        }

        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("AltitudeService", this.mUseOnlineAltitudeService).commit();
    }

    /**
     * Sets countdown duration.
     *
     * @param countdownDuration the countdown duration
     */
    public void setCountdownDuration(int countdownDuration) {
        // No range check is made, so any int, including zero or a negative number, is cached and
        // stored.
        this.mCountdownDuration = countdownDuration;
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        sharedPref.edit().putInt("CountdownDuration", this.mCountdownDuration).commit();
    }

    /**
     * Sets countdown on start.
     *
     * @param enable the enable
     */
    public void setCountdownOnStart(boolean enable) {
        this.mCountdownOnStart = enable;
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro" + this.mUserId, Context.MODE_PRIVATE);
        sharedPref.edit().putBoolean("CountdownOnStart", this.mCountdownOnStart).commit();
    }

    /**
     * Is countdown on start enabled.
     * @return the boolean
     */
    public boolean isCountdownOnStartEnabled() {
        return mCountdownOnStart;
    }

    /**
     * Gets countdown duration.
     *
     * @return the countdown duration
     */
    public int getCountdownDuration() {
        return this.mCountdownDuration;
    }

    /**
     * Is provider t mobile boolean.
     *
     * @return the boolean
     */
    public boolean isProviderTMobile() {
        boolean result = false;
        // Any exception, such as one from a shorter array or a null entry, is swallowed and gives
        // false.
        try {
            // carrierInfo starts as three empty strings, so this stays false until other code
            // fills it. The first entry must be non-empty, and the second and third must equal
            // fixed codes, ignoring case.
            if ((GlobalSettings.carrierInfo != null) && (GlobalSettings.carrierInfo[0].length() > 0) && (GlobalSettings.carrierInfo[1].equalsIgnoreCase("232")) && (GlobalSettings.carrierInfo[2].equalsIgnoreCase("03"))) {
                result = true;
            }
        } catch (final Exception e) {
        }
        return result;
    }

    /**
     * Update promo features.
     * the promofeatures will be saved into the shared preferences
     *
     * @param featureList the feature list
     */
    public void updatePromoFeatures(PromotionFeatureList featureList) {
        // The given list object becomes the live list, so later changes to it affect the feature
        // checks.
        this.mPromotionFeatureList = featureList;

        // One entry is written for each key in the map; keys missing from the map keep whatever
        // was stored before.
        final SharedPreferences sharedPref = mContext.getSharedPreferences("dradatro", Context.MODE_PRIVATE);
        final SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
        PromotionFeature feature;
        String featureKey;
        final HashMap<String, PromotionFeature> featureHashMap = featureList.getPromotionFeatures();
        for (Iterator<String> iterator = featureHashMap.keySet().iterator(); iterator.hasNext();) {
            featureKey = iterator.next();
            feature = featureHashMap.get(featureKey);
            sharedPrefEditor.putBoolean("features." + featureKey + ".enabled", feature.enabled);
            // A null validTo is stored as Long.MAX_VALUE, which loadFeatures then treats as never
            // expiring.
            sharedPrefEditor.putLong("features." + featureKey + ".validTo",
                    feature.validTo == null ? Long.MAX_VALUE : feature.validTo.longValue());
        }

        // Voice feedback and heart rate settings are not reloaded here, so their enabled flags
        // reflect availability as of the last load.
        sharedPrefEditor.commit();
    }

    /**
     * Gets promotion feature list.
     *
     * @return the promotion feature list
     */
    public PromotionFeatureList getPromotionFeatureList() {
        return this.mPromotionFeatureList;
    }
}
