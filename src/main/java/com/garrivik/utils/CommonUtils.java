/*
 * Small context helpers: converts dp to pixels, picks a file-type icon by extension, and reads a
 * manifest meta-data value as text.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.garrivik.yantuyun.R;

import java.util.Locale;

public class CommonUtils {

	/**
	 * 48 dp at density 2.0 gives 96 px (rounded).
	 */
	public static int dp2px(Context context, float dp) {
		// The added 0.5 rounds to the nearest pixel for positive values instead of truncating.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * Icon of a file by the extension of its name.
	 */
	public static int getFileIconId(String fileName) {
		// Lower-cased with a fixed locale, so "JPG" matches "jpg" and the result does not depend
		// on the device language.
		String suffix = FileUtils.getFileSuffix(fileName).toLowerCase(Locale.ENGLISH);
		if (suffix.equals("doc") || suffix.equals("docx") || suffix.equals("wps")) {
			return R.drawable.file_word;
		} else if (suffix.equals("xls") || suffix.equals("xlsx") || suffix.equals("csv")) {
			return R.drawable.file_excel;
		} else if (suffix.equals("ppt") || suffix.equals("pptx")) {
			return R.drawable.file_ppt;
		} else if (suffix.equals("pdf")) {
			return R.drawable.file_pdf;
		} else if (suffix.equals("txt") || suffix.equals("log")) {
			return R.drawable.file_txt;
		} else if (suffix.equals("jpg") || suffix.equals("jpeg") || suffix.equals("png")
				|| suffix.equals("gif") || suffix.equals("bmp")) {
			return R.drawable.file_image;
		} else if (suffix.equals("mp3") || suffix.equals("amr") || suffix.equals("wav")
				|| suffix.equals("aac")) {
			return R.drawable.file_audio;
		} else if (suffix.equals("mp4") || suffix.equals("3gp") || suffix.equals("avi")) {
			return R.drawable.file_video;
		} else if (suffix.equals("zip") || suffix.equals("rar") || suffix.equals("7z")) {
			return R.drawable.file_zip;
		}
		// Names with no extension, or with an extension not listed above, get the unknown-file
		// icon.
		return R.drawable.file_unknown;
	}

	/**
	 * A meta-data value of the application in the manifest; null when it is not there.
	 */
	public static String getMetaValue(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				// The meta-data value may be a number or a boolean, so it is turned into text; an
				// integer gives its decimal digits.
				Object value = info.metaData.get(name);
				return value == null ? null : value.toString();
			}
		} catch (PackageManager.NameNotFoundException e) {
			// The app's own package should always be found, so this path only logs.
			LogUtils.e("CommonUtils", "getMetaValue " + e);
		}
		return null;
	}
}
