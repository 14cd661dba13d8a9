/*
 * Static wrappers that hand a tag and message unchanged to the app Logger's debug and error calls.
 */
package com.garrivik.utils;

import app.util.Logger;

/**
 * Logging of the old screens, through the app's {@link Logger}.
 */
public class LogUtils {

	public static void d(String tag, String msg) {
		Logger.logDebug(tag, msg);
	}

	public static void e(String tag, String msg) {
		Logger.logError(tag, msg);
	}
}
