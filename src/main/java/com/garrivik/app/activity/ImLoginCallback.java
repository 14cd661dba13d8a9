/*
 * Receives the chat SDK's login result and moves each outcome onto MainActivity's UI thread with
 * runOnUiThread before touching views. On success it loads groups and conversations, then
 * refreshes the unread badge in that order; on failure it shows the login-failure dialog.
 */
package com.garrivik.app.activity;

import com.easemob.EMCallBack;

/**
 * Result of the main screen's chat login: on success the local groups and conversations are
 * loaded and the unread badge refreshed; a failure asks the user to log in again.
 */
class ImLoginCallback implements EMCallBack {
    final MainActivity activity;

    ImLoginCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess() {
        // The SDK may call back on its own thread, so the view work is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.loadGroupsAndConversations();
                activity.refreshUnreadBadge();
            }
        });
    }

    @Override
    public void onError(int code, String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog while the activity is finishing, because showing a dialog on a
                // window that is going away can throw.
                if (!activity.isFinishing()) {
                    activity.showLoginFailureDialog();
                }
            }
        });
    }

    /**
     * Progress reports are ignored.
     */
    @Override
    public void onProgress(int progress, String status) {
    }
}
