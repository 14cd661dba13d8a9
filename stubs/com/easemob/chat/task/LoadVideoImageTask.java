// Stand-in for the chat SDK demo class com.easemob.chat.task.LoadVideoImageTask (can't be had).
package com.easemob.chat.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;

import java.io.File;

/**
 * Shows a video message's thumbnail. Arguments: local thumbnail path, thumbnail URL, ImageView,
 * Activity, message, the list's adapter. A thumbnail not on disk is fetched from the URL first,
 * and the adapter is then told to redraw.
 */
public class LoadVideoImageTask extends AsyncTask<Object, Void, Bitmap> {

	private ImageView imageView;
	private BaseAdapter adapter;
	private boolean fetched;

	@Override
	protected Bitmap doInBackground(Object... args) {
		String localThumb = (String) args[0];
		String thumbnailUrl = (String) args[1];
		imageView = (ImageView) args[2];
		EMMessage message = (EMMessage) args[4];
		adapter = (BaseAdapter) args[5];
		if (!new File(localThumb).isFile() && thumbnailUrl != null && thumbnailUrl.contains("://")) {
			fetched = ((FileMessageBody) message.getBody()).downloadFile(thumbnailUrl, localThumb);
		}
		return BitmapFactory.decodeFile(localThumb);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			if (fetched) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
