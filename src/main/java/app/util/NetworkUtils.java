/*
 * Three names for one check, so they always agree: each returns isNetworkConnected of com.garrivik
 * NetworkUtils for the given context.
 */
package app.util;

import android.content.Context;

/**
 * Connectivity checks of the newer screens; all are {@link com.garrivik.utils.NetworkUtils}.
 */
public class NetworkUtils {

	public static boolean isConnected(Context context) {
		return com.garrivik.utils.NetworkUtils.isNetworkConnected(context);
	}

	public static boolean isNetWorkConnected(Context context) {
		return com.garrivik.utils.NetworkUtils.isNetworkConnected(context);
	}

	public static boolean isNetworkAvailable(Context context) {
		return com.garrivik.utils.NetworkUtils.isNetworkConnected(context);
	}
}
