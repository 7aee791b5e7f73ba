package com.dradatro.android.heartrate.parser;

import com.dradatro.android.heartrate.data.RawHeartRateData;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Classes that implement this interface can parse a subset of heart rate devices
 */
public interface HeartRateDataParser {

	/**
	 * Read a packet from the stream
	 * 
	 * @param inputStream data stream
	 * @throws IOException
	 * @return data packet
	 */
	public abstract byte[] readPacket(InputStream inputStream) throws IOException;
	
	/**
	 * Parse a packet into a {@link RawHeartRateData} object
	 * 
	 * @param packet data packet
	 * @return parsed data object
	 * @throws IOException
	 */
	public abstract RawHeartRateData parsePacket(byte[] packet) throws IOException;
}
