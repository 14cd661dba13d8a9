/*
 * Turns an exception into a user-facing message by picking a localized string resource for its
 * type, and appends the exception message for status-line, JSON, socket and unmatched errors. The
 * checks run in order and the first match wins. IOException must stay after UnknownHostException,
 * SocketException, SocketTimeoutException and ConnectTimeoutException, which are all IOException
 * subclasses, or it would hide their specific texts.
 */
package com.garrivik.exception;

import android.content.Context;

import com.garrivik.yantuyun.R;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONException;

public class ExceptionManager {
	public static String getErrorDesc(Context context, Exception e) {
		if (e instanceof NetworkStatusLineException) {
			return context.getString(R.string.exception_statusline) + e.getMessage();
		} else if (e instanceof JSONException) {
			return context.getString(R.string.exception_json) + e.getMessage();
		} else if (e instanceof UnknownHostException) {
			return context.getString(R.string.exception_unknownhost);
		} else if (e instanceof SocketException) {
			return context.getString(R.string.exception_socket) + e.getMessage();
		} else if (e instanceof SocketTimeoutException) {
			return context.getString(R.string.exception_sockettimeout);
		} else if (e instanceof ConnectTimeoutException) {
			return context.getString(R.string.exception_connecttimeout);
		} else if (e instanceof IOException) {
			return context.getString(R.string.exception_io);
		} else if (e instanceof IllegalArgumentException) {
			return context.getString(R.string.exception_illegalargument);
		} else {
			return context.getString(R.string.exception_unknownhost) + e.getMessage();
		}
	}
}
