/*
 * Measures how far the server clock is from the device clock and stores the difference in the
 * shared client context. The server's "time" text is converted to epoch milliseconds, and the
 * current local time is subtracted from it.
 */
package com.garrivik.thread;

import android.content.Context;

import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.TimeUtils;

import org.json.JSONObject;

/**
 *
 * 获取服务器时间
 *
 */
public class ServerTimeThread extends Thread{

    public static final String TAG = ServerTimeThread.class.getSimpleName();
    Context context;
    private Controller controller;

    public ServerTimeThread(Context context){
        this.context = context;
        controller = Controller.getController(context);
    }

    @Override
    public void run() {
        LogUtils.d(TAG,"run()...");
        try {
            String result = HttpMessageService.getNowTime();

            if(result != null){
                JSONObject jo = new JSONObject(result);
                int code = jo.getInt("code");
                if(code == 2){
                    JSONObject jjo = jo.getJSONObject("result");
                    String time = jjo.getString("time");
                    long l = TimeUtils.toMilliseconds(time);
                    // A result of 0 is treated as unparseable, so the previous offset is kept.
                    if(l!=0){
                        // A positive offset means the server is ahead. For example, server
                        // 1,000,500 ms and local 1,000,000 ms give err = 500.
                        long err = l-System.currentTimeMillis();
                        LogUtils.d(TAG,"location time and server time error ms is " + err);
                        controller.getClientContext().setErrorTime(err);

                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
