/*
 * Each run posts a fresh message with what 1001 to MyGroupActivity's handler, leaving the work to
 * that handler.
 */
package com.garrivik.app.activity;

import android.os.Message;

class GroupRefreshRunnable implements Runnable {
    final MyGroupActivity activity;

    GroupRefreshRunnable(MyGroupActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Message message = new Message();
        message.what = 1001;
        activity.handler.sendMessage(message);
    }
}
