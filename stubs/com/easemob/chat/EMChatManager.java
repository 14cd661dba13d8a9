// Stand-in for the chat SDK class com.easemob.chat.EMChatManager (the SDK can't be had).
package com.easemob.chat;

import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The client side of the chat service: who is logged in, that user's conversations on the
 * in-process server (EMChatServer), sending, and the connection and event listeners. Login and
 * sendMessage with a callback run on a new thread and call back there; everything else runs on
 * the calling thread.
 */
public class EMChatManager {

	private static final EMChatManager instance = new EMChatManager();
	private static final int PAGE_SIZE = 20;

	private final EMChatServer server = EMChatServer.getInstance();
	private volatile String currentUser;
	private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
	private final Map<EMEventListener, List<EMNotifierEvent.Event>> eventListeners = new LinkedHashMap<EMEventListener, List<EMNotifierEvent.Event>>();

	public static EMChatManager getInstance() {
		return instance;
	}

	/**
	 * The logged-in user id, or null.
	 */
	public String getCurrentUser() {
		return currentUser;
	}

	public void createAccountOnServer(String user, String password) throws EaseMobException {
		server.createAccount(user, password);
	}

	/**
	 * Signs in on a new thread (another signed-in user is signed out first), tells the connection
	 * listeners, then the callback.
	 */
	public void login(final String user, final String password, final EMCallBack callback) {
		new Thread() {
			public void run() {
				try {
					server.login(user, password);
				} catch (EaseMobException e) {
					callback.onError(e.getErrorCode(), e.getMessage());
					return;
				}
				if (!user.equals(currentUser)) {
					logout();
					currentUser = user;
				}
				for (EMConnectionListener listener : connectionListeners) {
					listener.onConnected();
				}
				callback.onSuccess();
			}
		}.start();
	}

	/**
	 * Signs out; the connection listeners get onDisconnected(0) on this thread.
	 */
	public void logout() {
		if (currentUser == null) {
			return;
		}
		currentUser = null;
		EMGroupManager.getInstance().loadAllGroups();
		for (EMConnectionListener listener : connectionListeners) {
			listener.onDisconnected(0);
		}
	}

	/**
	 * A listener added while logged in is told onConnected on a new thread.
	 */
	public void addConnectionListener(final EMConnectionListener listener) {
		connectionListeners.add(listener);
		if (currentUser != null) {
			new Thread() {
				public void run() {
					listener.onConnected();
				}
			}.start();
		}
	}

	public void removeConnectionListener(EMConnectionListener listener) {
		connectionListeners.remove(listener);
	}

	public void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		synchronized (eventListeners) {
			eventListeners.put(listener, Arrays.asList(events));
		}
	}

	public void unregisterEventListener(EMEventListener listener) {
		synchronized (eventListeners) {
			eventListeners.remove(listener);
		}
	}

	private void fire(EMNotifierEvent event) {
		List<EMEventListener> listeners = new ArrayList<EMEventListener>();
		synchronized (eventListeners) {
			for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> e : eventListeners.entrySet()) {
				if (e.getValue().contains(event.getEvent())) {
					listeners.add(e.getKey());
				}
			}
		}
		for (EMEventListener listener : listeners) {
			listener.onEvent(event);
		}
	}

	/**
	 * Called by the server, on the sending thread, for a message delivered to the logged-in user.
	 */
	void messageReceived(EMMessage message) {
		fire(new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message));
	}

	/**
	 * Nothing to do: the stand-in posts no system notifications that coming back would clear.
	 */
	public void activityResumed() {
	}

	/**
	 * The conversation with a contact or group; a new one is a group conversation when the id is
	 * one of the user's loaded groups.
	 */
	public EMConversation getConversation(String id) {
		return server.conversation(currentUser, id,
				EMGroupManager.getInstance().isGroup(id) ? EMConversationType.GroupChat : EMConversationType.Chat);
	}

	/**
	 * The conversation with this id, made with the given type if there is none yet.
	 */
	public EMConversation getConversationByType(String id, EMConversationType type) {
		return server.conversation(currentUser, id, type);
	}

	public Map<String, EMConversation> getAllConversations() {
		synchronized (server) {
			return new LinkedHashMap<String, EMConversation>(server.conversationsOf(currentUser));
		}
	}

	/**
	 * Loads the newest page of each conversation that has nothing loaded yet.
	 */
	public void loadAllConversations() {
		for (EMConversation conversation : getAllConversations().values()) {
			if (conversation.getMsgCount() == 0) {
				conversation.loadMoreMsgFromDB(null, PAGE_SIZE);
			}
		}
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : getAllConversations().values()) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	/**
	 * A stored message of the logged-in user, or null.
	 */
	public EMMessage getMessage(String msgId) {
		for (EMConversation conversation : getAllConversations().values()) {
			EMMessage message = conversation.find(msgId);
			if (message != null) {
				return message;
			}
		}
		return null;
	}

	/**
	 * Sends as the logged-in user, on this thread. The message ends SUCCESS or FAIL.
	 */
	public void sendMessage(EMMessage message) throws EaseMobException {
		String user = currentUser;
		if (user == null) {
			message.status = EMMessage.Status.FAIL;
			throw new EaseMobException(-1, "not logged in");
		}
		message.setFrom(user);
		server.send(message);
	}

	/**
	 * Sends on a new thread and reports there.
	 */
	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		new Thread() {
			public void run() {
				try {
					sendMessage(message);
				} catch (EaseMobException e) {
					callback.onError(e.getErrorCode(), e.getMessage());
					return;
				}
				callback.onSuccess();
			}
		}.start();
	}

	/**
	 * Keeps a changed message: one not stored yet goes into its conversation.
	 */
	public void saveMessage(EMMessage message) {
		server.conversation(currentUser, EMChatServer.conversationId(message, currentUser), EMChatServer.typeOf(message))
				.store(message);
	}

	/**
	 * Stores messages fetched from history in the logged-in user's conversations, as read and
	 * sent; they are loaded with loadMoreMsgFromDB. Ids already stored are skipped.
	 */
	public void importMessages(List<EMMessage> messages) {
		for (EMMessage message : messages) {
			message.status = EMMessage.Status.SUCCESS;
			saveMessage(message);
		}
	}

	public void setMessageListened(EMMessage message) {
		message.setListened();
	}

	/**
	 * Tells the sender that the logged-in user read msgId.
	 */
	public void ackMessageRead(String from, String msgId) throws EaseMobException {
		String user = currentUser;
		if (user == null) {
			throw new EaseMobException(-1, "not logged in");
		}
		server.ackRead(from, user, msgId);
	}

	/**
	 * Removes the conversation and its messages for the logged-in user.
	 */
	public boolean deleteConversation(String id) {
		boolean removed;
		synchronized (server) {
			removed = server.conversationsOf(currentUser).remove(id) != null;
		}
		if (removed) {
			fire(new EMNotifierEvent(EMNotifierEvent.Event.EventConversationListChanged, id));
		}
		return removed;
	}
}
