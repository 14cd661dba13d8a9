/*
 * Static checks of user input against fixed patterns with String.matches, which must match the
 * whole string, plus whitespace removal and a numeric parse test.
 */
package com.garrivik.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidateUtils {
	/**
	 * 验证身份证号
	 * 
	 * @param cardNo
	 * @return
	 */
	public static boolean validateIDCardNo(String cardNo) {
		boolean is = false;
		// Accepts 15 digits, or 17 digits followed by a digit or an uppercase X; a lowercase x
		// fails.
		String reg = "^(\\d{15})$|^(\\d{17}([0-9]|X))$";
		is = cardNo.matches(reg);
		return is;
	}

	/**
	 * 验证电话号码
	 * 
	 * @param phoneNo
	 * @return
	 */
	public static boolean validatePhoneNumber(String phoneNo) {
		boolean is = false;
		String reg = "^(1[3|5|8|4]\\d{9})$";
		is = phoneNo.matches(reg);
		return is;
	}

	/**
	 * 验证银行卡号
	 * 
	 * @param number
	 * @return
	 */
	public static boolean validateBankNumber(String number) {
		boolean is = false;
		// Requires exactly 16 digits; any other length or any separator fails.
		String reg = "[0-9]{16}";
		is = number.matches(reg);
		return is;
	}

	/**
	 * 去除空格
	 * 
	 * @param str
	 * @return
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (null != str) {
			// Removes every whitespace character, e.g. " 12 34\n" becomes "1234"; null gives an
			// empty string.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}

	public static boolean validateDouble(String text) {
		try {
			// Any text parseDouble accepts passes; a format error is printed and gives false.
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException ex) {
			ex.printStackTrace();
			return false;
		}
	}
}
