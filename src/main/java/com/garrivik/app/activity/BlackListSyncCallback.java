/*
 * Only logs the result of the Easemob blacklist fetch under MainActivity's tag: the entry count on
 * success, the code and message on error. The list itself is not stored here.
 */
package com.garrivik.app.activity;

import app.util.Logger;

import com.easemob.EMValueCallBack;

import java.util.List;

/**
 * Result of fetching the user's chat blacklist from the server; the chat helper keeps them.
 */
class BlackListSyncCallback implements EMValueCallBack<List<String>> {

    @Override
    public void onSuccess(List<String> value) {
        Logger.logDebug(MainActivity.TAG, "blacklist synced: " + value.size());
    }

    @Override
    public void onError(int code, String message) {
        Logger.logError(MainActivity.TAG, "blacklist sync failed: " + code + " " + message);
    }
}
