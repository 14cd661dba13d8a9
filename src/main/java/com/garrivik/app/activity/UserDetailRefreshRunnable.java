/*
 * Runnable that sends message 1001 to UserDetailActivity's handler each time it runs; the handler
 * decides what that code means.
 */
package com.garrivik.app.activity;

import android.os.Message;

class UserDetailRefreshRunnable implements Runnable {

    final UserDetailActivity activity;

    UserDetailRefreshRunnable(UserDetailActivity act) {
        activity = act;
    }

    @Override
    public void run() {
        Message msg = new Message();
        msg.what = 1001;
        activity.handler.sendMessage(msg);
    }
}
