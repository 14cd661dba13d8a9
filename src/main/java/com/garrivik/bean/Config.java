/*
 * Static helpers over the private SharedPreferences file "config". The getters read single keys
 * with empty-string or zero defaults, isLogined derives the login state from the stored user id,
 * and logout removes the identity keys in one commit. No state is held in this class: every call
 * looks the preferences up again through the given Context.
 */
package com.garrivik.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

/**
 * The logged-in user, read from the private "config" preferences that LoginActivity writes
 * (userid, token, username, nickname, headimg, mobile, password, pole_hight, login_type).
 */
public class Config {

	/**
	 * Looks the file up by name on every call; MODE_PRIVATE keeps it readable only by this app.
	 */
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("config", Context.MODE_PRIVATE);
	}

	/**
	 * Logged in while a user id is stored.
	 */
	public static boolean isLogined(Context context) {
		// A missing or empty userid means logged out. The token is not checked, so a stored userid
		// with an empty token still counts as logged in.
		return !TextUtils.isEmpty(getUserId(context));
	}

	/**
	 * Drops the user's identity and login. The last account name ("recent_account") and the pole
	 * height stay for the next login.
	 */
	public static void logout(Context context) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.remove("userid");
		editor.remove("token");
		editor.remove("username");
		editor.remove("nickname");
		editor.remove("headimg");
		editor.remove("mobile");
		editor.remove("password");
		editor.remove("login_type");
		// commit writes synchronously, so a read right after logout already sees the removed keys.
		editor.commit();
	}

	public static String getUserId(Context context) {
		return getPreferences(context).getString("userid", "");
	}

	public static String getToken(Context context) {
		return getPreferences(context).getString("token", "");
	}

	public static String getNickname(Context context) {
		return getPreferences(context).getString("nickname", "");
	}

	public static String getHeadimg(Context context) {
		return getPreferences(context).getString("headimg", "");
	}

	public static float getPoleHight(Context context) {
		// Returns 0 when no pole height has been saved yet.
		return getPreferences(context).getFloat("pole_hight", 0);
	}

	public static void setPoleHight(Context context, float poleHight) {
		getPreferences(context).edit().putFloat("pole_hight", poleHight).commit();
	}
}
