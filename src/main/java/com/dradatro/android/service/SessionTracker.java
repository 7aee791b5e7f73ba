/*
 * Runs a workout session as an Android bound service. Binder calls start, pause, resume and stop
 * the session, and while it runs two Handler message loops do the work. The update loop polls the
 * sensor service for a location every two seconds. It smooths the speed, adds the distance from
 * the previous fix, recomputes calories and stores a GpsData point; an asynchronous altitude
 * lookup fills in that point's altitude later and adds to elevation gain and loss. The voice loop
 * compares distance and run time against the next announcement thresholds and queues beep and
 * speech commands. Both loops and the binder share the counter fields, and resetValues runs before
 * each new session.
 */
package com.dradatro.android.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.dradatro.android.altitudeservice.AltitudeService;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.User;
import com.dradatro.android.data.VoiceFeedbackSettings;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.logic.AltitudeFilter;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.logic.SessionTimeManager;
import com.dradatro.android.logic.SpeedFilter;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.util.ComputationUtil;
import com.dradatro.util.UnitConverter;

import java.util.List;
import java.util.Vector;

public class SessionTracker extends Service {

    /**
     * Remote interfaces set by the ServiceManager callbacks. They stay null until the bindings
     * made in startSession connect.
     */
    private ISensorService mSensorService = null;
    private IVoiceService  mVoiceService  = null;
    /**
     * Two separate connection objects let onServiceDisconnected tell by identity which service
     * dropped. onServiceConnected instead tells them apart by the binder's stub type.
     */
    private ServiceManager mSensorServiceManager = new ServiceManager();
    private ServiceManager mVoiceServiceManager = new ServiceManager();
    private boolean mSessionRunning = false;
    private Session mCurrentSession = null;
    /**
     * Every GpsData point of the current session, in arrival order. Capacity starts at 150 and
     * grows in steps of 150; getGPSData returns this same list, and stopSession hands it to the
     * application.
     */
    private Vector<GpsData> mGpsDataStorage = new Vector<GpsData>(150, 150);

    /**
     * Wall-clock time at which pauseSession ran; resumeSession subtracts it to get the pause
     * length.
     */
    private long mPauseStartTime = 0;
    /**
     * Running sum of straight-line distances between consecutive distinct fixes, in meters.
     */
    private double mDistanceInMeter = 0;
    /**
     * Highest smoothed fix speed seen, in meters per second; getMaxSpeed converts it to km/h.
     */
    private float mMaxSpeed = 0;
    /**
     * Previous fix; the update loop overwrites it at the end of each pass that has a location.
     */
    private Location mLastLocation;
    /**
     * Meters; these change only inside the altitude lookup callbacks, so they can lag the newest
     * stored point.
     */
    private int mElevationGain = 0;
    private int mElevationLoss = 0;
    private AltitudeFilter altitudeFilter;
    /**
     * Newest point whose altitude lookup has completed; it is the baseline for the next elevation
     * difference.
     */
    private GpsData mLastGpsData = null;
    private int mPauseTime = 0;
    /**
     * Run time in milliseconds, pushed in through onTimerUpdate.
     */
    private int mRunTime;

    /**
     * Announcement thresholds in localized distance units and in minutes. Each moves up by its
     * interval once crossed, so an interval of 2 gives announcements at 2, 4, 6 and so on.
     */
    private int mNextVoiceFeedbackDistanceValue;
    private int mNextVoiceFeedbackTimeValue;
    /**
     * Beep threshold in whole localized distance units, starting at 1.
     */
    private int mNextSoundOnDistanceValue;

    private int mSystemGpsTimeDelta;

    /**
     * Delay between location polls; UPDATE_INTERVAL_SESSION limits saving the session to once per
     * minute.
     */
    private static final int UPDATE_INTERVAL = 	2000;
    protected static final int UPDATE_INTERVAL_SESSION = 60000;
    private static final int VOICE_FEEDBACK_UPDATE_INTERVAL = 2000;

    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }
    /**
     * Removes pending update messages so the location poll loop stops.
     */
    public void onDestroy() {
        updateRoutine.removeMessages(0);
    }

    /**
     * Clears all per-session totals and the stored trace. The voice thresholds are set to one full
     * interval, so the first announcement comes only after that interval has passed.
     */
    private void resetValues() {
        mGpsDataStorage.clear();
        mDistanceInMeter = 0;
        mElevationGain = 0;
        mMaxSpeed = 0;
        mElevationLoss = 0;
        mCurrentSession = null;
        mPauseTime = 0;
        mRunTime = 0;
        mNextVoiceFeedbackDistanceValue = GlobalSettings.getInstance(SessionTracker.this).getVoiceFeedbackSettings().getDistanceInterval();
        mNextVoiceFeedbackTimeValue = GlobalSettings.getInstance(SessionTracker.this).getVoiceFeedbackSettings().getTimeInterval();
        mNextSoundOnDistanceValue = 1;
    }

    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Receives binding callbacks for both the sensor and the voice service and keeps the matching
     * interface field current.
     */
    private class ServiceManager implements ServiceConnection {
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service instanceof ISensorService.Stub) {
                mSensorService = ISensorService.Stub.asInterface(service);
            } else if (service instanceof IVoiceService.Stub) {
                mVoiceService = IVoiceService.Stub.asInterface(service);
            }
        }
        public void onServiceDisconnected(ComponentName className) {
            if (this == mVoiceServiceManager) {
                mVoiceService = null;
            } else {
                mSensorService = null;
            }
        }
    };
    /**
     * Voice loop, started by startSession and stopped by stopSession. It reschedules itself every
     * two seconds even when voice feedback is disabled or the voice service is not connected.
     */
    Handler voiceUpdateRoutine = new Handler() {
        public void handleMessage(Message msg) {
            VoiceFeedbackSettings voiceFeedbackSettings = GlobalSettings.getInstance(SessionTracker.this).getVoiceFeedbackSettings();

            if (mVoiceService != null && voiceFeedbackSettings.isEnabled()) {
                boolean doVoiceFeedback = false;
                boolean doDistanceBeep = false;

                if (voiceFeedbackSettings.isDistanceEnabled()) { //Speech based on Distance
                    // Example: interval 2 and threshold 2. At 2.1 units, speech is flagged and the
                    // threshold becomes 4.
                    float locDistance = UnitConverter.getLocalizedDistance(getApplicationContext(), mCurrentSession.getDistance());
                    if (locDistance >= mNextVoiceFeedbackDistanceValue) {
                        doVoiceFeedback = true;
                        mNextVoiceFeedbackDistanceValue += voiceFeedbackSettings.getDistanceInterval();
                    }
                    if (voiceFeedbackSettings.isSoundOnDistance() && locDistance >= mNextSoundOnDistanceValue) {
                        doDistanceBeep = true;
                        mNextSoundOnDistanceValue++; //once per distance unit
                    }
                }
                if (voiceFeedbackSettings.isTimeEnabled()) {
                    // Integer division truncates, so 119 999 ms still counts as minute 1.
                    int currentRunTimeInMinutes = mRunTime / 60000;
                    if (currentRunTimeInMinutes >= mNextVoiceFeedbackTimeValue) {
                        doVoiceFeedback = true;
                        mNextVoiceFeedbackTimeValue += voiceFeedbackSettings.getTimeInterval();
                    }
                }

                // The thresholds have already moved on above, so if speech is still in progress,
                // this round's announcement is dropped rather than retried.
                try {
                    if(!mVoiceService.isVoiceFeedbackInProgress()){ // do something only if no voice comment is in progress
                        if (doDistanceBeep) {
                            mVoiceService.putBeepCommand();
                        }
                        if (doVoiceFeedback) {
                            if (voiceFeedbackSettings.isSayDistance()){
                                mVoiceService.putDistanceCommand(mCurrentSession.getDistance());
                            }
                            if (voiceFeedbackSettings.isSayTime()){
                                // Run time is converted from milliseconds to whole seconds.
                                mVoiceService.putDurationCommand(mRunTime/ 1000);
                            }
                            if (voiceFeedbackSettings.isSayPace()) { 
                                mVoiceService.putPaceCommand(getSpeedOfLastKm()); // the safer way to get sth like a pace
                            }
                            if (voiceFeedbackSettings.isSaySpeed()) { 
                                // Passes the same meters-per-second value used for pace.
                                mVoiceService.putSpeedCommand(getSpeedOfLastKm());
                            }
                            if (voiceFeedbackSettings.isSayCalories()) { 
                                mVoiceService.putCaloriesCommand(mCurrentSession.getCalories());
                            }
                        }
                    }
                } catch (RemoteException re) {
                    Log.e("dradatro", "Could not post voice command: " + re.getMessage());
                }
            }
            // Reschedules the loop for the next pass.
            sendEmptyMessageDelayed(0, VOICE_FEEDBACK_UPDATE_INTERVAL);
        }
    };

    /**
     * Location loop: each pass persists the session when due, then turns the latest fix into a
     * stored point.
     */
    Handler updateRoutine = new Handler() {

        // Starts at 0, so the first pass saves the session immediately.
        private long mLastSessionUpdateTime = 0;

        public void handleMessage(Message msg) {

            long startTimeUpdateRoutine = System.currentTimeMillis();

            Location location = null;
            try {
                location = mSensorService.getLocation();
            }
            catch (RemoteException e) {
                Log.e("dradatro", e.toString());
            }
            finally {

                final GpsData currentGpsData;

                // Example: last save at 10 000 ms and now 70 001 ms; 10 000 + 60 000 is below 70
                // 001, so the session is saved.
                if (mLastSessionUpdateTime + UPDATE_INTERVAL_SESSION < System.currentTimeMillis()) {
                    SessionManager.getInstance().updateSession(mCurrentSession, false);
                    SessionManager.getInstance().flush();
                    mLastSessionUpdateTime = System.currentTimeMillis();
                }

                // no location available yet, try again later
                if (location == null) {
                    // Without a fix, the loop retries after a full interval, and mLastLocation
                    // keeps its old value.
                    sendEmptyMessageDelayed(0, UPDATE_INTERVAL );
                    return;
                }

                // Speed is validated and smoothed before it feeds the max speed or the stored
                // point.
                location = applySpeedFilter(location);
                // The first point of a session gets distance, gain and loss of 0.
                if (mGpsDataStorage.isEmpty()) {

                    double gpsAltitude = location.getAltitude();
                    if (gpsAltitude == Double.NaN)
                        gpsAltitude = mLastLocation.getAltitude();
                    currentGpsData = new GpsData(location, mCurrentSession.getRunTime(), 0, 0, 0, mCurrentSession.getId());
                    // -32768 marks altitude as not yet known; getAltitude skips such points.
                    currentGpsData.setAltitude(-32768);
                    // The lookup result arrives in altitudeMsg.what and is filtered. This first
                    // point becomes the elevation baseline without adding to gain or loss.
                    AltitudeService.requestAltitudeByLocation(SessionTracker.this, location.getLatitude(), location.getLongitude(), gpsAltitude, new Handler() {
                        public void handleMessage(final Message altitudeMsg) {
                            currentGpsData.setAltitude(applyAltitudeFilter(altitudeMsg.what, currentGpsData.getTimestamp()));
                            mLastGpsData = applyAltitudeFilter(currentGpsData);
                        }
                    });


                    SessionManager.getInstance().addLocation(currentGpsData);
                    mGpsDataStorage.add(currentGpsData);

                } else { 
                    // A fix equal to the previous one adds no distance and no point.
                    if (!mLastLocation.equals(location)) {

                        mDistanceInMeter += mLastLocation.distanceTo(location);
                        mCurrentSession.setDistance(mDistanceInMeter);

                        double gpsAltitude = location.getAltitude();
                        if (gpsAltitude == Double.NaN) gpsAltitude = mLastLocation.getAltitude();
                        float loc_speed = location.getSpeed();
                        if (loc_speed == Float.NaN) loc_speed = 0;
                        if (mMaxSpeed < loc_speed) mMaxSpeed = location.getSpeed();

                        //calculate calories
                    	boolean isMale = true;
                    	// Calories default to a 75 kg male when no user data is stored.
                    	float weight = 75.0f;
                        User userData = GlobalSettings.getInstance(SessionTracker.this).getUserData();
                        if (userData != null) {
                            isMale = userData.getGender().equals("M");
                            weight = userData.getWeight();
                        }
                        // Average speed in km/h is meters × 3.6 divided by whole seconds of run
                        // time; for example, 1000 m in 300 s gives 12 km/h.
                        float avgSpeed = (float)(mDistanceInMeter*3.6f / (mCurrentSession.getRunTime()/1000));
                        mCurrentSession.setCalories(ComputationUtil.computeCalories(avgSpeed, mCurrentSession.getRunTime(), weight, mCurrentSession.getSportType(), isMale));
                        // The point takes a snapshot of the current distance and elevation totals;
                        // the callback below may update the elevation values later.
                        currentGpsData = new GpsData(location, mCurrentSession.getRunTime(), (int)mDistanceInMeter, mElevationGain, mElevationLoss, mCurrentSession.getId());
                        currentGpsData.setAltitude(-32768);
                        AltitudeService.requestAltitudeByLocation(SessionTracker.this, location.getLatitude(), location.getLongitude(), gpsAltitude, new Handler() {
                            public void handleMessage(final Message altitudeMsg) {
                                currentGpsData.setAltitude(applyAltitudeFilter(altitudeMsg.what, currentGpsData.getTimestamp()));

                                if (mLastGpsData != null) {
                                    // The difference is truncated to whole meters; 102.7 − 100.2
                                    // gives 2.
                                    int altitudeDifference = (int)(currentGpsData.getAltitude() - mLastGpsData.getAltitude());
                                    if (altitudeDifference < 0) {
                                        mElevationLoss += -altitudeDifference;
                                    } else {
                                        mElevationGain += altitudeDifference;
                                    }
                                    currentGpsData.setElevationLoss(mElevationLoss);
                                    currentGpsData.setElevationGain(mElevationGain);
                                }
                                // The baseline advances only once this point's altitude is known.
                                mLastGpsData = currentGpsData;
                                SessionManager.getInstance().addLocation(currentGpsData);
                            }
                        });


                        SessionManager.getInstance().addLocation(currentGpsData);
                        mGpsDataStorage.add(currentGpsData);
                    }
                }
                // The next pass measures distance from this fix.
                mLastLocation = location;
            }
            long durationUpdateRoutine = System.currentTimeMillis() - startTimeUpdateRoutine;

            // Subtracting the work time keeps polls about two seconds apart; 150 ms of work gives
            // a 1850 ms delay.
            sendEmptyMessageDelayed(0, UPDATE_INTERVAL - durationUpdateRoutine);
        }
    };

    private void printAltitudeInformationOfCurrentTrace() {}

    /**
     * Walks back from the newest point until the distance covered reaches 1000 m, or the mile
     * equivalent of 1000 m in the English system. It then returns that distance divided by the
     * elapsed seconds, in meters per second. If less than that distance is recorded, or the unit
     * system is neither, the whole trace is used. With fewer than two points, it returns 0.
     */
    protected float getSpeedOfLastKm(){
        float speed=0;
        int distance_meter=0;
        if(mGpsDataStorage.size()>1){ // be sure that there are some gps data
            long endTime=mGpsDataStorage.get(mGpsDataStorage.size()-1).getTimestamp();
            int endDistance=mGpsDataStorage.get(mGpsDataStorage.size()-1).getDistance();
            long startTime=0;
            //go backwards from the newest measured data and save starttime and distance at the first point ouside 1km
            for(int u=mGpsDataStorage.size()-1;u>=0;u--){
                GpsData current=mGpsDataStorage.get(u);
                distance_meter=endDistance-current.getDistance();
                startTime=current.getTimestamp();
                if((GlobalSettings.getInstance(this).getUnitSystem()==GlobalSettings.UNIT_SYSTEM_METRIC?
                        distance_meter>=1000: GlobalSettings.getInstance(this).getUnitSystem()==GlobalSettings.UNIT_SYSTEM_ENGLISH? UnitConverter.meterToMile(distance_meter)>=UnitConverter.meterToMile(1000.0):false)){
                    break;  //stop loop is not longer necessary
                }
            }
            // Example: 1000 m covered over 250 000 ms gives 250 s and a speed of 4 m/s.
            float time_delta_s=(endTime-startTime)/1000f;
            speed=distance_meter/time_delta_s; // meter per second!
        }
        return speed;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again.
        return true;
    }



    private final ISessionService.Stub binder = new ISessionService.Stub() {
        // Does nothing if a session is already running. Otherwise it resets state and filters,
        // creates and registers the session, binds and starts the sensor service (and the voice
        // service when the feature is available), starts the session timer, then kicks off both
        // loops.
        public void startSession(int sportTypeId) throws RemoteException {
            if (!sessionRunning()) {
                resetValues();
                resetFilters();
                mCurrentSession = new Session(sportTypeId);
                ((DradatroApplication)getApplication()).setCurrentSession(mCurrentSession);
                mSessionRunning = true;
                SessionManager.getInstance().startSession(mCurrentSession, SessionTracker.this);
                Intent serviceIntent = new Intent(SessionTracker.this, SensorTracker.class);
                // With flags 0, binding does not create the service; the startService call after
                // it does.
                bindService(serviceIntent, mSensorServiceManager, 0);
                startService(serviceIntent);
                if(GlobalSettings.getInstance(SessionTracker.this).isVoiceFeedbackFeatureAvailable()){
                    serviceIntent = new Intent(getApplicationContext(), VoiceTracker.class);
                    bindService(serviceIntent, mVoiceServiceManager, 0);
                    startService(serviceIntent);
                }

                //start session time manager for session timer
                SessionTimeManager.getInstance().start(mCurrentSession);
                updateRoutine.sendEmptyMessage(0);
                if(GlobalSettings.getInstance(SessionTracker.this).isVoiceFeedbackFeatureAvailable()){
                    voiceUpdateRoutine.sendEmptyMessage(0);
                }
            }
        }

        // Returns -1 when no session is running; otherwise returns the id of the session just
        // ended. Both loops and the timer stop before the final totals are copied into the session
        // and it is ended. With bEmpty set, the saved session is deleted again.
        public long stopSession(boolean bEmpty) throws RemoteException {
            long ret;
            if (!sessionRunning()) {ret = -1;}
            else {
                SessionTimeManager.getInstance().stop();
                updateRoutine.removeMessages(0);
                if(GlobalSettings.getInstance(SessionTracker.this).isVoiceFeedbackFeatureAvailable()){
                    voiceUpdateRoutine.removeMessages(0);
                    if(mVoiceService != null)
                        mVoiceService.stopAndClearPending();
                }
                ((DradatroApplication)getApplication()).setCurrentGpsTrace(mGpsDataStorage);

                mSessionRunning = false;

                mCurrentSession.setDistance(mDistanceInMeter);
                mCurrentSession.setElevationGain(mElevationGain);
                mCurrentSession.setElevationLoss(mElevationLoss);
                mCurrentSession.setMaxSpeed(getMaxSpeed());
                mCurrentSession.setCalories(getCalories());

                SessionManager.getInstance().endSession(mCurrentSession, SessionTracker.this);

                // The id is read before resetValues sets mCurrentSession to null.
                ret = mCurrentSession.getId();

                if (bEmpty)
                    SessionManager.getInstance().deleteSession(mCurrentSession.getId());

                resetValues();

                unbindService(mSensorServiceManager);
            }
            return ret;
        }

        public boolean sessionRunning() throws RemoteException {
            return mSessionRunning;
        }
        public float getDistance(int unit) throws RemoteException {
            return UnitConverter.convert(mDistanceInMeter, UnitConverter.METER, unit);
        }
        public int getDownward(int unit) throws RemoteException {
            return (int)UnitConverter.convert(mElevationLoss, UnitConverter.METER, unit);
        }
        public int getUpward(int unit) throws RemoteException {
            return (int)UnitConverter.convert(mElevationGain, UnitConverter.METER, unit);
        }
        public float getAvgSpeedInMetersPerSecond() throws RemoteException {
            // Example: 3000 m over 900 s gives about 3.33 m/s; zero duration returns 0 to avoid
            // dividing by zero.
            return (getDurationInSeconds() == 0) ? 0 : (float)mDistanceInMeter / (float)getDurationInSeconds();
        }
        public float getAvgSpeed(int unit) throws RemoteException {
            return (getDurationInSeconds() == 0) ? 0 : UnitConverter.convert((float)mDistanceInMeter / (float)getDurationInSeconds(), UnitConverter.METER_PER_SECOND, unit);
        }
        public int getDurationInSeconds() throws RemoteException {
            // Whole seconds, truncated from the session's millisecond run time.
            return  mCurrentSession != null ? mCurrentSession.getRunTime() / 1000 : 0;
        }
        public float getMaxSpeed() throws RemoteException {
            return UnitConverter.convert(mMaxSpeed, UnitConverter.METER_PER_SECOND, UnitConverter.KM_PER_HOUR);
        }
        public float getMaxSpeedInMetersPerSecond() throws RemoteException {
            return mMaxSpeed;
        }
        public int getCalories() throws RemoteException {
            if (mCurrentSession == null) return 0;
            if (mCurrentSession.getRunTime() == 0) return 0;
            return mCurrentSession.getCalories();
        }

        // Stops only the location loop, pauses the timer and saves the session at once. The voice
        // loop keeps running.
        public void pauseSession() throws RemoteException {
            updateRoutine.removeMessages(0);
            mPauseStartTime = System.currentTimeMillis();
            SessionTimeManager.getInstance().pause();
            SessionManager.getInstance().updateSession(mCurrentSession, false);
            SessionManager.getInstance().flush();
        }
        public void resumeSession() throws RemoteException {
            updateRoutine.sendEmptyMessage(0);
            // Pause length in milliseconds; paused at 10 000 and resumed at 70 000 gives 60 000.
            mPauseTime = (int)(System.currentTimeMillis() - mPauseStartTime);
            mCurrentSession.addPause(mPauseTime);
            mPauseTime = 0;
            SessionTimeManager.getInstance().resume();
        }

        public void deleteSession() throws RemoteException {
            if (mCurrentSession != null) {
                SessionManager.getInstance().deleteSession(mCurrentSession.getId());
            }
        }

        public List<GpsData> getGPSData() throws RemoteException {
            return mGpsDataStorage;
        }
        // Stores the run time pushed in through the binder; the voice loop reads it for time-based
        // announcements.
        public void onTimerUpdate(int runTime) throws RemoteException {
            mRunTime = runTime;
        }
        // Returns the altitude of the newest point whose lookup has completed, truncated to whole
        // meters, or 0 if there is none.
        public int getAltitude() throws RemoteException {
            int altitude = 0;
            int lastGpsDataIndex = mGpsDataStorage.size() - 1;
            for (int index = lastGpsDataIndex; index >= 0; --index) {
                if (mGpsDataStorage.get(index).getAltitude() != -32768.0F) {
                    altitude = (int)mGpsDataStorage.get(index).getAltitude();
                    break;
                }
            }
            return altitude;
        }
    };

    /**
     * The speed filter is shared through its singleton and is reset; the altitude filter is
     * replaced with a fresh instance for each session.
     */
    public void resetFilters() {
        SpeedFilter.getInstance().reset();
        altitudeFilter = new AltitudeFilter();
    }

    /**
     * A fix the speed filter dismisses takes the speed of the last valid position before
     * smoothing.
     */
    private Location applySpeedFilter(Location location) {
        int validation = SpeedFilter.getInstance().filter(location);
        if (validation == SpeedFilter.FILTER_RESULT_INVALID_AND_DISMISS) {
            location.setSpeed(SpeedFilter.getInstance().getLastValidPosition().getSpeed());
        }
        return SpeedFilter.getInstance().smoothSpeedFilter(location);
    }

    private GpsData applyAltitudeFilter(GpsData gpsData) {
        altitudeFilter.filter(gpsData);
        return gpsData;
    }

    /**
     * Wraps a raw value in a temporary GpsData so it passes through the same per-session altitude
     * filter.
     */
    private float applyAltitudeFilter(float altitude, long timestamp) {
        GpsData gpsData = new GpsData();
        gpsData.setAltitude(altitude);
        gpsData.setTimestamp(timestamp);
        return applyAltitudeFilter(gpsData).getAltitude();
    }
}
