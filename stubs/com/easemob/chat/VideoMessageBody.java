// Stand-in for the chat SDK class com.easemob.chat.VideoMessageBody (the SDK can't be had).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.io.File;

public class VideoMessageBody extends FileMessageBody {

	private final String localThumb;
	private final int length;
	private long videoFileLength;
	private String thumbnailUrl;
	private String thumbnailSecret;

	/**
	 * length in seconds, fileLength in bytes; thumbPath is the local thumbnail image (may be null).
	 */
	public VideoMessageBody(File file, String thumbPath, int length, long fileLength) {
		localUrl = file.getAbsolutePath();
		fileName = file.getName();
		localThumb = thumbPath;
		this.length = length;
		videoFileLength = fileLength;
	}

	public int getLength() {
		return length;
	}

	public String getLocalThumb() {
		return localThumb;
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

	public long getVideoFileLength() {
		return videoFileLength;
	}

	public void setVideoFileLength(long videoFileLength) {
		this.videoFileLength = videoFileLength;
	}

	@Override
	void upload() throws EaseMobException {
		boolean stored = remoteUrl != null;
		super.upload();
		if (!stored) {
			videoFileLength = new File(localUrl).length();
			if (thumbnailUrl == null && localThumb != null && new File(localThumb).isFile()) {
				thumbnailUrl = "file://" + new File(localThumb).getAbsolutePath();
			}
		}
	}
}
