/*
 * Each method hands its value straight to TimeUtils: milliseconds to a full time text or a chat
 * time, and a time text back to milliseconds.
 */
package app.util;

import android.content.Context;

import com.garrivik.utils.TimeUtils;

/**
 * Time texts of the newer screens, as {@link TimeUtils} writes them.
 */
public class TimeFormatter {

	/**
	 * 1420290419000 gives "2015-01-03 21:06:59".
	 */
	public static String format(long time) {
		return TimeUtils.fromMilliseconds(time);
	}

	/**
	 * Time of a chat message: today, yesterday or the day before with the hour, else the date.
	 */
	public static String format(Context context, long time) {
		// context is unused; only time decides the text.
		return TimeUtils.getChatTime(time);
	}

	/**
	 * "2015-01-03 21:06:59" gives 1420290419000; 0 when the text is not such a time.
	 */
	public static long parse(String time) {
		return TimeUtils.toMilliseconds(time);
	}
}
