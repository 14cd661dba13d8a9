/*
 * Uploads the file of one message and then sends that message with the returned file URL. A reply
 * with a non-empty "url" sets sendSize to totalSize, saves the URL on the message item and in
 * MessageDB, sends the message and broadcasts progress. A null reply, an empty URL or any
 * exception marks the item failed instead. cancel can be called from another thread and is checked
 * both before and after the upload.
 */
package com.garrivik.thread;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.garrivik.bean.Config;
import com.garrivik.bean.UploadTask;
import com.garrivik.db.MessageDB;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.LogUtils;

import org.json.JSONObject;

/**
 * 文件上传线程
 *
 *
 */
public class UploadThread extends Thread {

    private UploadTask data;
    private String TAG = "UploadThread";
    /**
     * Volatile so that a cancel from another thread is seen by the worker thread.
     */
    private volatile boolean stop;
    private Context context;

    public UploadThread(Context context, UploadTask data) {
        this.data = data;
        stop = false;
        this.context  = context;
    }

    @Override
    public void run() {
        super.run();
        if (stop) {
            return;
        }
        LogUtils.d(TAG, "upload file:" + data.getMsgItem().getFilePath());
        try {
            String result = HttpUtils_2.doUploadFile("http://files.example:8080/fileUpload/Upload", data
                    .getMsgItem().getFilePath());
            LogUtils.d(TAG, "result=" + result);
            // A cancel during the upload does not abort the request. It only skips handling of the
            // result, so the database is left untouched.
            if (stop) {
                return;
            }
            if (result != null) {
                // A reply without a "url" key throws here and is handled as a failure in the catch
                // block.
                String url = new JSONObject(result).getString("url");
                if (!TextUtils.isEmpty(url)) {
                    data.setSendSize(data.getTotalSize());
                    sendSuccess(url);
                }else {
                    sendFailure();
                }
            }else {
                sendFailure();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.d(TAG, "upload File error:" + e.toString());
            sendFailure();
        }

    }

    /**
     * Listeners identify the message by its sid. The progress extra key is read by receivers
     * exactly as spelled.
     */
    private void sendProgress() {
        Intent it = new Intent();
        it.setAction("com.garrivik.yantuyun.action.progress");
        it.putExtra("id", data.getMsgItem().getSid());
        it.putExtra("total", data.getTotalSize());
        it.putExtra("progeerss", data.getSendSize());
        context.sendBroadcast(it);
    }

    private void sendSuccess(String url) {
        MessageDB messageDB = new MessageDB(context);
        data.getMsgItem().setFileUrl(url);
        messageDB.update(data.getMsgItem());
        HttpMessageService.sendMessage(Config.getUserId(context), Config.getUserId(context), context, data.getSession(),
                data.getMsgItem());
        sendProgress();
    }

    /**
     * A sendSize of -1 marks failure in the progress broadcast, and state 3 is written to the
     * message row.
     */
    private void sendFailure() {
        data.setSendSize(-1);
        MessageDB messageDB = new MessageDB(context);
        data.getMsgItem().setState(3);
        messageDB.update(data.getMsgItem());
        sendProgress();
    }

    public void cancel() {
        this.stop = true;
    }

}
