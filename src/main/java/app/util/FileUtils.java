/*
 * Only the com.garrivik FileUtils helper turns sizes into text; nothing else is added here.
 */
package app.util;

/**
 * File texts of the newer screens.
 */
public class FileUtils {

	/**
	 * 1536 gives "1.50KB", as {@link com.garrivik.utils.FileUtils#getFileSizeString(long)}.
	 */
	public static String formatFileSize(long size) {
		return com.garrivik.utils.FileUtils.getFileSizeString(size);
	}
}
