/*
 * Builds image loader display options that round image corners and cache in memory and on disc,
 * taking the corner size in dp.
 */
package com.garrivik.utils;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class UiUtils {
	public static DisplayImageOptions getImageLoaderRoundedOptions(
			Context context, int imageCornerSizeByDp) {
		float imageCornerRadiusByDp = imageCornerSizeByDp;
		// Density converts dp to pixels, e.g. 5 dp at density 2.0 gives 10 px; the int cast drops
		// any fraction.
		float mImageCornerRadius = context.getResources().getDisplayMetrics().density
				* imageCornerRadiusByDp;

		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer((int) mImageCornerRadius))
				.cacheInMemory().cacheOnDisc().build();
		return options;
	}
}
