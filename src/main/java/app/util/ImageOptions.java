/*
 * UiUtils supplies the rounded-corner image loader options; the context and the corner size in dp
 * are handed over unchanged.
 */
package app.util;

import android.content.Context;

import com.garrivik.utils.UiUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

public class ImageOptions {

	/**
	 * Image loader options with corners rounded by the given dp, cached in memory and on disc.
	 */
	public static DisplayImageOptions getOptions(Context context, int cornerDp) {
		return UiUtils.getImageLoaderRoundedOptions(context, cornerDp);
	}
}
