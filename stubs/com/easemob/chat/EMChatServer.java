// Stand-in for the chat SDK's server side (the service can't be had).
package com.easemob.chat;

import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.exceptions.EaseMobException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One in-process object shared by every account on this machine, holding accounts, groups,
 * rosters and every user's conversations.
 * The app's own backend keeps groups on the chat server the way an app server would: it calls
 * createGroup, addGroupMembers, removeGroupMember (leave or remove) and destroyGroup. Contacts and
 * blacklists are per-user rosters; a blacklisted sender's messages are not delivered.
 */
public class EMChatServer {

	private static final EMChatServer instance = new EMChatServer();

	private final Map<String, String> accounts = new HashMap<String, String>();
	/**
	 * Held only in memory, so every conversation is lost when the process ends, while the SDK
	 * keeps messages in a local database on the device.
	 */
	private final Map<String, Map<String, EMConversation>> conversations = new HashMap<String, Map<String, EMConversation>>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final Map<String, Set<String>> contacts = new HashMap<String, Set<String>>();
	private final Map<String, Set<String>> blacklists = new HashMap<String, Set<String>>();

	private static class Group {
		final String name;
		final List<String> members = new ArrayList<String>();

		Group(String name) {
			this.name = name;
		}
	}

	public static EMChatServer getInstance() {
		return instance;
	}

	synchronized void createAccount(String user, String password) throws EaseMobException {
		if (user == null || !user.matches("[A-Za-z0-9_.-]+")) {
			throw new EaseMobException(-1025, "illegal user name: " + user);
		}
		if (password == null || password.length() == 0) {
			throw new EaseMobException(-1021, "empty password");
		}
		if (accounts.containsKey(user)) {
			throw new EaseMobException(-1015, "user already exists: " + user);
		}
		accounts.put(user, password);
	}

	/**
	 * Signs a user in: any user id with a non-empty password; an unknown one gets an account.
	 */
	synchronized void login(String user, String password) throws EaseMobException {
		if (user == null || user.length() == 0) {
			throw new EaseMobException(-1025, "illegal user name: " + user);
		}
		if (password == null || password.length() == 0) {
			throw new EaseMobException(-1021, "empty password");
		}
		// The stored password is never compared, so an existing account signs in with any
		// non-empty password, while a real chat service rejects a wrong one.
		if (!accounts.containsKey(user)) {
			accounts.put(user, password);
		}
	}

	/**
	 * The user's conversations by contact or group id (live map; hold the server lock to use it).
	 */
	synchronized Map<String, EMConversation> conversationsOf(String user) {
		String key = user == null ? "" : user;
		Map<String, EMConversation> map = conversations.get(key);
		if (map == null) {
			map = new LinkedHashMap<String, EMConversation>();
			conversations.put(key, map);
		}
		return map;
	}

	synchronized EMConversation conversation(String user, String id, EMConversationType type) {
		Map<String, EMConversation> map = conversationsOf(user);
		EMConversation conversation = map.get(id);
		if (conversation == null) {
			conversation = new EMConversation(id, type);
			map.put(id, conversation);
		}
		return conversation;
	}

	static EMConversationType typeOf(EMMessage message) {
		switch (message.getChatType()) {
		case GroupChat:
			return EMConversationType.GroupChat;
		case ChatRoom:
			return EMConversationType.ChatRoom;
		default:
			return EMConversationType.Chat;
		}
	}

	/**
	 * The id of the conversation a message belongs to, seen by user.
	 */
	static String conversationId(EMMessage message, String user) {
		if (message.getChatType() != EMMessage.ChatType.Chat || !message.getTo().equals(user)) {
			return message.getTo();
		}
		return message.getFrom();
	}

	/**
	 * Sends a message from its sender (getFrom): stores it in the sender's conversation with the
	 * receiver, gives the receiver (or each other group member) an unread copy, and tells the
	 * logged-in user's listeners about a copy for them. Attached files are kept where they are
	 * and get a file:// remote URL. A group message needs a known group with the sender in it.
	 */
	public void send(EMMessage message) throws EaseMobException {
		List<EMMessage> forCurrentUser = new ArrayList<EMMessage>();
		String current = EMChatManager.getInstance().getCurrentUser();
		message.status = EMMessage.Status.INPROGRESS;
		try {
			synchronized (this) {
				String from = message.getFrom();
				String to = message.getTo();
				if (from == null || to == null) {
					throw new EaseMobException(-1, "message without sender or receiver");
				}
				EMConversationType type = typeOf(message);
				List<String> receivers;
				if (type == EMConversationType.Chat) {
					receivers = Collections.singletonList(to);
				} else {
					Group group = groups.get(to);
					if (group == null || !group.members.contains(from)) {
						throw new EaseMobException(-1, from + " is not a member of group " + to);
					}
					receivers = new ArrayList<String>(group.members);
				}
				if (message.getBody() instanceof FileMessageBody) {
					((FileMessageBody) message.getBody()).upload();
				}
				conversation(from, to, type).addMessage(message);
				for (String receiver : receivers) {
					if (receiver.equals(from) || roster(blacklists, receiver).contains(from)) {
						continue;
					}
					EMMessage copy = message.copyForReceiver();
					conversation(receiver, type == EMConversationType.Chat ? from : to, type).addMessage(copy);
					if (receiver.equals(current)) {
						forCurrentUser.add(copy);
					}
				}
			}
		} catch (EaseMobException e) {
			message.status = EMMessage.Status.FAIL;
			throw e;
		}
		message.status = EMMessage.Status.SUCCESS;
		for (EMMessage copy : forCurrentUser) {
			EMChatManager.getInstance().messageReceived(copy);
		}
	}

	/**
	 * Marks the reader's message msgId as read on the sender's copy.
	 */
	synchronized void ackRead(String sender, String reader, String msgId) {
		EMConversation conversation = conversationsOf(sender).get(reader);
		EMMessage message = conversation == null ? null : conversation.find(msgId);
		if (message != null) {
			message.isAcked = true;
		}
	}

	/**
	 * Every stored message of user's conversation with a contact or group, oldest first.
	 */
	public synchronized List<EMMessage> history(String user, String conversationId) {
		EMConversation conversation = conversationsOf(user).get(conversationId);
		return conversation == null ? new ArrayList<EMMessage>() : conversation.storedCopy();
	}

	public void createGroup(String groupId, String name, String owner, List<String> members) {
		synchronized (this) {
			Group group = new Group(name);
			group.members.add(owner);
			groups.put(groupId, group);
		}
		addGroupMembers(groupId, members);
	}

	public synchronized boolean hasGroup(String groupId) {
		return groups.containsKey(groupId);
	}

	public void addGroupMembers(String groupId, List<String> users) {
		boolean joined = false;
		synchronized (this) {
			Group group = groups.get(groupId);
			for (String user : users) {
				if (!group.members.contains(user)) {
					group.members.add(user);
					joined |= user.equals(EMChatManager.getInstance().getCurrentUser());
				}
			}
		}
		if (joined) {
			EMGroupManager.getInstance().loadAllGroups();
		}
	}

	/**
	 * A member leaves or is removed; the logged-in user's listeners hear of their own removal.
	 */
	public void removeGroupMember(String groupId, String user) {
		String name;
		synchronized (this) {
			Group group = groups.get(groupId);
			if (group == null || !group.members.remove(user)) {
				return;
			}
			name = group.name;
		}
		if (user.equals(EMChatManager.getInstance().getCurrentUser())) {
			EMGroupManager.getInstance().userRemoved(groupId, name);
		}
	}

	public void destroyGroup(String groupId) {
		Group group;
		synchronized (this) {
			group = groups.remove(groupId);
		}
		if (group != null && group.members.contains(EMChatManager.getInstance().getCurrentUser())) {
			EMGroupManager.getInstance().groupDestroyed(groupId, group.name);
		}
	}

	/**
	 * The ids of the groups user is a member of.
	 */
	public synchronized List<String> getGroups(String user) {
		List<String> ids = new ArrayList<String>();
		for (Map.Entry<String, Group> e : groups.entrySet()) {
			if (e.getValue().members.contains(user)) {
				ids.add(e.getKey());
			}
		}
		return ids;
	}

	/**
	 * Makes two users each other's contacts.
	 */
	public synchronized void addContact(String user, String contact) {
		roster(contacts, user).add(contact);
		roster(contacts, contact).add(user);
	}

	public synchronized List<String> getContacts(String user) {
		return new ArrayList<String>(roster(contacts, user));
	}

	public synchronized void addToBlackList(String user, String blocked) {
		roster(blacklists, user).add(blocked);
	}

	public synchronized List<String> getBlackList(String user) {
		return new ArrayList<String>(roster(blacklists, user));
	}

	private static Set<String> roster(Map<String, Set<String>> rosters, String user) {
		Set<String> set = rosters.get(user);
		if (set == null) {
			set = new LinkedHashSet<String>();
			rosters.put(user, set);
		}
		return set;
	}
}
