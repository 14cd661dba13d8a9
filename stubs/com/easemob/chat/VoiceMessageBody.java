// Stand-in for the chat SDK class com.easemob.chat.VoiceMessageBody (the SDK can't be had).
package com.easemob.chat;

import java.io.File;

public class VoiceMessageBody extends FileMessageBody {

	private final int length;

	public VoiceMessageBody(File file, int length) {
		localUrl = file.getAbsolutePath();
		fileName = file.getName();
		this.length = length;
	}

	public int getLength() {
		return length;
	}
}
