package com.dradatro.android.logic;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dradatro.android.database.SessionManager;
import com.dradatro.android.heartrate.bluetooth.BluetoothHandler;
import com.dradatro.android.heartrate.data.HeartRateData;
import com.dradatro.android.heartrate.data.RawHeartRateData;
import com.dradatro.android.pro.R;
import com.dradatro.android.pro.DradatroApplication;

import java.util.ArrayList;
import java.util.Set;

/**
 * Singleton that finds a supported heart rate device, connects to it through BluetoothHandler,
 * stores readings while a session is running and not paused, and relays every message to the
 * registered handlers.
 */
public class HeartRateManager
{
	public static final int MESSAGE_READ = 1;
	public static final int MESSAGE_TOAST = 2;
	public static final int MESSAGE_DISCONNECTED = 3;
	public static final int MESSAGE_STATUS = 4;
	public static final int MESSAGE_PROGRESS_BAR = 5;
	public static final String TOAST = "toast";

	private static final String TAG = "HeartRateManager";
	public static final String DEVICE_NAME_POLAR = "Polar iWL";
	public static final String DEVICE_NAME_ZEPHYR = "HXM";
	/**
	 * Device names are matched as substrings of the Bluetooth name, in this order, and the first
	 * match wins.
	 */
	public static final String[] DEVICE_NAMES = {DEVICE_NAME_POLAR, DEVICE_NAME_ZEPHYR};

	private static HeartRateManager mInstance;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mDevice;
	private BluetoothHandler mBluetoothHandler;

	private boolean mConnected;
	private Activity mActivity;
	
	private ArrayList<Handler> mHandlerList;

	// The BroadcastReceiver that listens for discovered devices, the end of
	// discovery and bonding changes.
	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				forwardMessage(HeartRateManager.MESSAGE_STATUS, mActivity.getString(R.string.scanning)+ " "+device.getName());
				// On the first match, doConnect cancels discovery, so no later found devices are
				// considered.
				for (int i = 0; i < DEVICE_NAMES.length; i++){
					// connect to the first supported heart rate device
					if (device.getName()!= null && device.getName().contains(DEVICE_NAMES[i]))
					{
						mDevice = device;
						doConnect();
						return;
					}
				}
				// When discovery is finished without a match, report it
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action))
			{
				// None-found is reported only when nothing matched; once a device is chosen, the
				// handler messages report the connection state.
				if (mDevice == null)
				{
					mConnected = false;
					forwardMessage(HeartRateManager.MESSAGE_STATUS, mActivity.getString(R.string.none_found));
					forwardMessage(HeartRateManager.MESSAGE_PROGRESS_BAR, false);
				}
			}else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
				// A new bond retries the connection to mDevice; if mDevice is still null,
				// doConnect reports none found instead.
				int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, 0);
				if (state == BluetoothDevice.BOND_BONDED) {
					doConnect();
				}
			}
		}
	};

	/**
	 * The Handler that gets information back from the BluetoothHandler
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case MESSAGE_READ:
					// Any reading marks the manager connected, even when it is not stored.
					mConnected = true;
					RawHeartRateData hrData  = (RawHeartRateData) msg.obj;
					// Readings are saved only while a session runs and is not paused; otherwise
					// they are only forwarded.
					if((GlobalSettings.getInstance(mActivity)!=null) && (GlobalSettings.getInstance(mActivity).isSessionRunning())){
						if(hrData!=null && !SessionTimeManager.getInstance().isPaused()){
							Log.e(TAG, "if");
							// The timestamp is wall-clock time at arrival, and run time and
							// distance are the session's values at that moment.
							long timestamp = System.currentTimeMillis();
							int runTime = ((DradatroApplication)mActivity.getApplication()).getCurrentSession().getRunTime();
							int distance = ((DradatroApplication)mActivity.getApplication()).getCurrentSession().getDistance();
							long sessionId = ((DradatroApplication)mActivity.getApplication()).getCurrentSession().getId();
							HeartRateData beat = new HeartRateData(hrData.getHeartRate(), timestamp, runTime, distance, sessionId);
							((DradatroApplication)mActivity.getApplication()).getCurrentSession().addHeartRateData(beat);
							SessionManager.getInstance().saveHeartRateData(beat);
						}
					}
					break;
				case MESSAGE_DISCONNECTED:
					mConnected = false;
					break;
			}
			// Every message is forwarded after the local state is updated, so isConnected already
			// matches what listeners receive.
			forwardMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
		}
	};

	/**
	 * The first caller's activity is kept for strings and the application, and later arguments are
	 * ignored. The receivers are the application's, as the manager outlives that activity.
	 */
	public static HeartRateManager getInstance(Activity activity)
	{
		if (mInstance == null)
		{
			mInstance = new HeartRateManager(activity);
		}
		return mInstance;
	}

	private HeartRateManager(Activity activity)
	{
		this.mActivity = activity;
		this.mHandlerList = new ArrayList<Handler>();
		this.mConnected = false;
		this.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// Receivers are registered once, here, with the application, with one filter per action,
		// all on the same receiver.
		this.mActivity.getApplicationContext().registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.mActivity.getApplicationContext().registerReceiver(mReceiver, filter);

		// Register for broadcasts when bonding changes
		filter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		this.mActivity.getApplicationContext().registerReceiver(mReceiver, filter);
	}
	public void invokeScan()
	{
		// Initialize the BluetoothHandler to perform bluetooth connections
		mBluetoothHandler = new BluetoothHandler(mHandler);

		mConnected = false;

		// paired devices?
		searchBondedPulseWatchDevice();
		if (mDevice != null)
		{
			doConnect();
		} else
		{
			// (Re)start discovery of nearby devices
			if (mBluetoothAdapter.isDiscovering())
			{
				mBluetoothAdapter.cancelDiscovery();
			}
			mBluetoothAdapter.startDiscovery();
		}
	}

	private void searchBondedPulseWatchDevice()
	{
		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		// If there are paired devices
		if (pairedDevices.size() > 0)
		{
			// Loop through paired devices
			for (BluetoothDevice device : pairedDevices)
			{
				for (int i = 0; i < DEVICE_NAMES.length; i++){
					// is a bonded heart rate device?
					if (device.getName() != null && device.getName().contains(DEVICE_NAMES[i]))
					{
						// store it...
						mDevice = device;
						return;
					}
				}
			}
		}
	}

	private void doConnect()
	{
		// Discovery is cancelled before connecting because it slows Bluetooth connections.
		if (mBluetoothAdapter.isDiscovering())
		{
			mBluetoothAdapter.cancelDiscovery();
		}

		if (mDevice == null)
		{
			Log.e(TAG, mActivity.getString(R.string.none_found));
			forwardMessage(MESSAGE_STATUS, mActivity.getString(R.string.none_found));
		} else if (mBluetoothHandler != null)
		{
			// Before invokeScan (a discovery started elsewhere) the device is only kept for it.
			forwardMessage(MESSAGE_STATUS, mDevice.getName() + " " + mActivity.getString(R.string.connect_in_progress));
			// forward the connection request
			mBluetoothHandler.connect(mDevice);
		}
	}

	/**
	 * Only valid after invokeScan has created mBluetoothHandler.
	 */
	public void disconnect()
	{
		mBluetoothHandler.stop();
	}

	public BluetoothDevice getBluetoothDevice()
	{
		return mDevice;
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public void addHandler(Handler handler)
	{
		// Duplicates are ignored so that each handler gets every message once.
		if(!this.mHandlerList.contains(handler))
			this.mHandlerList.add(handler);
	}
	
	public void removeHandler(Handler handler)
	{
		this.mHandlerList.remove(handler);
	}
	
	private void forwardMessage(int what, int arg1, int arg2, Object obj)
	{
		for(Handler handler : this.mHandlerList)
		{
			// Each handler gets its own Message, since one Message can only be sent once.
			handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
		}
	}
	
	/**
	 * Both arg1 and arg2 are 0 for status and progress messages.
	 */
	private void forwardMessage(int what, Object obj)
	{
		this.forwardMessage(what, 0, 0, obj);
	}
}
