/*
 * Turns server replies into Object arrays for the client. readAndDecodeMessageHeader first fills a
 * caller-supplied MessageHeader from the flag byte, message ID byte and two-byte length;
 * decodeMessage then picks a per-ID decoder for the content bytes. Each decoder wraps the bytes in
 * a DataInputStream and reads big-endian fields in a fixed order, boxing them into array slots
 * that callers index by position. A failed read, such as too few bytes for a long, is logged and
 * yields null, as does an unknown message ID. The protocol version constants are shared with the
 * encoder.
 */
package com.dradatro.client.comm;

import com.dradatro.server.comm.messages.MessageCodes;
import com.dradatro.server.comm.messages.MessageHeader;
import com.dradatro.util.ComputationUtil;
import com.dradatro.util.comm.ByteWrapper;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.logging.Logger;

/**
 * This class decodes the received messages
 *
 */
public class DradatroClientMessageDecoder {
	
	public static final int PROTOCOL_VERSION_ANDROID_1_0_0 = 131;
	public static final int PROTOCOL_VERSION_ANDROID_1_2_1 = 132;
	/**
	 * The version reported by getProtocolVersion here and by the encoder, currently the 1_2_1
	 * value 132.
	 */
	public static final int PROTOCOL_VERSION = PROTOCOL_VERSION_ANDROID_1_2_1;
	private static final Logger logger = Logger.getLogger(DradatroClientMessageDecoder.class.getName());
	
	/**
	 * Expects a header that has already been read. The array's length and element types depend on
	 * the message ID, and null means either an unrecognised ID or a decoding failure, so callers
	 * must check for null before indexing.
	 */
	public Object[] decodeMessage(final MessageHeader header, final byte[] content) {
		Object[] decodedData;
		
		switch (header.getMessageId()) {
		case MessageCodes.VALIDATE_USER_RESPONSE:
			decodedData = decodeValidateUserResponse(header, content);
			break;
		case MessageCodes.REGISTER_USER_RESPONSE:
			decodedData = decodeRegisterUserResponse(header, content);
			break;
		case MessageCodes.START_SESSION_RESPONSE:
			decodedData = decodeStartSessionResponse(header, content);
			break;
		case MessageCodes.GPS_DATA_RESPONSE:
			decodedData = decodeGpsDataResponse(header, content);
			break;
		case MessageCodes.CREATE_TRACK_RESPONSE:
			decodedData = decodeCreateTrackResponse(header, content);
			break;
		case MessageCodes.DELETE_SESSION_RESPONSE:
			decodedData = decodeDeleteSessionResponse(header, content);
			break;
		case MessageCodes.NOTIFY_USER:
			decodedData = decodeNotifyUser(header, content);
			break;
		case MessageCodes.LOGOUT_USER_RESPONSE:
			decodedData = decodeLogoutUserResponse(header, content);
			break;
		case MessageCodes.USER_DATA_CHANGED_RESPONSE:
			decodedData = decodeUserDataChangedResponse(header, content);
			break;
		case MessageCodes.CREATE_MANUAL_SESSION_RESPONSE:
			decodedData = decodeCreateManualSessionResponse(header, content);
			break;
		default:
			logger.warning("No decoding method available for message #" + header.getMessageId());
			decodedData = null;
			break;
		}
		
		return decodedData;
	}
	
	private Object[] decodeValidateUserResponse(final MessageHeader header, final byte[] content) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			// read() returns the unsigned byte as 0..255, or -1 without throwing when content is
			// empty.
			int statusCode = dis.read();
			
			Object[] decodedData;
			// The header length, not content.length, decides whether a user ID follows: a length
			// of 9 gives {status, userId}, and a length of 1 gives {status} only. If the length
			// exceeds 1 but content holds fewer than 9 bytes, readLong throws EOFException and
			// null is returned.
			if (header.getMessageLength() > 1) {
				long userId = dis.readLong();
				decodedData = new Object[] {statusCode, userId};
			} else {
				decodedData = new Object[] {statusCode};
			}		
			
			dis.close();
			bais.close();
			
			return decodedData;
		} catch (IOException ioe) {
			logger.severe("Could not decode validate user response: " + ioe.getMessage());
			return null;
		}
	}
	
	private Object[] decodeRegisterUserResponse(final MessageHeader header, final byte[] content) {
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			int statusCode = dis.read();
			
			Object[] decodedData;
			// Same layout as the validate reply: a status byte, then an 8-byte user ID only when
			// the header length exceeds 1.
			if (header.getMessageLength() > 1) {
				long userId = dis.readLong();
				decodedData = new Object[] {statusCode, userId};
			} else {
				decodedData = new Object[] {statusCode};
			}		
			
			dis.close();
			bais.close();
			
			return decodedData;
		} catch (IOException ioe) {
			logger.severe("Could not decode register user response: " + ioe.getMessage());
			return null;
		}
	}
	
	private Object[] decodeLogoutUserResponse(final MessageHeader header, final byte[] content) {
		Object[] decodedData;
		
		try {
			decodedData = new Object[1];
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			// An empty content array stores -1 here rather than failing.
			decodedData[0] = dis.read();
			
			dis.close();
			bais.close();
		} catch (IOException ioe) {
			logger.severe("Could not decode logout user response: " + ioe.getMessage());
			decodedData = null;
		}
		
		return decodedData;
	}
	
	private Object[] decodeStartSessionResponse(final MessageHeader header, final byte[] content) {
		Object[] decodedData;
		
		try {
			decodedData = new Object[1];
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			// Needs at least 8 bytes; fewer makes readLong throw EOFException, which turns the
			// result into null.
			decodedData[0] = dis.readLong();
			
			dis.close();
			bais.close();
		} catch (IOException ioe) {
			logger.severe("Could not decode start session response: " + ioe.getMessage());
			decodedData = null;
		}
		
		return decodedData;
	}
	
	private Object[] decodeGpsDataResponse(final MessageHeader header, final byte[] content) {
		Object[] decodedData;
		
		try {
			decodedData = new Object[2];
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			// The layout is a 4-byte int followed by one unsigned byte, so 5 bytes decode to two
			// Integers; with only 4 bytes the second slot becomes -1.
			decodedData[0] = dis.readInt();
			decodedData[1] = dis.read();
			
			dis.close();
			bais.close();
		} catch (IOException ioe) {
			logger.severe("Could not decode gps data response: " + ioe.getMessage());
			decodedData = null;
		}
		
		return decodedData;
	}
	
	private Object[] decodeCreateTrackResponse(final MessageHeader header, final byte[] content) {
		Object[] decodedData;
		
		try {
			decodedData = new Object[1];
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			decodedData[0] = dis.readLong();
			
			dis.close();
			bais.close();
		} catch (IOException ioe) {
			logger.severe("Could not decode create track response: " + ioe.getMessage());
			decodedData = null;
		}
		
		return decodedData;
	}
	
	private Object[] decodeDeleteSessionResponse(final MessageHeader header, final byte[] content) {
		Object[] decodedData;
		
		try {
			decodedData = new Object[1];
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			decodedData[0] = dis.read();
			
			dis.close();
			bais.close();
		} catch (IOException ioe) {
			logger.severe("Could not decode delete session response: " + ioe.getMessage());
			decodedData = null;
		}
		
		return decodedData;
	}
	
	private Object[] decodeNotifyUser(final MessageHeader header, final byte[] content) {
		Object[] decodedData;
		
		try {
			decodedData = new Object[1];
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			// readUTF expects a two-byte length prefix followed by that many bytes of modified
			// UTF-8, the form DataOutputStream.writeUTF produces.
			decodedData[0] = dis.readUTF();
			
			dis.close();
			bais.close();
		} catch (IOException ioe) {
			logger.severe("Could not decode notify user: " + ioe.getMessage());
			decodedData = null;
		}
		
		return decodedData;
	}
	
	private Object[] decodeUserDataChangedResponse(final MessageHeader header, final byte[] content) {
		try {
			Object[] decodedData;
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);
			
			boolean dataChanged = dis.readBoolean();
			
			// Here content.length decides, unlike the validate and register decoders, which use
			// the header length. More than one byte means seven further fields follow, in the
			// order the encoder's user-data method writes them.
			if (content.length > 1) {
				decodedData = new Object[8];
				
				decodedData[1] = dis.readUTF();
				decodedData[2] = dis.readUTF();
				decodedData[3] = dis.readFloat();
				decodedData[4] = dis.readFloat();
				// The raw byte goes through ComputationUtil.getGenderString, so slot 5 holds its
				// result rather than the number that was sent.
				decodedData[5] = ComputationUtil.getGenderString(dis.read()); // gender
				
				// The long is treated as milliseconds since the epoch.
				decodedData[6] = new Date(dis.readLong());
				decodedData[7] = dis.readUTF();
			} else {
				decodedData = new Object[1];
			}
			
			// Slot 0 is filled last because the array size had to be chosen first; both branches
			// put the flag here.
			decodedData[0] = Boolean.valueOf(dataChanged);
			
			dis.close();
			bais.close();
			
			return decodedData;
		} catch (IOException ioe) {
			logger.severe("Could not decode user data changed response: " + ioe.getMessage());
			return null;
		}
	}
	
	private Object[] decodeCreateManualSessionResponse(final MessageHeader header, final byte[] content) {
		Object[] decodedData;

		try {
			decodedData = new Object[1];
			ByteArrayInputStream bais = new ByteArrayInputStream(content);
			DataInputStream dis = new DataInputStream(bais);

			decodedData[0] = dis.readLong();

			dis.close();
			bais.close();
		} catch (IOException ioe) {
			logger.severe("Could not decode create manual session response: " + ioe.getMessage());
			decodedData = null;
		}

		return decodedData;
	}
	
	public int getProtocolVersion() {
		return PROTOCOL_VERSION;
	}
	
	/**
	 * Reads four bytes in order: flags, message ID, then a two-byte unsigned length via
	 * ByteWrapper. The passed header is filled and returned, so one instance can be reused. It
	 * must run before decodeMessage, whose decoders depend on the ID and length set here.
	 */
	public MessageHeader readAndDecodeMessageHeader(InputStream inputStream, MessageHeader messageHeader) throws IOException {
		int messageFlags = inputStream.read();
		// The more-messages flag is set only when masking the flags byte yields exactly 1.
		messageHeader.setMoreMessages((messageFlags & MessageHeader.MSG_FLAG_MORE_MESSAGES) == 1);
		messageHeader.setMessageId(inputStream.read());
		messageHeader.setMessageLength((int) ByteWrapper.getUnsignedIntFromStream(inputStream, 2));
		return messageHeader;
	}
	
}
