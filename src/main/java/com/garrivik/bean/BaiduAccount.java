/*
 * Static helpers that write the bound user id and the conflict flag to the "baidu" preferences and
 * read them back through BaiduBindState. The two classes must therefore keep the same file and key
 * names.
 */
package com.garrivik.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrivik.app.bean.BaiduBindState;

/**
 * Which app user the Baidu push account is bound to, and whether the binding was taken over by
 * another device. Kept in the "baidu" preferences, which BaiduBindState reads as well.
 */
public class BaiduAccount {

	public static void bindUser(Context context, String userId) {
		SharedPreferences settings = context.getSharedPreferences("baidu",
				Context.MODE_PRIVATE);
		// commit writes synchronously and returns whether it succeeded. That result is ignored
		// here.
		settings.edit().putString("bind_userid", userId).commit();
	}

	public static boolean isBindUser(Context context, String userId) {
		return BaiduBindState.isBoundUser(context, userId);
	}

	public static void setConflict(Context context, boolean conflict) {
		SharedPreferences settings = context.getSharedPreferences("baidu",
				Context.MODE_PRIVATE);
		settings.edit().putBoolean("bind_conflict", conflict).commit();
	}

	public static boolean isConflict(Context context) {
		return BaiduBindState.hasBindConflict(context);
	}

	public static void logout(Context context) {
		SharedPreferences settings = context.getSharedPreferences("baidu",
				Context.MODE_PRIVATE);
		// Only the user id is removed. The conflict flag stays until setConflict changes it.
		settings.edit().remove("bind_userid").commit();
	}
}
