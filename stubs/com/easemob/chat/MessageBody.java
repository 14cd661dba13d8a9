// Stand-in for the chat SDK class com.easemob.chat.MessageBody (the SDK can't be had).
package com.easemob.chat;

/**
 * The content of a message. The receiver gets its own copy of the sender's body.
 */
public abstract class MessageBody implements Cloneable {

	MessageBody copy() {
		try {
			return (MessageBody) clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
