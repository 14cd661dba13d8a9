/*
 * Static helpers that convert between epoch milliseconds and date strings in fixed patterns, read
 * parts of "yyyy-MM-dd HH:mm:ss" strings by position, and move a timestamp to the start or end of
 * its day, week, month or year. Each formatter and calendar is created inside its call with the
 * default time zone and locale, so no state is shared between calls or threads. getChatTime builds
 * its label from getCurrentDayFristTime, getHourAndMin and getTime. The two week helpers share the
 * day offset from getMondayPlus.
 */
package com.garrivik.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {

	/**
	 * 返回月份
	 * 
	 * @param pTime
	 *            format:2014-12-29 10:57:40
	 * @return
	 */
	public static String getMonth(String pTime) {
		// Reads the month by fixed position, e.g. "2014-12-29 10:57:40" gives "12"; null or a
		// string shorter than 8 characters gives an empty string instead of an index error.
		if (pTime != null && pTime.length() >= 8)
			return pTime.substring(5, 7);
		else
			return "";
	}

	/**
	 * 返回日
	 * 
	 * @param pTime
	 *            format:2014-12-29 10:57:40
	 * @return
	 */
	public static String getDay(String pTime) {
		// Characters 8 and 9 hold the day, so "2014-12-29 10:57:40" gives "29"; null or fewer than
		// 11 characters gives an empty string.
		if (pTime != null && pTime.length() >= 11)
			return pTime.substring(8, 10);
		else
			return "";
	}

	/**
	 * 判断当前时间是不是今天
	 * 
	 * @param pTime
	 *            pTime 格式2013-05-10 23:20:00
	 * @return
	 */
	public static boolean isToday(String pTime) {
		// Only a 19-character value such as "2013-05-10 23:20:00" is checked, and its leading date
		// must equal today's local date as yyyy-MM-dd; null or any other length is false.
		if (pTime != null && pTime.length() == 19) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			if (pTime.startsWith(sdf.format(System.currentTimeMillis()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 格式化时间
	 * 
	 * @return 返回格式 20130101
	 */
	public static String getDateyyyyMMdd(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date(time));
	}

	/**
	 * 格式化时间
	 * 
	 * @return 返回格式 13-09-06 16:08
	 */
	public static String getTime(long times) {
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
		return sdf.format(new Date(times));
	}

	/**
	 * 时间转时间戳 注意，返回的是毫秒
	 * 
	 * 2015-01-03 21:06:59 --> 1420290419000
	 * 
	 * @param datetime
	 * @return
	 */
	public static long toMilliseconds(String datetime) {		
		// Any exception, including one from a null or unparsable string, is printed and mapped to
		// 0; parse reads from the start of the string and interprets it in the default time zone.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.parse(datetime).getTime();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}			
	}

	/**
	 * 时间转时间戳 注意，返回的是毫秒
	 * 
	 * 2015-01-03 21:06:59 --> 1420290419000
	 * 
	 * @param datetime
	 * @return
	 */
	public static long toMilliseconds(String datetime, long f) {
		// Same parse as the one-argument form, but a failure returns the caller's fallback f
		// instead of 0.
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			return sdf.parse(datetime).getTime();
		} catch (Exception e) {
			e.printStackTrace();
			return f;
		}
	}

	/**
	 * 时间戳转时间 传递的是毫秒
	 * 
	 * 1420290419000 --> 2015-01-03 21:06:59
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String fromMilliseconds(long milliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date(milliseconds));
	}

	/**
	 * 时间戳转时间 传递的是毫秒
	 * 
	 * 1420290419000 --> 2015-01-03 21:06
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String fromMilliseconds2(long milliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sdf.format(new Date(milliseconds));
	}

	/**
	 * 毫秒转为MM-dd
	 * 
	 * 1420290419000 --> 01-03
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String toMMDD(long milliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("MM-dd");
		return sdf.format(new Date(milliseconds));
	}

	/**
	 * 毫秒转为yyMMddHHmmss
	 * 
	 * 1420290419000 --> 150103210659
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String getYYMMDDHHMMSS(long milliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		return sdf.format(new Date(milliseconds));
	}

	/**
	 * 毫秒转为HH:mm
	 * 
	 * 1420290419000 --> 21:06
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static String getHourAndMin(long milliseconds) {
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(new Date(milliseconds));
	}

	/**
	 * 聊天时间显示逻辑
	 * 
	 * @param timesamp
	 * @return
	 */
	public static String getChatTime(long timesamp) {
		String result = "";
		Date today = new Date(System.currentTimeMillis());
		Date otherDay = new Date(timesamp);
		// Counts whole local days between the starts of both days, e.g. today 05 and the timestamp
		// 03 of the same month give 2. Any result other than 0 to 2 falls back to the yy-MM-dd
		// HH:mm form.
		int temp = (int) Math.round((getCurrentDayFristTime(today.getTime())
				- getCurrentDayFristTime(otherDay.getTime())) / 86400000.0);

		// The division is rounded so that a day made 23 or 25 hours long by a daylight-saving
		// change still counts as one, e.g. 82800000 / 86400000.0 = 0.96 rounds to 1; the three
		// recent days get a word label plus HH:mm.
		switch (temp) {
		case 0:
			result = "今天 " + getHourAndMin(timesamp);
			break;
		case 1:
			result = "昨天 " + getHourAndMin(timesamp);
			break;
		case 2:
			result = "前天 " + getHourAndMin(timesamp);
			break;

		default:
			result = getTime(timesamp);
			break;
		}

		return result;
	}

	/**
	 * 获取精确到秒的时间戳
	 * 
	 * @return
	 */
	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	/**
	 * Day offset from the given date back to the Monday of its week: Wednesday (DAY_OF_WEEK 4)
	 * gives 2 - 4 = -2, and Monday gives 0.
	 */
	private static int getMondayPlus(long milliseconds) {
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(milliseconds);
		// 获得今天是一周的第几天，星期日是第一天，星期一是第二天......
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK);// 按礼拜一作为一周的第一天计算偏移
		// Sunday is DAY_OF_WEEK 1 but ends a Monday-based week, so it steps back six days rather
		// than taking the +1 the formula would give.
		if (dayOfWeek == 1) {
			return -6;
		} else {
			return 2 - dayOfWeek;
		}
	}

	/**
	 * 获取当前周的第一天 - 星期一
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static long getCurrentMonday(long milliseconds) {
		int mondayPlus = getMondayPlus(milliseconds);
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// Only the date moves; the input's time of day is kept, so the result is not midnight.
		gCalender.add(GregorianCalendar.DATE, mondayPlus);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当前周的最后一天 - 星期天
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static long getCurrentSunday(long milliseconds) {
		int mondayPlus = getMondayPlus(milliseconds);
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// The Monday offset plus six reaches the Sunday of the same Monday-to-Sunday week.
		gCalender.add(GregorianCalendar.DATE, mondayPlus + 6);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当前月的第一天
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static long getCurrentMonthFristDay(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		int day = 1;
		// Only the day of month is reset; the input's hours, minutes and seconds stay.
		gCalender.set(GregorianCalendar.DAY_OF_MONTH, day);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当前月的最后一天
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static long getCurrentMonthLastDay(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		int day = 1;
		// Starting from day 1 makes the month addition exact, e.g. January 31 becomes January 1,
		// then February 1, then one day back gives January 31; the time of day is kept.
		gCalender.set(GregorianCalendar.DAY_OF_MONTH, day);
		gCalender.add(GregorianCalendar.MONTH, 1);
		gCalender.add(Calendar.DAY_OF_MONTH, -1);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当前年的第一天
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static long getCurrentYearFristDay(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		int day = 1;
		gCalender.set(GregorianCalendar.DAY_OF_YEAR, day);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当前年的最后一天
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static long getCurrentYearLastDay(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		int day = 1;
		// Day 1 of the year plus one year minus one day lands on December 31 of the input's year,
		// with the time of day unchanged.
		gCalender.set(GregorianCalendar.DAY_OF_YEAR, day);
		gCalender.add(GregorianCalendar.YEAR, 1);
		gCalender.add(Calendar.DAY_OF_MONTH, -1);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当前天的开始时刻 00:00:00.000
	 * 
	 * @param milliseconds
	 * @return
	 */
	public static long getCurrentDayFristTime(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// HOUR_OF_DAY sets the 24-hour field, so an afternoon time also drops to 00:00:00.000
		// local time.
		gCalender.set(Calendar.HOUR_OF_DAY, 0);
		gCalender.set(Calendar.MINUTE, 0);
		gCalender.set(Calendar.SECOND, 0);
		gCalender.set(Calendar.MILLISECOND, 0);
		return gCalender.getTimeInMillis();
	}
	/**
	 * 获取当前天的结束时刻 23:59:59.999
	 * @param milliseconds
	 * @return
	 */
	public static long getCurrentDayLastTime(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// The same fields as the start-of-day helper, set to the last millisecond of the local
		// day.
		gCalender.set(Calendar.HOUR_OF_DAY, 23);
		gCalender.set(Calendar.MINUTE, 59);
		gCalender.set(Calendar.SECOND, 59);
		gCalender.set(Calendar.MILLISECOND, 999);
		return gCalender.getTimeInMillis();
	}
}
