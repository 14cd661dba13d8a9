/*
 * Hashes a byte array with MD5 and writes the 16-byte digest out as hex text, two characters per
 * byte.
 */
package com.garrivik.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Utils {

	/**
	 * MD5 of the bytes as 32 lower-case hex digits, e.g. "123456" gives
	 * e10adc3949ba59abbe56e057f20f883e.
	 */
	public static String getMD5Encoding(byte[] data) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(data);
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Masking with 0xff turns the signed byte into 0..255, so -1 prints as ff, and
				// %02x pads small values, e.g. 10 becomes 0a.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// A missing MD5 provider becomes an unchecked exception, so callers need no checked
			// handling.
			throw new IllegalStateException(e);
		}
	}
}
