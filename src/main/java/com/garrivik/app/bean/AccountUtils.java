package com.garrivik.app.bean;

import android.content.Context;

/**
 * The logged-in user's id and token, as {@link AppPreferences} holds them.
 */
public class AccountUtils {

	public static String getUserId(Context context) {
		return AppPreferences.getUserId(context);
	}

	public static String getToken(Context context) {
		return AppPreferences.getToken(context);
	}
}
