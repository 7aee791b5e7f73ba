/*
 * Frames and decodes Zephyr packets: readPacket skips to a 0x02 start byte, requires 0x26 next,
 * then reads a length byte, that many data bytes, a CRC byte checked with DradatroUtils.calcCRC
 * and a closing 0x03, returning null on any mismatch. parsePacket takes battery and heart rate
 * from data bytes 8 and 9 and RR from bytes 11 and 12.
 */
package com.dradatro.android.heartrate.parser;

import com.dradatro.android.heartrate.data.RawHeartRateData;
import com.dradatro.android.heartrate.data.ZephyrHeartRateData;
import com.dradatro.util.DradatroUtils;

import java.io.IOException;
import java.io.InputStream;

/**
 *
 * Parser for Zephyr devices
 */
public class ZephyrHeartRateDataParser implements HeartRateDataParser {

	@Override
	public byte[] readPacket(InputStream inputStream) throws IOException {
		if (inputStream == null)
			return null;
		for (int b = inputStream.read(); b != 0x02; b = inputStream.read())
			if (b == -1) throw new java.io.EOFException();
		if (inputStream.read() != 0x26)
			return null; 
		int dlc = inputStream.read(); //read data length counter;
		// End of stream gives -1 and fails the lower bound; lengths above 128 are also rejected.
		if (dlc < 0x0 || dlc > 0x80) { // "bad dlc": ignore
			return null;
		}
		byte[] packet = new byte[dlc];
		// One read call may return fewer than dlc bytes; such a short read drops the frame instead
		// of waiting for more.
		int byteCount = inputStream.read(packet);
		if (byteCount != dlc)
			return null;
		int crc = inputStream.read();
		if (crc != DradatroUtils.calcCRC(packet))
			return null;
		if (inputStream.read() != 0x03)
			return null;		
		return packet;
	}
	
	

	@Override
	public RawHeartRateData parsePacket(byte[] packet) throws IOException {
		ZephyrHeartRateData data = new ZephyrHeartRateData();
		
		// The battery byte is stored as received, not mapped to the BATTERY_* levels.
		data.setBatteryStatus(packet[8] & 0xff);
		data.setHeartRate(packet[9] & 0xff);
		
		int rr1L, rr1H, rr;
		rr1L = packet[11] & 0xff;
		rr1H = packet[12] & 0xff;
		// Low byte first here: 0x20 then 0x03 give 3*256+32 = 800.
		rr = 256*rr1H + rr1L;
		data.setRR(rr);
		
		return data;
	}
	
}
