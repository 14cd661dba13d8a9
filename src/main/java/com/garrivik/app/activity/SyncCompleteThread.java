/*
 * Loads all groups and then all conversations from the chat SDK, off the UI thread, once the
 * connection listener starts this thread.
 */
package com.garrivik.app.activity;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

/**
 * Runs when the chat connection is up with groups and contacts already synced: loads the local
 * groups and conversations.
 */
class SyncCompleteThread extends Thread {
    final MainActivity.MainConnectionListener listener;

    SyncCompleteThread(MainActivity.MainConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        EMGroupManager.getInstance().loadAllGroups();
        EMChatManager.getInstance().loadAllConversations();
    }
}
