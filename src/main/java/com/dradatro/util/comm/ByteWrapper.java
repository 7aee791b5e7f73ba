/*
 * Converts between unsigned big-endian integers and byte sequences, and reads strings from streams
 * or byte arrays; every method is static and shares only the 8-bit mask.
 */
package com.dradatro.util.comm;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * A class to make byte operations easy.
 */
public class ByteWrapper {
	private static final int maskFor8Bits = 0x000000FF;
	
	public static byte[] getBytesFromUnsignedInt(long val, int numOfBytes) {
		byte[] retVal = new byte[numOfBytes];
		// The shift count falls while idx rises, so the most significant byte lands at index 0;
		// e.g. 0x0102 with 2 bytes gives {0x01, 0x02}, and higher bits are dropped.
		for (int i = (numOfBytes - 1), idx = 0; i >= 0; i--, idx++) {
		    retVal[idx] = (byte) ((val >> (i * 8)) & maskFor8Bits);
		}
		return retVal;
	}
	
	public static long getUnsignedIntFromStream(InputStream stream, int numOfBytesOfInt) throws IOException {
		long retVal = 0;
		for (int i = (numOfBytesOfInt - 1); i >= 0; i--) {
		    int b = stream.read();
		    if (b == -1)
		        throw new EOFException();
		    // The first byte read gets the largest shift, giving big-endian order.
		    retVal += (((long) b) << (i * 8));
		}
		return retVal;
	}
	
	public static long getUnsignedIntFromByteArray(byte[] data, int offset, int numOfBytesOfInt) {
		long retVal = 0;
		for (int i = (numOfBytesOfInt - 1); i >= 0; i--) {
		    // The mask undoes sign extension, so byte -1 adds 255 rather than -1.
		    retVal += ((((long) data[offset++]) & 0x000000000000000FF) << (i * 8));
		}
		return retVal;
	}
	
	/**
	 * Reads a null-terminated string; also stops at the end of the stream.
	 */
	public static String getStringFromStream(InputStream stream) throws IOException {
		StringBuffer sb = new StringBuffer();
		int curChar = -1;
		while ( (curChar = stream.read()) != 0 && curChar != -1) {
		    // Each byte becomes one char with the same value, 0 to 255.
		    sb.append((char) curChar);
		}
		return sb.toString();
	}

	public static String getStringFromByteArray(byte[] data, int offset) throws IOException {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		dis.skip(offset);
		// readUTF expects a two-byte length prefix at the skipped-to offset.
		return dis.readUTF();
	}

}
