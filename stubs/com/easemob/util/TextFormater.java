// Stand-in for the chat SDK class com.easemob.util.TextFormater (the SDK can't be had).
package com.easemob.util;

import java.util.Locale;

public class TextFormater {

	/**
	 * A byte count for display: 512 gives "512B", 1536 gives "1.50KB", then MB and GB.
	 */
	public static String getDataSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024L * 1024) {
			return String.format(Locale.US, "%.2fKB", bytes / 1024.0);
		} else if (bytes < 1024L * 1024 * 1024) {
			return String.format(Locale.US, "%.2fMB", bytes / (1024.0 * 1024));
		}
		return String.format(Locale.US, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
	}
}
