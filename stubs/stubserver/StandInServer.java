/*
 * Stand-in server for the four outside HTTP services the app calls, none of which can be reached here:
 *  - the app's own web service   http://services.example:5180/webapps/services/...   (net/ws/WebService, net/Http)
 *  - TinyUrl                     http://tinyurl.com/api-create.php?url=...           (net/ws/TinyUrl)
 *  - GeoNames SRTM3 heights      http://ws.geonames.org/srtm3?lat=..&lng=..          (altitudeservice/AltitudeService)
 *  - Twitter OAuth 1.0a and post http://twitter.com/oauth/..., http://api.twitter.com/1/statuses/update.xml
 *                                                                                   (twitter/Twitter)
 * It listens on 127.0.0.1 on the ports those URLs name (5180 and 80). The host names reach it through the
 * hosts file stubs/hosts, given to the JVM as -Djdk.net.hosts.file=stubs/hosts; no address goes into app code.
 *
 * Everything is kept in memory while it runs. Data files are read from -Dstubserver.data=DIR (default
 * stubs/stubserver, relative to the working directory): promocodes.txt and srtm3.csv.
 * The web service checks X-Auth-Token = hex SHA-1 of "--" + X-App-Key + "--" + APP_SECRET + "--" + X-Date + "--"
 * (APP_SECRET from the first argument, -Dstubserver.appSecret, or "dradatro-stand-in-secret"), then the
 * session cookie that /auth/login and /auth/loginFb set.
 * Twitter: OAuth signatures are NOT checked (stand-in); the request token, the verifier and the access token are.
 *
 * Start (in the project directory): java -cp target/classes stubserver.StandInServer [APP_SECRET]
 * In a test: StandInServer server = StandInServer.start(); ... server.stop();
 */
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInServer {

	/** Port of the app's web service (WebService.BASE_URL). */
	public static final int SERVICE_PORT = 5180;
	/** Port of TinyUrl, GeoNames and Twitter (http URLs without a port). */
	public static final int WEB_PORT = 80;
	public static final String DEFAULT_APP_SECRET = "dradatro-stand-in-secret";
	/** The height SRTM3 gives where it has no data. */
	public static final int NO_HEIGHT = -32768;

	private static final String BASE_PATH = "/webapps/services";
	private static final String COOKIE_NAME = "SID";
	private static final String JSON = "application/json; charset=UTF-8";
	private static final String TEXT = "text/plain; charset=UTF-8";

	// statuses the app knows (WebService.Status)
	private static final int NO_CONTENT = 204, NOT_LOGGED_IN = 401, INVALID_CREDENTIALS = 402, FORBIDDEN = 403, NOT_FOUND = 404,
			INVALID_PARAMETERS = 415, USER_ALREADY_EXISTS = 460, PASSWORD_DOES_NOT_MATCH_POLICY = 461;

	private static final Pattern USER_PATH = Pattern.compile("/users/(-?\\d+)");
	private static final Pattern SESSION_PATH = Pattern.compile("/runsessions/(-?\\d+)/(heartrate|additionalInfo|details)");
	private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

	/** A user: e-mail (lower case) and password, or a Facebook user; the profile as the app sends it. */
	public static final class Account {
		public long id;
		public String email, password, fbUser;
		/** firstName, lastName, gender ("M"/"F"), height (m), weight (kg), birthday (ms), countryCode. */
		public final Map<String, Object> profile = new LinkedHashMap<>();
	}

	/** An uploaded run session: the bodies the app sent for it, as parsed. */
	public static final class RunSession {
		public long id, userId, updatedAt;
		public boolean manual;
		/** Body of /runsessions/upload or /uploadManual (gpsTrace as base64); endTime added for manual ones. */
		public Map<String, Object> upload;
		/** Bodies of /heartrate and /additionalInfo, or null. */
		public Map<String, Object> heartRate, additionalInfo;
		public final List<Photo> photos = new ArrayList<>();
	}

	/** A photo of /assets/upload: its form fields and the file part. */
	public static final class Photo {
		public long id;
		public Map<String, String> fields;
		public String fileName;
		public byte[] data;
	}

	/** Ends a request with the given status. */
	private static final class Refused extends RuntimeException {
		final int status;

		Refused(int status, String message) {
			super(message, null, false, false);
			this.status = status;
		}
	}

	private final String appSecret;
	private final SecureRandom random = new SecureRandom();
	private HttpServer serviceServer, webServer;
	private boolean log;
	// web service
	private final Map<Long, Account> accounts = new LinkedHashMap<>();
	private final Map<String, Long> cookieSessions = new HashMap<>();
	private final Map<Long, RunSession> runSessions = new LinkedHashMap<>();
	private final Map<String, List<String>> promoFeatures = new HashMap<>();
	private final Map<String, Long> promoValidTo = new HashMap<>();
	private final Set<String> usedCodes = new HashSet<>();
	private final List<Map<String, Object>> redemptions = new ArrayList<>();
	private final List<Map<String, Object>> appEvents = new ArrayList<>();
	private long nextUserId = 1, nextSessionId = 1, nextPhotoId = 1, lastStamp;
	// TinyUrl: code -> long URL
	private final Map<String, String> shortUrls = new LinkedHashMap<>();
	// GeoNames: cell size in degrees, points {lat, lng, height}
	private double gridCell;
	private final List<double[]> grid = new ArrayList<>();
	// Twitter: request token -> {secret, callback, verifier}; access token -> secret
	private final Map<String, String[]> requestTokens = new HashMap<>();
	private final Map<String, String> accessTokens = new HashMap<>();
	private final List<String> twitterStatuses = new ArrayList<>();

	private StandInServer(String appSecret, File dataDir) throws IOException {
		this.appSecret = appSecret;
		loadPromoCodes(new File(dataDir, "promocodes.txt"));
		loadGrid(new File(dataDir, "srtm3.csv"));
	}

	/** Starts the server with the APP_SECRET of -Dstubserver.appSecret or the default. */
	public static StandInServer start() throws IOException {
		return start(System.getProperty("stubserver.appSecret", DEFAULT_APP_SECRET));
	}

	public static StandInServer start(String appSecret) throws IOException {
		StandInServer server = new StandInServer(appSecret, new File(System.getProperty("stubserver.data", "stubs/stubserver")));
		InetAddress loopback = InetAddress.getByName(System.getProperty("stubserver.address", "127.0.0.1"));
		server.serviceServer = HttpServer.create(new InetSocketAddress(loopback, SERVICE_PORT), 0);
		try {
			server.webServer = HttpServer.create(new InetSocketAddress(loopback, WEB_PORT), 0);
		} catch (IOException e) {
			server.serviceServer.stop(0);
			throw e;
		}
		server.serviceServer.createContext(BASE_PATH, server.handler(true, server::service));
		server.webServer.createContext("/", server.handler(false, server::web));
		server.serviceServer.start();
		server.webServer.start();
		return server;
	}

	public void stop() {
		serviceServer.stop(0);
		webServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? args[0] : System.getProperty("stubserver.appSecret", DEFAULT_APP_SECRET));
		server.log = true;
		System.out.println("Stand-in server: web service on http://127.0.0.1:" + SERVICE_PORT + BASE_PATH
				+ ", TinyUrl, GeoNames and Twitter on http://127.0.0.1:" + WEB_PORT);
	}

	// ---- what was stored, for tests (read only) ----

	public synchronized List<Account> getAccounts() {
		return new ArrayList<>(accounts.values());
	}

	public synchronized List<RunSession> getRunSessions() {
		return new ArrayList<>(runSessions.values());
	}

	/** Bodies of /appevents/report. */
	public synchronized List<Map<String, Object>> getAppEvents() {
		return new ArrayList<>(appEvents);
	}

	/** Accepted promotion codes: code, udid, userId (0 when not logged in). */
	public synchronized List<Map<String, Object>> getRedemptions() {
		return new ArrayList<>(redemptions);
	}

	public synchronized List<String> getTwitterStatuses() {
		return new ArrayList<>(twitterStatuses);
	}

	public synchronized String getLastTwitterStatus() {
		return twitterStatuses.isEmpty() ? null : twitterStatuses.get(twitterStatuses.size() - 1);
	}

	/** The X-Auth-Token the web service expects for the given X-App-Key and X-Date (lower-case hex). */
	public static String authToken(String appKey, String appSecret, String date) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(("--" + appKey + "--" + appSecret + "--" + date + "--").getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- dispatch ----

	/** Runs one request at a time; refusals go back as JSON (web service) or plain text. */
	private HttpHandler handler(boolean json, HttpHandler route) {
		return exchange -> {
			try {
				synchronized (this) {
					route.handle(exchange);
				}
			} catch (RuntimeException e) {
				// bad JSON or a value of the wrong type is a bad request too
				boolean bad = e instanceof IllegalArgumentException || e instanceof ClassCastException || e instanceof IndexOutOfBoundsException;
				int status = e instanceof Refused ? ((Refused) e).status : bad ? (json ? INVALID_PARAMETERS : 400) : 500;
				if (status == 500) {
					e.printStackTrace();
				}
				send(exchange, status, json ? JSON : TEXT, json ? Json.write(map("status", status, "message", String.valueOf(e.getMessage()))) : String.valueOf(e.getMessage()));
			} finally {
				exchange.close();
			}
		};
	}

	private void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		if (type != null) {
			exchange.getResponseHeaders().set("Content-Type", type);
		}
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		if (data.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(data);
			}
		}
		if (log) {
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI() + " -> " + status);
		}
	}

	private void service(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(BASE_PATH.length());
		checkAuthToken(exchange.getRequestHeaders());
		byte[] raw = exchange.getRequestBody().readAllBytes();
		if (path.equals("/assets/upload")) {
			uploadPhoto(exchange, user(exchange), raw);
			return;
		}
		Map<String, Object> in = raw.length == 0 ? new LinkedHashMap<>() : object(Json.parse(new String(raw, StandardCharsets.UTF_8)));
		Matcher userPath = USER_PATH.matcher(path), sessionPath = SESSION_PATH.matcher(path);
		Object out = switch (path) {
			case "/auth/login" -> login(exchange, in);
			case "/auth/loginFb" -> loginFacebook(exchange, in);
			case "/auth/register" -> register(in);
			case "/runsessions/upload" -> uploadSession(user(exchange), in, false);
			case "/runsessions/uploadManual" -> uploadSession(user(exchange), in, true);
			case "/runsessions/synclist" -> syncList(user(exchange), in);
			case "/promotion/redeemCode" -> redeemCode(optionalUser(exchange), in);
			case "/appevents/report" -> reportAppEvent(in);
			default -> {
				if (userPath.matches()) {
					yield userData(user(exchange), Long.parseLong(userPath.group(1)), "POST".equals(exchange.getRequestMethod()) ? in : null);
				} else if (sessionPath.matches()) {
					yield sessionPart(ownedSession(user(exchange), Long.parseLong(sessionPath.group(1))), sessionPath.group(2), in);
				}
				throw new Refused(NOT_FOUND, "no such service: " + path);
			}
		};
		if (out == null) {
			send(exchange, NO_CONTENT, null, null);
		} else {
			send(exchange, 200, JSON, Json.write(out));
		}
	}

	private void web(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		switch (path) {
			case "/api-create.php" -> createShortUrl(exchange);
			case "/srtm3" -> {
				Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
				// No username is asked for here; GeoNames refuses calls that lack its username
				// parameter.
				refuseIf(query.get("lat") == null || query.get("lng") == null, 400, "lat and lng needed");
				send(exchange, 200, TEXT, String.valueOf(height(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lng")))));
			}
			case "/oauth/request_token" -> twitterRequestToken(exchange);
			case "/oauth/authorize" -> twitterAuthorize(exchange);
			case "/oauth/access_token" -> twitterAccessToken(exchange);
			case "/1/statuses/update.xml" -> twitterUpdate(exchange);
			default -> {
				// a short URL of createShortUrl
				String longUrl = shortUrls.get(path.substring(1));
				refuseIf(longUrl == null, NOT_FOUND, "not found");
				exchange.getResponseHeaders().set("Location", longUrl);
				send(exchange, 301, null, null);
			}
		}
	}

	// ---- web service ----

	private void checkAuthToken(Headers headers) {
		String appKey = headers.getFirst("X-App-Key"), date = headers.getFirst("X-Date"), token = headers.getFirst("X-Auth-Token");
		refuseIf(appKey == null || date == null || token == null || !token.equalsIgnoreCase(authToken(appKey, appSecret, date)),
				FORBIDDEN, "X-Auth-Token does not match");
	}

	/** The account whose session cookie the request carries, or null. Http sends the Set-Cookie value back whole. */
	private Account optionalUser(HttpExchange exchange) {
		for (String cookie : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String part : cookie.split("[;,]")) {
				Long userId = part.trim().startsWith(COOKIE_NAME + "=") ? cookieSessions.get(part.trim().substring(COOKIE_NAME.length() + 1)) : null;
				if (userId != null) {
					return accounts.get(userId);
				}
			}
		}
		return null;
	}

	private Account user(HttpExchange exchange) {
		Account account = optionalUser(exchange);
		refuseIf(account == null, NOT_LOGGED_IN, "not logged in");
		return account;
	}

	private Map<String, Object> openSession(HttpExchange exchange, Account account) {
		String id = randomToken();
		cookieSessions.put(id, account.id);
		exchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + id + "; Path=" + BASE_PATH);
		return map("userId", account.id);
	}

	private Map<String, Object> login(HttpExchange exchange, Map<String, Object> in) {
		String email = requiredString(in, "email"), password = requiredString(in, "password");
		for (Account account : accounts.values()) {
			if (email.trim().equalsIgnoreCase(account.email) && password.equals(account.password)) {
				return openSession(exchange, account);
			}
		}
		throw new Refused(INVALID_CREDENTIALS, "invalid e-mail or password");
	}

	/**
	 * The token is "user.session" (the app's Facebook sign-in stand-in); the account is found by its user.
	 * A user not seen before creates an account. Its profile is the one a fresh install of the app shows
	 * (GlobalSettings.loadUserData: 75 kg, 1.80 m, male, 1980-01-01, AT, no names) until the app posts its own.
	 */
	private Map<String, Object> loginFacebook(HttpExchange exchange, Map<String, Object> in) {
		String user = requiredString(in, "accessToken").split("\\.")[0];
		for (Account account : accounts.values()) {
			if (user.equals(account.fbUser)) {
				return openSession(exchange, account);
			}
		}
		Account account = newAccount(null, null, user);
		account.profile.putAll(map("firstName", "", "lastName", "", "gender", "M", "height", 1.80, "weight", 75.0,
				"birthday", LocalDate.of(1980, 1, 1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), "countryCode", "AT"));
		return openSession(exchange, account);
	}

	/** Password policy: at least 6 characters, as the app tells the user on status 461. */
	private Map<String, Object> register(Map<String, Object> in) {
		String email = requiredString(in, "email").trim().toLowerCase(Locale.ROOT), password = requiredString(in, "password");
		refuseIf(!EMAIL.matcher(email).matches(), INVALID_PARAMETERS, "invalid e-mail");
		refuseIf(accounts.values().stream().anyMatch(a -> email.equals(a.email)), USER_ALREADY_EXISTS, "user already exists");
		refuseIf(password.length() < 6, PASSWORD_DOES_NOT_MATCH_POLICY, "the password needs at least 6 characters");
		Map<String, Object> profile = profile(map("firstName", "", "lastName", ""), object(in.get("userData")));
		Account account = newAccount(email, password, null);
		account.profile.putAll(profile);
		return map("userId", account.id);
	}

	private Account newAccount(String email, String password, String fbUser) {
		Account account = new Account();
		account.id = nextUserId++;
		account.email = email;
		account.password = password;
		account.fbUser = fbUser;
		accounts.put(account.id, account);
		return account;
	}

	/** GET /users/{id} (update == null) gives the profile, POST changes it. */
	private Map<String, Object> userData(Account account, long id, Map<String, Object> update) {
		refuseIf(id != account.id, FORBIDDEN, "not your user");
		if (update == null) {
			return map("userData", account.profile);
		}
		Map<String, Object> profile = profile(account.profile, update);
		account.profile.clear();
		account.profile.putAll(profile);
		return map();
	}

	/** The profile with the fields of changes applied; all fields but countryCode must be there. */
	private static Map<String, Object> profile(Map<String, Object> base, Map<String, Object> changes) {
		Map<String, Object> profile = new LinkedHashMap<>(base);
		for (String key : new String[] { "firstName", "lastName", "countryCode", "gender" }) {
			putIfSet(profile, key, (String) changes.get(key));
		}
		refuseIf(!"M".equals(profile.get("gender")) && !"F".equals(profile.get("gender")), INVALID_PARAMETERS, "gender must be M or F");
		for (String key : new String[] { "height", "weight" }) {
			// register sends these as strings, POST /users/{id} as numbers
			Object value = changes.get(key);
			putIfSet(profile, key, value instanceof String ? (Object) Double.parseDouble((String) value) : value == null ? null : ((Number) value).doubleValue());
		}
		putIfSet(profile, "birthday", changes.get("birthday") == null ? null : ((Number) changes.get("birthday")).longValue());
		for (String key : new String[] { "height", "weight", "birthday" }) {
			refuseIf(!profile.containsKey(key), INVALID_PARAMETERS, "missing " + key);
		}
		return profile;
	}

	/** A new session, or a new version of oldSessionId (same id, photos kept) when that is one of the user's. */
	private Map<String, Object> uploadSession(Account account, Map<String, Object> in, boolean manual) {
		requiredLong(in, "sportTypeId");
		long startTime = requiredLong(in, "startTime"), duration = requiredLong(in, "duration");
		if (in.get("gpsTrace") != null) {
			elevation(requiredString(in, "gpsTrace"));
		}
		RunSession old = runSessions.get(optionalLong(in, "oldSessionId", 0));
		RunSession session = new RunSession();
		session.userId = account.id;
		if (old != null && old.userId == account.id) {
			session.id = old.id;
			session.photos.addAll(old.photos);
		} else {
			session.id = nextSessionId++;
		}
		session.manual = manual;
		session.upload = new LinkedHashMap<>(in);
		session.upload.remove("oldSessionId");
		if (manual) {
			session.upload.put("endTime", startTime + duration);
		}
		// strictly rising server time, so each upload has its own updatedAt
		session.updatedAt = lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
		runSessions.put(session.id, session);
		return map("runSessionId", session.id, "updatedAt", session.updatedAt);
	}

	private RunSession ownedSession(Account account, long id) {
		RunSession session = runSessions.get(id);
		refuseIf(session == null, INVALID_PARAMETERS, "no session " + id);
		refuseIf(session.userId != account.id, FORBIDDEN, "not your session");
		return session;
	}

	/**
	 * Heart rate and additional info are kept with the session without changing its updatedAt: only a new
	 * upload makes a session "changed" for the sync. "details" gives the session in the form the app reads.
	 */
	private Map<String, Object> sessionPart(RunSession session, String part, Map<String, Object> in) {
		if (part.equals("heartrate")) {
			session.heartRate = in;
			return map();
		} else if (part.equals("additionalInfo")) {
			session.additionalInfo = in;
			return map();
		}
		Map<String, Object> info = session.additionalInfo != null ? session.additionalInfo : map();
		Map<String, Object> heartRate = session.heartRate != null ? session.heartRate : map();
		Map<String, Object> details = map("id", session.id, "updatedAt", session.updatedAt, "manual", session.manual);
		for (String key : new String[] { "sportTypeId", "startTime", "endTime", "duration", "distance", "calories", "maxSpeed" }) {
			putIfSet(details, key, session.upload.get(key));
		}
		Object gpsTrace = session.upload.get("gpsTrace");
		if (gpsTrace != null && !gpsTrace.equals("")) {
			int[] elevation = elevation((String) gpsTrace);
			details.put("elevationGain", elevation[0]);
			details.put("elevationLoss", elevation[1]);
			if (!Boolean.FALSE.equals(in.get("includeGpsTrace"))) {
				details.put("gpsTrace", map("$", gpsTrace));
			}
		}
		putIfSet(details, "pulseAvg", info.get("pulseAvg") != null ? info.get("pulseAvg") : heartRate.get("avgHeartRate"));
		putIfSet(details, "pulseMax", info.get("pulseMax") != null ? info.get("pulseMax") : heartRate.get("maxHeartRate"));
		putIfSet(details, "notes", info.get("notes"));
		putIfSet(details, "subjectiveFeelingId", info.get("feelingId"));
		putIfSet(details, "surfaceId", info.get("surfaceId"));
		putIfSet(details, "weatherConditionId", info.get("weatherId"));
		putIfSet(details, "temperature", info.get("temperature"));
		if (!Boolean.FALSE.equals(in.get("includeHeartRateTrace"))) {
			putIfSet(details, "heartRateTrace", heartRate.get("heartRateTrace"));
		}
		return map("runSessions", details);
	}

	/** Total elevation gain and loss: in the GPS trace (WebService.encodeGpsTraceBase64) the last point holds the sums. */
	private static int[] elevation(String gpsTraceBase64) {
		ByteBuffer trace = ByteBuffer.wrap(Base64.getMimeDecoder().decode(gpsTraceBase64));
		int count = trace.remaining() < 4 ? 0 : trace.getInt();
		if (count <= 0 || trace.remaining() < count * 38L) {
			return new int[] { 0, 0 };
		}
		int last = 4 + (count - 1) * 38;
		return new int[] { trace.getShort(last + 34), trace.getShort(last + 36) };
	}

	/** Ids of the user's sessions starting in the range that the client lacks or has in an older version; null if none. */
	private Map<String, Object> syncList(Account account, Map<String, Object> in) {
		Map<Long, Long> known = new HashMap<>();
		Object listed = in.get("runSessions");
		for (Object entry : listed instanceof List ? (List<?>) listed : listed == null ? List.of() : List.of(listed)) {
			known.put(requiredLong(object(entry), "id"), optionalLong(object(entry), "lastUpdatedAt", 0));
		}
		long from = optionalLong(in, "dateFrom", Long.MIN_VALUE), to = optionalLong(in, "dateTo", Long.MAX_VALUE);
		List<RunSession> changed = new ArrayList<>();
		for (RunSession session : runSessions.values()) {
			long start = optionalLong(session.upload, "startTime", 0);
			Long clientUpdatedAt = known.get(session.id);
			if (session.userId == account.id && start >= from && start <= to && (clientUpdatedAt == null || clientUpdatedAt < session.updatedAt)) {
				changed.add(session);
			}
		}
		changed.sort(Comparator.comparingLong(s -> optionalLong(s.upload, "startTime", 0)));
		return changed.isEmpty() ? null : map("runSessions", changed.stream().map(s -> s.id).toList());
	}

	/** statusCode 1 = unknown code, 2 = already used, 3 = past its validTo; each code can be redeemed once. */
	private Map<String, Object> redeemCode(Account account, Map<String, Object> in) {
		String code = requiredString(in, "code").trim().toUpperCase(Locale.ROOT);
		Long validTo = promoValidTo.get(code);
		if (!promoFeatures.containsKey(code)) {
			return map("statusCode", 1);
		} else if (usedCodes.contains(code)) {
			return map("statusCode", 2);
		} else if (validTo != null && validTo < System.currentTimeMillis()) {
			return map("statusCode", 3);
		}
		usedCodes.add(code);
		redemptions.add(map("code", code, "udid", in.get("udid"), "userId", account != null ? account.id : 0L));
		Map<String, Object> features = map();
		for (String feature : promoFeatures.get(code)) {
			features.put(feature, Boolean.TRUE);
		}
		Map<String, Object> out = map("statusCode", 0);
		putIfSet(out, "validTo", validTo);
		out.put("features", features);
		return out;
	}

	private Map<String, Object> reportAppEvent(Map<String, Object> in) {
		requiredString(in, "action");
		requiredLong(in, "date");
		appEvents.add(in);
		return map();
	}

	/** Multipart upload of one photo (Http.postAsyncMultipart); the app needs exactly 200 with a body. */
	private void uploadPhoto(HttpExchange exchange, Account account, byte[] raw) throws IOException {
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		refuseIf(!type.contains("boundary="), INVALID_PARAMETERS, "multipart/form-data expected");
		String delimiter = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "").trim();
		// ISO-8859-1 maps each byte to one char: the file part keeps its bytes; text parts are UTF-8
		String body = new String(raw, StandardCharsets.ISO_8859_1);
		Photo photo = new Photo();
		photo.fields = new LinkedHashMap<>();
		for (int pos = body.indexOf(delimiter); pos >= 0 && !body.startsWith("--", pos + delimiter.length()); ) {
			int headerEnd = body.indexOf("\r\n\r\n", pos), end = body.indexOf("\r\n" + delimiter, headerEnd + 4);
			refuseIf(headerEnd < 0 || end < 0, INVALID_PARAMETERS, "broken multipart body");
			String headers = body.substring(pos + delimiter.length(), headerEnd), content = body.substring(headerEnd + 4, end);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers), file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			if (file.find()) {
				photo.fileName = file.group(1);
				photo.data = content.getBytes(StandardCharsets.ISO_8859_1);
			} else if (name.find()) {
				photo.fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
			pos = end + 2;
		}
		refuseIf(photo.data == null || photo.fields.get("runSessionId") == null, INVALID_PARAMETERS, "runSessionId and asset needed");
		RunSession session = ownedSession(account, Long.parseLong(photo.fields.get("runSessionId")));
		photo.id = nextPhotoId++;
		session.photos.add(photo);
		send(exchange, 200, JSON, Json.write(map("assetId", photo.id)));
	}

	// ---- TinyUrl ----

	/** The app sends the URL encoded; an unencoded one is taken as it is. The reply is the bare short URL. */
	private void createShortUrl(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		refuseIf(query == null || !query.startsWith("url=") || query.length() == 4, 400, "Error");
		// A value that holds :// is taken whole, with any & and the pairs after it included, where
		// TinyUrl would end the url value at the first &.
		String longUrl = query.contains("://") ? query.substring(4) : URLDecoder.decode(query.substring(4), StandardCharsets.UTF_8);
		// Codes here come from a count and are not TinyUrl's aliases: a long URL already stored
		// gets its old code back, and a new one gets s plus the base-36 size after adding it, so
		// the tenth new URL gets sa.
		String code = shortUrls.entrySet().stream().filter(e -> e.getValue().equals(longUrl)).map(Map.Entry::getKey).findFirst()
				.orElse("s" + Long.toString(shortUrls.size() + 1, 36));
		shortUrls.put(code, longUrl);
		String host = exchange.getRequestHeaders().getFirst("Host");
		// The reply names the host the request came to, where TinyUrl names its own, so the short
		// URL leads back to the 301 redirect in web.
		send(exchange, 200, TEXT, "http://" + (host != null ? host : "tinyurl.com") + "/" + code);
	}

	// ---- GeoNames SRTM3 ----

	/** The height of the nearest grid point within half a cell, else NO_HEIGHT. */
	private int height(double lat, double lng) {
		// Heights here come only from srtm3.csv, not from GeoNames' SRTM3 data on its 3-arc-second
		// grid: the result is the nearest listed point within half the file's cell size, else
		// NO_HEIGHT. With cell 0.01 and no other point in reach, a query 0.004 degrees from a
		// point gets that point's height, and one 0.006 degrees away gets NO_HEIGHT.
		double half = gridCell / 2 + 1e-9;
		double[] best = null;
		for (double[] point : grid) {
			if (Math.abs(point[0] - lat) <= half && Math.abs(point[1] - lng) <= half
					&& (best == null || Math.hypot(point[0] - lat, point[1] - lng) < Math.hypot(best[0] - lat, best[1] - lng))) {
				best = point;
			}
		}
		return best == null ? NO_HEIGHT : (int) best[2];
	}

	// ---- Twitter ----

	private void twitterRequestToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParameters(exchange);
		// Any consumer key is accepted here; Twitter issues request tokens only for a registered
		// application's key.
		refuseIf(oauth.get("oauth_consumer_key") == null || oauth.get("oauth_callback") == null, 401, "oauth_consumer_key and oauth_callback needed");
		String key = randomToken(), secret = randomToken();
		requestTokens.put(key, new String[] { secret, oauth.get("oauth_callback"), null });
		send(exchange, 200, TEXT, "oauth_token=" + key + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
	}

	/** Signs in at once: redirects to the app's callback with the token and a new verifier. */
	private void twitterAuthorize(HttpExchange exchange) throws IOException {
		String key = form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
		String[] token = key == null ? null : requestTokens.get(key);
		refuseIf(token == null, 401, "unknown oauth_token");
		token[2] = randomToken();
		String callback = token[1];
		exchange.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?")
				+ "oauth_token=" + URLEncoder.encode(key, StandardCharsets.UTF_8) + "&oauth_verifier=" + token[2]);
		send(exchange, 302, null, null);
	}

	private void twitterAccessToken(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParameters(exchange);
		String key = oauth.get("oauth_token");
		String[] token = key == null ? null : requestTokens.get(key);
		refuseIf(token == null || token[2] == null || !token[2].equals(oauth.get("oauth_verifier")), 401, "invalid token or verifier");
		requestTokens.remove(key);
		String accessToken = randomToken(), secret = randomToken();
		accessTokens.put(accessToken, secret);
		// Twitter's reply also names the user with user_id and screen_name; this one holds only
		// the token and its secret.
		send(exchange, 200, TEXT, "oauth_token=" + accessToken + "&oauth_token_secret=" + secret);
	}

	private void twitterUpdate(HttpExchange exchange) throws IOException {
		Map<String, String> oauth = oauthParameters(exchange);
		String status = oauth.get("status");
		refuseIf(!accessTokens.containsKey(oauth.get("oauth_token")), 401, "invalid access token");
		// Any non-empty status is posted here, even a repeat or overlong text; Twitter refuses a
		// duplicate of the user's latest status and text over its length limit.
		refuseIf(status == null || status.isEmpty(), 403, "status missing");
		twitterStatuses.add(status);
		// Twitter's status XML carries much more, such as the creation time and the user; here the
		// id is the running count of posts, so the third post gets 3.
		send(exchange, 200, "application/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<status><id>" + twitterStatuses.size()
				+ "</id><text>" + status.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</text></status>");
	}

	/** OAuth parameters from the query, a form body and the Authorization header (values decoded). */
	private static Map<String, String> oauthParameters(HttpExchange exchange) throws IOException {
		Map<String, String> parameters = form(exchange.getRequestURI().getRawQuery());
		if (String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/x-www-form-urlencoded")) {
			parameters.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		}
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth ")) {
			parameters.putAll(form(header.substring(6).replace("\"", "").replaceAll("\\s*,\\s*", "&")));
		}
		return parameters;
	}

	// ---- data files ----

	/** Lines: CODE validTo(yyyy-MM-dd, last valid day, UTC, or -) feature...; # starts a comment. */
	private void loadPromoCodes(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
			if (words.length >= 2) {
				String code = words[0].toUpperCase(Locale.ROOT);
				promoFeatures.put(code, List.of(words).subList(2, words.length));
				if (!words[1].equals("-")) {
					promoValidTo.put(code, LocalDate.parse(words[1]).plusDays(1).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli() - 1);
				}
			}
		}
	}

	/** Lines: "cell,<degrees>" once, then "lat,lng,height"; # starts a comment. */
	private void loadGrid(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			String[] cells = line.replaceAll("#.*", "").trim().split("\\s*,\\s*");
			if (cells.length == 2 && cells[0].equals("cell")) {
				gridCell = Double.parseDouble(cells[1]);
			} else if (cells.length == 3) {
				grid.add(new double[] { Double.parseDouble(cells[0]), Double.parseDouble(cells[1]), Double.parseDouble(cells[2]) });
			}
		}
	}

	// ---- small helpers ----

	private String randomToken() {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		return HexFormat.of().formatHex(bytes);
	}

	/** Decoded name=value pairs of a query or form body. */
	private static Map<String, String> form(String text) {
		Map<String, String> values = new LinkedHashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				values.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			map.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}

	private static void refuseIf(boolean refused, int status, String message) {
		if (refused) {
			throw new Refused(status, message);
		}
	}

	private static void putIfSet(Map<String, Object> map, String key, Object value) {
		if (value != null) {
			map.put(key, value);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> object(Object value) {
		refuseIf(!(value instanceof Map), INVALID_PARAMETERS, "JSON object expected");
		return (Map<String, Object>) value;
	}

	private static String requiredString(Map<String, Object> in, String key) {
		refuseIf(!(in.get(key) instanceof String), INVALID_PARAMETERS, "missing " + key);
		return (String) in.get(key);
	}

	private static long requiredLong(Map<String, Object> in, String key) {
		refuseIf(!(in.get(key) instanceof Number), INVALID_PARAMETERS, "missing " + key);
		return ((Number) in.get(key)).longValue();
	}

	private static long optionalLong(Map<String, Object> in, String key, long fallback) {
		return in.get(key) instanceof Number ? ((Number) in.get(key)).longValue() : fallback;
	}

	/** Minimal JSON: objects become LinkedHashMap, arrays ArrayList, numbers Long or Double, null null. */
	static final class Json {
		private final String text;
		private int pos;

		private Json(String text) {
			this.text = text;
		}

		static Object parse(String text) {
			Json json = new Json(text);
			Object value = json.value();
			json.skipSpace();
			if (json.pos != text.length()) {
				throw new IllegalArgumentException("JSON: text after the value");
			}
			return value;
		}

		private Object value() {
			boolean isObject = next('{');
			if (isObject || next('[')) {
				Map<String, Object> object = new LinkedHashMap<>();
				List<Object> array = new ArrayList<>();
				if (!next(isObject ? '}' : ']')) {
					do {
						if (isObject) {
							String key = string();
							expect(':');
							object.put(key, value());
						} else {
							array.add(value());
						}
					} while (next(','));
					expect(isObject ? '}' : ']');
				}
				return isObject ? object : array;
			} else if (text.startsWith("\"", pos)) {
				return string();
			}
			for (String word : new String[] { "true", "false", "null" }) {
				if (text.startsWith(word, pos)) {
					pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			}
			int start = pos;
			while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) {
				pos++;
			}
			String number = text.substring(start, pos);
			return number.matches("-?\\d{1,18}") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
		}

		private String string() {
			expect('"');
			StringBuilder s = new StringBuilder();
			for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
				if (c != '\\') {
					s.append(c);
					continue;
				}
				char e = text.charAt(pos++);
				if (e == 'u') {
					s.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
					pos += 4;
				} else {
					s.append("bfnrt".indexOf(e) >= 0 ? "\b\f\n\r\t".charAt("bfnrt".indexOf(e)) : e);
				}
			}
			return s.toString();
		}

		private void skipSpace() {
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
				pos++;
			}
		}

		/** Skips white space, then takes c if it comes next. */
		private boolean next(char c) {
			skipSpace();
			if (pos < text.length() && text.charAt(pos) == c) {
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c)) {
				throw new IllegalArgumentException("JSON: '" + c + "' expected at " + pos);
			}
		}

		static String write(Object value) {
			StringBuilder out = new StringBuilder();
			write(out, value);
			return out.toString();
		}

		private static void write(StringBuilder out, Object value) {
			if (value instanceof Map || value instanceof Collection) {
				boolean isMap = value instanceof Map;
				out.append(isMap ? '{' : '[');
				String comma = "";
				for (Object item : isMap ? ((Map<?, ?>) value).entrySet() : (Collection<?>) value) {
					out.append(comma);
					comma = ",";
					if (isMap) {
						quote(out, String.valueOf(((Map.Entry<?, ?>) item).getKey()));
						out.append(':');
						item = ((Map.Entry<?, ?>) item).getValue();
					}
					write(out, item);
				}
				out.append(isMap ? '}' : ']');
			} else if (value instanceof String) {
				quote(out, (String) value);
			} else if (value instanceof Double && (((Double) value).isNaN() || ((Double) value).isInfinite())) {
				out.append("null");
			} else {
				out.append(value);
			}
		}

		private static void quote(StringBuilder out, String s) {
			out.append('"');
			for (char c : s.toCharArray()) {
				if (c == '"' || c == '\\') {
					out.append('\\').append(c);
				} else if (c < 0x20) {
					out.append(String.format("\\u%04x", (int) c));
				} else {
					out.append(c);
				}
			}
			out.append('"');
		}
	}
}
