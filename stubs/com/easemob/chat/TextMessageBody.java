// Stand-in for the chat SDK class com.easemob.chat.TextMessageBody (the SDK can't be had).
package com.easemob.chat;

public class TextMessageBody extends MessageBody {

	private final String message;

	public TextMessageBody(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
