// Stand-in for the chat SDK class com.easemob.chat.NormalFileMessageBody (the SDK can't be had).
package com.easemob.chat;

import com.easemob.exceptions.EaseMobException;

import java.io.File;

public class NormalFileMessageBody extends FileMessageBody {

	private long fileSize;

	public NormalFileMessageBody() {
	}

	/**
	 * The size the server recorded when the file was sent (0 for a body built from history).
	 */
	public long getFileSize() {
		return fileSize;
	}

	@Override
	void upload() throws EaseMobException {
		boolean stored = remoteUrl != null;
		super.upload();
		if (!stored) {
			fileSize = new File(localUrl).length();
		}
	}
}
