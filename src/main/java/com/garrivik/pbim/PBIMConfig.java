/*
 * Keeps P-BIM login data in one private SharedPreferences file: account, password, user id,
 * nickname, token and a remember-password flag. Each method opens the file again, and each setter
 * writes one key and commits synchronously, so a following getter sees the value at once. Being
 * logged in means only that a non-empty token is stored.
 */
package com.garrivik.pbim;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

public class PBIMConfig {
	public final static String FILE = "pbimConfig";

	public final static String ACCOUNT = "account";
	public final static String PASSWORD = "password";
	public final static String USERID = "userid";
	public final static String NICKNAME = "nickname";
	public final static String TOKEN = "token";
	public final static String REMEMBER_PWD = "rememberPwd";

	/**
	 * 退出登录
	 */
	public static void logout(Context context) {
		// Drops the session keys but keeps REMEMBER_PWD, so that choice outlives a logout.
		// Afterwards isLogined is false because the token is gone.
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove(ACCOUNT);
		editor.remove(PASSWORD);
		editor.remove(USERID);
		editor.remove(NICKNAME);
		editor.remove(TOKEN);
		editor.commit();
	}

	public static boolean isRememberPwd(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		// Defaults to false when the flag was never set.
		return sharedPref.getBoolean(REMEMBER_PWD, false);
	}

	public static void setRememberPwd(Context context, boolean isRemember) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(REMEMBER_PWD, isRemember);
		editor.commit();
	}

	public static boolean isLogined(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		// An unset token reads as empty, so both a missing token and an empty stored token count
		// as logged out.
		String token = sharedPref.getString(TOKEN, "");
		return !TextUtils.isEmpty(token);
	}

	public static void setToken(Context context, String token) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		// Storing an empty token is enough to make isLogined report false.
		editor.putString(TOKEN, token);
		editor.commit();
	}

	public static String getToken(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		// These getters return an empty string, not null, for keys that were never written or were
		// removed by logout.
		return sharedPref.getString(TOKEN, "");
	}

	public static void setAccount(Context context, String account) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(ACCOUNT, account);
		editor.commit();
	}

	public static String getAccount(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		return sharedPref.getString(ACCOUNT, "");
	}

	public static void setPassword(Context context, String password) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(PASSWORD, password);
		editor.commit();
	}

	public static String getPassword(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		return sharedPref.getString(PASSWORD, "");
	}

}
