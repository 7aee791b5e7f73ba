/*
 * Speaks training figures by queuing clip codes and playing the matching raw audio resources one
 * after another on a worker thread. Binder calls turn a distance, duration, speed, pace, calorie
 * count or a fixed announcement into a sequence of integer codes. Each call appends that sequence
 * to the shared mCommands queue and notifies mThread. Non-negative codes are spoken numbers and
 * negative codes are words. The thread takes the whole queue as one batch, lowers the music stream
 * while speaking, plays each clip through soundMe, and waits on its own monitor when the queue is
 * empty. onStart starts the thread, and onDestroy clears mThreadRunning and wakes the thread so
 * its loop ends.
 */
package com.dradatro.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.pro.R;
import com.dradatro.util.UnitConverter;

import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

public class VoiceTracker extends Service {
	
	/**
	 * Upper bound used by createNumberCommand; larger values make it return null, and callers that
	 * check for null then leave out both the number and its unit.
	 */
	private static final int MAX_SPOKEN_NUMBER = 999999;
	/**
	 * Loop condition of the worker thread; soundMe also checks it before starting each clip.
	 */
	private boolean mThreadRunning = true;
	// set by stopAndClearPending: soundMe starts no further clip of the batch it plays
	private boolean mClearPending;
	/**
	 * True from the start of a batch until the queue is found empty; read by
	 * isVoiceFeedbackInProgress.
	 */
	private boolean mVoiceFeedbackInProgress;
	/**
	 * Queue shared by the binder threads, which append to it, and the worker thread, which copies
	 * and empties it.
	 */
	private Vector<Integer> mCommands = new Vector<Integer>();
	
	/**
	 * Word clip codes are negative so they cannot collide with spoken numbers, which use codes 0
	 * and up; getResourceID maps each code to a raw resource.
	 */
	private static final int COMMAND_POINT = -1;
	private static final int COMMAND_DISTANCE = -2;
	private static final int COMMAND_KILOMETER = -3;
	private static final int COMMAND_KILOMETERS = -4;
	private static final int COMMAND_METER = -5;
	private static final int COMMAND_METERS = -6;
	private static final int COMMAND_DURATION = -7;
	private static final int COMMAND_MINUTE = -8;
	private static final int COMMAND_MINUTES = -9;
	private static final int COMMAND_SECOND = -10;
	private static final int COMMAND_SECONDS = -11;
	private static final int COMMAND_HUNDRED = -12;
	private static final int COMMAND_THOUSAND = -13;
	private static final int COMMAND_UND = -14;
	private static final int COMMAND_EIN = -15;
	private static final int COMMAND_EINE = -16;	
	private static final int COMMAND_SPEED = -17;
	private static final int COMMAND_KPH = -18;
	private static final int COMMAND_MPH = -19;
	private static final int COMMAND_MILE = -20;
	private static final int COMMAND_MILES = -21;
	private static final int COMMAND_PACE = -22;	
	private static final int COMMAND_CALORY = -23;
	private static final int COMMAND_CALORIES = -24;
	private static final int COMMAND_BEEP = -25;
	private static final int COMMAND_STUNDE = -26;
	private static final int COMMAND_STUNDEN = -27;
	private static final int COMMAND_SESSIONSTARTED = -28;
	private static final int COMMAND_LOWBATTERY = -29;
	
	// unknown negative commands keep the previously used resource
	private static int getResourceID(int id, int previousResID){
		int resID = previousResID;
		switch (id) {
		case COMMAND_BEEP: resID = R.raw.beep; break;
		case COMMAND_POINT: resID = R.raw.point; break;
		case COMMAND_DISTANCE: resID = R.raw.distance; break;
		case COMMAND_KILOMETER: resID = R.raw.kilometer; break;
		case COMMAND_KILOMETERS: resID = R.raw.kilometers; break;
		case COMMAND_METER: resID = R.raw.meter; break;
		case COMMAND_METERS: resID = R.raw.meters; break;
		case COMMAND_DURATION: resID = R.raw.duration; break;
		case COMMAND_MINUTE: resID = R.raw.minute; break;
		case COMMAND_MINUTES: resID = R.raw.minutes; break;
		case COMMAND_SECOND: resID = R.raw.second; break;
		case COMMAND_SECONDS: resID = R.raw.seconds; break;
		case COMMAND_HUNDRED: resID = R.raw.hundred; break;
		case COMMAND_THOUSAND: resID = R.raw.thousand; break;
		case COMMAND_UND: resID = R.raw.und; break;
		case COMMAND_KPH: resID = R.raw.kph; break;
		case COMMAND_MPH: resID = R.raw.mph; break;
		case COMMAND_EIN: resID = R.raw.ein; break;
		case COMMAND_EINE: resID = R.raw.eine; break;
		case COMMAND_MILE: resID = R.raw.mile; break;
		case COMMAND_MILES: resID = R.raw.miles; break;
		case COMMAND_PACE: resID = R.raw.pace; break;
		case COMMAND_SPEED: resID = R.raw.speed; break;
		// The singular and plural calorie codes both map to the same clip.
		case COMMAND_CALORY: resID = R.raw.kcal; break;
		case COMMAND_CALORIES: resID = R.raw.kcal; break;
		case COMMAND_STUNDE: resID = R.raw.hour; break;
		case COMMAND_STUNDEN: resID = R.raw.hours; break;
		case COMMAND_SESSIONSTARTED: resID = R.raw.session_started; break;
		case COMMAND_LOWBATTERY: resID = R.raw.low_battery; break;
		}
		
		// non-negative commands are spoken numbers
		if (id >=0 ){
			// Relies on the number clip IDs being consecutive. For example, 42 plays R.raw.num_000 +
			// 42. createNumberCommand emits numbers up to 99, but countdown values are passed
			// through unchanged.
			resID = R.raw.num_000 + id;
		}
		
		return resID;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart( intent, startId );
		
		mThreadRunning = true;
		// mThreadRunning is set first so the loop in run does not exit at once; a thread already
		// alive from an earlier onStart is left running.
		if (!mThread.isAlive()) {
			mThread.start();
		} else if (!mThreadRunning) {
			mThread.start();
		}
	}
	
	@Override
	public void onDestroy() {
		mThreadRunning = false;
		// notify requires holding the monitor of mThread. It wakes a thread blocked in wait, which
		// then sees mThreadRunning false and leaves its loop.
		synchronized (mThread) {
			mThread.notify();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	  private final IVoiceService.Stub binder = new IVoiceService.Stub() {
		    public void putDistanceCommand(int distanceInMeter) throws RemoteException {
		    	// truncate to 10 meters
		    	distanceInMeter=(distanceInMeter/10)*10;
		    	mCommands.addAll(createLocalizedDistanceCommand(distanceInMeter));
		    	// Wakes the worker if it is waiting; every put method follows the same pattern.
		    	synchronized (mThread) {
		    		mThread.notify();
				}
		    }

			@Override
			public void putDurationCommand(int durationInSeconds)
					throws RemoteException {
				mCommands.addAll(createDurationCommand(durationInSeconds));
		    	synchronized (mThread) {
		    		mThread.notify();
				}
			}

			@Override
			public void putSpeedCommand(float speedInMeterPerSecond)
					throws RemoteException {
				
				Vector<Integer> command = createLocalizedSpeedCommand(speedInMeterPerSecond);
				if (command != null) {
					mCommands.addAll(command);
					synchronized (mThread) {
						mThread.notify();
					}
				}
			}

			@Override
			public void putPaceCommand(float speedInMeterPerSecond)
					throws RemoteException {
								
				// A null command, returned when the pace is 0, queues nothing.
				Vector<Integer> command = createLocalizedPaceCommand(speedInMeterPerSecond);
				if (command != null) {
					mCommands.addAll(command);
					synchronized (mThread) {
						mThread.notify();
					}
				}
			}

			@Override
			public void putCaloriesCommand(int calories) throws RemoteException {
				mCommands.addAll(createCaloriesCommand(calories));
		    	synchronized (mThread) {
		    		mThread.notify();
				}
			}

			@Override
			public void putBeepCommand() throws RemoteException {
				mCommands.add(COMMAND_BEEP);
		    	synchronized (mThread) {
		    		mThread.notify();
				}
				
			}

			@Override
			public void stopAndClearPending() throws RemoteException {
				// Clears pending commands. The flag also makes soundMe skip starting any further
				// clip; the thread goes on with the commands queued after this.
				mClearPending = true;
				mCommands.removeAllElements();
			}
			
			@Override
			public boolean isVoiceFeedbackInProgress() throws RemoteException {
				return mVoiceFeedbackInProgress;
			}

			@Override
			public void putCountdownCommand(int countdown) throws RemoteException {
				mCommands.add(countdown);
		    	synchronized (mThread) {
		    		mThread.notify();
				}
				
			}
			@Override
			public void putSessionStartedCommand() throws RemoteException {
				mCommands.add(COMMAND_SESSIONSTARTED);
		    	synchronized (mThread) {
		    		mThread.notify();
				}
			}
			
			@Override
			public void putLowBatteryCommand() throws RemoteException {
				mCommands.add(COMMAND_LOWBATTERY);
		    	synchronized (mThread) {
		    		mThread.notify();
				}
			}
	  };
	
	private Vector<Integer> createLocalizedDistanceCommand(double distanceInMeter) {
		Vector<Integer> commands = new Vector<Integer>();
		double localizedDistance;
		// Every result starts with the distance word; the number and the unit follow.
		commands.add(Integer.valueOf(COMMAND_DISTANCE));

		switch (GlobalSettings.getInstance(this).getUnitSystem()) {
        	case GlobalSettings.UNIT_SYSTEM_METRIC:
        		// Metric distances under 1000 are spoken in meters; for example, 450 gives 4,
        		// HUNDRED, 50, METERS.
        		if (distanceInMeter < 1000) {
        			if (distanceInMeter == 1) {
            			commands.add(Integer.valueOf(COMMAND_EIN));
        				commands.add(Integer.valueOf(COMMAND_METER));
        			} else {
        				commands.addAll(createNumberCommand(distanceInMeter));
        				commands.add(Integer.valueOf(COMMAND_METERS));
        			}
        		} else {
        			// From 1000 meters up, the converted value is spoken. A value from 1 up to
        			// below 1.1 is said with the EIN clip, so its decimal is not spoken.
        			localizedDistance = UnitConverter.getLocalizedDistance(this, distanceInMeter);
        			if (localizedDistance >= 1 && localizedDistance < 1.1) {
            			commands.add(Integer.valueOf(COMMAND_EIN));
        				commands.add(Integer.valueOf(COMMAND_KILOMETER));
        			} else {
        				commands.addAll(createNumberCommand(localizedDistance));
        				commands.add(Integer.valueOf(COMMAND_KILOMETERS));
        			}
        		} 
        		break;
        	case GlobalSettings.UNIT_SYSTEM_ENGLISH:
        		// The English system always speaks the converted value, using the EINE clip for
        		// values from 1 up to below 1.1.
        		localizedDistance = UnitConverter.getLocalizedDistance(this, distanceInMeter);
        		if (localizedDistance >= 1 && localizedDistance < 1.1) {
        			commands.add(Integer.valueOf(COMMAND_EINE));
        			commands.add(Integer.valueOf(COMMAND_MILE));
        		} else {
    				commands.addAll(createNumberCommand(localizedDistance));
        			commands.add(Integer.valueOf(COMMAND_MILES));
        		}
        		break;
		}
		return commands;
	}
	
	private Vector<Integer> createDurationCommand(int durationInSeconds) {
		Vector<Integer> commands = new Vector<Integer>();
		commands.add(Integer.valueOf(COMMAND_DURATION));
		
		// Splits the seconds with float arithmetic. For 3725 this gives 1 hour, 62.08 - 60 = 2
		// minutes and 3725 - 120 - 3600 = 5 seconds, queued as DURATION, EINE, STUNDE, 2, MINUTES,
		// 5, SECONDS. A zero duration queues only DURATION.
		int hours = (int) (durationInSeconds / 60f / 60f);
		int minutes = (int) (durationInSeconds / 60f - hours * 60f);
		int seconds = (int) (durationInSeconds - minutes * 60f - hours * 60f * 60f);
		
		if (hours != 0) {
			if (hours == 1) {
				commands.add(Integer.valueOf(COMMAND_EINE));
				commands.add(Integer.valueOf(COMMAND_STUNDE));
			} else {
				commands.addAll(createNumberCommand(hours));
				commands.add(COMMAND_STUNDEN);
			}
		}
		if (minutes != 0) {
			if (minutes == 1) {
				commands.add(Integer.valueOf(COMMAND_EINE));
				commands.add(Integer.valueOf(COMMAND_MINUTE));
			} else {
				commands.addAll(createNumberCommand(minutes));
				commands.add(COMMAND_MINUTES);
			}
		}
		if (seconds != 0) {
			if (seconds == 1) {
				commands.add(Integer.valueOf(COMMAND_EINE));
				commands.add(Integer.valueOf(COMMAND_SECOND));
			} else {
				// Seconds are queued directly as one number code, without going through
				// createNumberCommand.
				commands.add(seconds);
				commands.add(Integer.valueOf(COMMAND_SECONDS));
			}
		}
		return commands;
	}
	
	private Vector<Integer> createLocalizedSpeedCommand(float speedInMeterPerSecond) {
		Vector<Integer> commands = new Vector<Integer>();
		float localizedSpeed;
		commands.add(Integer.valueOf(COMMAND_SPEED));

		switch (GlobalSettings.getInstance(this).getUnitSystem()) {
        	case GlobalSettings.UNIT_SYSTEM_METRIC:
    			localizedSpeed = UnitConverter.getLocalizedSpeed(this, speedInMeterPerSecond);
    			// Only the exact value 1 uses the EIN clip. Any other value goes through
    			// createNumberCommand, and a null from it leaves only the SPEED code.
    			if (localizedSpeed == 1) {
        			commands.add(Integer.valueOf(COMMAND_EIN));
    				commands.add(Integer.valueOf(COMMAND_KPH));
    			} else {
    				Vector<Integer> speedCommand = createNumberCommand(localizedSpeed);
    				if (speedCommand != null) {
        				commands.addAll(speedCommand);
        				commands.add(Integer.valueOf(COMMAND_KPH));
    				}
    			}
        		break;
        	case GlobalSettings.UNIT_SYSTEM_ENGLISH:
        		localizedSpeed = UnitConverter.getLocalizedSpeed(this, speedInMeterPerSecond);
        		if (localizedSpeed == 1) {
        			commands.add(Integer.valueOf(COMMAND_EINE));
        			commands.add(Integer.valueOf(COMMAND_MPH));
        		} else {
    				Vector<Integer> speedCommand = createNumberCommand(localizedSpeed);
        			if (speedCommand != null) {
        				commands.addAll(speedCommand);
        				commands.add(Integer.valueOf(COMMAND_MPH));
        			}
        		}
        		break;
		}
		return commands;
	}

	private Vector<Integer> createLocalizedPaceCommand(float speedInMeterPerSecond) {
		float pace = UnitConverter.getLocalizedPace(this, speedInMeterPerSecond);
		// A pace of 0 returns null, so putPaceCommand queues nothing.
		if (pace == 0) {
			return null;
		}
		
		Vector<Integer> commands = new Vector<Integer>();
		commands.add(Integer.valueOf(COMMAND_PACE));

		// The whole part is minutes and the fraction is scaled to seconds. A pace of 5.75 gives 5
		// minutes and 45 seconds, queued as PACE, 5, MINUTES, 45, SECONDS.
		int minutes = (int) pace;
		int seconds = (int) ((pace - minutes) * 60);
		
		if (minutes != 0) {
			if (minutes == 1) {
				commands.add(Integer.valueOf(COMMAND_EINE));
				commands.add(Integer.valueOf(COMMAND_MINUTE));
			} else {
				Vector<Integer> paceCommand = createNumberCommand(minutes);
				if (paceCommand != null) {
					commands.addAll(paceCommand);    		
					commands.add(COMMAND_MINUTES);
				}
			}
		}
		if (seconds != 0) {
			if (seconds == 1) {
				commands.add(Integer.valueOf(COMMAND_EINE));
				commands.add(Integer.valueOf(COMMAND_SECOND));
			} else {
				Vector<Integer> paceCommand = createNumberCommand(seconds);
				if (paceCommand != null) {
					commands.addAll(paceCommand);    		
					commands.add(COMMAND_SECONDS);
				}
			}
		}
			
			
		return commands;
	}

	private Vector<Integer> createCaloriesCommand(int calories) {
		Vector<Integer> commands = new Vector<Integer>();
		
		if (calories == 1) {
			commands.add(Integer.valueOf(COMMAND_EINE));
			commands.add(Integer.valueOf(COMMAND_CALORY));
		} else {
			// A count too large for createNumberCommand leaves the vector empty, so nothing is
			// queued.
			Vector<Integer> caloriesCommand = createNumberCommand(calories);
			if (caloriesCommand != null) {
				commands.addAll(caloriesCommand);
				commands.add(COMMAND_CALORIES);
			}
		}

		return commands;
	}

	/**
	 * Builds clip codes for a number up to 999999 with one decimal place: thousands, then
	 * hundreds, then the last two digits as one clip, then POINT and the first decimal digit. For
	 * 12345.67 this gives 12, THOUSAND, 3, HUNDRED, 45, POINT, 6.
	 */
	private Vector<Integer> createNumberCommand(double number) {
		if (number > MAX_SPOKEN_NUMBER) {
			return null;
		}
		
		Vector<Integer> commands = new Vector<Integer>();

		// The casts truncate before the division and remainders, so the fraction only reaches
		// decimals.
		int thousands = (int)number / 1000;
		int hundreds = (int)number % 1000 / 100;
		int tens = (int)number % 100;
		int decimals = (int)(number * 100 % 100);

		if (thousands != 0) {
			// Thousands of 100 and up are spelled out by recursion; for example, 250000 gives 2,
			// HUNDRED, 50, THOUSAND.
			if (thousands < 100) {
				commands.add(thousands);
			} else {
				commands.addAll(createNumberCommand(thousands));
			}
			commands.add(COMMAND_THOUSAND);
		}

		if (hundreds != 0) {
			// A single hundred uses the EIN clip instead of the number 1.
			if (hundreds == 1) {
				commands.add(Integer.valueOf(COMMAND_EIN));				
			} else {
    			commands.add(hundreds);
			}
			commands.add(COMMAND_HUNDRED);
		}
		
		// Zero last digits are silent unless the whole part is 0, which is spoken with the 0 clip.
		if (tens != 0) {
			commands.add(tens);
		} else if (thousands == 0 && hundreds == 0) {
			commands.add(0);
		}

		// decimals holds two digits. A value under 10, as for x.05, becomes 0 after the division,
		// and no point is spoken.
		if (decimals != 0) {
			decimals = decimals / 10; // keep only the first decimal place
			if (decimals > 0) {
				commands.add(COMMAND_POINT);
				commands.add(decimals);
			}
		}
		
        return commands;
	}
	
	private Thread mThread = new Thread() {
		
		private boolean isAudioMuted = false;
		
		@Override
		public void run() {
			int volume = 0;
			AudioManager audioManager = (AudioManager) getSystemService( Context.AUDIO_SERVICE );
			// Reads the music volume once at start; it is read again each time the thread lowers
			// the volume.
			volume = audioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
			mVoiceFeedbackInProgress = false;
			while (mThreadRunning) {
				Vector<Integer> commands = new Vector<Integer>();
				// Each batch starts with the clear flag reset, so stopAndClearPending affects only
				// the batch that is playing when it is called.
				mClearPending = false;
				// Copies the queue and empties it, so commands queued during playback form the
				// next batch.
				commands.addAll(mCommands);
				mCommands.removeAllElements();
				
				if (!commands.isEmpty()) {
					// While music plays, its current volume is saved and the stream is set to 1.
					// isAudioMuted keeps a following batch from saving the lowered value.
					if (!isAudioMuted && audioManager.isMusicActive()) {
						volume = audioManager.getStreamVolume (AudioManager.STREAM_MUSIC);
						audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_SHOW_UI);
						isAudioMuted = true;
					}
					mVoiceFeedbackInProgress = true;
					soundMe( commands );
				}
				// If new commands arrived during playback, the loop goes on at once with the music
				// still lowered.
				if (mCommands.isEmpty()) {
					// Restore the volume if there are no more commands to process
					if (isAudioMuted && audioManager.isMusicActive()) {
						// Restores the saved volume only while music is still active. Otherwise
						// isAudioMuted stays set, and the restore waits for a later empty queue
						// with music playing.
						audioManager.setStreamVolume (AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
						isAudioMuted = false;
					}
					mVoiceFeedbackInProgress = false;
					try {
						synchronized (mThread) {
							// checked again under the lock, so a notify after the check above is not lost
							if (mCommands.isEmpty())
								mThread.wait();
						}
					} catch (InterruptedException e) {
				 		// An interrupt is logged, and the loop checks mThreadRunning again.
				 		Log.e("sportstracker", e.toString());
					}
				}
			}
		}
	};
	
	private void soundMe(Vector<Integer> commands) {

		// resID is carried from one command to the next, so an unknown negative code replays the
		// previous clip; before any clip it is 0.
		int resID = 0;
		Iterator<Integer> it = commands.iterator();
		while (it.hasNext()) {

			int commandID = it.next();
			resID = getResourceID(commandID, resID);
			MediaPlayer mp;

			try {
				// A new player is created and released for each clip.
				mp = new MediaPlayer();
				if (mp == null) {
			 		Log.e("sportstracker", "MediaPlayer could not be created.");
					return;
				}
				
				mp.reset();
				// Clips play on the system stream at 0.3 volume, so lowering the music stream does
				// not quiet them.
				mp.setAudioStreamType(AudioManager.STREAM_SYSTEM);
				mp.setVolume(0.3f, 0.3f);
				// Addresses the raw resource by its numeric ID through an android.resource URI for
				// this package.
				Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + resID);
				mp.setDataSource(this, uri);
				// prepare is synchronous, so the clip is ready before start is called.
				mp.prepare();
		        // Once stopAndClearPending has run or the service is stopping, each remaining clip
		        // is still prepared but not started.
		        if (mThreadRunning && !mClearPending) {
		        	mp.start();
	
					// Polls every 50 ms until the clip ends, so clips play strictly one after
					// another on this thread.
					while (mp.isPlaying()) {
						try {
							Thread.sleep(50);
						} catch (InterruptedException e) {
						}
					}
		        }
				mp.release();
				
			} catch (IllegalArgumentException e) {
		 		Log.e("sportstracker", e.toString());
			} catch (IllegalStateException e) {
		 		Log.e("sportstracker", e.toString());
			} catch (Resources.NotFoundException e) {
		 		Log.e("sportstracker", e.toString());
			} catch (IOException e) {
		 		Log.e("sportstracker", e.toString());
			} 
		}
	}
}
