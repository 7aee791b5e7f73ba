/*
 * Turns a paired heart rate belt into a stream of Handler messages. connect picks a parser from
 * the device name and starts one ConnectionThread. That thread opens the socket and then loops,
 * reading and parsing packets and posting each result. connect and stop are synchronized and share
 * the single mConnectionThread field, so at most one reader thread is referenced at a time. stop
 * only signals the thread; the thread itself closes the socket and posts MESSAGE_DISCONNECTED on
 * its way out.
 */
package com.dradatro.android.heartrate.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import com.dradatro.android.heartrate.data.RawHeartRateData;
import com.dradatro.android.heartrate.parser.HeartRateDataParser;
import com.dradatro.android.heartrate.parser.PolarHeartRateDataParser;
import com.dradatro.android.heartrate.parser.ZephyrHeartRateDataParser;
import com.dradatro.android.logic.HeartRateManager;
import com.dradatro.android.pro.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Connects to a heart rate belt over an RFCOMM (serial port) socket and reads its data stream on
 * a background thread. The results go to the given Handler with the message codes of
 * HeartRateManager:
 * MESSAGE_READ with a RawHeartRateData in obj for each packet,
 * MESSAGE_STATUS with a string resource id in obj once connected,
 * MESSAGE_TOAST with the text in obj when connecting fails or the connection is lost,
 * MESSAGE_PROGRESS_BAR with false in obj when connecting fails,
 * MESSAGE_DISCONNECTED when the connection ends for any reason.
 */
public class BluetoothHandler {

	private static final String TAG = "BluetoothHandler";

	/**
	 * Serial Port Profile, under which the belts offer their data stream.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Messages are posted from the reader thread, so the Handler decides on which thread they are
	 * handled.
	 */
	private final Handler mHandler;
	private ConnectionThread mConnectionThread;

	/**
	 * @param handler the Handler that receives the messages
	 */
	public BluetoothHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * Ends a running connection and connects to the given device. The parser is chosen by the
	 * device name: "Polar iWL" for Polar, "HXM" for Zephyr.
	 *
	 * @param device the heart rate belt
	 */
	public synchronized void connect(BluetoothDevice device) {
		// Stopping first makes sure an old reader thread is told to end before the field is
		// overwritten and its reference is lost.
		stop();

		HeartRateDataParser parser = null;
		// getName can give null, and that case falls through to the unsupported branch. Polar is
		// tested first, so a name containing both strings gets the Polar parser.
		String name = device.getName();
		if (name != null && name.contains(HeartRateManager.DEVICE_NAME_POLAR)) {
			parser = new PolarHeartRateDataParser();
		} else if (name != null && name.contains(HeartRateManager.DEVICE_NAME_ZEPHYR)) {
			parser = new ZephyrHeartRateDataParser();
		}
		if (parser == null) {
			mHandler.obtainMessage(HeartRateManager.MESSAGE_PROGRESS_BAR, false).sendToTarget();
			mHandler.obtainMessage(HeartRateManager.MESSAGE_TOAST, "Unsupported device: " + name).sendToTarget();
			// These are the same three messages as a failed connect in the thread, so the receiver
			// sees the same sequence in both cases.
			mHandler.obtainMessage(HeartRateManager.MESSAGE_DISCONNECTED).sendToTarget();
			return;
		}

		mConnectionThread = new ConnectionThread(device, parser);
		mConnectionThread.start();
	}

	/**
	 * Closes the connection. The reader thread then ends and posts MESSAGE_DISCONNECTED.
	 */
	public synchronized void stop() {
		if (mConnectionThread != null) {
			mConnectionThread.cancel();
			// Dropping the reference right away lets connect start a new thread at once; the old
			// one finishes on its own.
			mConnectionThread = null;
		}
	}

	/**
	 * Opens the socket, then reads and parses packets until the stream ends, fails or the
	 * connection is cancelled.
	 */
	private class ConnectionThread extends Thread {

		private final BluetoothDevice mDevice;
		private final HeartRateDataParser mParser;
		/**
		 * volatile because cancel runs on the caller's thread while run assigns and reads these
		 * fields on the reader thread.
		 */
		private volatile BluetoothSocket mSocket;
		private volatile boolean mCancelled = false;

		public ConnectionThread(BluetoothDevice device, HeartRateDataParser parser) {
			super("BluetoothHandler");
			this.mDevice = device;
			this.mParser = parser;
		}

		@Override
		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				// connect blocks until the connection is made or fails.
				mSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "Connecting failed: " + e.toString());
				closeSocket();
				// After a cancel the failure was caused by stop, so no error is shown, but
				// MESSAGE_DISCONNECTED is still posted.
				if (!mCancelled) {
					mHandler.obtainMessage(HeartRateManager.MESSAGE_PROGRESS_BAR, false).sendToTarget();
					mHandler.obtainMessage(HeartRateManager.MESSAGE_TOAST, "Unable to connect device").sendToTarget();
				}
				mHandler.obtainMessage(HeartRateManager.MESSAGE_DISCONNECTED).sendToTarget();
				return;
			}

			try {
				// A cancel during connect may have closed the socket before it was connected.
				if (mCancelled) {
					throw new IOException("cancelled");
				}
				mHandler.obtainMessage(HeartRateManager.MESSAGE_STATUS, R.string.settings_heart_rate_connected).sendToTarget();
				InputStream inputStream = mSocket.getInputStream();
				// The loop never ends by itself; it is left only through an IOException from the
				// parser or through the cancel flag.
				while (!mCancelled) {
					// A damaged packet gives null and is skipped; the end of the stream throws.
					byte[] packet = mParser.readPacket(inputStream);
					if (packet != null) {
						RawHeartRateData data = mParser.parsePacket(packet);
						mHandler.obtainMessage(HeartRateManager.MESSAGE_READ, data).sendToTarget();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "Connection ended: " + e.toString());
				if (!mCancelled) {
					mHandler.obtainMessage(HeartRateManager.MESSAGE_TOAST, "Device connection was lost").sendToTarget();
				}
			} finally {
				closeSocket();
			}
			mHandler.obtainMessage(HeartRateManager.MESSAGE_DISCONNECTED).sendToTarget();
		}

		/**
		 * Closing the socket makes a blocked connect or read throw, which ends the thread.
		 */
		public void cancel() {
			mCancelled = true;
			closeSocket();
		}

		private void closeSocket() {
			BluetoothSocket socket = mSocket;
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					Log.e(TAG, "Closing the socket failed: " + e.toString());
				}
			}
		}
	}
}
