/*
 * Wraps org.json getters so that a missing key or wrong type yields a fallback instead of an
 * exception, and the failure is logged. Strings fall back to "", objects and arrays to null, and
 * numbers and booleans to -1 or the caller's default. A missing key cannot be told apart from a
 * stored value equal to the fallback, such as a real -1.
 */
package com.garrivik.utils;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {
	private static final String TAG = JsonUtils.class.getSimpleName();

	public static String getJSONString(JSONObject o, String key) {
		String s = "";
		try {
			// getString coerces non-string values, so a number 5 is returned as "5".
			s = o.getString(key);
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return s;
	}

	public static JSONObject getJSONObject(JSONObject jo, String key) {
		JSONObject jsonObject = null;
		try {
			jsonObject = jo.getJSONObject(key);
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return jsonObject;
	}

	public static JSONArray getJsonArray(JSONObject obj, String key) {
		JSONArray array = null;
		try {
			array = obj.getJSONArray(key);
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return array;
	}

	public static boolean getJSONBoolean(JSONObject jo, String key, boolean defalut) {
		try {
			defalut = jo.getBoolean(key);
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return defalut;
	}

	public static int getJSONInt(JSONObject o, String key) {
		int i = -1;
		try {
			i = o.getInt(key);
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return i;
	}

	public static int getJSONInt(JSONObject o, String key, int def) {
		try {
			def = o.getInt(key);
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return def;
	}

	public static double getJSONDouble(JSONObject o, String key, double def) {
		try {
			def = o.getDouble(key);
		}
		catch (Exception e) {
			// Unlike the other helpers, this one logs through LogUtils at error level.
			LogUtils.e(TAG, e.toString());
		}
		return def;
	}

	/**
	 * Only object text counts as JSON here, so an array such as "[1]" gives false.
	 */
	public static boolean isJson(String text) {
		boolean b = false;
		try {
			new JSONObject(text);
			b = true;
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return b;
	}

	public static JSONObject getJSONObject(String text) {
		try {
			return new JSONObject(text);
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		return null;
	}
}
