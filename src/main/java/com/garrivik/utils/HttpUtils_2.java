/*
 * Thin wrappers over HttpURLConnection for GET, form POST and multipart file upload. Each builds
 * its connection with open(), sends the request, and reads the body with readReply(). Any
 * exception is logged and returned as null, and the connection is always disconnected in finally.
 */
package com.garrivik.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * HTTP calls of the old screens. Every call answers the reply body as text, or null when the
 * request fails or the server does not answer 200.
 */
public class HttpUtils_2 {

	private static final String TAG = "HttpUtils_2";
	private static final int TIMEOUT = 30000;
	/**
	 * Separates the form parts. The part header, file bytes and closing line built from it make up
	 * the whole upload body.
	 */
	private static final String BOUNDARY = "----yantuyunFormBoundary";

	/** Session token of the logged-in user, set after login. */
	public static String TOKIN = "";

	public static String getData(String url, String enc) {
		// Uses the default 30-second connect and read timeout.
		return getData(url, enc, TIMEOUT);
	}

	public static String getData(String url, String enc, int timeoutMs) {
		HttpURLConnection conn = null;
		try {
			conn = open(url, timeoutMs);
			conn.setRequestMethod("GET");
			return readReply(conn, enc);
		} catch (Exception e) {
			Log.e(TAG, "getData " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts the pairs as an url-encoded form.
	 */
	public static String postData(String url, List<NameValuePair> params, String enc) {
		HttpURLConnection conn = null;
		try {
			StringBuilder form = new StringBuilder();
			// Pairs are joined in list order as name=value&..., each encoded with enc. An empty
			// list sends an empty body.
			for (NameValuePair pair : params) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), enc)).append('=')
						.append(URLEncoder.encode(pair.getValue(), enc));
			}
			byte[] body = form.toString().getBytes(enc);
			conn = open(url, TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=" + enc);
			// The body length is known beforehand, so it is sent in one piece with a fixed
			// Content-Length instead of chunked.
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			return readReply(conn, enc);
		} catch (Exception e) {
			Log.e(TAG, "postData " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Posts the file as multipart/form-data (field "file"). The server answers {"url":...}.
	 */
	public static String doUploadFile(String url, String filePath) {
		HttpURLConnection conn = null;
		try {
			File file = new File(filePath);
			InputStream in = new FileInputStream(file);
			byte[] head = ("--" + BOUNDARY + "\r\n"
					+ "Content-Disposition: form-data; name=\"file\"; filename=\""
					+ file.getName() + "\"\r\n"
					+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
			byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes("UTF-8");
			conn = open(url, TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// The declared length includes the file's size at this moment, so the file must not
			// change while it is being sent.
			conn.setFixedLengthStreamingMode(head.length + file.length() + tail.length);
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
			OutputStream out = conn.getOutputStream();
			out.write(head);
			byte[] buffer = new byte[8192];
			int len;
			// The file is copied in 8 KB pieces, so it is never held in memory whole.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			in.close();
			out.write(tail);
			out.close();
			return readReply(conn, "UTF-8");
		} catch (Exception e) {
			Log.e(TAG, "doUploadFile " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static HttpURLConnection open(String url, int timeoutMs) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		// Caches are turned off, so each call reaches the server.
		conn.setUseCaches(false);
		return conn;
	}

	private static String readReply(HttpURLConnection conn, String enc) throws Exception {
		// Any status other than 200 gives null, even if the server sends a body.
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
			Log.e(TAG, conn.getURL() + " answered " + conn.getResponseCode());
			return null;
		}
		InputStream in = conn.getInputStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			bytes.write(buffer, 0, len);
		}
		in.close();
		// The whole body is collected as bytes first and decoded with enc at the end.
		return new String(bytes.toByteArray(), enc);
	}
}
