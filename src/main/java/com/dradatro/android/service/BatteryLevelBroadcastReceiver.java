/*
 * Each battery broadcast goes through onReceive, which turns level and scale into a whole percent.
 * It returns early while the battery is above the limit or once the warning was already given. The
 * first low reading sets the one-shot flag and then, if the settings allow it, binds VoiceTracker.
 * VoiceServiceConnection says the warning on connection and unbinds itself, so no binding is kept.
 */
package com.dradatro.android.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.android.screens.SessionTraining;

/**
 * Receiver for ACTION_BATTERY_CHANGED, registered by SessionTraining while a session runs. When
 * the battery level falls to LOW_BATTERY_LEVEL percent or below, "low battery" is said once
 * through the VoiceTracker service, if voice feedback and system events are enabled.
 */
public class BatteryLevelBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Battery level in percent at or below which the warning is given.
	 */
	public static final int LOW_BATTERY_LEVEL = 15;

	private final SessionTraining mSessionTraining;
	private final VoiceServiceConnection mVoiceServiceConnection = new VoiceServiceConnection();
	private boolean mLowBatteryAnnounced = false;

	/**
	 * @param sessionTraining the training screen that registers this receiver
	 */
	public BatteryLevelBroadcastReceiver(SessionTraining sessionTraining) {
		this.mSessionTraining = sessionTraining;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (mLowBatteryAnnounced || !Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
			return;
		}
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		// A missing scale counts as 100, so a bare level is read as a percent.
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		// A broadcast without a level says nothing about the battery.
		if (level < 0 || scale <= 0) {
			return;
		}
		// e.g. level 30 of scale 200 gives 15 %
		if (level * 100 / scale > LOW_BATTERY_LEVEL) {
			return;
		}
		// Once per receiver, i.e. once per session, whether or not it can be said.
		mLowBatteryAnnounced = true;

		GlobalSettings settings = GlobalSettings.getInstance(mSessionTraining);
		if (settings.isVoiceFeedbackFeatureAvailable() && settings.getVoiceFeedbackSettings().isSaySystemEvents(true)) {
			// Bound like SessionTracker and Countdown do: flags 0, and startService brings the
			// service up. The application context keeps the binding independent of the screen.
			Context appContext = mSessionTraining.getApplicationContext();
			Intent serviceIntent = new Intent(appContext, VoiceTracker.class);
			appContext.bindService(serviceIntent, mVoiceServiceConnection, 0);
			appContext.startService(serviceIntent);
		}
	}

	/**
	 * Says the warning as soon as the voice service is bound, then releases the binding.
	 */
	private class VoiceServiceConnection implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Only a binder from this process is a Stub; any other is skipped without a call, but
			// it is still unbound.
			if (service instanceof IVoiceService.Stub) {
				try {
					IVoiceService.Stub.asInterface(service).putLowBatteryCommand();
				} catch (RemoteException e) {
					Log.e("dradatro", "Could not say low battery: " + e.toString());
				}
			}
			// Unbinding after every connection means each warning binds afresh and nothing stays
			// bound after the call.
			mSessionTraining.getApplicationContext().unbindService(this);
		}

		/**
		 * Nothing to release here, since the binding is dropped in onServiceConnected.
		 */
		public void onServiceDisconnected(ComponentName name) {
		}
	}
}
