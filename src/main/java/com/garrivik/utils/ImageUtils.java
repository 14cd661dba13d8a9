/*
 * Lists the media store's pictures grouped by folder, and loads downscaled thumbnails on a
 * background task. The two methods are independent and share only the activity used for the
 * content resolver and callbacks.
 */
package com.garrivik.utils;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.garrivik.bean.FileTraversal;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pictures on the device, for the picture picker.
 */
public class ImageUtils {

	/**
	 * A thumbnail keeps both sides at least this many pixels where the picture allows it.
	 */
	private static final int THUMB_SIZE = 120;
	private final Activity activity;

	public ImageUtils(Activity activity) {
		this.activity = activity;
	}

	/**
	 * The pictures of the media store, one entry per folder in the order the store lists them
	 * (oldest first).
	 */
	public List<FileTraversal> LocalImgFileList() {
		// A LinkedHashMap keeps folders in the order of their first picture, so a folder's place
		// follows its oldest picture.
		Map<String, FileTraversal> folders = new LinkedHashMap<String, FileTraversal>();
		Cursor cursor = activity.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				new String[] { MediaStore.Images.Media.DATA }, null, null,
				MediaStore.Images.Media.DATE_ADDED);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				String path = cursor.getString(0);
				String folder = new File(path).getParent();
				FileTraversal traversal = folders.get(folder);
				if (traversal == null) {
					// Only filecontent is set on a new entry; the list holds the folder's paths in
					// date order.
					traversal = new FileTraversal();
					traversal.filecontent = new ArrayList<String>();
					folders.put(folder, traversal);
				}
				traversal.filecontent.add(path);
			}
			cursor.close();
		}
		return new ArrayList<FileTraversal>(folders.values());
	}

	/**
	 * Loads a small copy of the picture in the background and hands it to the callback on the main
	 * thread.
	 */
	public void imgExcute(final ImageView imageView, final ImageTool.ImgCallBack callBack,
			final String path) {
		// The decode runs off the main thread, and onPostExecute runs on the main thread.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(path, options);
				int sampleSize = 1;
				// Halves only while both sides stay at least 120. Example: 1000x800 gives 2
				// (500x400), then 4 (250x200); 8 would give 100 for the height, so 4 is kept.
				while (options.outWidth / (sampleSize * 2) >= THUMB_SIZE
						&& options.outHeight / (sampleSize * 2) >= THUMB_SIZE) {
					sampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				options.inSampleSize = sampleSize;
				return BitmapFactory.decodeFile(path, options);
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// An unreadable picture decodes to null, and then the callback is never called.
				if (bitmap != null) {
					callBack.resultImgCall(imageView, bitmap);
				}
			}
		}.execute();
	}
}
