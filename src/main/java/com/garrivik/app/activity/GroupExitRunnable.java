/*
 * Closes the open chat when its user name matches the given one, after toasting a tip read once at
 * construction; other conversations are left open.
 */
package com.garrivik.app.activity;

import com.garrivik.yantuyun.R;

class GroupExitRunnable implements Runnable {
    final EMChatActivity.GroupRemoveHandler outer;
    String groupTip;
    final String userName;

    GroupExitRunnable(EMChatActivity.GroupRemoveHandler outer,String userName) {
        this.outer = outer;
        this.userName=userName;
        groupTip = outer.activity.getResources().getString(R.string.the_current_group);
    }

    @Override
    public void run() {
        if (outer.activity.conversation.getUserName().equals(userName)) {
            outer.activity.showToast(groupTip);
           outer.activity.finish();
        }
    }
}
