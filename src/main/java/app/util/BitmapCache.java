package app.util;

import com.garrivik.utils.ImageCache;

/**
 * The app's one thumbnail cache, {@link ImageCache}.
 */
public class BitmapCache {

	public static ImageCache getInstance() {
		return ImageCache.getInstance();
	}
}
