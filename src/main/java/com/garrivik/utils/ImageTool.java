/*
 * Declares the callback that receives a bitmap loaded for an ImageView.
 */
package com.garrivik.utils;

import android.graphics.Bitmap;
import android.widget.ImageView;

public class ImageTool {

	/**
	 * Receives an image loaded for a view.
	 */
	public interface ImgCallBack {
		void resultImgCall(ImageView imageView, Bitmap bitmap);
	}
}
