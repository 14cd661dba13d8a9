// Stand-in for the chat SDK class com.easemob.chat.EMConversation (the SDK can't be had).
package com.easemob.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * The messages one user has with one contact or group, oldest first. All of them are stored
 * ("DB"); getAllMessages holds the loaded part: what was added or received since the user's
 * conversations were loaded, plus pages loaded with loadMoreMsgFromDB.
 */
public class EMConversation {

	public enum EMConversationType {
		Chat, GroupChat, ChatRoom
	}

	private final String username;
	private final EMConversationType type;
	private final List<EMMessage> messages = new ArrayList<EMMessage>();
	private final List<EMMessage> stored = new ArrayList<EMMessage>();
	private String extField;

	public EMConversation(String username) {
		this(username, EMConversationType.Chat);
	}

	EMConversation(String username, EMConversationType type) {
		this.username = username;
		this.type = type;
	}

	public EMConversationType getType() {
		return type;
	}

	/**
	 * The contact's user id, or the group id.
	 */
	public String getUserName() {
		return username;
	}

	public List<EMMessage> getAllMessages() {
		return messages;
	}

	/**
	 * Adds a message to the loaded and the stored messages (once per message id).
	 */
	public synchronized void addMessage(EMMessage message) {
		insert(stored, message);
		insert(messages, message);
	}

	/**
	 * Stores a message without loading it. False when the id is already stored.
	 */
	synchronized boolean store(EMMessage message) {
		return insert(stored, message);
	}

	synchronized EMMessage find(String msgId) {
		for (EMMessage m : stored) {
			if (m.getMsgId().equals(msgId)) {
				return m;
			}
		}
		return null;
	}

	synchronized List<EMMessage> storedCopy() {
		return new ArrayList<EMMessage>(stored);
	}

	private static boolean insert(List<EMMessage> list, EMMessage message) {
		for (EMMessage m : list) {
			if (m.getMsgId().equals(message.getMsgId())) {
				return false;
			}
		}
		int i = list.size();
		while (i > 0 && list.get(i - 1).getMsgTime() > message.getMsgTime()) {
			i--;
		}
		list.add(i, message);
		return true;
	}

	/**
	 * Loads up to pageSize stored messages older than startMsgId (the newest ones when the id is
	 * null, empty or unknown) and returns them, oldest first.
	 */
	public synchronized List<EMMessage> loadMoreMsgFromDB(String startMsgId, int pageSize) {
		int end = stored.size();
		for (int i = 0; i < stored.size(); i++) {
			if (stored.get(i).getMsgId().equals(startMsgId)) {
				end = i;
				break;
			}
		}
		List<EMMessage> page = new ArrayList<EMMessage>(stored.subList(Math.max(0, end - pageSize), end));
		for (EMMessage m : page) {
			insert(messages, m);
		}
		return page;
	}

	public List<EMMessage> loadMoreGroupMsgFromDB(String startMsgId, int pageSize) {
		return loadMoreMsgFromDB(startMsgId, pageSize);
	}

	public synchronized int getAllMsgCount() {
		return stored.size();
	}

	public synchronized int getMsgCount() {
		return messages.size();
	}

	public synchronized void markAllMessagesAsRead() {
		for (EMMessage m : stored) {
			m.unread = false;
		}
	}

	public synchronized int getUnreadMsgCount() {
		int count = 0;
		for (EMMessage m : stored) {
			if (m.unread) {
				count++;
			}
		}
		return count;
	}

	/**
	 * The newest stored message, or null.
	 */
	public synchronized EMMessage getLastMessage() {
		return stored.isEmpty() ? null : stored.get(stored.size() - 1);
	}

	/**
	 * The loaded message at index; reading it marks it read.
	 */
	public synchronized EMMessage getMessage(int index) {
		EMMessage message = messages.get(index);
		message.unread = false;
		return message;
	}

	public String getExtField() {
		return extField;
	}

	public void setExtField(String extField) {
		this.extField = extField;
	}
}
