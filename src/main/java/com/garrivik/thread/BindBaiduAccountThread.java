/*
 * Registers this device's push identifiers with the server for the logged-in account on a
 * background thread. run makes up to two attempts through doBind, pausing two seconds between
 * them. On success it clears the BaiduAccount conflict flag and records uid as bound. If both
 * attempts fail, it broadcasts an event of type 0, unless BaiduAccount already records uid as
 * bound.
 */
package com.garrivik.thread;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garrivik.bean.BaiduAccount;
import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.LogUtils;

import org.json.JSONObject;

/**
 * 百度账号绑定线程
 *
 */
public class BindBaiduAccountThread extends Thread {

    public static final String TAG = BindBaiduAccountThread.class.getSimpleName();
    Context context;
    String appId;
    String userId;
    String channelId;
    String appKey;
    String uid;
    private Controller controller;

    /**
     * appKey comes from the "push_api_key" meta value. uid comes from the "userid" entry in the
     * private "config" preferences, and is "" when that entry is absent.
     */
    public BindBaiduAccountThread(Context context, String appId, String userId,
                                  String channelId) {
        this.context = context;
        this.appId = appId;
        this.userId = userId;
        this.channelId = channelId;
        controller = Controller.getController(context);
        appKey = CommonUtils.getMetaValue(context, "push_api_key");
        SharedPreferences preferences = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        uid = preferences.getString("userid", "");
    }

    @Override
    public void run() {
        LogUtils.d(TAG,"run()...");
        if (!doBind()) {
            delay(2000);
            if (!doBind()) {
                // A user already marked as bound from an earlier run gets no failure event, so a
                // transient failure does not raise an alert.
                if (!BaiduAccount.isBindUser(context, uid)) {
                    Intent it = new Intent();
                    it.setAction("com.garrivik.yantuyun.action.event");
                    it.putExtra("type", 0);
                    context.sendBroadcast(it);
                }
            } else {
                BaiduAccount.setConflict(context, false);
                BaiduAccount.bindUser(context, uid);
            }
        } else {
            BaiduAccount.setConflict(context, false);
            BaiduAccount.bindUser(context, uid);
        }

    }

    /**
     * Returns true only for a non-null reply with code 2 whose result.bindBaiduAccount is 1. For
     * example, {"code":2,"result":{"bindBaiduAccount":1}} gives true. A missing key, bad JSON or a
     * network error is caught and gives false. The request sends the id and token from Config; uid
     * only decides whether to send at all.
     */
    private boolean doBind() {
        boolean flag = false;
        try {
            // With no stored uid there is no account to bind, so no request is made and the
            // attempt counts as failed.
            if (TextUtils.isEmpty(uid)) {
                LogUtils.d(TAG,"userId is null");
            } else {
                String result = HttpUserService.bindBaiduAccount(Config.getUserId(context), Config.getToken(context), userId, channelId,
                        appKey);

                LogUtils.d(TAG,"bindBaiduAccount=" + result);
                if (result != null) {
                    JSONObject jo = new JSONObject(result);
                    int code = jo.getInt("code");
                    if (code == 2) {
                        JSONObject subjo = jo.getJSONObject("result");
                        int bindBaiduAccount = subjo.getInt("bindBaiduAccount");
                        if (bindBaiduAccount == 1) {
                            // 绑定成功
                            flag = true;
                            LogUtils.d(TAG,"bindBaiduAccount ok");
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(TAG,e.toString());
        }
        return flag;
    }

    /**
     * An interrupt is swallowed, so run simply makes its second attempt early.
     */
    private void delay(int btt) {
        try {
            Thread.sleep(btt);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
