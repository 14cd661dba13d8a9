/*
 * File helpers: recursive delete, name and extension from a path, readable sizes, the local path
 * of a picked uri, and a remote file's size.
 */
package com.garrivik.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class FileUtils {

	/**
	 * Deletes the file, or the folder with everything in it.
	 */
	public static void deleteFile(String path) {
		deleteFile(new File(path));
	}

	private static void deleteFile(File file) {
		// listFiles gives null for a plain file or an unreadable folder, so the recursion stops
		// there. Children are deleted before their folder, since a folder must be empty to be
		// deleted.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteFile(child);
			}
		}
		// A failed delete is ignored.
		file.delete();
	}

	/**
	 * "/a/b/c.jpg" gives "c.jpg".
	 */
	public static String getFileName(String path) {
		// A path with no '/' gives lastIndexOf -1, so the whole string is returned.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * The extension without the dot, e.g. "a/b.jpg" gives "jpg"; "" when there is none.
	 */
	public static String getFileSuffix(String path) {
		String name = getFileName(path);
		// Only the file name is searched, so "a.b/c" gives "" and "x.tar.gz" gives "gz".
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}

	public static boolean isExist(String path) {
		return new File(path).exists();
	}

	/**
	 * 512 gives "512B", 1536 gives "1.50KB", 3145728 gives "3.00MB".
	 */
	public static String getFileSizeString(long size) {
		// DecimalFormat follows the device locale, so the decimal separator may be a comma.
		DecimalFormat df = new DecimalFormat("0.00");
		if (size < 1024) {
			return size + "B";
		} else if (size < 1024 * 1024) {
			// Rounding can reach the next unit's size: 1048575 gives "1024.00KB".
			return df.format(size / 1024.0) + "KB";
		} else if (size < 1024 * 1024 * 1024) {
			return df.format(size / (1024.0 * 1024)) + "MB";
		}
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	/**
	 * The local path of a picked file: a file uri's own path, or the media store's path of a content
	 * uri; null when it has none.
	 */
	public static String getPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		// Reads only the first row's DATA column.
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(0);
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * Content length the server gives for the url; 0 when it gives none or cannot be reached.
	 */
	public static Long getRemoteFileSize(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// getContentLength gives -1 when no length is sent, and max turns that into 0.
				return Math.max(0L, conn.getContentLength());
			}
		} catch (Exception e) {
			LogUtils.e("FileUtils", "getRemoteFileSize " + e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return 0L;
	}
}
