/*
 * Mutable holder for the fields of a protocol message header: station, version, id, payload
 * length, send and receive times, and a more-messages flag. The socket client fills one header
 * field by field while parsing a frame and returns it as element 0 of its result. setMessageHeader
 * copies another header's fields into this one. toString prints a pipe-separated summary for
 * logging.
 */
package com.dradatro.server.comm.messages;

/**
 * Represents the header part of all messages exchanged between client and server.
 *
 * 
 */
public class MessageHeader {

	/** The message flag for more messages. */
	public static final int MSG_FLAG_MORE_MESSAGES = 0x01;
	
	/** Station id. */
	protected int stationId;
	
	/** Message version id. */
	protected int versionId;
	
	/** Message id. */
	protected int messageId;
	
	/** The message length field.*/
	protected int messageLength;
		
	/** The transmission timestamp from sender. */
	protected long txTimestamp;
	
	/** The reception timestamp from receiver. */
	protected long rxTimestamp;
	
	/** The flag indicating whether more messages are to be transmitted. */
	protected boolean moreMessages;
	
	/**
	 * Default constructor.
	 */
	public MessageHeader() {
	}
	
	/**
	 * Initializing constructor.
	 *
	 * @param stationId the station id
	 * @param versionId the version id
	 * @param messageId the message id
	 * @param messageLength the message length
	 * @param txTimestamp the tx timestamp
	 * @param rxTimestamp the rx timestamp
	 * @param moreMessages the flag for more messages
	 */
	public MessageHeader(int stationId, int versionId, int messageId, int messageLength,
			long txTimestamp, long rxTimestamp, boolean moreMessages) {
		// Sets every field at once and checks none of the values.
		this.stationId = stationId;
		this.versionId = versionId;
		this.messageId = messageId;
		this.messageLength = messageLength;
		this.txTimestamp = txTimestamp;
		this.rxTimestamp = rxTimestamp;
		this.moreMessages = moreMessages;
	}
	
	/**
	 * Gets the station id.
	 *
	 * @return the station id
	 */
	public int getStationId() {
		return stationId;
	}
	
	/**
	 * Sets the station id.
	 *
	 * @param stationId the new station id
	 */
	public void setStationId(int stationId) {
		this.stationId = stationId;
	}
	
	/**
	 * Gets the message version id.
	 *
	 * @return the version id
	 */
	public int getVersionId() {
		return versionId;
	}
	
	/**
	 * Sets the message version id.
	 *
	 * @param versionId the new version id
	 */
	public void setVersionId(int versionId) {
		this.versionId = versionId;
	}
	
	/**
	 * Gets the message id.
	 *
	 * @return the message id
	 */
	public int getMessageId() {
		return messageId;
	}
	
	/**
	 * Sets the message id.
	 *
	 * @param messageId the new message id
	 */
	public void setMessageId(int messageId) {
		this.messageId = messageId;
	}
	
	/**
	 * Gets the message length.
	 *
	 * @return the message length
	 */
	public int getMessageLength() {
		// readResponse allocates a byte array of exactly this size, and a value of 0 or less is
		// treated as no payload.
		return messageLength;
	}
	
	/**
	 * Sets the message length.
	 *
	 * @param messageLength the new message length
	 */
	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}

	/**
	 * Gets the tx timestamp.
	 *
	 * @return the tx timestamp
	 */
	public long getTxTimestamp() {
		return txTimestamp;
	}
	
	/**
	 * Sets the tx timestamp.
	 *
	 * @param txTimestamp the new tx timestamp
	 */
	public void setTxTimestamp(long txTimestamp) {
		this.txTimestamp = txTimestamp;
	}
	
	/**
	 * Gets the rx timestamp.
	 *
	 * @return the rx timestamp
	 */
	public long getRxTimestamp() {
		return rxTimestamp;
	}
	
	/**
	 * Sets the rx timestamp.
	 *
	 * @param rxTimestamp the new rx timestamp
	 */
	public void setRxTimestamp(long rxTimestamp) {
		// readResponse sets this from System.currentTimeMillis, so it holds milliseconds since the
		// epoch.
		this.rxTimestamp = rxTimestamp;
	}
	
	/**
	 * Checks if more messages are to be transmitted.
	 *
	 * @return true, if successful
	 */
	public boolean isMoreMessages() {
		// Returns the flag as it was set; nothing here derives it from MSG_FLAG_MORE_MESSAGES.
		return moreMessages;
	}
	
	/**
	 * Sets the flag indicating that more messages are to be transmitted.
	 *
	 * @param moreMessages the new more messages
	 */
	public void setMoreMessages(boolean moreMessages) {
		this.moreMessages = moreMessages;
	}
	
	/**
	 * Sets the message header.
	 *
	 * @param messageHeader the message header
	 */
	public void setMessageHeader(MessageHeader messageHeader) {
		// Copies all seven fields, so this header then matches the source field for field. A null
		// argument throws NullPointerException at the first getter.
		this.stationId = messageHeader.getStationId();
		this.versionId = messageHeader.getVersionId();
		this.messageId = messageHeader.getMessageId();
		this.messageLength = messageHeader.getMessageLength();
		this.txTimestamp = messageHeader.getTxTimestamp();
		this.rxTimestamp = messageHeader.getRxTimestamp();
		this.moreMessages = messageHeader.isMoreMessages();
	}
	
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		// The order is version, station, id, tx time, rx time, length, and moreMessages is left
		// out. Version 1, station 0, id 0xC0, length 5 and zero times print as |1|0|192|0|0|5|.
		sb.append('|').append(versionId).append('|').append(stationId)
			.append('|').append(messageId).append('|').append(txTimestamp)
			.append('|').append(rxTimestamp).append('|').append(messageLength)
			.append('|');
		return sb.toString();
	}
	
}
