// Stand-in for the chat SDK class com.easemob.util.DateUtils (the SDK can't be had).
package com.easemob.util;

import java.util.Locale;

public class DateUtils {

	/**
	 * A length in seconds as "mm:ss", or "h:mm:ss" from one hour on: 65 gives "01:05".
	 */
	public static String toTimeBySecond(int seconds) {
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}
}
