/*
 * Wraps the app's settings for the newer screens. User fields are delegated to Config, and the
 * rest are read and written by key in the private "config" SharedPreferences. Every method is
 * static and takes a Context only to reach those stores. Writes go through commit, so each value
 * is on disk by the time its setter returns.
 */
package com.garrivik.app.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.chat.EMChat;
import com.garrivik.bean.Config;
import com.garrivik.yantuyun.R;

/**
 * Session and settings of the newer screens. The user is the one of {@link Config}; the other
 * values are kept in the same "config" preferences.
 */
public class AppPreferences {

	/**
	 * Opened on each call; Android hands back the same instance for the same name within a
	 * process.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	public static boolean isLoggedIn(Context context) {
		return Config.isLogined(context);
	}

	/**
	 * Throws when no user is logged in.
	 */
	public static void ensureLoggedIn(Context context) {
		if (!isLoggedIn(context)) {
			throw new IllegalStateException(
					context.getString(R.string.login_failure_please_login_again));
		}
	}

	public static void clearUserSession(Context context) {
		Config.logout(context);
	}

	public static String getUserId(Context context) {
		return Config.getUserId(context);
	}

	public static String getToken(Context context) {
		return Config.getToken(context);
	}

	public static String getAvatarPath(Context context) {
		return Config.getHeadimg(context);
	}

	public static float getPoleHeight(Context context) {
		return Config.getPoleHight(context);
	}

	/**
	 * Whether the chat SDK is logged in.
	 */
	public static boolean isEmChat(Context context) {
		// Ignores the context and asks the EMChat singleton, so this reflects the chat SDK session
		// rather than Config's login.
		return EMChat.getInstance().isLoggedIn();
	}

	public static int getLang(Context context) {
		// Returns 0 when "lang" has never been stored.
		return getPreferences(context).getInt("lang", 0);
	}

	public static boolean isPadCustom(Context context) {
		return getPreferences(context).getBoolean("pad_custom", false);
	}

	public static String getCheckTokenTime(Context context) {
		// Returns an empty string until setCheckTokenTime has stored a value.
		return getPreferences(context).getString("check_token_time", "");
	}

	public static void setCheckTokenTime(Context context, String time) {
		getPreferences(context).edit().putString("check_token_time", time).commit();
	}

	public static long getAppCacheTime(Context context) {
		// Returns 0 when no cache time has been stored.
		return getPreferences(context).getLong("app_cache_time", 0);
	}

	public static void setAppCacheTime(Context context, long time) {
		getPreferences(context).edit().putLong("app_cache_time", time).commit();
	}

	public static String getLatitude(Context context) {
		// Coordinates are kept as strings; each reads "0" until setLocation has run.
		return getPreferences(context).getString("latitude", "0");
	}

	public static String getLongitude(Context context) {
		return getPreferences(context).getString("longitude", "0");
	}

	public static void setLocation(Context context, String latitude, String longitude) {
		// Both keys go into one edit, so they are committed together and a reader never sees one
		// new coordinate paired with an old one.
		getPreferences(context).edit().putString("latitude", latitude)
				.putString("longitude", longitude).commit();
	}
}
