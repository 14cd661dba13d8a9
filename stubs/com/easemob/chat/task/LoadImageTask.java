// Stand-in for the chat SDK demo class com.easemob.chat.task.LoadImageTask (can't be had).
package com.easemob.chat.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows an image message's thumbnail. Arguments: thumbnail path, full image path, remote URL
 * (may be null), chat type, ImageView, Activity, message. Uses the thumbnail file if there is
 * one; otherwise makes it from the full image, fetching that from the remote URL first when it
 * is not on disk.
 */
public class LoadImageTask extends AsyncTask<Object, Void, Bitmap> {

	private static final int THUMBNAIL_SIZE = 200;

	private ImageView imageView;

	@Override
	protected Bitmap doInBackground(Object... args) {
		String thumbnailPath = (String) args[0];
		String localFullPath = (String) args[1];
		String remote = (String) args[2];
		imageView = (ImageView) args[4];
		EMMessage message = (EMMessage) args[6];
		if (new File(thumbnailPath).isFile()) {
			return BitmapFactory.decodeFile(thumbnailPath);
		}
		if (localFullPath == null) {
			return null;
		}
		File full = new File(localFullPath);
		if (!full.isFile() && remote != null && remote.contains("://")) {
			((FileMessageBody) message.getBody()).downloadFile(remote, localFullPath);
		}
		if (!full.isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(localFullPath, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= THUMBNAIL_SIZE && options.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
			sample *= 2;
		}
		options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(localFullPath, options);
		if (bitmap != null) {
			File thumbnail = new File(thumbnailPath);
			thumbnail.getParentFile().mkdirs();
			try {
				FileOutputStream out = new FileOutputStream(thumbnail);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
				out.close();
			} catch (IOException e) {
				thumbnail.delete();
			}
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
