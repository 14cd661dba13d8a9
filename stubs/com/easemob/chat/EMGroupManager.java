// Stand-in for the chat SDK class com.easemob.chat.EMGroupManager (the SDK can't be had).
package com.easemob.chat;

import com.easemob.EMGroupChangeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The logged-in user's groups, as loaded from the server, and the group change listeners.
 */
public class EMGroupManager {

	private static final EMGroupManager instance = new EMGroupManager();

	private final List<String> groupIds = new CopyOnWriteArrayList<String>();
	private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<EMGroupChangeListener>();

	public static EMGroupManager getInstance() {
		return instance;
	}

	/**
	 * Loads the ids of the logged-in user's groups (none when logged out).
	 */
	public void loadAllGroups() {
		String user = EMChatManager.getInstance().getCurrentUser();
		groupIds.clear();
		if (user != null) {
			groupIds.addAll(EMChatServer.getInstance().getGroups(user));
		}
	}

	boolean isGroup(String id) {
		return groupIds.contains(id);
	}

	public void addGroupChangeListener(EMGroupChangeListener listener) {
		listeners.add(listener);
	}

	public void removeGroupChangeListener(EMGroupChangeListener listener) {
		listeners.remove(listener);
	}

	void userRemoved(String groupId, String groupName) {
		groupIds.remove(groupId);
		for (EMGroupChangeListener listener : listeners) {
			listener.onUserRemoved(groupId, groupName);
		}
	}

	void groupDestroyed(String groupId, String groupName) {
		groupIds.remove(groupId);
		for (EMGroupChangeListener listener : listeners) {
			listener.onGroupDestroy(groupId, groupName);
		}
	}
}
