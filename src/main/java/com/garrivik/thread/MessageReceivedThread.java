/*
 * Tells the server that the message msgId was received, using the id and token from Config. The
 * reply is ignored, and any exception is printed without a retry. The userId field is stored but
 * not used in the request.
 */
package com.garrivik.thread;

import android.content.Context;

import com.garrivik.bean.Config;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.LogUtils;

/**
 * 消息回应线程
 *
 */
public class MessageReceivedThread extends Thread{

    Context context;
    String userId;
    String msgId;
    public static final String TAG = MessageReceivedThread.class.getSimpleName();

    public MessageReceivedThread(Context context,String userId,String msgId){
        this.context = context;
        this.userId = userId;
        this.msgId = msgId;
    }
    @Override
    public void run() {
        LogUtils.d(TAG,"run()...");
        try {
            HttpMessageService.noticeMsgReceived(Config.getUserId(context), Config.getToken(context), msgId);
        }catch (Exception e){
            e.printStackTrace();
        }
        LogUtils.d(TAG,"run() finish");
    }
}
