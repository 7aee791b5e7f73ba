/*
 * Feeds byte streams to the Polar and Zephyr heart-rate parsers. readPacket scans for a frame
 * start, checks the frame and returns its payload or null. parsePacket turns a payload into
 * RawHeartRateData. readPacket throws EOFException only when the stream ends before a start byte
 * is found. The Polar parser keeps state across parsePacket calls for packets without contact.
 * crc8 and zephyrFrame build valid Zephyr frames, which the tests then corrupt one byte at a time.
 */
package com.dradatro.android.heartrate.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.dradatro.android.heartrate.data.RawHeartRateData;

import java.io.ByteArrayInputStream;
import java.io.EOFException;

import org.junit.Test;

public class HeartRateParserTest {

	/**
	 * Taking ints lets bytes above 0x7f be written as plain literals; the cast keeps their low 8
	 * bits.
	 */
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
		// The length byte 8 counts the three header bytes plus the five-byte payload, and only the
		// payload is returned.
		assertArrayEquals(new byte[] { 0x01, 0x70, 72, 0x03, 0x20 }, packet);
		RawHeartRateData data = parser.parsePacket(packet);
		assertEquals(72, data.getHeartRate());
		// Status 0x70 has both the 0x10 and the 0x60 bits set, so contact is good and the battery
		// reads full.
		assertEquals(RawHeartRateData.BATTERY_FULL, data.getBatteryStatus());
		// The two RR bytes are read high byte first: 0x03 × 256 + 0x20 = 800.
		assertEquals(800, data.getRR());
	}

	@Test
	public void polarRejectsBadLengthOrComplementAndZeroesAfterFiveBadPackets() throws Exception {
		PolarHeartRateDataParser parser = new PolarHeartRateDataParser();
		// The complement 0xf6 does not match length 8, so the packet is refused.
		assertNull(parser.readPacket(bytes(0xfe, 8, 0xf6, 1, 2, 3, 4, 5)));
		// Length 7 is refused even though its complement 0xf8 matches.
		assertNull(parser.readPacket(bytes(0xfe, 7, 0xf8, 1, 2, 3, 4)));
		// A payload cut short by the end of the stream returns null rather than throwing.
		assertNull(parser.readPacket(bytes(0xfe, 8, 0xf7, 1, 2)));
		// Status 0x40 lacks the 0x10 bit.
		byte[] noContact = { 0x01, 0x40, 90, 0x03, 0x20 };
		for (int i = 0; i < 4; i++)
			assertEquals(90, parser.parsePacket(noContact).getHeartRate());
		// The fifth packet in a row without the 0x10 bit reports 0 for both heart rate and RR.
		RawHeartRateData fifth = parser.parsePacket(noContact);
		assertEquals(0, fifth.getHeartRate());
		assertEquals(0, fifth.getRR());
		// A packet with the 0x10 bit (0x50) reports its value at once.
		assertEquals(66, parser.parsePacket(new byte[] { 0x01, 0x50, 66, 0x03, 0x20 }).getHeartRate());
	}

	@Test(expected = EOFException.class)
	public void polarEndsAtEndOfStream() throws Exception {
		// Two bytes with no 0xfe among them: the stream runs out, so the call throws.
		new PolarHeartRateDataParser().readPacket(bytes(0x00, 0x01));
	}

	/** CRC-8 of the HxM payload: polynomial 0x8C (0x31 reflected), initial value 0. */
	static int crc8(byte[] payload) {
		int crc = 0;
		// Each byte is processed low bit first: XOR it in, then shift right eight times, XOR-ing
		// the polynomial whenever the dropped bit was 1. The & 0xff stops negative bytes from
		// sign-extending.
		for (byte b : payload) {
			crc ^= b & 0xff;
			for (int i = 0; i < 8; i++)
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8c : crc >>> 1;
		}
		return crc;
	}

	/** A Zephyr HxM general data frame: STX, message id 0x26, dlc 55, payload, CRC, ETX. */
	public static byte[] zephyrFrame(int battery, int heartRate) {
		// 55 matches the dlc; fields that are not set stay zero.
		byte[] payload = new byte[55];
		payload[0] = 0x1a; // firmware id
		payload[8] = (byte) battery;
		payload[9] = (byte) heartRate;
		payload[10] = 7; // heart beat number
		payload[11] = 0x20; // first beat timestamp, little-endian 0x0320
		payload[12] = 0x03;
		// 60 = STX, id and dlc (3) + 55 payload bytes + CRC + ETX.
		byte[] frame = new byte[60];
		frame[0] = 0x02;
		frame[1] = 0x26;
		frame[2] = 55;
		System.arraycopy(payload, 0, frame, 3, 55);
		// The CRC covers the payload only, not STX, id or dlc.
		frame[58] = (byte) crc8(payload);
		frame[59] = 0x03;
		return frame;
	}

	@Test
	public void zephyrFrameGivesHeartRateBatteryAndRr() throws Exception {
		// Checks crc8 itself against the published check value, so that a failure later in the
		// test points at the parser.
		assertEquals("CRC-8/MAXIM check value", 0xa1, crc8("123456789".getBytes("US-ASCII")));
		ZephyrHeartRateDataParser parser = new ZephyrHeartRateDataParser();
		byte[] frame = zephyrFrame(87, 143);
		// The noise includes 0x03, the ETX value, which must be skipped while looking for STX.
		byte[] stream = new byte[frame.length + 2];
		stream[0] = 0x55; // noise before the STX
		stream[1] = 0x03;
		System.arraycopy(frame, 0, stream, 2, frame.length);
		byte[] packet = parser.readPacket(new ByteArrayInputStream(stream));
		assertEquals(55, packet.length);
		RawHeartRateData data = parser.parsePacket(packet);
		assertEquals(143, data.getHeartRate());
		assertEquals(87, data.getBatteryStatus());
		// RR comes from the first beat timestamp, read low byte first: 0x0320 = 800.
		assertEquals(800, data.getRR());
	}

	@Test
	public void zephyrRefusesBadCrcDlcMessageIdOrEndByteAndEndsAtEndOfStream() throws Exception {
		ZephyrHeartRateDataParser parser = new ZephyrHeartRateDataParser();
		byte[] badCrc = zephyrFrame(87, 143);
		// Flipping the lowest bit is enough to break the CRC.
		badCrc[58] ^= 0x01;
		byte[] badEnd = zephyrFrame(87, 143);
		badEnd[59] = 0x04;
		byte[] badId = zephyrFrame(87, 143);
		badId[1] = 0x23;
		for (byte[] frame : new byte[][] { badCrc, badEnd, badId })
			assertNull(parser.readPacket(new ByteArrayInputStream(frame)));
		// 0x81 = 129 is refused without reading a payload.
		assertNull("dlc above 128", parser.readPacket(bytes(0x02, 0x26, 0x81, 1, 2, 3)));
		// dlc 55 with only three bytes left returns null, not EOFException.
		assertNull("dlc longer than the frame", parser.readPacket(bytes(0x02, 0x26, 55, 1, 2, 3)));
		try {
			// None of these bytes is the 0x02 STX.
			parser.readPacket(bytes(0x26, 0x37, 0x03));
			fail("no STX before the end of the stream");
		} catch (EOFException expected) {
		}
	}
}
