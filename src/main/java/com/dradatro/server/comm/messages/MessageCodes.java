/*
 * Numeric message ids and frame constants shared by client and server. A frame opens with
 * FRAME_DELIMITER_BYTE1 and FRAME_DELIMITER_BYTE2, followed by a version byte, in the order the
 * socket client's readResponse reads them. Most reply codes are the request code with bit 0x80
 * set. For example, START_SESSION_REQUEST 0x42 is answered by START_SESSION_RESPONSE 0xC2, and
 * LOGOUT_USER_REQUEST 0x4A by 0xCA.
 */
package com.dradatro.server.comm.messages;

/**
 * The message codes for the client/server protocol.
 *
 * 
 */
public interface MessageCodes {
	
	public static final int FRAME_DELIMITER_BYTE1 = 0xAA;
	
	public static final int FRAME_DELIMITER_BYTE2 = 0xAA;
	
	public static final int PROTOCOL_VERSION = 1; 
			
	public static final int PING_REQUEST = 2;
	
	public static final int PING_RESPONSE = 0x82;
	
	public static final int ACK = 3;
	
	public static final int ACK_WITH_CONFIG = 4;
	
	public static final int NAK = 5;
		
	public static final int TIME_SYNC_REQUEST = 0x20;
	
	public static final int TIME_SYNC_RESPONSE = 0xA0;
	
	public static final int BULK_STATION_MEASUREMENT_MESSAGE = 0x10;
	
	public static final int GPS_DATA = 0x40;
	
	public static final int BULK_GPS_DATA = 0x41;
	
	public static final int START_SESSION_REQUEST = 0x42;
	
	public static final int START_SESSION_RESPONSE = 0xC2;
	
	public static final int END_SESSION_REQUEST = 0x43;
	
	public static final int CREATE_TRACK_REQUEST = 0x44;
	
	public static final int ADD_SESSION_TO_TRACK_REQUEST = 0x45;
	
	/**
	 * This code also answers BULK_GPS_DATA, as the client's chunked upload expects.
	 */
	public static final int GPS_DATA_RESPONSE = 0xC0;
	
	public static final int CREATE_TRACK_RESPONSE = 0xC4;
	
	public static final int STATUS_MESSAGE = 0x30;
	
	public static final int VALIDATE_USER_REQUEST = 0x46;
	
	public static final int VALIDATE_FACEBOOK_USER_REQUEST = 0x51;
	
	public static final int DELETE_SESSION_REQUEST = 0x48;

	public static final int VALIDATE_USER_RESPONSE = 0xC6;
	
	public static final int REGISTER_USER_REQUEST = 0x47;
	
	public static final int REGISTER_USER_RESPONSE = 0xC7;

	public static final int DELETE_SESSION_RESPONSE = 0xC8;


	public static final int USER_DATA_CHANGED_REQUEST = 0x50;
	
	public static final int USER_DATA_CHANGED_RESPONSE = 0xD0;
	
	public static final int CREATE_MANUAL_SESSION_REQUEST = 0x52;
	
	public static final int CREATE_MANUAL_SESSION_RESPONSE = 0xD2;
	
	/**
	 * No request code is paired with this one: 0x49 is not defined.
	 */
	public static final int NOTIFY_USER = 0xC9;
	
	public static final int LOGOUT_USER_REQUEST = 0x4A;
	
	public static final int LOGOUT_USER_RESPONSE = 0xCA; 
	
	/**
	 * Codes grouped as needing a logged-in user. Validate, register, logout, ping and time sync
	 * are not in the list, and USER_DATA_CHANGED_RESPONSE is.
	 */
	public static final int[] LOGIN_REQUIRED_MESSAGES = { GPS_DATA, BULK_GPS_DATA,
								START_SESSION_REQUEST, END_SESSION_REQUEST,
								CREATE_TRACK_REQUEST, ADD_SESSION_TO_TRACK_REQUEST,
								DELETE_SESSION_REQUEST, USER_DATA_CHANGED_REQUEST,
								USER_DATA_CHANGED_RESPONSE };

	
}
