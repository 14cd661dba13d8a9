/*
 * Builds image URLs on a fixed file host from a relative path and switches between the standard,
 * small and original variants by editing the "_original" and "_small" markers next to the file
 * suffix. Also checks whether a local path exists and applies a font scale to the app's resources.
 */
package com.garrivik.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.io.File;

public class AppUtils {
	private static final String ORIGINAL = "_original";
	private static final String SMALL = "_small";

	public static String getStandardImageUrl(String path) {
		// Removes every "_original" marker, so "a_original.png" becomes host + "a.png".
		String returnUrl = ("http://files.cloudapp.example/"+path).replace(ORIGINAL, "");
		return returnUrl;
	}

	public static String getSmallImageUrl(String path) {
		String suffix = "."+FileUtils.getFileSuffix(path);
		String returnUrl;
		if(path.contains(ORIGINAL)){
			returnUrl = ("http://files.cloudapp.example/"+path).replace(ORIGINAL, SMALL);
		}else{
			// Inserts "_small" before each occurrence of the dotted suffix. For example, if the
			// suffix is "jpg", then "p.jpg" becomes host + "p_small.jpg".
			returnUrl = ("http://files.cloudapp.example/"+path).replace(suffix, SMALL+suffix);
		}
		return returnUrl;
	}

	public static String getOriginalImageUrl(String path) {
		String suffix = "."+FileUtils.getFileSuffix(path);
		String returnUrl;
		if(path.contains(ORIGINAL)){
			returnUrl = "http://files.cloudapp.example/" + path;
		}else{
			returnUrl = ("http://files.cloudapp.example/"+path).replace(suffix, ORIGINAL+suffix);
		}
		return returnUrl;
	}

	public static boolean isOriginalUrl(String path) {
		return path.contains(ORIGINAL);
	}
	
	public static boolean isFilePath(String path) {
		File file = new File(path);
		return file.exists();
	}
	
	public static void configFontScale(Context context, float fontScale){
		Resources res = context.getResources();
		Configuration c = res.getConfiguration();
		c.fontScale = fontScale;
		res.updateConfiguration(c, res.getDisplayMetrics());
	}
}
