/*
 * Sends a chat message through a prebuilt request URL and records the outcome in MessageDB for the
 * (uid, sid, mid) row. Exceptions are caught before the outcome check, so each run ends in exactly
 * one of sendSuccess, which sets state 2, or sendFailure, which sets state 3 and broadcasts a
 * send-failure action.
 */
package com.garrivik.thread;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrivik.db.MessageDB;
import com.garrivik.utils.HttpUtils_2;

import org.json.JSONObject;

/**
 * 信息发送线程
 *
 */
public class SendMessageThread extends Thread {

    String uid;
    String sid;
    String mid;
    String url;
    Context context;

    public SendMessageThread(Context context,String uid, String sid, String mid,
                             String url) {
        this.uid = uid;
        this.sid = sid;
        this.mid = mid;
        this.url = url;
        this.context = context;
    }

    @Override
    public void run() {
        boolean send = false;
        try {
            String data = HttpUtils_2.getData(url, "UTF-8");
            if (!TextUtils.isEmpty(data)) {
                JSONObject object = new JSONObject(data);
                int code = object.getInt("code");
                if (code == 2) {
                    JSONObject result = object.getJSONObject("result");
                    int sendMessage = result.getInt("sendMessage");
                    // Both 1 and 3 count as delivered. Any other value, for example 0, falls
                    // through to sendFailure.
                    if (sendMessage == 1 || sendMessage == 3) {
                        // 发送成功
                        send = true;

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (send) {
            sendSuccess();
        } else {
            sendFailure();
        }
    }

    private void sendSuccess() {
        MessageDB messageDB = new MessageDB(context);
        messageDB.updateState(uid,sid,mid,2);
    }

    /**
     * The broadcast carries no extras, so receivers must reread the message state from the
     * database.
     */
    private void sendFailure() {
        MessageDB messageDB = new MessageDB(context);
        messageDB.updateState(uid,sid,mid,3);
        Intent it = new Intent();
        it.setAction("com.garrivik.yantuyun.chat.sendfailure");
        context.sendBroadcast(it);
    }
}
