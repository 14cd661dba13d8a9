/*
 * Resolves a color resource id to its int through ContextCompat, across API levels.
 */
package app.core.common;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ColorUtils {

	public static int getColor(Context context, int colorRes) {
		return ContextCompat.getColor(context, colorRes);
	}
}
