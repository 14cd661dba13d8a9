/*
 * encode passes the text to HexCodec as ASCII hex; digitString builds its text directly.
 */
package app.util;

/**
 * Number texts of the device frames and collections.
 */
public class NumberHelper {

	/** The text's characters as hex: "1,19200" gives "312C3139323030". */
	public static String encode(String text) {
		return HexCodec.stringToHex(text);
	}

	/** The smallest number of the given count of digits, as text: 5 gives "10000". */
	public static String digitString(int digits) {
		// Appends digits-1 zeros after "1"; a count of 1, 0 or less gives "1".
		StringBuilder sb = new StringBuilder("1");
		for (int i = 1; i < digits; i++) {
			sb.append('0');
		}
		return sb.toString();
	}
}
