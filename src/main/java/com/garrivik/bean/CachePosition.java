/*
 * Stores one last-sync time string per project id in its own preferences file. The get, set and
 * clear methods all open that same file.
 */
package com.garrivik.bean;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Time of the last pile-position sync of each project. A project never synced gives "", which
 * makes the server send every row.
 */
public class CachePosition {

	private static final String FILE = "cache_position";

	public static String getUpdateTime(Context context, String projectId) {
		SharedPreferences settings = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		// The project id itself is the key, and the time string is stored exactly as given, with
		// no format check.
		return settings.getString(projectId, "");
	}

	public static void setUpdateTime(Context context, String projectId, String time) {
		SharedPreferences settings = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		settings.edit().putString(projectId, time).commit();
	}

	public static void clear(Context context) {
		SharedPreferences settings = context.getSharedPreferences(FILE,
				Context.MODE_PRIVATE);
		// Drops every project's time at once, so each project's next sync starts from "".
		settings.edit().clear().commit();
	}
}
