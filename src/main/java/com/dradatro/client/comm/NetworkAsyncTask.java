/*
 * Runs one request to the dradatro server per execution on an AsyncTask background thread and
 * returns the outcome inside the same NetworkCallbackPayload it was given. doInBackground reads
 * the service id from the payload and calls a handle method. That method unpacks the Bundle
 * parameters and calls a worker, which connects the shared socket client, logs in where needed,
 * exchanges request and reply messages, and disconnects in a finally block. Workers turn failures
 * into a DradatroException, which the handle method stores in the payload instead of throwing it.
 * Progress published during uploads reaches the listener through onProgressUpdate, and
 * onPostExecute gives the finished payload to the payload's own listener.
 */
package com.dradatro.client.comm;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.User;
import com.dradatro.android.pro.R;
import com.dradatro.android.service.NetworkServiceListener;
import com.dradatro.android.service.DradatroNetworkService;
import com.dradatro.client.comm.exception.LoginException;
import com.dradatro.client.comm.exception.RegisterUserException;
import com.dradatro.client.comm.exception.DradatroException;
import com.dradatro.server.comm.messages.MessageCodes;
import com.dradatro.server.comm.messages.MessageHeader;
import com.dradatro.server.comm.messages.MessageStatusCodes;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * The AsyncTask that runs dradatro network operations in the background
 *
 */
public class NetworkAsyncTask extends AsyncTask<NetworkCallbackPayload, Integer, NetworkCallbackPayload>
{
    /**
     * Logs under the name of DradatroNetworkService rather than this class, so these messages
     * share that service's logger.
     */
    private static final Logger logger = Logger.getLogger(DradatroNetworkService.class
            .getName());
    
    /**
     * Each worker below opens a connection on this client and closes it in its finally block;
     * login uses whatever connection the calling worker opened.
     */
    private DradatroSocketClient socketClient;
    /**
     * Assigned from the payload in doInBackground and read by onProgressUpdate; while it is null,
     * progress values are dropped.
     */
    private NetworkServiceListener listener;
    
    /**
     * Only creates the client; no connection exists until a worker calls connect.
     */
    public NetworkAsyncTask() {
        socketClient = new DradatroSocketClient();
    }
    
    /**
     * Logs in the user.
     * @param credentials
     * @return the updated user data (updated after login)
     * @throws DradatroException
     */
    private User login(LoginCredentials credentials) throws DradatroException {
        // Errors are collected here and thrown at the end, so every failure leaves as a
        // DradatroException carrying a message resource.
        DradatroException exception = null;
        // Returned as null with no exception when the first reply is not VALIDATE_USER_RESPONSE,
        // or when its code is neither ACK nor INVALID_USER_OR_PASSWORD; callers test for null.
        User userData = null;
        
        // Expects the caller to have connected socketClient already; login itself neither connects
        // nor disconnects, so it can run as the first step of a longer exchange.
        try
        {
            // The credentials choose between email/password validation and validation by Facebook
            // access token; both are answered with the same reply id.
            if (credentials.isDradatroLogin()) {
                socketClient.sendValidateUserRequest(credentials.getEmail(),
                                                     credentials.getPassword());
            }
            else {
                socketClient.sendValidateFacebookUserRequest(credentials.getFbAccessToken());
            }
            
            // Each reply is an array whose element 0 is the MessageHeader and element 1 the
            // payload array; a reply of any other shape fails a cast here, and the generic catch
            // reports it as app_internal_error.
            Object[] result = socketClient.readResponse();
            MessageHeader header = (MessageHeader) result[0];
            if (header.getMessageId() == MessageCodes.VALIDATE_USER_RESPONSE) {
                Object[] payload = (Object[]) result[1];
                Integer resultCode = (Integer) payload[0];
                if (resultCode == MessageStatusCodes.ACK) {
                    userData = new User();
                    // The user id is optional in the reply; without it the new User keeps its
                    // default id.
                    if (payload.length > 1) {
                        userData.setId((Long) payload[1]);
                    }
                    logger.info("Validate user response: " + resultCode + ", userId=" + userData.getId());
                    
                    // After an ACK a second reply is read on the same connection; if its id is not
                    // USER_DATA_CHANGED_RESPONSE, the User is returned with only the id filled in.
                    result = socketClient.readResponse();
                    header = (MessageHeader) result[0];
                    if (header.getMessageId() == MessageCodes.USER_DATA_CHANGED_RESPONSE) {
                        payload = (Object[]) result[1];
                        boolean dataChanged = (Boolean) payload[0];
                        logger.info("User data changed response: " + dataChanged);
                        
                        // Profile fields follow the flag at fixed positions 1 to 7; a payload
                        // holding only the flag leaves them unset, while one longer than 1 but
                        // shorter than 8 throws ArrayIndexOutOfBoundsException, reported as
                        // app_internal_error.
                        if (payload.length > 1) {
                            userData.setFirstName((String) payload[1]);
                            userData.setLastName((String) payload[2]);
                            userData.setHeight((Float) payload[3]);
                            userData.setWeight((Float) payload[4]);
                            userData.setGender((String) payload[5]);
                            userData.setBirthday((Date) payload[6]);
                            String countryCode = (String) payload[7];
                            // A null or empty country code is replaced, e.g. "" is stored as "AT",
                            // while a non-empty code such as "DE" is kept unchanged.
                            if (countryCode == null || countryCode.length() == 0) {
                                countryCode = "AT";
                            }
                            userData.setCountryCode(countryCode);
                            
                            logger.info(userData.getFirstName() + "|" + userData.getLastName() + "|" + userData.getHeight() + " cm|"
                                        + userData.getWeight() + " kg|" + userData.getGender() + "|" + userData.getBirthday() + "|"
                                        + countryCode);
                        }
                    }
                }
                else {
                    // Of the non-ACK codes only this one raises an error; any other code leaves
                    // userData null.
                    if (resultCode == MessageStatusCodes.INVALID_USER_OR_PASSWORD) {
                        exception = new LoginException(LoginException.INVALID_USER_OR_PASSWORD,
                                                       R.string.invalid_user_or_password, null);
                    }
                }
            }
        }
        catch (IOException e)
        {
            // Network failures map to network_error with the IOException kept as cause; the first
            // argument is 0 for every generic error in this class.
            exception = new DradatroException(0, R.string.network_error, e);
        }
        catch (Exception e)
        {
            // Also catches ClassCastException, NullPointerException and index errors from replies
            // of an unexpected shape.
            exception = new DradatroException(0, R.string.app_internal_error, e);
        }

        // Throwing after the try rather than inside it keeps the LoginException from being caught
        // and rewrapped by the generic catch above.
        if (exception != null) {
            throw exception;
        }
        
        return userData;
    }
    
    /**
     * Establishes a socket connection to the server
     * and logs in the user.
     * 
     * @param credentials
     * @return the user data after login
     * @throws DradatroException
     */
    private User connectAndLogin(LoginCredentials credentials) throws DradatroException {
        DradatroException exception = null;
        User userData = null;
        
        try
        {
            // Clears the message flags before connecting; the upload workers set
            // MSG_FLAG_MORE_MESSAGES instead because they go on sending after login.
            socketClient.setMessageFlags(0);
            socketClient.connect();
            
            // A null return from login is passed up unchanged as the result.
            userData = login(credentials);
        }
        catch (IOException e)
        {
            exception = new DradatroException(0,
                                               R.string.network_error, e);
        }
        catch (DradatroException e)
        {
            // Rethrown as is, so a LoginException keeps its type and code for the caller.
            exception = e;
        }
        catch (Exception e)
        {
            exception = new DradatroException(0, R.string.app_internal_error, e);
        }
        finally
        {
            // Disconnect runs after success and failure alike; an IOException here is only logged,
            // so it cannot replace the login result or the error being thrown.
            try
            {
                socketClient.disconnect();
            }
            catch (IOException e)
            {
                Log.e("dradatro", e.toString());
            }
        }
        
        if (exception != null) {
            throw exception;
        }
        return userData;
    }
    
    /**
     * Registers a new dradatro user
     * 
     * @param email
     * @param password
     * @param userData
     * @throws DradatroException
     */
    private void registerUser(String email, String password, User userData) throws DradatroException {
        DradatroException exception = null;
        
        try
        {
            // Connects before clearing the flags, the reverse of the order in connectAndLogin.
            socketClient.connect();
            socketClient.setMessageFlags(0);
            
            // Every profile field is read from userData, so a null userData throws
            // NullPointerException, which ends as app_internal_error.
            socketClient.sendRegisterUserRequest(email, password, userData.getFirstName(), userData.getLastName(), userData.getHeight(), userData.getWeight(),
                    userData.getGender(), userData.getBirthday(), userData.getCountryCode());
            
            Object[] response = socketClient.readResponse();
            MessageHeader header = (MessageHeader) response[0];
            if (header.getMessageId() == MessageCodes.REGISTER_USER_RESPONSE) {
                Object[] payload = (Object[]) response[1];
                Integer resultCode = (Integer) payload[0];
                // On ACK the server-assigned id, when present, is written into the caller's User
                // object, which handleRegisterRequest then returns as the result.
                if (resultCode == MessageStatusCodes.ACK) {
                    if (payload.length > 1) {
                        userData.setId((Long) payload[1]);
                    }
                    logger.info("Register user response: " + resultCode + ", userId = " + userData.getId());
                }
                else if (resultCode == MessageStatusCodes.USER_EXISTS_ALREADY) {
                    // A duplicate account becomes a RegisterUserException with its own code and
                    // message resource so the caller can tell it apart from network errors.
                    exception = new RegisterUserException(RegisterUserException.USER_ALREADY_EXISTS,
                                                          R.string.user_already_exists, null);                                       
                }
            }
            else {
                // An unexpected reply id is logged and reported as app_internal_error with no
                // cause attached.
                logger.info("Invalid response for register user request: " + header.getMessageId());
                exception = new DradatroException(0,
                                                   R.string.app_internal_error, null);
            }
        }
        catch (IOException e)
        {
            exception = new DradatroException(0,
                                               R.string.network_error, e);
        }
        catch (Exception e)
        {
            exception = new DradatroException(0,
                                               R.string.app_internal_error, e);
        }
        finally
        {
            try
            {
                socketClient.disconnect();
            }
            catch (IOException e)
            {
                Log.e("dradatro", e.toString());
            }
        }

        if (exception != null) {
            throw exception;
        }
    }
    
    /**
     * Transmits a recorded session with its GPS trace
     * to the dradatro server.
     * 
     * @param credentials
     * @param id - the id of a previously transmitted session
     * @param startTime
     * @param stopTime
     * @param sportTypeId
     * @param maxSpeed
     * @param gpsData
     * @throws DradatroException
     * @return the session id of the newly created session on success, 0 otherwise
     */
    private int transmitSession(LoginCredentials credentials,
                                                   Long id,
                                                   long startTime,
                                                   long stopTime,
                                                   int sportTypeId,
                                                   float maxSpeed,
                                                   Vector<GpsData> gpsData,
                                                   NetworkServiceListener listener) throws DradatroException {
        // Collected in the catch blocks and thrown only after disconnect has run.
        DradatroException exception = null;
        // 0 is both the initial value and the failure value returned without an exception.
        int runSessionId = 0;
        
        try
        {
            // Progress goes 10 before connecting, 30 after login, 40 after the session is started
            // and 80 after the GPS data is sent.
            publishProgress(10);
            socketClient.connect();
            // The flag stays set through login, the start session request and the GPS data, and is
            // cleared just before the end session request, the last message sent.
            socketClient.setMessageFlags(MessageHeader.MSG_FLAG_MORE_MESSAGES);
            
            // login relies on the connection opened above; a null User skips the upload and the
            // method returns 0.
            User userData = login(credentials);
            if (userData != null) {
                publishProgress(30);
                
                // only sessions with GPS data are transmitted
                if (gpsData.size() > 0) {
                    // id is the earlier session id from the Bundle; the caller passes a primitive
                    // long, so it arrives boxed and never null.
                    socketClient.sendStartSessionRequest(startTime, id);
                    Object[] respStartSessionResult = socketClient.readResponse();
                    MessageHeader header = (MessageHeader) respStartSessionResult[0];
                    // Any other reply id leaves runSessionId at 0 and skips the data upload.
                    if (header.getMessageId() == MessageCodes.START_SESSION_RESPONSE) {
                        publishProgress(40);
                        Object[] respStartSessionPayload = (Object[]) respStartSessionResult[1];
                        // The Long id is narrowed with intValue, so a value above
                        // Integer.MAX_VALUE wraps, e.g. 2147483648 becomes -2147483648, and is
                        // then treated as a failure.
                        runSessionId = ((Long) respStartSessionPayload[0]).intValue();
                        if (runSessionId > 0) {
                            // session successfully started, continue with sending gps data
                            socketClient.sendBulkGpsDataMessage(runSessionId, gpsData);
                            socketClient.setMessageFlags(0);
                            // The end session request that follows sends maxSpeed divided by 3.6,
                            // e.g. 36 is sent as 10, with 0 in the position before it.
                            publishProgress(80);
                            // finally send end session message
                            socketClient.sendEndSessionRequest(runSessionId, stopTime, sportTypeId, 0, maxSpeed / 3.6f);
                            Object[] respEndSessionResult = socketClient.readResponse();
                            header = (MessageHeader) respEndSessionResult[0];
                            // Only an ACK reply keeps the session id; any other reply resets it to
                            // 0 without raising an error.
                            if (header.getMessageId() == MessageCodes.ACK) {
                                logger.info("Run session successfully ended...");
                            }
                            else {
                                runSessionId = 0;
                            }
                        }
                        else {
                            // A non-positive id, e.g. -1, is normalised to 0.
                            runSessionId = 0;
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            exception = new DradatroException(0, R.string.network_error, e);
        }
        catch (DradatroException e)
        {
            // Keeps a LoginException raised by login unwrapped.
            exception = e;
        }
        catch (Exception e)
        {
            exception = new DradatroException(0, R.string.app_internal_error, e);
        }
        finally
        {
            try
            {
                socketClient.disconnect();
            }
            catch (IOException e)
            {
                Log.e("dradatro", e.toString());
            }
        }
        
        if (exception != null) {
            throw exception;
        }
        
        return runSessionId;
    }
    
    /**
     * Transmits manual session details to the server.
     * 
     * @param credentials
     * @param id
     * @param sportTypeId
     * @param startTime
     * @param durationInSec
     * @param distance
     * @param calories
     * @param listener
     * @return the session id of the newly created session on success, 0 otherwise
     * @throws DradatroException
     */
    private int transmitManualSession(LoginCredentials credentials,
                                      long id,
                                      int sportTypeId,
                                      long startTime,
                                      int durationInSec,
                                      int distance,
                                      int calories,
                                      NetworkServiceListener listener) throws DradatroException {
        DradatroException exception = null;
        int runSessionId = 0;
        
        try
        {
            // Publishes the same 10, 30, 40 and 80 steps as transmitSession, though there is no
            // bulk data step between 40 and 80.
            publishProgress(10);
            socketClient.connect();
            // The flag is not cleared anywhere in this method, so the create request is also sent
            // with it set.
            socketClient.setMessageFlags(MessageHeader.MSG_FLAG_MORE_MESSAGES);
            
            User userData = login(credentials);
            if (userData != null) {
                publishProgress(30);
                
                // Sent on the same connection right after login; the whole session is created by
                // this one request and its reply.
                socketClient.sendCreateManualSessionRequest(id, sportTypeId, startTime, durationInSec,
                                                            distance, calories);
                Object[] respManualSessionResult = socketClient.readResponse();
                MessageHeader header = (MessageHeader) respManualSessionResult[0];
                // Any other reply id leaves runSessionId at 0.
                if (header.getMessageId() == MessageCodes.CREATE_MANUAL_SESSION_RESPONSE) {
                    publishProgress(40);
                    Object[] respCreateManualSessionPayload = (Object[]) respManualSessionResult[1];
                    // Narrowed with intValue exactly as in transmitSession, so oversized ids wrap
                    // and end as 0.
                    runSessionId = ((Long) respCreateManualSessionPayload[0]).intValue();
                    // There is no end session exchange here; a positive id alone counts as
                    // success.
                    if (runSessionId > 0) {
                        publishProgress(80);
                        logger.info("Run session successfully ended...");
                    }
                    else {
                        runSessionId = 0;
                    }
                }
            }
        }
        catch (IOException e)
        {
            exception = new DradatroException(0, R.string.network_error, e);
        }
        catch (DradatroException e)
        {
            exception = e;
        }
        catch (Exception e)
        {
            exception = new DradatroException(0, R.string.app_internal_error, e);
        }
        finally
        {
            try
            {
                socketClient.disconnect();
            }
            catch (IOException e)
            {
                Log.e("dradatro", e.toString());
            }
        }
        
        if (exception != null) {
            throw exception;
        }
        
        return runSessionId;
    }
    
    /**
     * Sends the updated user data to the server
     * 
     * @param credentials
     * @param userData
     * @throws DradatroException
     */
    private int updateUserData(LoginCredentials credentials, User userData) throws DradatroException {
        // Unlike the upload workers, a wrong reply here becomes an error instead of a 0 return.
        DradatroException exception = null;
        
        try
        {
            socketClient.connect();
            socketClient.setMessageFlags(MessageHeader.MSG_FLAG_MORE_MESSAGES);
            
            // The profile that login returns is discarded; only its non-null check is used before
            // the local userData is sent.
            User loginUserData = login(credentials);
            if (loginUserData != null) {
                socketClient.setMessageFlags(MessageHeader.MSG_FLAG_MORE_MESSAGES);
                // Sends the local profile as a user-data-changed message with the flag true. A
                // reply id of 3 confirms it; any other id is reported as app_internal_error.
                socketClient.sendUserDataChangedResponseMessage(true, userData.getFirstName(), userData.getLastName(),
                                                                          userData.getHeight(),
                                                                          userData.getWeight(),
                                                                          userData.getGender(),
                                                                          userData.getBirthday(),
                                                                          userData.getCountryCode());
                
                Object[] response = socketClient.readResponse();
                MessageHeader header = (MessageHeader) response[0];
                // The reply to the profile message must carry the ACK id; anything else is
                // reported as app_internal_error.
                if (header.getMessageId() == MessageCodes.ACK) {
                    logger.info("User data successfully updated...");
                }
                else {
                    exception = new DradatroException(0, R.string.app_internal_error, null);
                }
            }
        }
        catch (IOException e)
        {
            exception = new DradatroException(0, R.string.network_error, e);
        }
        catch (DradatroException e)
        {
            exception = e;
        }
        catch (Exception e)
        {
            exception = new DradatroException(0, R.string.app_internal_error, e);
        }
        finally
        {
            try
            {
                socketClient.disconnect();
            }
            catch (IOException e)
            {
                Log.e("dradatro", e.toString());
            }
        }
        
        if (exception != null) {
            throw exception;
        }
        // The success value is always 0; failures surface only as the thrown exception.
        return 0;
    }
    
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        // Runs on the UI thread with the value passed to publishProgress; only the first value of
        // the array is forwarded.
        if (listener != null) {
            listener.updateProgress(progress[0]);
        }
    }
    
    @Override
    public void onPostExecute(NetworkCallbackPayload result)
    {
        // Uses the listener stored in the payload, not the field; the payload now carries a
        // result, an exception or neither.
        NetworkServiceListener listener = result.getListener();
        listener.update(result);
    }
    
    @Override
    protected NetworkCallbackPayload doInBackground(NetworkCallbackPayload... args)
    {
        int sid = 0;
        NetworkCallbackPayload result = null;
                
        // Only the first payload is processed; any further arguments are ignored.
        result = args[0];
        // Stored before dispatch so that progress published by the workers has a target.
        listener = result.getListener();
        sid = result.getServiceId();
        // A service id matching none of the cases returns the payload unchanged, with neither
        // result nor exception set.
        switch (sid) {
            case MessageCodes.VALIDATE_USER_REQUEST:
                result = handleLoginRequest(result);
                break;
            case MessageCodes.REGISTER_USER_REQUEST:
                result = handleRegisterRequest(result);
                break;
            case MessageCodes.START_SESSION_REQUEST:
                result = handleTransmitSessionRequest(result);
                break;
            case MessageCodes.CREATE_MANUAL_SESSION_REQUEST:
                result = handleTransmitManualSessionRequest(result);
                break;
            // The USER_DATA_CHANGED_RESPONSE code is used here as the service id for profile
            // updates.
            case MessageCodes.USER_DATA_CHANGED_RESPONSE:
                result = handleUserDataChangedResponse(result);
                break;
        }
        
        return result;
    }
    
    /**
     * Invokes transmitManualSession(...) with parsed parameters
     * 
     * @param result
     * @return
     */
    private NetworkCallbackPayload handleTransmitManualSessionRequest(NetworkCallbackPayload result) {
        Bundle params = null;
        LoginCredentials loginCredentials = null;
        long sessionId = 0L;
        int sportTypeId = 0;
        long startTime = 0L;
        int durationInSec = 0;
        int distance = 0;
        int calories = 0;
        
        try
        {
            params = result.getParams();
            // Only DradatroException is caught. A null bundle or a wrong value type throws out of
            // doInBackground instead.
            loginCredentials = (LoginCredentials) params.getSerializable("credentials");
            // A missing key yields the Bundle default of 0, so an absent old_session_id is sent to
            // the server as 0.
            sessionId = params.getLong("old_session_id");
            sportTypeId = params.getInt("sport_type_id");
            startTime = params.getLong("start_time");
            durationInSec = params.getInt("duration");
            distance = params.getInt("distance");
            calories = params.getInt("calories");
            
            int runSessionId = transmitManualSession(loginCredentials,
                                                     sessionId,
                                                     sportTypeId,
                                                     startTime,
                                                     durationInSec,
                                                     distance,
                                                     calories,
                                                     result.getListener());
            // The result is an Integer session id, 0 when the server did not create the session.
            result.setResult(Integer.valueOf(runSessionId));
        }
        catch (DradatroException e)
        {
            // send back exception
            result.setException(e);
        }
        
        return result;
    }
    
    /**
     * Invokes connectAndLogin with parsed parameters
     * @param result
     * @return
     */
    private NetworkCallbackPayload handleLoginRequest(NetworkCallbackPayload result) {
        Bundle params = null;
        LoginCredentials credentials = null;
        User userData = null;
        DradatroException exception = null;
        
        try
        {
            params = result.getParams();
            credentials = (LoginCredentials) params.getSerializable("credentials");
            userData = connectAndLogin(credentials);
            // The result is the User from connectAndLogin, which can be null when login neither
            // succeeded nor raised an error.
            result.setResult(userData);
        }
        catch (LoginException e)
        {
            // send result back to caller
            exception = e;
        }
        catch (DradatroException e)
        {
            // LoginException has to be caught before DradatroException because Java requires the
            // subclass first. Both end up in the payload's exception.
            exception = e;
        }
        
        if (exception != null) {
            result.setException(exception);
        }
        return result;
    }
    
    /**
     * Calls registerUser with the parsed parameters
     * 
     * @param result
     * @return
     */
    private NetworkCallbackPayload handleRegisterRequest(final NetworkCallbackPayload result) {
        Bundle params = null;
        String email = null;
        String password = null;
        User userData = null;
        DradatroException exception = null;
        
        try
        {
            params = result.getParams();
            email = params.getString("email");
            password = params.getString("password");
            userData = (User) params.getSerializable("user_data");
            registerUser(email, password, userData);
            // The result is the User read from the bundle, which registerUser may have given the
            // server-assigned id.
            result.setResult(userData);
        }
        catch (RegisterUserException e)
        {
            // send back the exception
            exception = e;
        }
        catch (DradatroException e)
        {
            // Covers network and internal errors; they reach the payload just like
            // RegisterUserException.
            exception = e;
        }
        
        if (exception != null) {
            result.setException(exception);
        }
        
        return result;
    }
    
    /**
     * Invokes transmitSession with the parsed parameters
     * 
     * @param result
     */
    private NetworkCallbackPayload handleTransmitSessionRequest(final NetworkCallbackPayload result) {
        Bundle params = null;
        LoginCredentials loginCredentials = null;
        long sessionId = 0L;
        long startTime = 0L;
        long stopTime = 0L;
        int sportTypeId = 0;
        float maxSpeed = 0f;
        Vector<GpsData> gpsData = null;
        DradatroException exception = null;
        
        try
        {
            params = result.getParams();
            loginCredentials = (LoginCredentials) params.getSerializable("credentials");
            sessionId = params.getLong("old_session_id");
            startTime = params.getLong("start_time");
            // The end_time key supplies stopTime for the end session request.
            stopTime = params.getLong("end_time");
            sportTypeId = params.getInt("sport_type_id");
            maxSpeed = params.getFloat("max_speed");
            
            // The GPS trace comes from the application object, not from the Bundle;
            // transmitSession calls size() on it after connecting and logging in, so a null trace
            // ends as app_internal_error.
            gpsData = result.getDradatroApp().getCurrentGpsTrace();
            
            int runSessionId = transmitSession(loginCredentials, sessionId, startTime, stopTime, sportTypeId, maxSpeed, gpsData, result.getListener());
            // 0 here means nothing was stored on the server, including the case of an empty GPS
            // trace.
            result.setResult(Integer.valueOf(runSessionId));
        }
        catch (DradatroException e)
        {
            // send result back to caller
            exception = e;
        }
        
        if (exception != null) {
            // error occurred => add the exception to the callback payload
            result.setException(exception);
        }
        
        return result;
    }
    
    /**
     * Updates changed user data for a logged in user
     * @param result
     * @return
     */
    private NetworkCallbackPayload handleUserDataChangedResponse(final NetworkCallbackPayload result) {
        Bundle params = null;
        LoginCredentials loginCredentials = null;
        User userData = null;
        DradatroException exception = null;
        
        try
        {
            params = result.getParams();
            loginCredentials = (LoginCredentials) params.getSerializable("credentials");
            userData = (User) params.getSerializable("user_data");
            
            int callResult = updateUserData(loginCredentials, userData);
            // Always Integer 0 when the update succeeds.
            result.setResult(Integer.valueOf(callResult));
        }
        catch (DradatroException e)
        {
            // send result back to caller
            exception = e;
        }
        
        if (exception != null) {
            // error occurred => add the exception to the callback payload
            result.setException(exception);
        }
        
        return result;
    }
}
