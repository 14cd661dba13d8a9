/*
 * Fetches messages held on the server while the client was offline and hands each to
 * ChatUtils.processMessage in server order. It only runs when the network is connected. Entries
 * come from the "json" array inside "result", and each one's "json_data" string is passed through
 * unparsed.
 */
package com.garrivik.thread;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrivik.bean.Config;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.NetworkUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 获取离线信息线程
 *
 *
 */
public class GetOfflineMessageThread extends Thread{

    public static final String TAG = GetOfflineMessageThread.class.getSimpleName();
    Context context;

    public GetOfflineMessageThread(Context context){
        this.context = context;
    }

    @Override
    public void run() {
        LogUtils.d(TAG,"run()...");
        try {
            // Returns early without the finish log line, so no request is made while offline.
            if(!NetworkUtils.isNetworkConnected(context)){
                LogUtils.d(TAG,"isNetworkConnected false");
                return;
            }
            SharedPreferences preferences = context.getSharedPreferences("config",Context.MODE_PRIVATE);
            String uid = preferences.getString("userid", "");
            String result = HttpUserService.getOffLine(Config.getUserId(context), Config.getToken(context));
            if(result != null){
                JSONObject obj = new JSONObject(result);
                int code = obj.getInt("code");
                if(code == 2){
                    JSONArray resArray = obj.getJSONObject("result").getJSONArray("json");
                    // Any exception inside the loop ends the whole run. Entries already processed
                    // stay processed, and the remaining ones are skipped.
                    for(int i=0 ; i<resArray.length() ; i++){
                        String json_data = resArray.getJSONObject(i).getString("json_data");
                        ChatUtils.processMessage(context,json_data);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        LogUtils.d(TAG,"run() finish");
    }
}
