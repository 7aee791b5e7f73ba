package com.dradatro.android.service;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;

import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.User;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.client.comm.NetworkAsyncTask;
import com.dradatro.client.comm.NetworkCallbackPayload;
import com.dradatro.server.comm.messages.MessageCodes;

import java.util.Hashtable;
import java.util.Vector;

/**
 * AsyncService for network access
 *
 */
public class DradatroNetworkService extends Service implements NetworkServiceListener {
    public static final String SERVICE_SCHEME = "rbnp";

    public static final String TRANSMIT_SESSION_SERVICE = "/txSession";
    public static final String TRANSMIT_MANUAL_SESSION_SERVICE = "/txManualSession";
    public static final String LOGIN_SERVICE = "/login";
    public static final String LOGIN_FACEBOOK_SERVICE = "/loginFb";
    public static final String LOGOUT_SERVICE = "/logout";
    public static final String REGISTER_USER_SERVICE = "/register";
    public static final String UPDATE_USER_DATA_SERVICE = "/updateUserData";

    public static final String TX_SESSION_PARAM_OLD_SESSION_ID = "old_session_id";
    public static final String TX_SESSION_PARAM_SPORT_TYPE_ID = "sport_type_id";
    public static final String TX_SESSION_PARAM_MAX_SPEED = "max_speed";
    public static final String TX_SESSION_PARAM_START_TIME = "start_time";
    public static final String TX_SESSION_PARAM_END_TIME = "end_time";
    public static final String TX_SESSION_PARAM_DURATION = "duration";
    public static final String TX_SESSION_PARAM_DISTANCE = "distance";
    public static final String TX_SESSION_PARAM_CALORIES = "calories";
    public static final String LOGIN_PARAM_CREDENTIALS = "credentials";
    public static final String LOGIN_PARAM_EMAIL = "email";
    public static final String LOGIN_PARAM_PASSWORD = "password";
    public static final String LOGIN_PARAM_FB_SESSION_KEY = "fb_session_key";
    public static final String REGISTER_PARAM_USER_DATA = "user_data";

    public static final String SERVICE_PARAMS = "params";

    // maps the service ids of the network protocol to the service paths
    private static final Hashtable<Integer, String> serviceTable = new Hashtable<Integer, String>();
    static {
        // Each path must appear only once, because getServiceIdFromUrl returns the first key it
        // meets and Hashtable iteration order is unspecified.
        serviceTable.put(Integer.valueOf(MessageCodes.VALIDATE_USER_REQUEST), LOGIN_SERVICE);
        serviceTable.put(Integer.valueOf(MessageCodes.VALIDATE_FACEBOOK_USER_REQUEST), LOGIN_FACEBOOK_SERVICE);
        serviceTable.put(Integer.valueOf(MessageCodes.LOGOUT_USER_REQUEST), LOGOUT_SERVICE);
        serviceTable.put(Integer.valueOf(MessageCodes.REGISTER_USER_REQUEST), REGISTER_USER_SERVICE);
        serviceTable.put(Integer.valueOf(MessageCodes.START_SESSION_REQUEST), TRANSMIT_SESSION_SERVICE);
        serviceTable.put(Integer.valueOf(MessageCodes.USER_DATA_CHANGED_RESPONSE), UPDATE_USER_DATA_SERVICE);
        serviceTable.put(Integer.valueOf(MessageCodes.CREATE_MANUAL_SESSION_REQUEST), TRANSMIT_MANUAL_SESSION_SERVICE);
    }

    private static boolean running = false;

    /**
     * One listener is shared by all requests. Each static request method replaces it before
     * starting the service.
     */
    private static NetworkServiceListener listener = null;

    /**
     * The listener of each request not yet handled, in the order the requests were started.
     */
    private static final Vector<NetworkServiceListener> pendingListeners = new Vector<NetworkServiceListener>();

    /**
     * Sets the listener that receives the network updates
     * @param newListener the listener
     */
    public static void setListener(NetworkServiceListener newListener) {
        listener = newListener;
        pendingListeners.add(newListener);
    }

    /**
     * Starts the service with the given parameters
     * @param loginCredentials the login credentials
     * @param context the context
     * @param callerListener the callback listener
     */
    public static void login(LoginCredentials loginCredentials, ContextWrapper context, NetworkServiceListener callerListener) {
        // handleStart checks exactly this action, scheme and path. If any of them is changed here
        // without updating handleStart, the request is dropped.
        Intent i = new Intent(context, DradatroNetworkService.class);
        i.setAction(Intent.ACTION_SEND);
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SERVICE_SCHEME);
        uri.path(LOGIN_SERVICE);
        i.setData(uri.build());
        Bundle b = new Bundle();
        b.putSerializable(LOGIN_PARAM_CREDENTIALS, loginCredentials);
        i.putExtra(SERVICE_PARAMS, b);
        setListener(callerListener);
        // Returns at once. The result arrives later through the listener.
        context.startService(i);
    }

    /**
     * Starts the service with the given parameters
     * @param email the email
     * @param password the password
     * @param userData the user data
     * @param context the context
     * @param callerListener the callback listener
     */
    public static void registerUser(String email, String password, User userData, ContextWrapper context, NetworkServiceListener callerListener) {
        // Email and password go into the bundle as plain strings, not as LoginCredentials.
        Intent i = new Intent(context, DradatroNetworkService.class);
        i.setAction(Intent.ACTION_SEND);
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SERVICE_SCHEME);
        uri.path(REGISTER_USER_SERVICE);
        i.setData(uri.build());
        Bundle b = new Bundle();
        b.putString(LOGIN_PARAM_EMAIL, email);
        b.putString(LOGIN_PARAM_PASSWORD, password);
        b.putSerializable(REGISTER_PARAM_USER_DATA, userData);
        i.putExtra(SERVICE_PARAMS, b);
        setListener(callerListener);
        context.startService(i);
    }

    /**
     * Starts the service with the given parameters
     * @param loginCredentials the login credentials
     * @param userData the user data
     * @param context the context
     * @param callerListener the callback listener
     */
    public static void updateUserData(LoginCredentials loginCredentials, User userData, ContextWrapper context, NetworkServiceListener callerListener) {
        Intent i = new Intent(context, DradatroNetworkService.class);
        i.setAction(Intent.ACTION_SEND);
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SERVICE_SCHEME);
        uri.path(UPDATE_USER_DATA_SERVICE);
        i.setData(uri.build());
        Bundle b = new Bundle();
        b.putSerializable(LOGIN_PARAM_CREDENTIALS, loginCredentials);
        b.putSerializable(REGISTER_PARAM_USER_DATA, userData);
        i.putExtra(SERVICE_PARAMS, b);
        setListener(callerListener);
        context.startService(i);
    }

    /**
     * Logout not implemented
     */
    public static void logout() {

    }

    /**
     * Starts the service with the given parameters
     * @param loginCredentials the login credentials
     * @param oldSessionId the old session id
     * @param startTime the start time
     * @param endTime the end time
     * @param sportTypeId the sport type id
     * @param maxSpeed the max. speed
     * @param context the context
     * @param callerListener the callback listener
     */
    public static void transmitSession(LoginCredentials loginCredentials, Long oldSessionId, long startTime, long endTime, int sportTypeId, float maxSpeed, ContextWrapper context, NetworkServiceListener callerListener) {
        Intent i = new Intent(context, DradatroNetworkService.class);
        i.setAction(Intent.ACTION_SEND);
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SERVICE_SCHEME);
        uri.path(TRANSMIT_SESSION_SERVICE);
        i.setData(uri.build());
        Bundle b = new Bundle();
        b.putSerializable(LOGIN_PARAM_CREDENTIALS, loginCredentials);
        // oldSessionId is unboxed for putLong, so null throws NullPointerException before the
        // service is started.
        b.putLong(TX_SESSION_PARAM_OLD_SESSION_ID, oldSessionId);
        b.putLong(TX_SESSION_PARAM_START_TIME, startTime);
        b.putLong(TX_SESSION_PARAM_END_TIME, endTime);
        b.putInt(TX_SESSION_PARAM_SPORT_TYPE_ID, sportTypeId);
        b.putFloat(TX_SESSION_PARAM_MAX_SPEED, maxSpeed);
        i.putExtra(SERVICE_PARAMS, b);
        setListener(callerListener);
        context.startService(i);
    }

    /**
     * Starts the service with the given parameters
     * @param loginCredentials the login credentials
     * @param oldSessionId the old session id
     * @param startTime the start time
     * @param durationInSec the duration in seconds
     * @param sportTypeId the sport type id
     * @param distance the distance
     * @param calories the burnt calories
     * @param context the context
     * @param callerListener the callback listener
     */
    public static void transmitManualSession(LoginCredentials loginCredentials, Long oldSessionId, long startTime, int durationInSec, int sportTypeId, int distance, int calories, ContextWrapper context, NetworkServiceListener callerListener) {
        Intent i = new Intent(context, DradatroNetworkService.class);
        i.setAction(Intent.ACTION_SEND);
        Uri.Builder uri = new Uri.Builder();
        uri.scheme(SERVICE_SCHEME);
        uri.path(TRANSMIT_MANUAL_SESSION_SERVICE);
        i.setData(uri.build());
        Bundle b = new Bundle();
        b.putSerializable(LOGIN_PARAM_CREDENTIALS, loginCredentials);
        // As in transmitSession, a null oldSessionId throws here when it is unboxed.
        b.putLong(TX_SESSION_PARAM_OLD_SESSION_ID, oldSessionId);
        b.putInt(TX_SESSION_PARAM_SPORT_TYPE_ID, sportTypeId);
        b.putLong(TX_SESSION_PARAM_START_TIME, startTime);
        b.putInt(TX_SESSION_PARAM_DURATION, durationInSec);
        b.putInt(TX_SESSION_PARAM_DISTANCE, distance);
        b.putInt(TX_SESSION_PARAM_CALORIES, calories);
        i.putExtra(SERVICE_PARAMS, b);
        setListener(callerListener);
        context.startService(i);
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; returning null refuses binding.
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStart(android.content.Intent, int)
     */
    @Override
    public void onStart(Intent intent, int startId) {
        handleStart(intent, startId);
    }

    /**
     * Handles one request per start command. Only ACTION_SEND intents with the rbnp scheme and a
     * path listed in serviceTable start a NetworkAsyncTask; any other intent is ignored without a
     * callback.
     */
    void handleStart(Intent intent, int startId) {
        running = true;
        // A sticky restart delivers no intent.
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_SEND.equals(action)) {
            Uri uri = intent.getData();
            String scheme = uri.getScheme();
            if (SERVICE_SCHEME.equals(scheme)) {
                String serviceUrl = uri.getPath();
                int serviceId = getServiceIdFromUrl(serviceUrl);
                if (serviceId > 0) {
                    Bundle b = intent.getBundleExtra(SERVICE_PARAMS);
                    // The payload takes the listener of its own request, so a later request that
                    // replaces the static listener does not change it for this one.
                    // The bundle is passed on as the caller built it.
                    NetworkCallbackPayload payload = new NetworkCallbackPayload(serviceId, pendingListeners.remove(0), b,
                            (DradatroApplication)getApplication());
                    NetworkAsyncTask networkTask = new NetworkAsyncTask();
                    networkTask.execute(payload);
                }
            }
        }
    }

    /**
     * Reverse lookup by a linear scan of serviceTable. The path must match exactly, including the
     * leading slash.
     */
    private static int getServiceIdFromUrl(String serviceUrl) {
        for (Integer key : serviceTable.keySet()) {
            if (serviceTable.get(key).equals(serviceUrl))
                return key.intValue();
        }
        // Zero means no path matched. handleStart skips any id that is not above zero, so table
        // keys must stay positive.
        return 0;
    }

    /* (non-Javadoc)
     * @see com.dradatro.android.service.NetworkServiceListener#update(com.dradatro.client.comm.NetworkCallbackPayload)
     */
    @Override
    public void update(NetworkCallbackPayload payload) {
        running = false;
        // Forwards to the static listener. That is the one registered by the most recent request,
        // not necessarily the one stored in this payload.
        listener.update(payload);
    }

    /* (non-Javadoc)
     * @see com.dradatro.android.service.NetworkServiceListener#updateProgress(int)
     */
    @Override
    public void updateProgress(int progress) {
        // Goes straight to the static listener; the running flag is left unchanged.
        listener.updateProgress(progress);
    }
}
