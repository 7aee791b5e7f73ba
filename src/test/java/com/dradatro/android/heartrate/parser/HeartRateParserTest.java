package com.dradatro.android.heartrate.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dradatro.android.heartrate.data.RawHeartRateData;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class HeartRateParserTest {

	private static ByteArrayInputStream bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return new ByteArrayInputStream(b);
	}

	@Test
	public void polarPacketGivesHeartRateBatteryAndRr() throws Exception {
		PolarHeartRateDataParser parser = new PolarHeartRateDataParser();
		// noise, then 0xfe, length 8, complement 0xf7, payload: seq, status (0x10 ok, 0x60 full), hr 72, rr 0x0320
		byte[] packet = parser.readPacket(bytes(0x00, 0x13, 0xfe, 8, 0xf7, 0x01, 0x70, 72, 0x03, 0x20));
		assertArrayEquals(new byte[] { 0x01, 0x70, 72, 0x03, 0x20 }, packet);
		RawHeartRateData data = parser.parsePacket(packet);
		assertEquals(72, data.getHeartRate());
		assertEquals(RawHeartRateData.BATTERY_FULL, data.getBatteryStatus());
		assertEquals(800, data.getRR());
	}

	@Test
	public void polarRejectsBadLengthOrComplementAndZeroesAfterFiveBadPackets() throws Exception {
		PolarHeartRateDataParser parser = new PolarHeartRateDataParser();
		assertNull(parser.readPacket(bytes(0xfe, 8, 0xf6, 1, 2, 3, 4, 5)));
		assertNull(parser.readPacket(bytes(0xfe, 7, 0xf8, 1, 2, 3, 4)));
		assertNull(parser.readPacket(bytes(0xfe, 8, 0xf7, 1, 2)));
		byte[] noContact = { 0x01, 0x40, 90, 0x03, 0x20 };
		for (int i = 0; i < 4; i++)
			assertEquals(90, parser.parsePacket(noContact).getHeartRate());
		RawHeartRateData fifth = parser.parsePacket(noContact);
		assertEquals(0, fifth.getHeartRate());
		assertEquals(0, fifth.getRR());
		assertEquals(66, parser.parsePacket(new byte[] { 0x01, 0x50, 66, 0x03, 0x20 }).getHeartRate());
	}

	@Test(expected = EOFException.class)
	public void polarEndsAtEndOfStream() throws Exception {
		new PolarHeartRateDataParser().readPacket(bytes(0x00, 0x01));
	}
}
