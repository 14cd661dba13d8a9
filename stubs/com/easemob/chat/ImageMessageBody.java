// Stand-in for the chat SDK class com.easemob.chat.ImageMessageBody (the SDK can't be had).
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {

	private String thumbnailUrl;
	private String thumbnailSecret;
	private boolean sendOriginalImage;

	public ImageMessageBody() {
	}

	public ImageMessageBody(File file) {
		localUrl = file.getAbsolutePath();
		fileName = file.getName();
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public void setThumbnailSecret(String thumbnailSecret) {
		this.thumbnailSecret = thumbnailSecret;
	}

	/**
	 * Kept with the message; the stand-in server stores the file as it is either way.
	 */
	public void setSendOriginalImage(boolean sendOriginalImage) {
		this.sendOriginalImage = sendOriginalImage;
	}
}
