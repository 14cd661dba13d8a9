/*
 * Tracks a chat file upload's message, session and sizes. Only sendSize has a setter, so the
 * message, session and totalSize cannot be changed through this class.
 */
package com.garrivik.bean;

/**
 * Upload of a chat file: the message, its session and the progress in bytes.
 */
public class UploadTask {

	private MessageItem msgItem;
	private int sendSize;
	private Session session;
	private int totalSize;

	public MessageItem getMsgItem() {
		return msgItem;
	}

	public int getSendSize() {
		return sendSize;
	}

	public void setSendSize(int sendSize) {
		this.sendSize = sendSize;
	}

	public Session getSession() {
		return session;
	}

	public int getTotalSize() {
		return totalSize;
	}
}
