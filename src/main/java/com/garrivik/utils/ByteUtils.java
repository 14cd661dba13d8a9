/*
 * Converts between bytes and hex text and computes the additive checksum used in frames.
 */
package com.garrivik.utils;

/**
 * Hex and checksum helpers of the Bluetooth command frames.
 */
public class ByteUtils {

	/**
	 * Two upper-case hex digits, e.g. (byte) 0xAF gives "AF".
	 */
	public static String byte2hex(byte b) {
		// The & 0xff keeps negative bytes from printing as FFFFFFAF.
		return String.format("%02X", b & 0xff);
	}

	/**
	 * "FAAF0D" gives {0xFA, 0xAF, 0x0D}. A number formatted with "%16d" is padded with spaces, so a
	 * space counts as the digit 0.
	 */
	public static byte[] hexTobyte(String hex) {
		String s = hex.replace(' ', '0');
		// An odd-length string drops its last digit; a character that is not hex makes parseInt
		// throw.
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Sum of all bytes, kept to the low 8 bits, e.g. FA AF 01 gives AA.
	 */
	public static byte getCheckSum(byte[] data) {
		int sum = 0;
		for (byte b : data) {
			// Each byte is added as 0 to 255, and the cast below keeps only the low 8 bits of the
			// total.
			sum += b & 0xff;
		}
		return (byte) sum;
	}
}
