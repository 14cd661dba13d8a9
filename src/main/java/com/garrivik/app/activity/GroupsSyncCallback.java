/*
 * Logs the outcome of a chat group sync under MainActivity.TAG. On success it logs the number of
 * returned entries, and on failure the error code and message; it changes no state.
 */
package com.garrivik.app.activity;

import app.util.Logger;

import com.easemob.EMValueCallBack;

import java.util.List;

/**
 * Result of fetching the user's chat groups from the server; the chat helper keeps them.
 */
class GroupsSyncCallback implements EMValueCallBack<List<String>> {

    @Override
    public void onSuccess(List<String> value) {
        Logger.logDebug(MainActivity.TAG, "groups synced: " + value.size());
    }

    @Override
    public void onError(int code, String message) {
        Logger.logError(MainActivity.TAG, "groups sync failed: " + code + " " + message);
    }
}
