// Stand-in for the chat SDK demo class com.easemob.chat.utils.ImageUtils (can't be had).
package com.easemob.chat.utils;

import com.easemob.chat.EMChat;

import java.io.File;

/**
 * Where chat images and their thumbnails are kept: chat/image under the app's files folder,
 * named after the last part of the remote URL or path (thumbnails with "th" in front).
 */
public class ImageUtils {

	public static String getImagePath(String remoteUrl) {
		return new File(imageDir(), nameOf(remoteUrl)).getAbsolutePath();
	}

	public static String getThumbnailImagePath(String pathOrUrl) {
		return new File(imageDir(), "th" + nameOf(pathOrUrl)).getAbsolutePath();
	}

	private static File imageDir() {
		return new File(EMChat.getInstance().getAppContext().getFilesDir(), "chat/image");
	}

	private static String nameOf(String pathOrUrl) {
		if (pathOrUrl == null) {
			return "";
		}
		String name = pathOrUrl;
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		return name.substring(name.lastIndexOf('/') + 1);
	}
}
