/*
 * Static delegates under the old class name that forward the initials conversion and the letters
 * check to app.util.PinyinUtils unchanged.
 */
package com.garrivik.utils;

import app.util.PinyinUtils;

/**
 * Old name of {@link PinyinUtils}.
 */
public class PinYinUtils {

	/**
	 * The upper-case pinyin initials of every character, e.g. "张三" gives "ZS"; the search text is
	 * matched against them.
	 */
	public static String getPinYinHeadChar(String s) {
		return PinyinUtils.toPinyinInitials(s);
	}

	/**
	 * Whether the search text is pinyin (letters and spaces only).
	 */
	public static boolean isPinYin(String s) {
		return PinyinUtils.isLetters(s);
	}
}
