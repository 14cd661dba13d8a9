/*
 * String helpers: random letter-and-digit or digit strings, and number parsing that returns a
 * default instead of throwing.
 */
package com.garrivik.utils;

import java.util.Random;

public class StringUtils {
  private static Random randGen = new Random();
  private static char[] numbersAndLetters =
      ("0123456789abcdefghijklmnopqrstuvwxyz" + "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ")
          .toCharArray();

  /**
   * 产生长度为length的随机字母和数字组合
   *
   * @param length 给定的字符串长度
   * @return 随机字符串，length小于1时为null
   */
  public static String randomString(int length) {
    if (length < 1) {
      return null;
    }
    char[] randBuffer = new char[length];
    for (int i = 0; i < randBuffer.length; i++) {
      // Indices come from randGen.nextInt(71), so only positions 0–70 of numbersAndLetters are
      // ever chosen.
      randBuffer[i] = numbersAndLetters[randGen.nextInt(71)];
    }
    return new String(randBuffer);
  }

  public static String notAllowNull(String StringNullable) {

    if (StringNullable == null) {
      return "";
    }

    return StringNullable;
  }

  /**
   * Returns defVal for malformed text; a null str makes Double.parseDouble throw
   * NullPointerException, which is not caught here.
   */
  public static double parseDouble(String str, double defVal) {
    double rs = defVal;
    try {
      rs = Double.parseDouble(str);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return rs;
  }

  public static boolean isDouble(String str) {
    try {
      Double.parseDouble(str);
      return true;
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return false;
  }

  /**
   * Unlike parseDouble, a null str makes Integer.parseInt throw NumberFormatException, so null
   * also returns defVal.
   */
  public static int parseInt(String str, int defVal) {
    int rs = defVal;
    try {
      rs = Integer.parseInt(str);
    } catch (NumberFormatException e) {
      e.printStackTrace();
    }
    return rs;
  }
  
  /**
   * 获取固定长度随机数
   */
  public static String getRadomNumberString(int size) {
    double i  = Math.random();
    // Example: random value 0.4071 becomes "4071" and size 3 yields "407"; a size longer than the
    // remaining digits makes substring throw StringIndexOutOfBoundsException.
    return String.valueOf(i).replace("0.", "").substring(0, size);
  }
}
