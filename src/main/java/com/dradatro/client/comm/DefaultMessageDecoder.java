package com.dradatro.client.comm;

import com.dradatro.server.comm.messages.MessageHeader;
import com.dradatro.util.comm.ByteWrapper;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes incoming messages
 *
 */
public class DefaultMessageDecoder {
    public static final int PROTOCOL_VERSION = 1;

    /**
     * Decodes the given message header
     * @param instream the inputstream with the data
     * @param header the header to fill with the decoded values
     * @return the header
     * @throws IOException if reading from the stream fails
     */
    public MessageHeader readAndDecodeMessageHeader(InputStream instream, MessageHeader header) throws IOException {
        // Fields are read in this order: two bytes station id, one flag byte whose bit 0 means
        // more messages follow, one byte message id, two bytes message length.
        long tmp = ByteWrapper.getUnsignedIntFromStream(instream, 2);
        header.setStationId((int) tmp);
        // At end of stream read() returns -1, and the bit test then sets moreMessages.
        tmp = instream.read();
        header.setMoreMessages((tmp & 1) == 1 ? true : false);
        tmp = instream.read();
        header.setMessageId((int) tmp);
        tmp = ByteWrapper.getUnsignedIntFromStream(instream, 2);
        header.setMessageLength((int) tmp);
        return header;
    }
}
