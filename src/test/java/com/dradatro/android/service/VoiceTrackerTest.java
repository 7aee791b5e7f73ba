/*
 * Checks which raw audio clips the app's media players are asked to play, by comparing their field
 * names, joined by spaces, with an expected sentence. recordClips logs every clip a player is
 * given, and says clears that log, runs one queuing action, runs the main looper past the voice
 * loop's 2 s step, and then compares. The first test calls the voice service's binder directly,
 * with metric and then imperial units. The second runs a session with time announcements and feeds
 * it clock updates, then cuts the voice connection and checks that a GPS fix is still kept.
 */
package com.dradatro.android.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.dradatro.android.AppTest;
import com.dradatro.android.data.SportType;
import com.dradatro.android.data.VoiceFeedbackSettings;
import com.dradatro.android.database.SessionManager;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** J8's rules: the clips VoiceTracker plays for each value, and the time interval of the session's voice loop. */
public class VoiceTrackerTest extends AppTest {

	/** Records the name of every clip the app's MediaPlayers are given; each plays for 10 ms. */
	public static List<String> recordClips(Context context) throws Exception {
		// A copy-on-write list lets String.join read it while the provider adds to it, without a
		// ConcurrentModificationException.
		List<String> clips = new CopyOnWriteArrayList<String>();
		Map<DataSource, String> names = new HashMap<DataSource, String>();
		// getInt(null) reads each static resource id, so a clip played by resource is logged under
		// its field name; a source missing from the map is logged as null.
		for (Field clip : R.raw.class.getFields())
			names.put(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + clip.getInt(null)), clip.getName());
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			clips.add(names.get(source));
			// Every clip reports a 10 ms duration and no preparation delay, so queued clips follow
			// each other quickly.
			return new ShadowMediaPlayer.MediaInfo(10, 0);
		});
		return clips;
	}

	private List<String> clips;

	/**
	 * Lets the lambdas call binder methods, which declare checked exceptions.
	 */
	private interface Put {
		void run() throws Exception;
	}

	/** Plays what put queues and checks the clips, in order. */
	private void says(String expected, Put put) throws Exception {
		clips.clear();
		put.run();
		// the session's voice loop looks every 2 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Thread.sleep(100);
		// waitFor passes at once for an expected "", so in that case only the sleep and the idling
		// give an unwanted clip time to appear and fail assertEquals.
		waitFor(() -> String.join(" ", clips).length() >= expected.length());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(expected, String.join(" ", clips));
	}

	@Test
	public void valuesBecomeNumberAndUnitClipsWithSingularFormsMetricAndImperial() throws Exception {
		clips = recordClips(app);
		IVoiceService voice = IVoiceService.Stub.asInterface(runService(VoiceTracker.class).onBind(null));

		// 505 m is said in hundreds only, and 1049 m as the singular "ein kilometer", so the extra
		// 5 m and 49 m are left out.
		says("distance num_005 hundred meters", () -> voice.putDistanceCommand(505));
		says("distance ein kilometer", () -> voice.putDistanceCommand(1049));
		// 12345 m keeps one decimal: 12.3 km.
		says("distance num_012 point num_003 kilometers", () -> voice.putDistanceCommand(12345));
		// 3725 s = 1 h + 2 min + 5 s.
		says("duration eine hour num_002 minutes num_005 seconds", () -> voice.putDurationCommand(3725));
		says("duration num_045 seconds", () -> voice.putDurationCommand(45));
		// The argument is the speed in m/s for 5.51 min/km (about 3.03 m/s); 0.51 min is 30.6 s,
		// which is said as 30.
		says("pace num_005 minutes num_030 seconds", () -> voice.putPaceCommand(1000 / (60 * 5.51f)));
		says("beep", () -> {
			voice.putPaceCommand(0); // standing still has no pace
			voice.putBeepCommand();
		});
		says("speed num_054 kph", () -> voice.putSpeedCommand(15));
		says("eine kcal", () -> voice.putCaloriesCommand(1));
		says("num_001 thousand num_002 hundred num_034 kcal", () -> voice.putCaloriesCommand(1234));
		says("num_002 thousand kcal", () -> voice.putCaloriesCommand(2000));
		says("low_battery", () -> voice.putLowBatteryCommand());
		// a stop clears what is queued; what comes after it is said
		says("beep", () -> {
			voice.stopAndClearPending();
			voice.putBeepCommand();
		});

		GlobalSettings.getInstance(app).setUnitSystem(GlobalSettings.UNIT_SYSTEM_ENGLISH);
		// 1700 m is about 1.06 miles, said with the singular clips.
		says("distance eine mile", () -> voice.putDistanceCommand(1700));
		// 1609 m is 0.9998 miles, said as 0 point 9: the decimal is cut, not rounded up.
		says("distance num_000 point num_009 miles", () -> voice.putDistanceCommand(1609));
		says("speed num_033 point num_005 mph", () -> voice.putSpeedCommand(15));
		// The same speed is about 8.867 min per mile, and 0.867 min is 52 s.
		says("pace num_008 minutes num_052 seconds", () -> voice.putPaceCommand(1000 / (60 * 5.51f)));
	}

	@Test
	public void sessionSaysTheTimeEachTimeInterval() throws Exception {
		clips = recordClips(app);
		runService(VoiceTracker.class);
		SessionManager.getInstance().switchDataFile(-1, app); // as the Splashscreen does
		runService(SensorTracker.class);
		SessionTracker service = runService(SessionTracker.class);
		ISessionService tracker = ISessionService.Stub.asInterface(service.onBind(null));
		GlobalSettings settings = GlobalSettings.getInstance(app);
		VoiceFeedbackSettings voice = settings.getVoiceFeedbackSettings();
		voice.setDistanceEnabled(false);
		voice.setTimeEnabled(true);
		voice.setTimeInterval(2);
		settings.saveVoiceFeedbackSettings();
		tracker.startSession(SportType.RUNNING);
		shadowOf(Looper.getMainLooper()).idle();

		// the training screen's clock reports the run time
		says("", () -> tracker.onTimerUpdate(119000));
		says("distance num_000 meters duration num_002 minutes", () -> tracker.onTimerUpdate(120000));
		says("", () -> tracker.onTimerUpdate(200000));
		says("distance num_000 meters duration num_004 minutes eine second", () -> tracker.onTimerUpdate(241000));

		// the voice service goes away: the session still records fixes
		Field voiceConnection = SessionTracker.class.getDeclaredField("mVoiceServiceManager");
		voiceConnection.setAccessible(true);
		((ServiceConnection) voiceConnection.get(service)).onServiceDisconnected(null);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setAccuracy(5);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Runs the main looper so that the simulated fix is handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(1, tracker.getGPSData().size());
	}
}
