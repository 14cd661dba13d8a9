/*
 * Passes the bytes unchanged to MD5Utils and returns its hex text.
 */
package app.util;

import com.garrivik.utils.MD5Utils;

public class HashUtils {

	/**
	 * MD5 as 32 lower-case hex digits, as {@link MD5Utils#getMD5Encoding(byte[])}.
	 */
	public static String hash(byte[] data) {
		return MD5Utils.getMD5Encoding(data);
	}
}
