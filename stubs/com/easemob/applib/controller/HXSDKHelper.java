// Stand-in for the chat SDK demo class com.easemob.applib.controller.HXSDKHelper (can't be had).
package com.easemob.applib.controller;

import android.content.Context;
import android.content.SharedPreferences;

import com.easemob.EMCallBack;
import com.easemob.EMValueCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMChatServer;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.service.DemoHXSDKHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's entry to the chat service: the chat login it keeps (user id and password, in
 * preferences), logout, the group/contact/blacklist syncs and the notifier. init(Context) must
 * run once at application start.
 */
public class HXSDKHelper {

	private static HXSDKHelper me;

	protected Context appContext;
	private volatile boolean groupsSynced;
	private volatile boolean contactsSynced;
	private volatile boolean blackListSynced;
	private final Notifier notifier = new Notifier();

	protected HXSDKHelper() {
		me = this;
	}

	/**
	 * No helper has to be made first here, since a DemoHXSDKHelper is created on the first call;
	 * in the SDK demo, getInstance only returns the helper that a subclass constructor has already
	 * set, or null.
	 */
	public static synchronized HXSDKHelper getInstance() {
		if (me == null) {
			new DemoHXSDKHelper();
		}
		return me;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
		EMChat.getInstance().init(appContext);
	}

	private SharedPreferences preferences() {
		return appContext.getSharedPreferences("hx_sdk", Context.MODE_PRIVATE);
	}

	public void setHXId(String id) {
		preferences().edit().putString("hx_id", id).commit();
	}

	public void setPassword(String password) {
		preferences().edit().putString("hx_password", password).commit();
	}

	public String getPassword() {
		return preferences().getString("hx_password", null);
	}

	/**
	 * True while a chat login (id and password) is kept.
	 */
	public boolean isLogined() {
		return preferences().getString("hx_id", null) != null && getPassword() != null;
	}

	/**
	 * Signs out of the chat service and forgets the kept password; the callback (may be null)
	 * is called on this thread. unbindToken (push token) has no meaning here.
	 */
	public void logout(boolean unbindToken, EMCallBack callback) {
		EMChatManager.getInstance().logout();
		preferences().edit().remove("hx_password").commit();
		groupsSynced = false;
		contactsSynced = false;
		blackListSynced = false;
		if (callback != null) {
			callback.onSuccess();
		}
	}

	/**
	 * Fetches the ids of the logged-in user's groups on a new thread (also reloading the group
	 * manager's list).
	 */
	public void asyncFetchGroupsFromServer(final EMValueCallBack<List<String>> callback) {
		new Thread() {
			public void run() {
				String user = EMChatManager.getInstance().getCurrentUser();
				if (user == null) {
					callback.onError(-1, "not logged in");
					return;
				}
				EMGroupManager.getInstance().loadAllGroups();
				List<String> groups = EMChatServer.getInstance().getGroups(user);
				groupsSynced = true;
				callback.onSuccess(groups);
			}
		}.start();
	}

	public void asyncFetchContactsFromServer(final EMValueCallBack<List<String>> callback) {
		new Thread() {
			public void run() {
				String user = EMChatManager.getInstance().getCurrentUser();
				if (user == null) {
					callback.onError(-1, "not logged in");
					return;
				}
				List<String> contacts = EMChatServer.getInstance().getContacts(user);
				contactsSynced = true;
				callback.onSuccess(contacts);
			}
		}.start();
	}

	public void asyncFetchBlackListFromServer(final EMValueCallBack<List<String>> callback) {
		new Thread() {
			public void run() {
				String user = EMChatManager.getInstance().getCurrentUser();
				if (user == null) {
					callback.onError(-1, "not logged in");
					return;
				}
				List<String> blackList = EMChatServer.getInstance().getBlackList(user);
				blackListSynced = true;
				callback.onSuccess(blackList);
			}
		}.start();
	}

	public boolean isGroupsSyncedWithServer() {
		return groupsSynced;
	}

	public boolean isContactsSyncedWithServer() {
		return contactsSynced;
	}

	public boolean isBlackListSyncedWithServer() {
		return blackListSynced;
	}

	public Notifier getNotifier() {
		return notifier;
	}

	/**
	 * Whether notifications of this message are switched off.
	 */
	protected boolean isNotificationDisabled(EMMessage message) {
		return false;
	}

	/**
	 * Records the new-message notifications it would show (in shown), except for chats and
	 * groups whose notifications are switched off.
	 */
	public class Notifier {

		public final List<EMMessage> shown = new ArrayList<EMMessage>();

		public synchronized void onNewMsg(EMMessage message) {
			if (!isNotificationDisabled(message)) {
				shown.add(message);
			}
		}
	}
}
