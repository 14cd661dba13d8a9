/*
 * A single app-wide LRU cache of bitmaps keyed by local path. getInstance creates it on first use,
 * and get and put go straight to the underlying LruCache.
 */
package com.garrivik.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Thumbnails of chat images by local path, shared by the whole app. The image loading task puts
 * the bitmaps it decoded, the message lists get them.
 */
public class ImageCache {

	private static ImageCache instance;
	private final LruCache<String, Bitmap> cache;

	private ImageCache() {
		// An eighth of the heap, counted in bytes.
		int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		cache = new LruCache<String, Bitmap>(maxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// The bitmap's pixel memory in bytes, so the limit above counts bytes, not
				// entries.
				return value.getRowBytes() * value.getHeight();
			}
		};
	}

	/**
	 * Synchronized so two threads calling at the same time cannot each create a cache.
	 */
	public static synchronized ImageCache getInstance() {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public Bitmap get(String key) {
		// Gives null when the path was never cached or has been evicted.
		return cache.get(key);
	}

	public Bitmap put(String key, Bitmap bitmap) {
		// Gives the bitmap that was stored under this key before, or null.
		return cache.put(key, bitmap);
	}
}
