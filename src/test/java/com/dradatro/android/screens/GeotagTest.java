package com.dradatro.android.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.EditText;

import com.dradatro.android.AppTest;
import com.dradatro.android.data.GeotaggedPhoto;
import com.dradatro.android.database.Session;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.logic.SessionTimeManager;
import com.dradatro.android.pro.DradatroApplication;
import com.dradatro.android.pro.R;
import com.dradatro.android.service.SensorTracker;
import com.dradatro.android.service.SessionTracker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** J11: a photo taken during a session is scaled, saved and added to the session with a note and the position. */
public class GeotagTest extends AppTest {

	/** A 1600x1200 camera picture as JPEG, the form in which the camera hands it over. */
	private static byte[] cameraJpeg() {
		Bitmap picture = Bitmap.createBitmap(1600, 1200, Bitmap.Config.ARGB_8888);
		new Canvas(picture).drawColor(Color.rgb(40, 120, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		return jpeg.toByteArray();
	}

	@Test
	public void portraitPhotoWithNoteIsSavedWithPositionIntoThePausedSession() throws Exception {
		GlobalSettings settings = GlobalSettings.getInstance(app);
		settings.setDefaultSportType(1);
		settings.setCountdownOnStart(false);
		runService(SensorTracker.class);
		runService(SessionTracker.class);
		ActivityController<SessionTraining> controller = Robolectric.buildActivity(SessionTraining.class).setup();
		SessionTraining training = controller.get();
		training.findViewById(R.id.button_start).performClick();
		Session session = ((DradatroApplication) app).getCurrentSession();
		waitFor(() -> session.getId() != -1); // stored by the session manager's own thread
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(47.0707);
		fix.setLongitude(15.4395);
		fix.setAltitude(353);
		fix.setAccuracy(6);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		training.findViewById(R.id.geotag_map).performClick();
		assertTrue("the session pauses for the photo", SessionTimeManager.getInstance().isPaused());
		controller.pause();
		Geotag geotag = startNext(Geotag.class);
		shadowOf(Looper.getMainLooper()).idle();
		Camera camera = ReflectionHelpers.getField(geotag, "mCamera");
		assertTrue(shadowOf(camera).isPreviewing());

		geotag.findViewById(R.id.button_shoot_portrait).performClick();
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		// the camera stand-in hands over an empty picture; the lens delivers this one
		geotag.mJpegCallback.onPictureTaken(cameraJpeg(), camera);
		shadowOf(Looper.getMainLooper()).idle();
		screenshot(geotag, "geotag-preview");
		geotag.findViewById(R.id.button_use).performClick();
		AlertDialog note = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) note.findViewById(R.id.edittext_note)).setText("Schlossberg");
		note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(geotag.isFinishing());

		assertEquals(1, session.getGeotaggedPhotos().size());
		GeotaggedPhoto photo = session.getGeotaggedPhotos().get(0);
		assertEquals("Schlossberg", photo.getNote());
		assertEquals(600, photo.getWidth());
		assertEquals(800, photo.getHeight());
		assertEquals(47.0707f, photo.getLocation().getLatitude(), 1e-4f);
		assertEquals(15.4395f, photo.getLocation().getLongitude(), 1e-4f);
		File file = new File(photo.getFileName());
		assertEquals(new File(app.getFilesDir(), "GeotaggedPhotos").getCanonicalPath(), file.getParentFile().getCanonicalPath());
		assertEquals(file.length(), photo.getFileSize());
		byte[] jpeg = java.nio.file.Files.readAllBytes(file.toPath());
		Bitmap saved = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(600, saved.getWidth());
		assertEquals(800, saved.getHeight());

		controller.resume();
		assertFalse("back on the session screen it goes on", SessionTimeManager.getInstance().isPaused());
		assertTrue(settings.isSessionRunning());
	}
}
