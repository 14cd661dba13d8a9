/*
 * Turns Chinese characters into upper-case pinyin initials using pinyin4j, keeps other characters
 * as they are, and tests whether text holds only letters and spaces.
 */
package app.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

import net.sourceforge.pinyin4j.PinyinHelper;

/**
 * 汉语转拼音
 */
public class PinyinUtils {
	
	
	
	/**
	 * 返回首字的拼音首字母（大写），空串时为"#"
	 */
	public static String firstPinyinInitial(String s) {
		// Only the emptiness test trims, so "  a" returns a space taken from the untrimmed string.
		// Blank input gives "#", and a null s throws.
		if(TextUtils.isEmpty(s.trim())) {
			s = "#";
		}
        String pinyinString = "";
        char c = s.charAt(0);
        // pinyin4j returns null for non-Chinese characters; for a character with several readings
        // only the first is used.
        String[] ss = PinyinHelper.toHanyuPinyinStringArray(c);
        if (ss != null) {
        	pinyinString += ss[0].charAt(0);
        } else {
        	pinyinString += c;
        }
        return pinyinString.toUpperCase();
    }
	
	/**
	 * 返回各字拼音首字母组成的字符串（大写）
	 */
	public static String toPinyinInitials(String s) {
		String pinyinString = "";
		for(int i=0; i<s.length(); i++) {
	        char c = s.charAt(i);
	        String[] ss = PinyinHelper.toHanyuPinyinStringArray(c);
	        if (ss != null) {
	        	pinyinString += ss[0].charAt(0);
	        } else {
	        	pinyinString += c;
	        }
		}
        return pinyinString.toUpperCase();
    }
	
	
	/**
	 * 是否只包含字母和空格
	 */
	public static boolean isLetters(String str) {
		// The whole string must match, and an empty string matches because * allows zero
		// characters.
		return Pattern.compile("[ a-zA-Z]*").matcher(str).matches();
	}
	
}
