/*
 * Asks the platform ConnectivityManager for the active network and reports whether one exists and
 * is connected.
 */
package com.garrivik.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

	/**
	 * True while the device has a connected network.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as not connected instead of failing.
		return info != null && info.isConnected();
	}
}
