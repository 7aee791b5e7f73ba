package com.dradatro.client.comm;

/**
 * Encodes messages for communication with the server
 *
 */
public class DefaultMessageEncoder {
    protected byte[] txBuffer;
    protected int txBufferLength;

    /**
     * 128 * 1024 = 131072 bytes, allocated once for each encoder.
     */
    protected static final int TX_BUFFER_SIZE = 128 * 1024;

    /**
     * Bean Constructor, allocates the buffer.
     */
    public DefaultMessageEncoder() {
        super();
        //allocate the buffer
        txBuffer = new byte[TX_BUFFER_SIZE];
    }

    /**
     * Returns the buffer with the encoded message
     * @return the buffer
     */
    public byte[] getMessageBuffer() {
        // Returns the whole buffer; only the first getMessageLength() bytes hold the message.
        return txBuffer;
    }

    /**
     * Returns the length of the message buffer
     * @return the length of the buffer
     */
    public int getMessageLength() {
        return txBufferLength;
    }

    /**
     * Returns the protocol version
     * (defaults to 1)
     * @return version of the protocol
     */
    public int getProtocolVersion() {
        // This is a literal 1, independent of DefaultMessageDecoder.PROTOCOL_VERSION.
        return 1;
    }
}
