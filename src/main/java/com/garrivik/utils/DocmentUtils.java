/*
 * Builds a view intent for a local file, with the MIME type guessed from its extension.
 */
package com.garrivik.utils;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class DocmentUtils {

	/**
	 * An intent that opens the file in an app for its type (by extension; any type when unknown).
	 */
	public static Intent getOpenFileIntent(String path) {
		String suffix = FileUtils.getFileSuffix(path).toLowerCase(Locale.ENGLISH);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// Needed so the intent can also be started from a context that is not an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type);
		return intent;
	}
}
