/*
 * Frames and decodes Polar packets: readPacket skips bytes until a 0xfe start byte, checks a
 * length byte against its complement and returns the rest of the frame, and parsePacket reads
 * heart rate, battery level and RR from it. The parser counts consecutive packets lacking status
 * bit 0x10 across calls, so results depend on the order packets are parsed.
 */
package com.dradatro.android.heartrate.parser;

import com.dradatro.android.heartrate.data.PolarHeartRateData;
import com.dradatro.android.heartrate.data.RawHeartRateData;

import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * Parser for Polar devices
 */
public class PolarHeartRateDataParser implements HeartRateDataParser {

	/**
	 * Consecutive packets whose status byte lacks bit 0x10; any packet that has the bit resets it
	 * to 0.
	 */
	private int badctr = 0;
	
	
	@Override
	public byte[] readPacket(InputStream inputStream) throws IOException {
		int ilen, ilen_compl;
		if (inputStream == null)
			return null;
		for (int b = inputStream.read(); b != 0xfe; b = inputStream.read())
			if (b == -1) throw new java.io.EOFException();
		ilen = inputStream.read();
		ilen_compl = inputStream.read();
		// accept only lengths 8..16 whose complement byte matches
		if (ilen <= 7 || ilen >= 17 || ilen_compl != 0xff - ilen)
			return null;
		
		// ilen minus the three header bytes already consumed is read; ilen 8 gives a 5-byte
		// packet, just enough for indexes 1 to 4 used by parsePacket.
		byte[] packet = new byte[ilen-3];
		int byteCount = 0;
		byteCount = inputStream.read(packet, 0, ilen-3);
		// A single read may return fewer bytes than asked; a short read drops the frame.
		if (byteCount != ilen-3)
			return null;
		
		return packet;
	}

	@Override
	public RawHeartRateData parsePacket(byte[] packet) throws IOException {
		PolarHeartRateData data = new PolarHeartRateData();
		
		int stabin = packet[1] & 0xff;
		int hrbin = packet[2] & 0xff;
		data.setHeartRate(hrbin);
		
		if ((stabin & 0x10) == 0) {
			badctr++;
		}
		else {
			badctr = 0;
		}
		
		// From the fifth bit-missing packet in a row on, heart rate is forced to 0 and battery and
		// RR keep their zero defaults.
		if (badctr > 4) {
			data.setHeartRate(0);
		}
		else {
			if ((stabin & 0x60) == 0)
				data.setBatteryStatus(RawHeartRateData.BATTERY_DEAD);
			if ((stabin & 0x60) == 0x60)
				data.setBatteryStatus(RawHeartRateData.BATTERY_FULL);
			if ((stabin & 0x60) == 0x40)
				data.setBatteryStatus(RawHeartRateData.BATTERY_NORMAL);
			if ((stabin & 0x60) == 0x20)
				data.setBatteryStatus(RawHeartRateData.BATTERY_WEAK);
			
			int rr1H, rr1L, rr;
			rr1H = packet[3] & 0xff;
			rr1L = packet[4] & 0xff;
			// RR is high byte first: 0x03 and 0x20 give 3*256+32 = 800.
			rr = 256 * rr1H + rr1L;
			data.setRR(rr);
		}
		return data;
	}
}
