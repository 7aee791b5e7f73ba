/*
 * Builds each outgoing request in the inherited txBuffer and records its size in txBufferLength.
 * encodeMessage writes a fixed byte prefix, a block of device and app strings from GlobalSettings,
 * a flags byte, the message ID byte and a two-byte length. It then lets encodeMessagePayload pick
 * a per-ID encoder for the payload. Each encoder casts Object[] slots to fixed types, writes them
 * big-endian into a scratch DataOutputStream, copies the result into txBuffer at the given offset
 * and returns its byte count, or 0 after logging an IOException. Each call rewrites txBuffer from
 * index 0, so a message must be taken out before the next is encoded.
 */
package com.dradatro.client.comm;

import android.util.Log;

import com.dradatro.android.data.GpsData;
import com.dradatro.android.logic.GlobalSettings;
import com.dradatro.server.comm.messages.MessageCodes;
import com.dradatro.util.comm.ByteWrapper;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * This class encodes the messages for sending to the server
 *
 */
public class DradatroClientMessageEncoder extends DefaultMessageEncoder {

	/**
	 * Seven bytes are copied to the start of txBuffer on every call. Only the first three remain,
	 * because the device block, at least ten bytes long, is written from index 3 onward.
	 */
	public final static byte[] MESSAGE_HEADER = new byte[] {(byte) 0xAA, (byte) 0xAA, (byte) 0x84, 0, 0, 0, 0};
	
	/**
	 * Index 3 is where encodeMessage starts the device block; the ID and length indexes below are
	 * derived from it as 4 and 5.
	 */
	protected final static int MESSAGE_FLAGS_HEADER_INDEX = 3;

	protected final static int MESSAGE_ID_HEADER_INDEX = MESSAGE_FLAGS_HEADER_INDEX + 1;

	protected final static int MESSAGE_LENGTH_HEADER_INDEX = MESSAGE_ID_HEADER_INDEX + 1;

	/**
	 * Uses the decoder's class name, so this class's log records appear under that logger.
	 */
	private static final Logger logger = Logger.getLogger(DradatroClientMessageDecoder.class.getName());

	public DradatroClientMessageEncoder() {
		super();
	}
	
	/**
	 * Worked layout: with a 40-byte device block, the flags byte lands at 43, the ID at 44, the
	 * length at 45 and 46, and the payload starts at 47. A 16-byte start-session payload then
	 * gives a txBufferLength of 63. Only the low eight bits of messageFlags and messageId are
	 * kept.
	 */
	public void encodeMessage(int messageId, final Object[] payload, int messageFlags) {
		System.arraycopy(MESSAGE_HEADER, 0, txBuffer, 0, MESSAGE_HEADER.length);
		int offset = MESSAGE_FLAGS_HEADER_INDEX;
		
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// writeUTF puts a two-byte length before each string's modified UTF-8 bytes, so the
			// block's size depends on the GlobalSettings values; offset then advances by exactly
			// that size.
			dos.writeUTF(GlobalSettings.deviceVendor);
			dos.writeUTF(GlobalSettings.deviceName);
			dos.writeUTF(GlobalSettings.deviceFirmware);
			dos.writeUTF(GlobalSettings.appKey);
			dos.writeUTF(GlobalSettings.appVersion);
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			offset += data.length;
			
			dos.close();
			baos.close();
		} catch (IOException e) {
			Log.e("dradatro", e.toString());
		}
		
		txBuffer[offset++] = (byte) messageFlags;
		txBuffer[offset++] = (byte) messageId;
		
		// The payload follows the two length bytes
		int messageContentOffset = offset + 2;
		int msgLength = encodeMessagePayload(messageId, payload, messageContentOffset);
		
		// The length bytes are written only for a positive payload length. An unknown ID or a
		// failed encoding returns 0, which leaves those two bytes as they already were in txBuffer
		// and sends no payload.
		if (msgLength > 0) {
			byte[] data = ByteWrapper.getBytesFromUnsignedInt(msgLength, 2);
			System.arraycopy(data, 0, txBuffer, offset, 2);
		}
		
		// Covers the prefix, device block, flags, ID, length and payload, even when msgLength is
		// 0.
		txBufferLength = messageContentOffset + msgLength;
	}
	
	/**
	 * Returns the number of payload bytes written at offset, or 0 for an ID with no case here. It
	 * is protected, and encodeMessage calls it on the instance, so a subclass can override it.
	 */
	protected int encodeMessagePayload(final int messageId, final Object[] payload, final int offset) {
		int msgLength = 0;
		
		switch (messageId) {
		case MessageCodes.GPS_DATA:
			msgLength = encodeGpsDataMessage(payload, offset);
			break;
		case MessageCodes.BULK_GPS_DATA:
			msgLength = encodeBulkGpsDataMessage(payload, offset);
			break;
		case MessageCodes.VALIDATE_USER_REQUEST:
			msgLength = encodeValidateUserRequest(payload, offset);
			break;
		case MessageCodes.VALIDATE_FACEBOOK_USER_REQUEST:
			msgLength = encodeValidateFacebookUserRequest(payload, offset);
			break;
		case MessageCodes.REGISTER_USER_REQUEST:
			msgLength = encodeRegisterUserRequest(payload, offset);
			break;
		case MessageCodes.START_SESSION_REQUEST:
			msgLength = encodeStartSessionRequest(payload, offset);
			break;
		case MessageCodes.END_SESSION_REQUEST:
			msgLength = encodeEndSessionRequest(payload, offset);
			break;
		case MessageCodes.DELETE_SESSION_REQUEST:
			msgLength = encodeDeleteSessionRequest(payload, offset);
			break;
		case MessageCodes.CREATE_MANUAL_SESSION_REQUEST:
			msgLength = encodeCreateManualSessionRequest(payload, offset);
			break;
		case MessageCodes.USER_DATA_CHANGED_RESPONSE:
			msgLength = encodeUserDataChangedResponseMessage(payload, offset);
			break;
		default:
			break;
		}
		
		return msgLength;
	}
	
	/**
	 * Writes two length-prefixed strings from slots 0 and 1. A non-String slot throws
	 * ClassCastException, which this method does not catch.
	 */
	private int encodeValidateUserRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeUTF((String) payload[0]);
			dos.writeUTF((String) payload[1]);
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode validate user request: " + ioe.getMessage());
			return 0;
		}
	}
	
	private int encodeValidateFacebookUserRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeUTF((String) payload[0]);
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode validate facebook user request: " + ioe.getMessage());
			return 0;
		}
	}
	
	/**
	 * Fixed order: four strings, two floats, one byte from slot 6 (only its low eight bits), the
	 * Date in slot 7 as epoch milliseconds, then a final string.
	 */
	private int encodeRegisterUserRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeUTF((String) payload[0]);
			dos.writeUTF((String) payload[1]);
			dos.writeUTF((String) payload[2]);
			dos.writeUTF((String) payload[3]);
			dos.writeFloat(((Float) payload[4]).floatValue());
			dos.writeFloat(((Float) payload[5]).floatValue());
			dos.write(((Integer) payload[6]).intValue());
			
			Date date = (Date) payload[7];
			dos.writeLong(date.getTime());
			
			dos.writeUTF((String) payload[8]);
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode register user request: " + ioe.getMessage());
			return 0;
		}
	}
	
	/**
	 * Slot 0 is an Integer widened to an 8-byte long, slot 1 a 4-byte int and slot 2 one GpsData,
	 * giving 8 + 4 + 38 = 50 bytes.
	 */
	private int encodeGpsDataMessage(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeLong(((Integer) payload[0]).intValue());
			dos.writeInt((Integer) payload[1]);
			
			encodeSingleGpsData(dos, (GpsData) payload[2]);
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode gps data message: " + ioe.getMessage());
			return 0;
		}
	}
	
	/**
	 * Writes 38 bytes per point: four 4-byte floats, three 2-byte shorts, two 4-byte ints and the
	 * 8-byte timestamp. The single and bulk encoders both call this, so points share one layout.
	 */
	private void encodeSingleGpsData(DataOutputStream dos, GpsData gpsData) throws IOException {
		dos.writeFloat(gpsData.getLongitude());	// longitude
		dos.writeFloat(gpsData.getLatitude()); // latitude
		
		dos.writeFloat(gpsData.getAltitude()); // altitude
		dos.writeShort(gpsData.getAccuracy());	// accuracy
		
		dos.writeFloat(gpsData.getSpeed());	// speed
		
		dos.writeInt(gpsData.getRunTime());
		dos.writeInt(gpsData.getDistance());
		dos.writeShort(gpsData.getElevationGain());
		dos.writeShort(gpsData.getElevationLoss());
		
		dos.writeLong(gpsData.getTimestamp());
	}
	
	private int encodeBulkGpsDataMessage(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeLong(((Integer) payload[0]).intValue());
			dos.writeInt((Integer) payload[1]);
			
			@SuppressWarnings("unchecked")
			Vector<GpsData> gpsDataVector = (Vector<GpsData>) payload[2];
			
			// The point count goes out as a two-byte short, so only its low 16 bits are sent. Ten
			// points give 8 + 4 + 2 + 10 × 38 = 394 bytes.
			dos.writeShort(gpsDataVector.size());
			
			for (GpsData gpsData : gpsDataVector) {
				encodeSingleGpsData(dos, gpsData);
			}
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode bulk gps data message: " + ioe.getMessage());
			return 0;
		}
	}
	
	/**
	 * Writes two Long slots as 8-byte longs, 16 bytes in all. The slots must hold Long, not
	 * Integer, or the cast fails.
	 */
	private int encodeStartSessionRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeLong(((Long) payload[0]).longValue());
			dos.writeLong(((Long) payload[1]).longValue());
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode start session request: " + ioe.getMessage());
			return 0;
		}
	}
	
	/**
	 * Slot types differ: slot 0 is an Integer widened to 8 bytes, slot 1 a Long, slot 2 an Integer
	 * cut to one byte, slot 3 an Integer widened to 8 bytes and slot 4 a Float, 29 bytes in all.
	 */
	private int encodeEndSessionRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeLong(((Integer) payload[0]).intValue());
			dos.writeLong(((Long) payload[1]).longValue());
			
			dos.write(((Integer) payload[2]).intValue());
			dos.writeLong(((Integer) payload[3]).longValue());

			dos.writeFloat(((Float) payload[4]).floatValue());
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode end session request: " + ioe.getMessage());
			return 0;
		}
	}
	
	private int encodeCreateTrackRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeUTF((String) payload[0]);
			dos.writeUTF((String) payload[1]);
			dos.writeLong(((Integer) payload[2]).intValue());
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode create track request: " + ioe.getMessage());
			return 0;
		}
	}
	
	private int encodeAddSessionToTrackRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			dos.writeLong(((Integer) payload[0]).intValue());
			dos.writeLong(((Integer) payload[1]).intValue());
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode add session to track request: " + ioe.getMessage());
			return 0;
		}
	}
	
	private int encodeDeleteSessionRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			
			// The Integer session ID is widened to an 8-byte long.
			dos.writeLong(((Integer) payload[0]).intValue());
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);
			
			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.severe("Could not encode delete session request: " + ioe.getMessage());
			return 0;
		}
	}
	
	/**
	 * Uses the same layout the decoder reads: a boolean, then, when payload has more than one
	 * element, two strings, two floats, a gender byte, a Date as epoch milliseconds and a final
	 * string. A one-element payload yields a single byte.
	 */
	private int encodeUserDataChangedResponseMessage(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			boolean dataChanged = ((Boolean) payload[0]).booleanValue();
			dos.writeBoolean(dataChanged);

			if (payload.length > 1) {
				dos.writeUTF((String) payload[1]);
				dos.writeUTF((String) payload[2]);
				dos.writeFloat(((Float) payload[3]).floatValue());
				dos.writeFloat(((Float) payload[4]).floatValue());
				dos.write(((Integer) payload[5]).intValue()); // gender

				Date date = (Date) payload[6];

				dos.writeLong(date.getTime());
				dos.writeUTF((String) payload[7]);
			}
			
			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);

			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.warning("Could not encode user data changed response message: " + ioe.getMessage());
			return 0;
		}
	}
	
	/**
	 * Writes a Long, one byte from an Integer, a Long, then three ints: 8 + 1 + 8 + 12 = 29 bytes.
	 */
	private int encodeCreateManualSessionRequest(final Object[] payload, final int offset) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);

			dos.writeLong(((Long) payload[0]).longValue());
			dos.write(((Integer) payload[1]).intValue());
			dos.writeLong(((Long) payload[2]).longValue());
			dos.writeInt((Integer) payload[3]);
			dos.writeInt((Integer) payload[4]);
			dos.writeInt((Integer) payload[5]);

			byte[] data = baos.toByteArray();
			System.arraycopy(data, 0, txBuffer, offset, data.length);

			dos.close();
			baos.close();
			
			return data.length;
		} catch (IOException ioe) {
			logger.warning("Could not encode create manual session request message: " + ioe.getMessage());
			return 0;
		}
	}

	/**
	 * Reports the decoder's PROTOCOL_VERSION, so both directions use the same value.
	 */
	@Override
	public int getProtocolVersion() {
		return DradatroClientMessageDecoder.PROTOCOL_VERSION;
	}
	
}
