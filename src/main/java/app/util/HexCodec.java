/*
 * Converts between bytes, upper-case hex text and ASCII text for device frames, and builds check
 * codes, little-endian ints and floats. Everything goes through byteToHex and hexToBytes; the
 * other single-byte and string methods are alternative names for them.
 */
package app.util;

import java.nio.charset.Charset;

/**
 * Hex text and byte helpers of the device frames. Hex text is upper case, two digits a byte;
 * multi-byte numbers are little-endian, as the devices send them.
 */
public class HexCodec {

	private static final Charset ASCII = Charset.forName("US-ASCII");

	/** (byte) 0x0D gives "0D". */
	public static String byteToHex(byte b) {
		// Masking with 0xFF keeps negative bytes at two digits: (byte) 0xFA, which is -6, gives
		// "FA" rather than a sign-extended value.
		return String.format("%02X", b & 0xFF);
	}

	public static String toHex(byte b) {
		return byteToHex(b);
	}

	public static String toHexString(byte b) {
		return byteToHex(b);
	}

	public static String formatByte(byte b) {
		return byteToHex(b);
	}

	public static String bytesToHex(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data) {
			sb.append(byteToHex(b));
		}
		return sb.toString();
	}

	/** "FAAF" gives {0xFA, 0xAF}. */
	public static byte[] hexToBytes(String hex) {
		// An odd-length text drops its last digit: "ABC" gives one byte; a non-hex pair throws
		// NumberFormatException.
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return data;
	}

	/** The text's bytes as hex: "12" gives "3132". */
	public static String stringToHex(String text) {
		// Characters outside ASCII become '?' (3F) in the bytes.
		return bytesToHex(text.getBytes(ASCII));
	}

	public static String encodeString(String text) {
		return stringToHex(text);
	}

	/** "3132" gives "12". */
	public static String hexToString(String hex) {
		return new String(hexToBytes(hex), ASCII);
	}

	public static String hexToText(String hex) {
		return hexToString(hex);
	}

	/** The frame's check code: the sum of all its bytes, low 8 bits, as one byte. */
	public static byte[] checkCode(byte[] frame) {
		int sum = 0;
		for (byte b : frame) {
			// Bytes are added unsigned: FA and AF sum to 425 (0x1A9), giving check byte A9.
			sum += b & 0xFF;
		}
		return new byte[] { (byte) sum };
	}

	/** Four bytes, low byte first: 300 gives 2C 01 00 00. */
	public static byte[] intToBytes(int value) {
		return new byte[] { (byte) value, (byte) (value >> 8), (byte) (value >> 16), (byte) (value >> 24) };
	}

	/** A float of four bytes, low byte first, at offset. */
	public static float readFloat(byte[] data, int offset) {
		// Needs four bytes from offset: 00 00 80 3F gives bits 0x3F800000, which is 1.0f.
		int bits = (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
		return Float.intBitsToFloat(bits);
	}

	/** A command byte is a printable character ('#', '$', '%'...), shown as itself. */
	public static String commandName(byte command) {
		return String.valueOf((char) (command & 0xFF));
	}
}
