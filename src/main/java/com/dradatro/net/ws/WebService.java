/*
 * Builds the app's signed JSON and multipart requests to one REST backend and turns the replies
 * into User, Session, trace and promotion objects. Each create...Task method combines a body, the
 * common headers from setupRequestHeaders and a URL from a Service template into an
 * HttpRequestTask, which is queued on HttpRequestThread; getAsync and postAsync instead go
 * straight through Http. The public flows usually start with a login task and push follow-up tasks
 * from inside success callbacks, so values from one reply, such as the user id or server session
 * id, are set before the next URL is built. GPS and heart-rate traces are sent as Base64 of
 * fixed-size binary records. Static fields hold the active sync listener, a running progress value
 * and per-batch counters, which whichever sync or upload is running shares.
 */
package com.dradatro.net.ws;

import android.content.Context;
import android.util.Log;

import com.dradatro.android.data.GeotaggedPhoto;
import com.dradatro.android.data.GpsData;
import com.dradatro.android.data.LoginCredentials;
import com.dradatro.android.data.PromotionFeatureList;
import com.dradatro.android.data.User;
import com.dradatro.android.database.Session;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.heartrate.data.HeartRateData;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.net.Http;
import com.dradatro.net.HttpCallback;
import com.dradatro.net.HttpObjectCallback;
import com.dradatro.util.DradatroUtils;
import com.dradatro.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class WebService {

	private static final String BASE_URL = "http://services.example:5180/webapps/services";
	/**
	 * Used for the X-Date header and inside the auth-token hash: four-digit year, month, day, then
	 * 24-hour time to the second, separated by dots, a space and colons.
	 */
	private static final String DATE_FORMAT_PATTERN = "yyyy.MM.dd HH:mm:ss";
	private static final String UTF8 = "UTF8";
	/**
	 * One formatter instance shared by every call to format().
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat(WebService.DATE_FORMAT_PATTERN);
	/**
	 * Filled once by the static block, then reset and reused by authToken on every request. It
	 * stays null when the SHA1 lookup fails, and that failure is only logged.
	 */
	private static MessageDigest digest = null;
	/**
	 * Listener of the sync that is in flight. syncSessions sets it first, and every finishing path
	 * clears it again, so onHttpThreadAbortCompleted only reaches a sync that has not yet reported
	 * success or error.
	 */
	static SyncListener mSyncListener;

	/**
	 * Progress percentage shared by syncSessions and the session/photo upload. Each flow sets its
	 * own baseline (30 or 60) and then adds a fractional share per item, casting to int each time
	 * it reports.
	 */
	static float mProgress = 0;
	/**
	 * Number of photos uploaded in the current batch. It is reset to 0 before the photo tasks are
	 * queued and compared with the batch size to tell when the last photo is done.
	 */
	static int mUploadCounterGeotaggedPhotos = 0;
	/**
	 * Number of sessions downloaded in the current sync batch. It is reset before the download
	 * tasks are queued and only counts successful downloads, so a failed download keeps the sync's
	 * onSuccess from firing.
	 */
	static int mDownloadCounterSessions = 0;

	/**
	 * Read only by syncSessions before it queues anything. When it is true, no request is sent and
	 * the caller is told the sync was aborted.
	 */
	private static boolean mAbortDataTransmission = false;

	static {
		// If the digest cannot be obtained, the class still loads and only the log records the
		// failure.
		try {
			WebService.digest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			Log.e("dradatro", e.getMessage());
		}
	}

	/**
	 * Stores the flag for later syncSessions calls and passes the same value on to
	 * HttpRequestThread, so tasks that are already queued and syncs not yet started both see it.
	 */
	public static void setAbortDataTransmission(boolean abort) {
		mAbortDataTransmission = abort;
		HttpRequestThread.setAbortThread(abort);
	}

	/**
	 * JSON field names for request bodies and reply parsing. Several keys, such as startTime,
	 * distance and calories, are written on upload and read back under the same name on download.
	 */
	private static final class Parameter {

		protected static final String FEATURES = "features";

		protected static final String VALID_TO = "validTo";

		/**
		 * Downloaded sessions carry the feeling under this key, while createAdditionalInfoTask
		 * sends it under FEELING. Weather follows the same pattern with WEATHER_CONDITION and
		 * WEATHER.
		 */
		protected static final String SUBJECTIVE_FEELING = "subjectiveFeelingId";

		public static final String ID = "id";

		/**
		 * Key for each entry of the sync list. The server's timestamp comes back in replies under
		 * UPDATED_AT instead.
		 */
		public static final String LASTUPDATEAT = "lastUpdatedAt";

		/**
		 * Key of the Base64 string inside the gpsTrace object of a downloaded session. Uploads put
		 * the Base64 string directly under gpsTrace, with no wrapping object.
		 */
		protected static final String GPS_TRACE_DATA = "$";

		private static final String ELEVATION_LOSS = "elevationLoss";

		protected static final String STATUS_CODE = "statusCode";

		private static final String ELEVATION_GAIN = "elevationGain";

		protected static final String CALORIES = "calories";

		private static final String DISTANCE = "distance";

		public static final String PULSE_AVG = "pulseAvg";

		public static final String PULSE_MAX = "pulseMax";

		protected static final String WEATHER_CONDITION = "weatherConditionId";

		public static final String NOTE = "notes";

		public static final String GENDER = "gender";

		public static final String WEIGHT = "weight";

		public static final String HEIGHT = "height";

		public static final String LAST_NAME = "lastName";

		public static final String FIRST_NAME = "firstName";

		public static final String BIRTHDAY = "birthday";

		public static final String COUNTRY_CODE = "countryCode";

		public static final String CLIENT_APP_VERSION = "clientAppVersion";

		public static final String DEVICE_INFO = "deviceInfo";

		public static final String PASSWORD = "password";

		public static final String EMAIL = "email";

		public static final String FB_ACCESS_TOKEN = "accessToken";

		public static final String FB_TOKEN_TYPE = "tokenType";

		public static final String CODE = "code";

		public static final String WEATHER = "weatherId";

		public static final String TEMPERATURE = "temperature";

		public static final String FEELING = "feelingId";

		public static final String SURFACE = "surfaceId";

		public static final String USER_ID = "userId";

		private static final String MANUAL = "manual";

		private static final String SPORT_TYPE_ID = "sportTypeId";

		private static final String START_TIME = "startTime";

		private static final String END_TIME = "endTime";

		private static final String DURATION = "duration";

		private static final String MAX_SPEED = "maxSpeed";

		private static final String PAUSE = "pause";

		/**
		 * Both upload bodies send the session's current server id under this key, whatever value
		 * getServerSessionId holds at that moment.
		 */
		private static final String OLD_SESSION_ID = "oldSessionId";

		private static final String GPS_TRACE = "gpsTrace";

		private static final String HEART_RATE_TRACE = "heartRateTrace"; 
		
		private static final String AVG_HEART_RATE = "avgHeartRate";
		
		private static final String MAX_HEART_RATE = "maxHeartRate";

		/**
		 * Read from the session-upload reply, and also sent as a multipart field with every photo
		 * so the photo is tied to that server session.
		 */
		public static final String SESSION_ID = "runSessionId";

		public static final String UDID = "udid";

		public static final String PARAMETERS = "parameters";

		public static final String DATE = "date";

		public static final String DATEFROM = "dateFrom";

		public static final String DATETO = "dateTo";

		public static final String RUNSESSIONS = "runSessions";

		private static final String UPDATED_AT = "updatedAt";

		public static final String USER_DATA = "userData";

		public static final String ACTION = "action";

		public static final String INCLUDE_GPSTRACE = "includeGpsTrace";

		public static final String INCLUDE_HEARTTRACE = "includeHeartRateTrace";

	}

	/**
	 * Header names that setupRequestHeaders fills for every request.
	 */
	private static final class HttpHeader {

		public static final String APP_KEY = "X-App-Key";

		public static final String APP_VERSION = "X-App-Version";

		public static final String APP_INFO = "X-App-Info";

		public static final String REQUEST_DATE = "X-Date";

		public static final String AUTH_TOKEN = "X-Auth-Token";

		public static final String DEVICE_VENDOR = "X-Device-Vendor";

		public static final String DEVICE_NAME = "X-Device-Name";

		public static final String DEVICE_FIRMWARE = "X-Device-Firmware";

		public static final String CARRIER = "X-Carrier";
	}

	private static final class ContentType {

		/**
		 * Set as the content-type header on every JSON POST, and also on the user-data GET.
		 */
		public static final String JSON = "application/json";

		public static final String MULTIPART = "multipart/form-data";

	}

	/**
	 * Codes that callbacks pass to listeners or compare against. ERROR is also what the local
	 * callbacks report when a successful reply cannot be parsed.
	 */
	public static final class Status {

		public static final int USER_ALREADY_EXISTS = 460;
		
		public static final int INVALID_PARAMETERS = 415;
		
		public static final int INVALID_CREDENTIALS = 402;

		public static final int CONTENT_FORBIDDEN = 450;

		public static final int NOT_LOGGED_IN = 401;
		
		public static final int FORBIDDEN = 403;

		public static final int NO_CONTENT = 204;

		public static final int ERROR = 500;

		public static final int PASSWORD_DOES_NOT_MATCH_POLICY = 461;

	}

	/**
	 * URL path templates relative to the host. A placeholder {n} is replaced by the n-th argument
	 * given to substituteServiceParameters.
	 */
	private static class Service {

		// user
		public static final Service LOGIN_USER = new Service("/auth/login");
		public static final Service LOGIN_FB_USER = new Service("/auth/loginFb");
		public static final Service LOGOUT_USER = new Service("/auth/logout");
		public static final Service REGISTER_USER = new Service("/auth/register");
		public static final Service USERDATA = new Service("/users/{0}");

		// session
		public static final Service UPLOAD_ADDITIONAL_INFO = new Service("/runsessions/{0}/additionalInfo");
		public static final Service UPLOAD_GEOTAGGEDPHOTO = new Service("/assets/upload");
		public static final Service UPLOAD_GPS_SESSION = new Service("/runsessions/upload");
		public static final Service UPLOAD_HEART_RATE_DATA = new Service("/runsessions/{0}/heartrate");
		public static final Service UPLOAD_MANUAL_SESSION = new Service("/runsessions/uploadManual");
		public static final Service SYNC_SESSIONS = new Service("/runsessions/synclist");
		public static final Service DOWNLOAD_SESSION = new Service("/runsessions/{0}/details");

		// promotion
		public static final Service PROMOTIONCODE = new Service("/promotion/redeemCode");

		// other
		public static final Service REPORT_APP_EVENT = new Service("/appevents/report");

		public final String url;

		/**
		 * The constructor is private, so the constants above are the only endpoints.
		 */
		private Service(String url) {
			this.url = url;
		}

	}

	/**
	 * Hashes the string "--" + appKey + "--" + appSecret + "--" + formatted date + "--" with the
	 * shared SHA1 digest and hex-encodes the result. The caller passes the same Date it uses for
	 * the X-Date header, so the token and the header carry one timestamp. If UTF8 encoding is
	 * unsupported, an empty token is returned.
	 */
	private static String authToken(Date date) {
		String authToken = "";
		String message = "--" + GlobalSettings.appKey + "--" + GlobalSettings.appSecret + "--" + WebService.format(date) + "--";

		try {
			byte[] messageBytes = message.getBytes(WebService.UTF8);
			// The digest is shared across calls, so any leftover input must be cleared before this
			// message is hashed.
			WebService.digest.reset();
			WebService.digest.update(messageBytes);
			byte[] hash = WebService.digest.digest();
			authToken = DradatroUtils.toHexString(hash);
		} catch (UnsupportedEncodingException e) {
			Log.e("dradatro", e.getMessage());
		}
		return authToken;

	}

	/**
	 * Formatting goes through the shared DATE_FORMAT, so the header and the token hash use the
	 * same pattern.
	 */
	private static String format(Date date) {
		return WebService.DATE_FORMAT.format(date);
	}

	/**
	 * Checks host and service, then appends the filled-in path to the host and hands the full URL
	 * to the single-URL overload.
	 */
	private static void getAsync(String host, Service service, String[] parameters, HttpCallback callback) {
		if (host == null) {
			throw new IllegalArgumentException("host is null");
		} else if (service == null) {
			throw new IllegalArgumentException("service is null");
		}
		getAsync(host + WebService.substituteServiceParameters(service, parameters), callback);
	}

	/**
	 * Sends a GET with the common signed headers and no content-type. The reply goes to callback
	 * through Http.getAsync.
	 */
	private static void getAsync(String url, HttpCallback callback) {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}

		Hashtable<String, String> headers = setupRequestHeaders();

		Http.getAsync(url, headers, callback);
	}

	/**
	 * Same checks and URL building as the GET overload, then delegates to the single-URL POST.
	 */
	private static void postAsync(String host, Service service, String[] parameters, String body, HttpCallback callback, Context context) {
		if (host == null) {
			throw new IllegalArgumentException("host is null");
		} else if (service == null) {
			throw new IllegalArgumentException("service is null");
		}
		postAsync(host + WebService.substituteServiceParameters(service, parameters), body, callback, context);
	}

	/**
	 * Adds the JSON content-type to the common headers and posts body through Http.postAsync.
	 */
	private static void postAsync(String url, String body, HttpCallback callback, Context context) {
		if (url == null) {
			throw new IllegalArgumentException("url is null");
		}

		Hashtable<String, String> headers = setupRequestHeaders();
		headers.put("content-type", WebService.ContentType.JSON);

		Http.postAsync(url, headers, body, callback);
	}

	/**
	 * Creates a fresh Date for each call, so the X-Date value and the auth token always match each
	 * other and differ between requests. Every create...Task method calls this while it builds its
	 * task, so the timestamp is the task's creation time, not its send time.
	 */
	private static Hashtable<String, String> setupRequestHeaders() {
		Date requestDate = new Date();
		Hashtable<String, String> headers = new Hashtable<String, String>();
		headers.put(WebService.HttpHeader.APP_KEY, GlobalSettings.appKey);
		headers.put(WebService.HttpHeader.APP_VERSION, GlobalSettings.appVersion);
		headers.put(WebService.HttpHeader.REQUEST_DATE, WebService.format(requestDate));
		headers.put(WebService.HttpHeader.AUTH_TOKEN, WebService.authToken(requestDate));
		headers.put(WebService.HttpHeader.DEVICE_VENDOR, GlobalSettings.deviceVendor);
		headers.put(WebService.HttpHeader.DEVICE_NAME, GlobalSettings.deviceName);
		headers.put(WebService.HttpHeader.DEVICE_FIRMWARE, GlobalSettings.deviceFirmware);
		headers.put(WebService.HttpHeader.CARRIER, DradatroUtils.formatCarrierInfo(GlobalSettings.carrierInfo));
		// The extra APP_INFO header is added only in the pro build, and only after the license
		// check has run and found the license invalid. In every other case the header is absent.
		if (GlobalSettings.isProVersion()) {
			if (GlobalSettings.isLicenseChecked() && !GlobalSettings.isValidLicense()) {
				headers.put(WebService.HttpHeader.APP_INFO, "Cr4cked");
			}
		}

		return headers;
	}

	/**
	 * Builds the registration POST: credentials at the top level and the profile nested under
	 * userData. If a JSONException occurs, it is logged and whatever was filled so far is sent.
	 */
	private static HttpRequestTask createRegisterUserTask(String email, String password, User user, final HttpCallback callback) {
		JSONObject jsonPostData = new JSONObject();

		Service service = Service.REGISTER_USER;

		try {
			jsonPostData.put(Parameter.EMAIL, email);
			jsonPostData.put(Parameter.PASSWORD, password);

			JSONObject jsonUserData = new JSONObject();
			jsonPostData.put(Parameter.USER_DATA, jsonUserData);
			jsonUserData.put(Parameter.FIRST_NAME, user.getFirstName());
			jsonUserData.put(Parameter.LAST_NAME, user.getLastName());
			jsonUserData.put(Parameter.GENDER, user.getGender());
			// Height and weight go into this body as strings, while createUploadUserDataTask sends
			// the same fields as numbers.
			jsonUserData.put(Parameter.HEIGHT, String.valueOf(user.getHeight()));
			jsonUserData.put(Parameter.WEIGHT, String.valueOf(user.getWeight()));
			// The birthday is sent as epoch milliseconds.
			jsonUserData.put(Parameter.BIRTHDAY, user.getBirthday().getTime());
			jsonUserData.put(Parameter.COUNTRY_CODE, user.getCountryCode());
		} catch (JSONException e) {
			Log.e("dradatro", "Can't create register user task: " + e.toString());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, null);

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), callback);
	}
	
	/**
	 * Queues the registration task. On success, the userId from the reply is stored on the
	 * caller's User, and that same object is handed to listener.onSuccess.
	 */
	public static void registerUser(final LoginCredentials loginCredentials, final User user, final LoginListener listener) {

		HttpRequestTask registerTask = createRegisterUserTask(loginCredentials.getEmail(), loginCredentials.getPassword(), user, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response,
					Hashtable<String, String> responseHeaders) {
				listener.onError(statusCode, response);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				// Stays -1 only if parsing fails, and in that case the method returns early, so
				// listener.onSuccess never sees -1.
				long userId = -1;

				try {
					JSONObject jsonResponse = new JSONObject(response);
					userId = jsonResponse.getLong(WebService.Parameter.USER_ID);
				} catch (JSONException e) {
					listener.onError(WebService.Status.ERROR, "invalid response");
					return;
				}

				user.setId(userId);

				listener.onSuccess(user);
			}
		});

		HttpRequestThread.push(registerTask);
	}

	/**
	 * Unlike the task-based calls, this goes straight through getAsync and Http, not through
	 * HttpRequestThread. The user id fills the {0} of the users path.
	 */
	public static void getUserInfo(long userId, HttpCallback callback) {
		getAsync(BASE_URL, Service.USERDATA, new String[] { String.valueOf(userId) }, callback);
	}

	/**
	 * Replaces each {pos} with parameters[pos]; for example "/runsessions/{0}/details" with ["42"]
	 * becomes "/runsessions/42/details". Null or empty parameters return the template unchanged.
	 * Only the first occurrence of each placeholder is replaced, and an index with no matching
	 * placeholder is skipped.
	 */
	private static String substituteServiceParameters(Service service, String[] parameters) {
		String result = service.url;

		if ((parameters != null) && (parameters.length != 0)) {
			// Passing parameters to a template with no placeholder at all throws a
			// RuntimeException.
			if (service.url.indexOf("{") < 0) {
				throw new RuntimeException("service URL has no parameters");
			}

			for (int pos = 0; pos < parameters.length; pos++) {
				String parameterName = "{" + String.valueOf(pos) + "}";
				int paramIndex = result.indexOf(parameterName);
				if (paramIndex >= 0) {
					String urlStart = result.substring(0, paramIndex);
					String urlEnd = result.substring(paramIndex + parameterName.length());
					result = urlStart + parameters[pos] + urlEnd;
				}
			}
		}

		return result;
	}

	/**
	 * Runs in two requests. The login reply gives the userId, then a GET of that user's data fills
	 * the new User before listener.onSuccess receives it.
	 */
	public static void login(final LoginCredentials loginCredentials, final LoginListener listener) {
		final User user = new User();

		HttpRequestTask loginTask = createLoginTask(loginCredentials, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				listener.onError(statusCode, response);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				long userId = -1;

				try {
					JSONObject jsonResponse = new JSONObject(response);
					userId = jsonResponse.getLong(WebService.Parameter.USER_ID);
				} catch (JSONException e) {
					listener.onError(WebService.Status.ERROR, "invalid response");
					return;
				}

				user.setId(userId);

				// This second task is pushed from inside the login callback, so its URL already
				// holds the id that was just parsed.
				HttpRequestTask downloadUserTask = createDownloadUserTask(user, new HttpCallback() {

					@Override
					public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
						listener.onError(statusCode, response);
					}

					@Override
					public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
						try {
							JSONObject jsonResponse = new JSONObject(response);
							JSONObject jsonUserData = jsonResponse.getJSONObject(WebService.Parameter.USER_DATA);

							user.setBirthday(new Date(jsonUserData.getLong(WebService.Parameter.BIRTHDAY)));
							user.setFirstName(jsonUserData.getString(WebService.Parameter.FIRST_NAME));
							user.setLastName(jsonUserData.getString(WebService.Parameter.LAST_NAME));
							user.setGender(jsonUserData.getString(WebService.Parameter.GENDER));
							user.setHeight((float) jsonUserData.getDouble(WebService.Parameter.HEIGHT));
							user.setWeight((float) jsonUserData.getDouble(WebService.Parameter.WEIGHT));
							// The country code is optional in the reply. Every other profile field
							// is required, and a missing one makes getString or getDouble throw a
							// JSONException.
							if (jsonUserData.has(WebService.Parameter.COUNTRY_CODE)) {
								user.setCountryCode(jsonUserData.getString(WebService.Parameter.COUNTRY_CODE));
							}
						} catch (JSONException e) {
							listener.onError(WebService.Status.ERROR, "invalid response");
						}

						listener.onSuccess(user);
					}
				});

				HttpRequestThread.push(downloadUserTask);
			}
		});

		HttpRequestThread.push(loginTask);

	}

	/**
	 * Logs in, posts the local list of server ids and update times for the date range, then
	 * downloads every session the reply names and stores it through SessionManager. Progress goes
	 * to 20 after login, 30 after the list reply, and the remaining 70 is shared among the
	 * downloads.
	 */
	public static void syncSessions(Vector<Session> sessions, long dateFrom, long dateTo, final SyncListener listener, Context context) {
		// Set before anything is queued, so an abort that happens at any point during this sync
		// can reach the listener.
		mSyncListener = listener;
		LoginCredentials credentials = GlobalSettings.getInstance(context).getLoginCredentials();

		HttpRequestTask loginTask = createLoginTask(credentials, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				mSyncListener = null;
				listener.onError(statusCode, exception, response);

			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				listener.updateProgress(20);
			}
		});

		// The sync task is attached as the login task's nextTask and is never pushed on its own.
		// Only loginTask goes to HttpRequestThread.
		HttpRequestTask syncSessionTask = createSyncSessionTask(sessions, dateFrom, dateTo, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				mSyncListener = null;
				listener.onError(statusCode, exception, response);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				// A 204 reply means there is nothing to download, and the sync finishes at once.
				if (statusCode == WebService.Status.NO_CONTENT) {
					mSyncListener = null;
					listener.onSuccess(statusCode, response);
				} else {
					listener.updateProgress(30);
					mProgress = 30;
					JSONArray array = null;
					long id = -1;
					// runSessions may be a JSON array of ids or a single number. The array form is
					// tried first, and the single-number form is the fallback.
					try {
						JSONObject respObj = new JSONObject(response);
						array = respObj.getJSONArray(Parameter.RUNSESSIONS);
					} catch (Exception e1) {
						try {
							JSONObject respObj = new JSONObject(response);
							id = respObj.getLong(Parameter.RUNSESSIONS);
						} catch (Exception e2) {
							listener.onError(-1, e1, "invalid response or no data");
						}
					}
					Vector<Long> sessionIds = new Vector<Long>();
					// Array entries that are not numbers are skipped. A single id counts only if
					// it is greater than 0.
					if (array != null) {
						for (int i = 0; i < array.length(); i++) {
							try {
								sessionIds.add(array.getLong(i));
							} catch (JSONException e) {
							}
						}
					} else if (id > 0) {
						sessionIds.add(id);
					}

					// An empty id list finishes the sync immediately. Otherwise one download task
					// is created per id, and the whole list is pushed in one call.
					if (!sessionIds.isEmpty()) {
						final int noOfSessions = sessionIds.size();
						mDownloadCounterSessions = 0;
						listener.updateProgress(0, noOfSessions);

						// The list is not empty at this point, so there is no division by zero.
						// Example: 4 sessions give 17.5 each, so progress goes 30, 47, 65, 82,
						// 100.
						final float percentPerSession = 70.0f / noOfSessions;

						Vector<HttpRequestTask> downloadSessionTaskList = new Vector<HttpRequestTask>();

						for (int i = 0; i < noOfSessions; i++) {
							HttpRequestTask downloadSessionTask = createDownloadSessionTask(sessionIds.get(i), new HttpCallback() {

								@Override
								public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
									mSyncListener = null;
									listener.onError(statusCode, exception, response);
								}

								@Override
								public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
									// Counts the download before parsing it, so a reply that
									// cannot be parsed still counts toward completion. It is only
									// logged.
									mDownloadCounterSessions++;
									listener.updateProgress(mDownloadCounterSessions, noOfSessions);

									try {
										JSONObject respObj = new JSONObject(response);
										// The details reply wraps the session object under the
										// runSessions key.
										respObj = respObj.getJSONObject(Parameter.RUNSESSIONS);
										Session session = new Session(respObj.getInt(Parameter.SPORT_TYPE_ID));

										// When updatedAt is missing, the session is marked online
										// with 0 as its update time.
										long updatedAt = 0;
										if (respObj.has(Parameter.UPDATED_AT)) {
											updatedAt = respObj.getLong(Parameter.UPDATED_AT);
										}
										session.setOnline(true, updatedAt);
										// Each optional field has its own try block. A missing or
										// mistyped field leaves that Session value at its default
										// and does not stop the remaining fields from being read.
										try {
											session.setCalories(respObj.getInt(Parameter.CALORIES));
										} catch (Exception e) {
										}
										try {
											session.setDistance(respObj.getLong(Parameter.DISTANCE));
										} catch (Exception e) {
										}
										try {
											session.setElevationGain(respObj.getInt(Parameter.ELEVATION_GAIN));
										} catch (Exception e) {
										}
										try {
											session.setElevationLoss(respObj.getInt(Parameter.ELEVATION_LOSS));
										} catch (Exception e) {
										}
										try {
											// The value is multiplied by 3.6 here and divided by
											// 3.6 in createUploadSessionTask, so the two are
											// inverses. Example: 5.0 from the server is stored as
											// 18.0.
											session.setMaxSpeed((float) respObj.getDouble(Parameter.MAX_SPEED) * 3.6f);
										} catch (Exception e) {
										}
										try {
											session.setEndTime(respObj.getLong(Parameter.END_TIME));
										} catch (Exception e) {
										}
										try {
											session.setServerSessionId(respObj.getInt(Parameter.ID));
										} catch (Exception e) {
										}
										try {
											if (respObj.getBoolean(Parameter.MANUAL)) {
												session.setType(Session.MANUAL);
											} else {
												session.setType(Session.TRACKED);
											}
										} catch (Exception e) {
										}
										try {
											session.setStartTime(respObj.getLong(Parameter.START_TIME));
										} catch (Exception e) {
										}
										// This depends on startTime and endTime having been set
										// above. If either is missing, the difference is taken
										// from whatever defaults Session holds.
										try {
											int durationWithoutPauses = respObj.getInt(Parameter.DURATION);
											// calculate the break time from
											// total runtime and duration
											int pauseTime = (int) (session.getEndTime() - session.getStartTime() - durationWithoutPauses);
											// Example: start 1,000,000, end 1,600,000 and duration
											// 540,000 give a pause of 60,000. A zero or negative
											// difference adds no pause.
											if (pauseTime > 0) {
												session.addPause(pauseTime);
											}
										} catch (Exception e) {
										}
										try {
											session.setAvgPulse(respObj.getInt(Parameter.PULSE_AVG));
										} catch (Exception e) {
										}
										try {
											session.setMaxPulse(respObj.getInt(Parameter.PULSE_MAX));
										} catch (Exception e) {
										}
										try {
											session.setNote(respObj.getString(Parameter.NOTE));
										} catch (Exception e) {
										}
										try {
											session.setFeelingId(respObj.getInt(Parameter.SUBJECTIVE_FEELING));
										} catch (Exception e) {
										}
										try {
											session.setSurfaceId(respObj.getInt(Parameter.SURFACE));
										} catch (Exception e) {
										}
										try {
											session.setWeatherId(respObj.getInt(Parameter.WEATHER_CONDITION));
										} catch (Exception e) {
										}
										try {
											session.setTemperature((float) respObj.getDouble(Parameter.TEMPERATURE));
										} catch (Exception e) {
										}

										// The session is handed to updateSession before any trace
										// is stored, because each trace sample is tagged with
										// session.getId().
										SessionManager.getInstance().updateSession(session, true);

										// A missing heart-rate trace throws inside this block and
										// is ignored, so the session is kept without a trace.
										try {
											Vector<HeartRateData> decodedHeartRateTrace = decodeHeartRateTraceBase64(respObj.getString(Parameter.HEART_RATE_TRACE));

											// Assign heart rate samples to the session
											for (int i = 0; i < decodedHeartRateTrace.size(); i++) {
												decodedHeartRateTrace.get(i).setInternalSessionId(session.getId());
											}
											SessionManager.getInstance().saveHeartRateTrace(decodedHeartRateTrace);
										} catch (Exception e) {
											System.out.println();
										}
										
										// On download, the GPS trace is an object whose "$" field
										// holds the Base64 data. A missing trace is ignored here
										// as well.
										try {
											JSONObject gpsJSONObject = respObj.getJSONObject(Parameter.GPS_TRACE);
	
											Vector<GpsData> decodedGpsTrace = decodeGpsTraceBase64(gpsJSONObject.getString(Parameter.GPS_TRACE_DATA));
	
											// Add gps trace
											for (int i = 0; i < decodedGpsTrace.size(); i++) {
												decodedGpsTrace.get(i).setInternalSessionId(session.getId());
											}
											SessionManager.getInstance().saveGpsTrace(decodedGpsTrace);
										} catch (Exception e) {
										}
										
									} catch (Exception e) {
										Log.e("dradatro", "Download Session failed with " + e.toString() + " could not create session from response: " + response);
									}

									mProgress += percentPerSession;
									listener.updateProgress((int) mProgress);

									// The last successful download ends the sync. Its statusCode
									// and its own response body are what the listener receives.
									if (mDownloadCounterSessions == noOfSessions) {
										mSyncListener = null;
										listener.onSuccess(statusCode, response);
									}

								}
							});
							downloadSessionTaskList.add(downloadSessionTask);
						}
						HttpRequestThread.push(downloadSessionTaskList);
					} else {
						mSyncListener = null;
						listener.onSuccess(statusCode, response);
					}
				}

			}
		});

		// When an abort is already flagged, no request is sent, and onHttpThreadAbortCompleted
		// calls onSyncAborted on the listener that was just stored.
		if (!mAbortDataTransmission) {
			loginTask.nextTask = syncSessionTask;
			HttpRequestThread.push(loginTask);
		} else {
			WebService.onHttpThreadAbortCompleted();
		}
		
		
	}

	/**
	 * Builds the sync POST: for each local session, its server id and the server update time it
	 * knows, plus the dateFrom and dateTo bounds. An empty sessions vector sends an empty array.
	 */
	private static HttpRequestTask createSyncSessionTask(Vector<Session> sessions, long dateFrom, long dateTo, HttpCallback httpCallback) {

		JSONObject jsonPostData = new JSONObject();

		Service service = Service.SYNC_SESSIONS;

		try {
			JSONArray synclist = new JSONArray();
			for (int i = 0; i < sessions.size(); i++) {
				JSONObject synctask = new JSONObject();
				synctask.put(Parameter.ID, sessions.get(i).getServerSessionId());
				synctask.put(Parameter.LASTUPDATEAT, sessions.get(i).getServerUpdatedAt());
				synclist.put(synctask);
			}

			jsonPostData.put(Parameter.RUNSESSIONS, synclist);
			jsonPostData.put(Parameter.DATEFROM, dateFrom);
			jsonPostData.put(Parameter.DATETO, dateTo);

		} catch (JSONException e) {
			Log.e("dradatro", "Can't create sync session task: " + e.toString());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, null);

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), httpCallback);
	}

	/**
	 * The details request is a POST that asks for both the GPS and heart-rate traces. The session
	 * id fills the {0} of the details path.
	 */
	static HttpRequestTask createDownloadSessionTask(long runSessionId, HttpCallback httpCallback) {

		JSONObject jsonPostData = new JSONObject();

		Service service = Service.DOWNLOAD_SESSION;

		try {

			jsonPostData.put(Parameter.INCLUDE_GPSTRACE, true);
			jsonPostData.put(Parameter.INCLUDE_HEARTTRACE, true);

		} catch (JSONException e) {
			Log.e("dradatro", "Can't create download session task: " + e.toString());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, new String[] { String.valueOf(runSessionId) });

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), httpCallback);
	}

	/**
	 * Logs in, uploads the session, then queues the heart-rate trace (if there is one), the
	 * additional info and every photo not yet uploaded. Progress goes 20, 40, 50 and 60, and the
	 * photos share the last 40. The flow ends at 100 after the additional info when there are no
	 * photos, or after the last photo otherwise.
	 */
	public static void uploadSessionAdditionalInfoAndGeotaggedPhotos(final Session session, final Vector<GpsData> gpsTrace, final Vector<HeartRateData> heartRateTrace, final ProgressListener listener,
			Context context) {
		listener.updateStatusText(R.string.upload_status_tx_session, "...");

		HttpRequestTask loginTask = createLoginTask(GlobalSettings.getInstance(context).getLoginCredentials(), new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				listener.onError(statusCode, exception, response);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				listener.updateProgress(20);
			}
		});

		HttpRequestTask uploadSessionTask = createUploadSessionTask(session, gpsTrace, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				listener.onError(statusCode, exception, response);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				listener.updateProgress(40);

				// If the reply cannot be parsed, onError is called but execution continues with -1
				// and 0, and the follow-up tasks are still built with those values.
				int serverSessionId = -1;
				long serverUpdatedAt = 0;

				try {
					JSONObject jsonResponse = new JSONObject(response);
					serverSessionId = jsonResponse.getInt(WebService.Parameter.SESSION_ID);

					if (jsonResponse.has(Parameter.UPDATED_AT)) {
						serverUpdatedAt = jsonResponse.getLong(Parameter.UPDATED_AT);
					}
				} catch (JSONException e) {
					listener.onError(WebService.Status.ERROR, e, "invalid response");
				}

				// The server id has to be stored before the follow-up tasks are created, because
				// the heart-rate URL, the additional-info URL and the photo parts all read
				// getServerSessionId.
				session.setServerSessionId(serverSessionId);
				session.setOnline(true, serverUpdatedAt);

				// An empty or null trace skips the heart-rate request, and progress never reports
				// 50.
				if (heartRateTrace != null && !heartRateTrace.isEmpty()) {
					listener.updateStatusText(R.string.upload_status_tx_heart_rate, "...");
					HttpRequestTask uploadHeartRateTask = createUploadHeartRateTask(session, heartRateTrace, new HttpCallback() {

						@Override
						public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
							listener.onError(statusCode, exception, response);
						}

						@Override
						public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
							listener.updateProgress(50);
						}
					});

					HttpRequestThread.push(uploadHeartRateTask);
				}

				// Only photos not yet marked uploaded are sent, so running this again does not
				// send the same photo twice.
				final Vector<GeotaggedPhoto> photos = new Vector<GeotaggedPhoto>();

				for (int i = 0; i < session.getGeotaggedPhotos().size(); i++) {
					if (!session.getGeotaggedPhotos().get(i).isUploaded()) {
						photos.add(session.getGeotaggedPhotos().get(i));
					}
				}

				HttpRequestTask uploadAdditionalSessionInfoTask = createAdditionalInfoTask(session, new HttpCallback() {

					@Override
					public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
						listener.onError(statusCode, exception, response);
					}

					@Override
					public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
						listener.updateProgress(60);
						mProgress = 60;

						// With no photos, this callback is the end of the flow. Otherwise the
						// status text shows the first photo as "1 / n".
						if (photos.isEmpty()) {
							listener.updateProgress(100);
							listener.onSuccess(statusCode, response);
						} else {
							listener.updateStatusText(R.string.upload_status_tx_photos, ": 1 / " + photos.size());
						}
					}
				});

				HttpRequestThread.push(uploadAdditionalSessionInfoTask);

				// Upload photos
				final int noOfPhotos = photos.size();
				if (noOfPhotos > 0) {
					mUploadCounterGeotaggedPhotos = 0;
					Vector<HttpRequestTask> geotaggedPhotoTaskList = new Vector<HttpRequestTask>();
					// Example: 3 photos add 13.33 each, giving 73 and 86. The last photo
					// explicitly reports 100, so a rounding shortfall in the float sum is never
					// shown.
					final float percentPerPhoto = 40.0f / noOfPhotos;

					for (int i = 0; i < noOfPhotos; i++) {
						final GeotaggedPhoto photo = photos.get(i);

						MultipartHttpRequestTask geotaggedPhotoTask = createGeotaggedPhotoTask(session.getServerSessionId(), photo, new HttpCallback() {

							@Override
							public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
								listener.onError(statusCode, exception, response);
							}

							@Override
							public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
								mProgress += percentPerPhoto;
								listener.updateProgress((int) mProgress);

								// The photo is marked uploaded only after the server accepts it,
								// so a failed photo is sent again on a later call.
								photo.setUploaded(true);
								mUploadCounterGeotaggedPhotos++;

								if (mUploadCounterGeotaggedPhotos == noOfPhotos) {
									listener.updateProgress(100);
									listener.onSuccess(statusCode, response);
								} else {
									// The counter already includes this photo, so +1 names the
									// next photo to be uploaded.
									String text = String.format(": %d / %d", mUploadCounterGeotaggedPhotos + 1, noOfPhotos);
									listener.updateStatusText(R.string.upload_status_tx_photos, text);
								}
							}
						});
						geotaggedPhotoTaskList.add(geotaggedPhotoTask);

					}
					HttpRequestThread.push(geotaggedPhotoTaskList);
				}
			}
		});

		// As in syncSessions, the upload task is attached to the login task and only the login
		// task is pushed.
		loginTask.nextTask = uploadSessionTask;

		HttpRequestThread.push(loginTask);
	}

	/**
	 * Runs login, then the additional-info upload, reporting 20 and then 100. The session must
	 * already have its server id, since that id is placed in the URL.
	 */
	public static void uploadAdditionalSessionInfo(final Session session, final ProgressListener listener, Context context) {
		listener.updateStatusText(R.string.upload_status_tx_session, "...");

		HttpRequestTask loginTask = createLoginTask(GlobalSettings.getInstance(context).getLoginCredentials(), new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				listener.onError(statusCode, exception, response);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				listener.updateProgress(20);
			}
		});

		HttpRequestTask uploadAdditionalSessionInfoTask = WebService.createAdditionalInfoTask(session, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				listener.onError(statusCode, exception, response);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				listener.updateProgress(100);
				listener.onSuccess(statusCode, response);
			}
		});

		loginTask.nextTask = uploadAdditionalSessionInfoTask;

		HttpRequestThread.push(loginTask);
	}

	/**
	 * Manual sessions go to the manual endpoint with only sport type, start, duration, distance
	 * and calories. Tracked sessions also send end time, max speed, pause and the Base64 GPS
	 * trace.
	 */
	private static HttpRequestTask createUploadSessionTask(Session session, Vector<GpsData> gpsTrace, HttpCallback callback) {
		JSONObject jsonPostData = new JSONObject();

		Service service = Service.UPLOAD_GPS_SESSION;

		try {
			if (session.isSessionTypeManual()) {
				service = Service.UPLOAD_MANUAL_SESSION;
				jsonPostData.put(Parameter.OLD_SESSION_ID, session.getServerSessionId());
				jsonPostData.put(Parameter.SPORT_TYPE_ID, session.getSportType());
				jsonPostData.put(Parameter.START_TIME, session.getStartTime());
				jsonPostData.put(Parameter.DURATION, session.getRunTime());
				jsonPostData.put(Parameter.DISTANCE, session.getDistance());
				jsonPostData.put(Parameter.CALORIES, session.getCalories());
			} else {
				jsonPostData.put(Parameter.START_TIME, session.getStartTime());
				jsonPostData.put(Parameter.END_TIME, session.getEndTime());
				jsonPostData.put(Parameter.DURATION, session.getRunTime());
				jsonPostData.put(Parameter.DISTANCE, session.getDistance());
				jsonPostData.put(Parameter.CALORIES, session.getCalories());
				jsonPostData.put(Parameter.SPORT_TYPE_ID, session.getSportType());
				jsonPostData.put(Parameter.MAX_SPEED, session.getMaxSpeed()/3.6f);
				jsonPostData.put(Parameter.PAUSE, session.getPauseInMilliseconds());
				jsonPostData.put(Parameter.OLD_SESSION_ID, session.getServerSessionId());
				jsonPostData.put(Parameter.GPS_TRACE, encodeGpsTraceBase64(gpsTrace));
			}
		} catch (JSONException e) {
			Log.e("dradatro", "Can't create upload session task: " + e.toString());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, null);

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), callback);
	}

	/**
	 * Posts the average and maximum pulse plus the encoded trace to the heart-rate path of the
	 * session's server id.
	 */
	static HttpRequestTask createUploadHeartRateTask(Session session, Vector<HeartRateData> heartRateTrace, HttpCallback callback) {

		JSONObject jsonPostData = new JSONObject();

		Service service = Service.UPLOAD_HEART_RATE_DATA;

		try {
			jsonPostData.put(Parameter.AVG_HEART_RATE, session.getAvgPulse());
			jsonPostData.put(Parameter.MAX_HEART_RATE, session.getMaxPulse());
			
			jsonPostData.put(Parameter.HEART_RATE_TRACE, encodeHeartRateTraceBase64(heartRateTrace));
			
		} catch (JSONException e) {
			Log.e("dradatro", "Can't create upload heart rate task: " + e.toString());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, new String[] { String.valueOf(session.getServerSessionId()) });

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), callback);
	}

	/**
	 * Writes a 4-byte count, then 38 bytes per sample: 8 (timestamp), 4+4+4 (longitude, latitude,
	 * altitude), 2 (accuracy), 4 (speed), 4+4 (run time, distance), 2+2 (elevation gain, loss).
	 * Ten samples make 384 bytes before Base64. On any failure the result is an empty string.
	 */
	private static String encodeGpsTraceBase64(Vector<GpsData> gpsTrace) {
		String gpsTraceBase64 = "";

		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream os = new DataOutputStream(bos);

			os.writeInt(gpsTrace.size());

			for (int i = 0; i < gpsTrace.size(); i++) {
				GpsData gpsData = gpsTrace.elementAt(i);

				os.writeLong(gpsData.getTimestamp());
				os.writeFloat(gpsData.getLongitude());
				os.writeFloat(gpsData.getLatitude());
				os.writeFloat(gpsData.getAltitude());
				// Accuracy, elevation gain and elevation loss are narrowed to 16 bits. Values
				// above 32767 wrap, for example 40000 becomes -25536.
				os.writeShort((short) gpsData.getAccuracy());
				os.writeFloat(gpsData.getSpeed());
				os.writeInt(gpsData.getRunTime());
				os.writeInt(gpsData.getDistance());
				os.writeShort((short) gpsData.getElevationGain());
				os.writeShort((short) gpsData.getElevationLoss());
			}

			gpsTraceBase64 = StringUtil.base64Encode(bos.toByteArray());
		} catch (Exception e) {
			Log.e("dradatro", "Can't encode gps trace: " + e.getMessage());
		}

		return gpsTraceBase64;
	}
	
	/**
	 * Writes a 4-byte count, then 18 bytes per sample: 8 (timestamp), 1 (heart rate), 1 (zero
	 * padding), 4 (duration), 4 (distance). The layout must match decodeHeartRateTraceBase64 byte
	 * for byte.
	 */
	private static String encodeHeartRateTraceBase64(Vector<HeartRateData> heartRateTrace) {
		String heartRateTraceBase64 = "";

		try {
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream os = new DataOutputStream(bos);

			os.writeInt(heartRateTrace.size());

			for (int i = 0; i < heartRateTrace.size(); i++) {
				HeartRateData heartRateData = heartRateTrace.elementAt(i);

				os.writeLong(heartRateData.getTimestamp());
				// writeByte keeps only the low 8 bits. 180 is stored as one byte and comes back as
				// 180 through readUnsignedByte, but a value of 256 or more would wrap.
				os.writeByte(heartRateData.getHeartRate());
				os.writeByte(0);
				os.writeInt(heartRateData.getDuration());
				os.writeInt(heartRateData.getDistance());
			}

			heartRateTraceBase64 = StringUtil.base64Encode(bos.toByteArray());
		} catch (Exception e) {
			Log.e("dradatro", "Can't encode heart rate trace: " + e.getMessage());
		}

		return heartRateTraceBase64;
	}

	/**
	 * Reverses encodeGpsTraceBase64 field by field in the same order. If the data is truncated or
	 * invalid, the samples read so far are returned and the failure is logged.
	 */
	static Vector<GpsData> decodeGpsTraceBase64(String gpsTraceBase64) {
		Vector<GpsData> gpsTrace = new Vector<GpsData>();

		try {
			final byte[] decodedGpsTraceString = StringUtil.base64Decode(gpsTraceBase64.getBytes());
			final ByteArrayInputStream bis = new ByteArrayInputStream(decodedGpsTraceString);
			final DataInputStream is = new DataInputStream(bis);

			int numOfSamples = is.readInt();

			// The loop trusts the leading count. If the count is larger than the data, readX
			// throws at the end of the stream and the partial list is kept.
			for (int i = 0; i < numOfSamples; i++) {
				GpsData data = new GpsData();
				data.setTimestamp(is.readLong());
				data.setLongitude(is.readFloat());
				data.setLatitude(is.readFloat());
				data.setAltitude(is.readFloat());
				data.setAccuracy(is.readShort());
				data.setSpeed(is.readFloat());
				data.setRunTime(is.readInt());
				data.setDistance(is.readInt());
				data.setElevationGain(is.readShort());
				data.setElevationLoss(is.readShort());
				gpsTrace.add(data);

			}
		} catch (Exception e) {
			Log.e("dradatro", "Can't decode gps trace: " + e.getMessage());
		}

		return gpsTrace;
	}
	
	/**
	 * Reverses encodeHeartRateTraceBase64. The 18-byte layout must stay in step with the encoder,
	 * and a truncated stream returns the samples decoded so far.
	 */
	static Vector<HeartRateData> decodeHeartRateTraceBase64(String heartRateTraceBase64) {
		Vector<HeartRateData> heartRateTrace = new Vector<HeartRateData>();

		try {
			final byte[] decodedHeartRateTraceString = StringUtil.base64Decode(heartRateTraceBase64.getBytes());
			final ByteArrayInputStream bis = new ByteArrayInputStream(decodedHeartRateTraceString);
			final DataInputStream is = new DataInputStream(bis);

			int numOfSamples = is.readInt();

			for (int i = 0; i < numOfSamples; i++) {
				HeartRateData data = new HeartRateData();
				data.setTimestamp(is.readLong());
				data.setHeartRate(is.readUnsignedByte());
				// Skips the padding byte so the next fields line up.
				is.readByte();
				data.setDuration(is.readInt());
				data.setDistance(is.readInt());
				heartRateTrace.add(data);
			}
		} catch (Exception e) {
			Log.e("dradatro", "Can't decode heart rate trace: " + e.getMessage());
		}

		return heartRateTrace;
	}

	/**
	 * Builds a multipart upload of the photo file with its metadata as text parts. No JSON
	 * content-type is added here, unlike the other tasks.
	 */
	static MultipartHttpRequestTask createGeotaggedPhotoTask(long sessionId, GeotaggedPhoto geotaggedPhoto, HttpCallback httpCallback) {
		Hashtable<String, String> headers = setupRequestHeaders();

		String url = BASE_URL + WebService.substituteServiceParameters(Service.UPLOAD_GEOTAGGEDPHOTO, null);

		Hashtable<String, String> parts = new Hashtable<String, String>();
		parts.put(WebService.Parameter.SESSION_ID, String.valueOf(sessionId));

		// Longitude, latitude and description are included only when present. The other parts are
		// always sent.
		if (geotaggedPhoto.getLocation() != null) {
			parts.put("longitude", String.valueOf(geotaggedPhoto.getLocation().getLongitude()));
			parts.put("latitude", String.valueOf(geotaggedPhoto.getLocation().getLatitude()));
		}

		parts.put("recordingTimestamp", String.valueOf(geotaggedPhoto.getTimestamp()));
		parts.put("sessionDistance", String.valueOf(geotaggedPhoto.getDistance()));
		parts.put("sessionDuration", String.valueOf(geotaggedPhoto.getDuration()));

		if (geotaggedPhoto.getNote() != null) {
			parts.put("description", geotaggedPhoto.getNote());
		}

		parts.put("width", String.valueOf(geotaggedPhoto.getWidth()));
		parts.put("height", String.valueOf(geotaggedPhoto.getHeight()));
		// The content type is always reported as JPEG, whatever the file holds.
		parts.put("contentType", "image/jpeg");
		parts.put("assetSize", String.valueOf(geotaggedPhoto.getFileSize()));

		File photoFile = new File(geotaggedPhoto.getFileName());

		return new MultipartHttpRequestTask(url, headers, parts, httpCallback, photoFile);
	}

	/**
	 * Email/password credentials go to the login endpoint. Any other credentials send an access
	 * token with a fixed token type to the token-login endpoint.
	 */
	private static HttpRequestTask createLoginTask(LoginCredentials loginCredentials, HttpCallback callback) {

		JSONObject jsonPostData = new JSONObject();

		Service service = Service.LOGIN_USER;

		// Null credentials produce an empty JSON body posted to the email/password login endpoint.
		if (loginCredentials != null) {
			try {
				if (loginCredentials.isDradatroLogin()) {
					jsonPostData.put(Parameter.EMAIL, loginCredentials.getEmail());
					jsonPostData.put(Parameter.PASSWORD, loginCredentials.getPassword());
				} else {
					jsonPostData.put(Parameter.FB_ACCESS_TOKEN, loginCredentials.getFbAccessToken());
					jsonPostData.put(Parameter.FB_TOKEN_TYPE, "OAuth2.0");
					service = Service.LOGIN_FB_USER;
				}
			} catch (JSONException e) {
				Log.e("dradatro", "Can't create login task: " + e.getMessage());
			}
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, null);

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), callback);
	}

	/**
	 * Posts pulse, note, feeling, surface and weather to the additional-info path of the session's
	 * current server id.
	 */
	static HttpRequestTask createAdditionalInfoTask(Session session, HttpCallback callback) {
		JSONObject jsonPostData = new JSONObject();

		Service service = Service.UPLOAD_ADDITIONAL_INFO;

		try {
			jsonPostData.put(Parameter.PULSE_AVG, session.getAvgPulse());
			jsonPostData.put(Parameter.PULSE_MAX, session.getMaxPulse());
			jsonPostData.put(Parameter.NOTE, session.getNote());
			jsonPostData.put(Parameter.FEELING, session.getFeelingId());
			jsonPostData.put(Parameter.SURFACE, session.getSurfaceId());
			jsonPostData.put(Parameter.WEATHER, session.getWeatherId());

			// A NaN temperature is left out of the body, since org.json's put throws for NaN
			// doubles.
			if (!Float.isNaN(session.getTemperature())) {
				jsonPostData.put(Parameter.TEMPERATURE, session.getTemperature());
			}
		} catch (JSONException e) {
			Log.e("dradatro", "Can't create additional info task: " + e.getMessage());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, new String[] { String.valueOf(session.getServerSessionId()) });

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), callback);
	}

	/**
	 * Builds a GET for the user's profile, keyed by user.getId(). There is no body, but the JSON
	 * content-type header is still set.
	 */
	static HttpRequestTask createDownloadUserTask(User user, HttpCallback callback) {

		Service service = Service.USERDATA;

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, new String[] { String.valueOf(user.getId()) });

		return new HttpRequestTask(url, "GET", requestHeaders, null, callback);
	}

	/**
	 * Logs in to learn the user id, stores it on the caller's User, then posts the profile to that
	 * user's path. The caller's httpCallback receives the upload result directly.
	 */
	public static void uploadUserData(final LoginCredentials loginCredentials, final User user, final HttpCallback httpCallback) {
		HttpRequestTask loginTask = createLoginTask(loginCredentials, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				httpCallback.onError(statusCode, exception, response, responseHeaders);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				long userId = -1;

				try {
					JSONObject jsonResponse = new JSONObject(response);
					userId = jsonResponse.getLong(WebService.Parameter.USER_ID);
				} catch (JSONException e) {
					httpCallback.onError(WebService.Status.ERROR, e, response, responseHeaders);
					return;
				}

				user.setId(userId);

				HttpRequestTask uploadUserDataTask = createUploadUserDataTask(user, httpCallback);

				HttpRequestThread.push(uploadUserDataTask);
			}
		});

		HttpRequestThread.push(loginTask);
	}

	/**
	 * Sends height and weight as numbers, and adds the country code only when it is not null.
	 */
	private static HttpRequestTask createUploadUserDataTask(User user, HttpCallback httpCallback) {
		Service service = Service.USERDATA;
		JSONObject jsonPostData = new JSONObject();

		try {
			jsonPostData.put(Parameter.FIRST_NAME, user.getFirstName());
			jsonPostData.put(Parameter.LAST_NAME, user.getLastName());
			jsonPostData.put(Parameter.GENDER, user.getGender());
			jsonPostData.put(Parameter.HEIGHT, user.getHeight());
			jsonPostData.put(Parameter.WEIGHT, user.getWeight());
			jsonPostData.put(Parameter.BIRTHDAY, user.getBirthday().getTime());
			if (user.getCountryCode() != null) {
				jsonPostData.put(Parameter.COUNTRY_CODE, user.getCountryCode());
			}
		} catch (JSONException e) {
			Log.e("dradatro", "Can't create upload user data task: " + e.getMessage());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, new String[] { String.valueOf(user.getId()) });

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), httpCallback);
	}

	/**
	 * Reports the abort to the stored sync listener once and clears it, so repeated calls do
	 * nothing until a new sync sets a listener.
	 */
	public static void onHttpThreadAbortCompleted() {
		if (mSyncListener != null) {
			mSyncListener.onSyncAborted();
			mSyncListener = null;
		}
	}

	/**
	 * Builds the redeem POST from the code and the device id.
	 */
	private static HttpRequestTask createPromotionCodeTask(String code, String UDID, HttpCallback httpCallback) {
		Service service = Service.PROMOTIONCODE;
		JSONObject jsonPostData = new JSONObject();

		try {
			jsonPostData.put(Parameter.CODE, code);
			jsonPostData.put(Parameter.UDID, UDID);
		} catch (JSONException e) {
			Log.e("dradatro", "Can't create promotion code task: " + e.getMessage());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, null);

		HttpRequestTask requestTask = new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), httpCallback);

		return requestTask;
	}

	/**
	 * Builds the event POST. The parameters string is optional, and the date is sent as epoch
	 * milliseconds.
	 */
	private static HttpRequestTask createReportAppEventTask(String action, String parameters, Date date, String UDID, HttpCallback httpCallback) {
		Service service = Service.REPORT_APP_EVENT;
		JSONObject jsonPostData = new JSONObject();

		try {
			jsonPostData.put(Parameter.ACTION, action);
			if (parameters != null) {
				jsonPostData.put(Parameter.PARAMETERS, parameters);
			}
			jsonPostData.put(Parameter.DATE, date.getTime());
			jsonPostData.put(Parameter.UDID, UDID);
		} catch (JSONException e) {
			Log.e("dradatro", "Can't create report app event task: " + e.getMessage());
		}

		Hashtable<String, String> requestHeaders = setupRequestHeaders();
		requestHeaders.put("content-type", WebService.ContentType.JSON);
		String url = BASE_URL + WebService.substituteServiceParameters(service, null);

		return new HttpRequestTask(url, "POST", requestHeaders, jsonPostData.toString(), httpCallback);
	}

	/**
	 * Redeems a promotion code. When the user is logged in, a login runs first and the redeem task
	 * is pushed only from its success callback; login errors reach an empty handler, so nothing is
	 * reported in that case.
	 */
	public static void redeemPromotionCode(Context context, String code, String UDID, final HttpObjectCallback httpCallback) {

		final HttpRequestTask redeemCodeTask = createPromotionCodeTask(code, UDID, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
				httpCallback.onError(statusCode, exception, response, responseHeaders);
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				
				try {
					JSONObject jsonResponse = new JSONObject(response);
					
					// A nonzero statusCode in the body is reported as an error, with that code and
					// null response data, even though the HTTP call itself succeeded.
					if(jsonResponse.has(Parameter.STATUS_CODE)){
						int serverStatusCode = jsonResponse.getInt(Parameter.STATUS_CODE);
						if(serverStatusCode!=0){
							httpCallback.onError(serverStatusCode, null, null, null);
							return;
						}
					}
					
					// validTo is optional. When it is missing, null is passed to every enabled
					// feature.
					Long validityTimestamp = null;
					if(jsonResponse.has(Parameter.VALID_TO)){
						validityTimestamp = jsonResponse.getLong(Parameter.VALID_TO);
					}
					JSONObject featuresObject = jsonResponse.getJSONObject(Parameter.FEATURES);
					PromotionFeatureList PromotionFeatureList = new PromotionFeatureList();
					
					
					// Only keys listed in KEY_LIST are looked up. Unknown keys in the features
					// object are ignored, and a missing features object fails the whole reply with
					// ERROR.
					for(int i=0; i<PromotionFeatureList.KEY_LIST.length;i++) {
						String key = PromotionFeatureList.KEY_LIST[i];
						if(featuresObject.has(key)){
							PromotionFeatureList.enablePromotionFeature(key, validityTimestamp);
						}
						
					}					
					
					httpCallback.onSuccess(statusCode,PromotionFeatureList);

				} catch (JSONException e) {
					httpCallback.onError(WebService.Status.ERROR, e, response, responseHeaders);
				}

			}
		});

		if (GlobalSettings.getInstance(context).isUserLoggedIn()) {
			HttpRequestTask loginTask = createLoginTask(GlobalSettings.getInstance(context).getLoginCredentials(), new HttpCallback() {

				@Override
				public void onError(int statusCode, Exception exception, String response,
						Hashtable<String, String> responseHeaders) {
				}

				@Override
				public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
					HttpRequestThread.push(redeemCodeTask);
				}
			});
			HttpRequestThread.push(loginTask);
		} else {
			HttpRequestThread.push(redeemCodeTask);
		}

	}

	/**
	 * Errors are dropped by an empty handler, so the caller's callback hears only about successes.
	 */
	public static void reportAppEvent(Context context, String action, String parameters, Date date, String UDID, final HttpCallback callback) {

		HttpRequestTask reportAppEventTask = createReportAppEventTask(action, parameters, date, UDID, new HttpCallback() {

			@Override
			public void onError(int statusCode, Exception exception, String response, Hashtable<String, String> responseHeaders) {
			}

			@Override
			public void onSuccess(int statusCode, String response, Hashtable<String, String> responseHeaders) {
				callback.onSuccess(statusCode, response, responseHeaders);
			}
		});

		HttpRequestThread.push(reportAppEventTask);
	}

}
