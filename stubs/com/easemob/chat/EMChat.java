// Stand-in for the chat SDK class com.easemob.chat.EMChat (the SDK can't be had).
package com.easemob.chat;

import android.content.Context;

/**
 * Holds the application context the stand-in keeps its files under (set by the helper's init).
 */
public class EMChat {

	private static final EMChat instance = new EMChat();
	private Context appContext;

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		appContext = context.getApplicationContext();
	}

	public Context getAppContext() {
		return appContext;
	}

	public boolean isLoggedIn() {
		return EMChatManager.getInstance().getCurrentUser() != null;
	}
}
