/*
 * Both methods return the CommonUtils result unchanged: dp to pixels for the context, and an icon
 * resource for a file name.
 */
package app.util;

import android.content.Context;

import com.garrivik.utils.CommonUtils;

/**
 * Resource helpers of the newer screens, the same as {@link CommonUtils}'.
 */
public class ResUtils {

	public static int dp2px(Context context, float dp) {
		return CommonUtils.dp2px(context, dp);
	}

	public static int getFileIconRes(String fileName) {
		return CommonUtils.getFileIconId(fileName);
	}
}
