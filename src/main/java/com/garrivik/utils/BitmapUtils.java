/*
 * Image resizing helpers. One writes a downscaled JPEG copy of a file; the other returns a scaled
 * copy of a bitmap in memory.
 */
package com.garrivik.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * Writes a smaller JPEG copy of the image to newPath: the image is read at the power-of-two
	 * scale that fits it within width x height.
	 */
	public static void compressImageFromFile(String srcPath, String newPath, int width,
			int height) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		// Doubles until both sides fit. Example: a 4000x3000 image into 1000x1000 goes 1, 2, 4,
		// since 4000/4 = 1000 is not above 1000, and decodes at 1000x750.
		int sampleSize = 1;
		while (options.outWidth / sampleSize > width || options.outHeight / sampleSize > height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		// An image that cannot be read gives no size and a null bitmap, so it ends in the
		// IOException below.
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) {
			throw new IOException("cannot decode " + srcPath);
		}
		FileOutputStream out = new FileOutputStream(newPath);
		// Written as JPEG at quality 80 whatever the source format is.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
		out.close();
		bitmap.recycle();
	}

	/**
	 * The bitmap stretched to width x height.
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
		Matrix matrix = new Matrix();
		// Each axis is scaled on its own, so the aspect ratio may change. Example: 200x100 to
		// 100x100 scales x by 0.5 and y by 1.0.
		matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
				true);
	}
}
