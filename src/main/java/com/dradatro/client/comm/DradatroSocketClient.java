/*
 * Speaks a framed binary request/response protocol with the server over one TCP socket. connect
 * opens the socket and keeps both streams in fields, and every send method and readResponse then
 * use them, so connect must run first. Each send method packs its arguments into an Object[] in a
 * fixed order and passes it to sendMessage with a message code and the current messageFlags.
 * sendMessage encodes the message in the shared encoder and writes the bytes. readResponse parses
 * one frame from the input stream. Only the chunked bulk GPS upload waits for and reads a reply
 * itself; other replies are left for the caller to read.
 */
package com.dradatro.client.comm;

import com.dradatro.android.data.GpsData;
import com.dradatro.server.comm.messages.MessageCodes;
import com.dradatro.server.comm.messages.MessageHeader;
import com.dradatro.util.ComputationUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * DradatroSocketClient.java
 *
 * DradatroSocketClient is a simple message-oriented protocol client for the server.
 *
 * 
 */
public class DradatroSocketClient {

	/** The logger. */
	private static final Logger logger = Logger
			.getLogger(DradatroClientMessageDecoder.class.getName());

	/**
	 * Input side of the socket, set by connect; while it is null, readResponse throws
	 * NullPointerException.
	 */
	private InputStream is;

	/**
	 * Output side of the socket, set by connect and written by every send method through
	 * sendMessage.
	 */
	private OutputStream os;

	private Socket socket;

	/**
	 * A single encoder serves every send and holds the encoded frame and its length between
	 * encodeMessage and the write, which is why sendMessage locks on it.
	 */
	private DradatroClientMessageEncoder messageEncoder = new DradatroClientMessageEncoder();

	private DradatroClientMessageDecoder messageDecoder = new DradatroClientMessageDecoder();

	/** The message flags. */
	private int messageFlags;

	/**
	 * Reads a server response body from the input stream
	 *
	 * @return an Object[] array, element 0 is the message header object, the 2nd element is the array
	 *         of message elements (if available)
	 * @throws IOException
	 */
	public Object[] readResponse() throws IOException {
		// Stays null when the two delimiter bytes are not found or the payload arrives short, so
		// callers must treat null as no usable message.
		Object[] message = null;

		// A first byte other than the delimiter, including -1 at end of stream, returns null after
		// consuming only that byte, so repeated calls scan forward one byte at a time.
		int headerByte1 = is.read();

		if (headerByte1 == MessageCodes.FRAME_DELIMITER_BYTE1) {
			MessageHeader messageHeader = new MessageHeader();
			// The reception time is stamped as soon as the first delimiter byte arrives, before
			// the rest of the header is read.
			messageHeader.setRxTimestamp(System.currentTimeMillis());

			int headerByte2 = is.read();

			if (headerByte2 == MessageCodes.FRAME_DELIMITER_BYTE2) {
				// The version byte is stored as received and is not compared with
				// MessageCodes.PROTOCOL_VERSION here.
				int messageVersionId = is.read(); // version

				messageHeader.setVersionId(messageVersionId);

				// The decoder reads the remaining header fields from the stream into
				// messageHeader, and the length tested next is taken from the header after this
				// call.
				messageDecoder.readAndDecodeMessageHeader(is,
						messageHeader);
				if (messageHeader.getMessageLength() > 0) {
					byte[] messageData = new byte[messageHeader.getMessageLength()];

					int numBytesRead = 0;
					int totalBytesRead = 0;
					int numBytesToRead = messageHeader.getMessageLength();
					// InputStream.read may return fewer bytes than asked, so the loop keeps
					// reading at the growing offset. A 10-byte body arriving as 6 then 4 bytes is
					// read at offsets 0 then 6, while numBytesToRead goes 10, 4, 0.
					do {
						numBytesRead = is.read(messageData, totalBytesRead, numBytesToRead);
						totalBytesRead += numBytesRead;
						numBytesToRead -= numBytesRead;
					}
					while (numBytesToRead > 0 && numBytesRead != -1);

					// If the stream ends early the counts differ, so the body is dropped and null
					// is returned.
					if (totalBytesRead == messageHeader.getMessageLength()) {
						message = messageDecoder.decodeMessage(messageHeader, messageData);
						// The result has the shape {header, decoded elements}, and the bulk GPS
						// loop reads response[1] as an Object[] in this shape.
						message = new Object[] { messageHeader, message };
					}
				} else {
					logger.info("Received message without payload: " + messageHeader.getMessageId());
					// A header-only reply is a one-element array, so callers must check the length
					// before reading index 1.
					message = new Object[] { messageHeader };
				}

			}
		}
		return message;
	}

	/**
	 * Connect.
	 *
	 * @throws UnknownHostException the unknown host exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void connect() throws UnknownHostException, IOException {
		// Host and port are fixed here, and both streams are taken once and reused by every later
		// send and read.
		socket = new Socket("socket.server.example", 5143);
		os = socket.getOutputStream();
		is = socket.getInputStream();
	}

	/**
	 * Disconnect.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void disconnect() throws IOException {
		// Closes the output stream, then the input stream, then the socket. The null checks let
		// this run before connect. The fields keep the closed objects and are not cleared.
		if (os != null)
			os.close();
		if (is != null)
			is.close();
		if (socket != null)
			socket.close();
	}

	/**
	 * Send message.
	 *
	 * @param messageId the message id
	 * @param payload the message payload
	 * @param flags the message flags
	 * @param os the output stream to write to
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private void sendMessage(int messageId, Object[] payload, int flags,
			OutputStream os) throws IOException {
		// Encoding and writing happen under one lock, so a second thread's encodeMessage cannot
		// overwrite the buffer before the first frame is written.
		synchronized (messageEncoder) {
			messageEncoder.encodeMessage(messageId, payload, flags);
			logger.info("Sending message: 0x" + Integer.toHexString(messageId) + ", length=" + messageEncoder.getMessageLength());
			// Only the first getMessageLength bytes of the encoder's buffer form the frame, and
			// flush pushes them out at once.
			os.write(messageEncoder.getMessageBuffer(), 0, messageEncoder.getMessageLength());
			os.flush();
		}
	}

	/**
	 * Send validate user request.
	 *
	 * @param email the email address
	 * @param password the password
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendValidateUserRequest(String email, String password) throws IOException {
		// Element order is fixed per message code: the email goes first and the password second.
		Object[] payload = new Object[2];
		payload[0] = email;
		payload[1] = password;
		sendMessage(MessageCodes.VALIDATE_USER_REQUEST, payload, messageFlags, os);
	}

	/**
	 * Send validate facebook user request.
	 *
	 * @param sessionKey the session key
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendValidateFacebookUserRequest(String sessionKey) throws IOException {
		Object[] payload = new Object[1];
		payload[0] = sessionKey;
		sendMessage(MessageCodes.VALIDATE_FACEBOOK_USER_REQUEST, payload, messageFlags, os);
	}

	/**
	 * Send register user request.
	 *
	 * @param email the email address
	 * @param password the password
	 * @param firstName the first name
	 * @param lastName the last name
	 * @param height the height
	 * @param weight the weight
	 * @param gender the gender
	 * @param birthday the birthday
	 * @param countryCode the country code
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendRegisterUserRequest(String email, String password, String firstName, String lastName, float height, float weight, String gender, Date birthday, String countryCode) throws IOException {
		// The floats are autoboxed to Float, and ComputationUtil converts the gender string before
		// it is sent.
		Object[] payload = new Object[9];
		payload[0] = email;
		payload[1] = password;
		payload[2] = firstName;
		payload[3] = lastName;
		payload[4] = height;
		payload[5] = weight;
		payload[6] = ComputationUtil.getGenderFromString(gender);
		payload[7] = birthday;
		payload[8] = countryCode;
		sendMessage(MessageCodes.REGISTER_USER_REQUEST, payload, messageFlags, os);
	}

	/**
	 * Send gps data message.
	 *
	 * @param sessionId the local session id
	 * @param msgNum the message number
	 * @param gpsData the gps measurement data
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendGpsDataMessage(int sessionId, int msgNum, GpsData gpsData)
			throws IOException {
		// The ints are boxed explicitly, and the GpsData object itself becomes the third element.
		Object[] payload = new Object[3];
		payload[0] = Integer.valueOf(sessionId);
		payload[1] = Integer.valueOf(msgNum);
		payload[2] = gpsData;
		sendMessage(MessageCodes.GPS_DATA, payload, messageFlags, os);
	}

	/**
	 * Send bulk gps data message.
	 *
	 * @param sessionId the local session id
	 * @param msgNum the message number
	 * @param gpsData the gps measurement data
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendBulkGpsDataMessage(int sessionId, int msgNum,
			Vector<GpsData> gpsData) throws IOException {
		// Same layout as GPS_DATA, except that element 2 is the whole Vector and the code is
		// BULK_GPS_DATA.
		Object[] payload = new Object[3];
		payload[0] = Integer.valueOf(sessionId);
		payload[1] = Integer.valueOf(msgNum);
		payload[2] = gpsData;
		sendMessage(MessageCodes.BULK_GPS_DATA, payload, messageFlags,
				os);
	}

	/**
	 * Send bulk gps data message.
	 *
	 * @param sessionId the local session id
	 * @param gpsData the gps measurement data collection to be transmitted
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendBulkGpsDataMessage(int sessionId,
			Vector<GpsData> gpsData) throws IOException {
		// Chunks are counted from 1, so the first frame carries msgNum 1.
		int msgNum = 0;

		// One vector is reused for every chunk and emptied after each send. Its capacity matches
		// the 1000-point chunk limit.
		Vector<GpsData> gpsDataVector = new Vector<GpsData>(1000);
		Iterator<GpsData> itGpsData = gpsData.iterator();

		// The do-while always sends at least one frame, so an empty input goes out as chunk 1 with
		// no points. For example, 2500 points go out as chunks 1, 2 and 3 holding 1000, 1000 and
		// 500 points.
		do {
			msgNum++;
			int cnt = 0;
			while (itGpsData.hasNext() && cnt < 1000) {
				gpsDataVector.add(itGpsData.next());
				cnt++;
			}
			sendBulkGpsDataMessage(sessionId, msgNum, gpsDataVector);
			// The method blocks for a reply after each chunk before sending the next, so no other
			// code should read the stream meanwhile.
			Object[] response = readResponse();
			// no readable reply (null) is passed over like a reply of another id
			MessageHeader messageHeader = response != null ? (MessageHeader) response[0] : null;
			// A BULK_GPS_DATA chunk is answered with GPS_DATA_RESPONSE. Element 0 should match the
			// chunk number, and element 1 is the status.
			if (messageHeader != null && messageHeader.getMessageId() == MessageCodes.GPS_DATA_RESPONSE) {
				Object[] elements = (Object[]) response[1];
				int msgNumRx = ((Integer) elements[0]).intValue();
				// This check runs only when assertions are enabled.
				assert (msgNumRx == msgNum);
				int status = ((Integer) elements[1]).intValue();
				// Status 1, the same value as MessageStatusCodes.ACK, is logged. Any other status
				// is passed over, and the next chunk is still sent.
				if (status == 1)
					logger.info("Bulk GPS data packet #" + msgNum + " transmitted successfully...");
			}
			// The vector is cleared only after sendMessage has encoded and written it, because the
			// payload refers to this same vector.
			gpsDataVector.removeAllElements();
		}
		while (itGpsData.hasNext());
	}

	/**
	 * Send start session request.
	 *
	 * @param startTimestamp the session start timestamp
	 * @param sessionId the local session id
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendStartSessionRequest(long startTimestamp, long sessionId) throws IOException {
		// Both values go out as Long. sessionId is a long here but an int in the end-session and
		// delete-session requests.
		Object[] payload = new Object[2];
		payload[0] = Long.valueOf(startTimestamp);
		payload[1] = Long.valueOf(sessionId);
		sendMessage(MessageCodes.START_SESSION_REQUEST, payload, messageFlags, os);
	}

	/**
	 * The boxed arguments are stored as given, so a null activity type, diagram id or maximum
	 * speed reaches the encoder as null.
	 */
	public void sendEndSessionRequest(int sessionId, long endTimestamp, Integer activityTypeId, Integer perfDiagrId, Float speedMax)
			throws IOException {
		Object[] payload = new Object[5];
		payload[0] = Integer.valueOf(sessionId);
		payload[1] = Long.valueOf(endTimestamp);
		payload[2] = activityTypeId;
		payload[3] = perfDiagrId;
		payload[4] = speedMax;
		sendMessage(MessageCodes.END_SESSION_REQUEST, payload, messageFlags, os);
	}

	/**
	 * Sends only the session id, boxed as an Integer. No reply is read here.
	 */
	public void sendDeleteSessionRequest(int sessionId) throws IOException {
		Object[] payload = new Object[1];
		payload[0] = Integer.valueOf(sessionId);
		sendMessage(MessageCodes.DELETE_SESSION_REQUEST, payload, messageFlags, os);
	}

	/**
	 * Send user data changed response.
	 *
	 * @param userdataChanged the flag indicating whether user data has changed or not
	 * @param firstName the user's first name
	 * @param lastName the user's last name
	 * @param height the user's body height in centimeters
	 * @param weight the user's weight in kg
	 * @param gender the user's gender ('m', 'f')
	 * @param birthday the user's birthday
	 * @param countryCode the user's country code
	 */
	public void sendUserDataChangedResponseMessage(boolean userdataChanged,
			String firstName, String lastName, float height, float weight, String gender,
			Date birthday, String countryCode)
			throws IOException {

		// Uses the register payload's field order without email and password, led by the changed
		// flag at index 0.
		Object[] payload = new Object[8];
		payload[0] = Boolean.valueOf(userdataChanged);
		payload[1] = firstName;
		payload[2] = lastName;
		payload[3] = height;
		payload[4] = weight;
		payload[5] = ComputationUtil.getGenderFromString(gender);
		payload[6] = birthday;
		payload[7] = countryCode;

		sendMessage(MessageCodes.USER_DATA_CHANGED_RESPONSE, payload, messageFlags,
				os);
	}

	/**
	 * The encoder receives Long for the old session id and start time, and Integer through
	 * autoboxing for the activity type, duration, distance and calories.
	 */
	public void sendCreateManualSessionRequest(long oldSessionId, int activityTypeId, long startTime, int duration,
			int distance, int calories) throws IOException {

		Object[] payload = new Object[6];
		payload[0] = Long.valueOf(oldSessionId);
		payload[1] = activityTypeId;
		payload[2] = Long.valueOf(startTime);
		payload[3] = duration;
		payload[4] = distance;
		payload[5] = calories;

		sendMessage(MessageCodes.CREATE_MANUAL_SESSION_REQUEST, payload, messageFlags,
				os);
	}

	/**
	 * Send logout user request.
	 *
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public void sendLogoutUserRequest() throws IOException {
		// Passes a null payload rather than an empty array.
		sendMessage(MessageCodes.LOGOUT_USER_REQUEST, null, messageFlags, os);
	}

	/**
	 * Get the message flags.
	 *
	 * @return the message flags
	 */
	public int getMessageFlags() {
		return messageFlags;
	}

	/**
	 * Sets the message flags.
	 *
	 * @param messageFlags the new message flags
	 */
	public void setMessageFlags(int messageFlags) {
		// Applies to every message sent afterwards. The default is 0.
		this.messageFlags = messageFlags;
	}

}
