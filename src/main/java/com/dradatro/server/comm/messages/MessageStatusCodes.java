/*
 * Status values carried inside server replies. The socket client's bulk GPS upload treats a status
 * of 1, which is ACK here, as success.
 */
package com.dradatro.server.comm.messages;

public interface MessageStatusCodes {
	
	public static final int ACK = 0x01;
	
	public static final int NAK = 0x02;
	
	public static final int GENERAL_ERROR = 0xFF;
	
	public static final int INVALID_USER_OR_PASSWORD = 0x02;
	
	public static final int SERVER_DOWN = 0x04;
	
	public static final int USER_EXISTS_ALREADY = 0x05;
	
	public static final int INVALID_SESSION_ID = 0x06;
	
	public static final int USER_NOT_LOGGED_IN = 0x07;
	
}
