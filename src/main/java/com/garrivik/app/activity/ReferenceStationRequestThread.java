/*
 * Background thread that adds a station to the activity's project through ReferenceStationApi,
 * using the stored user id and token, and reports back by sending one Message to activity.handler.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

class ReferenceStationRequestThread extends Thread{
	final NewReferenceStationActivity activity;
	final String stationName;
	final String stationCode;
	final String stationType;
	
	ReferenceStationRequestThread(NewReferenceStationActivity activity, String stationName, String stationCode, String stationType){
		this.activity = activity;
		this.stationName = stationName;
		this.stationCode = stationCode;
		this.stationType = stationType;
	}
	
    @Override
    public void run() {
        super.run();
        // Starts as the failure case, what 1004 with the cannot-connect text, which is kept when
        // the API returns null.
        Message message = new Message();
        message.what = 1004;
        message.obj = activity.getString(R.string.cannot_connection_server);
        
        try {
            Thread.sleep(1000);
            String result = ReferenceStationApi.addStation(AppPreferences.getUserId(activity.context), AppPreferences.getToken(activity.context),
                    activity.projectId, stationName, stationCode, stationType);
            // A non-null reply is parsed as JSON and its result string is sent as what 3; a parse
            // error or a missing result key lands in the catch.
            if (result != null) {
                JSONObject json = new JSONObject(result);
                message.obj = json.getString("result");
                message.what = 3;
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, replaces the message with the
            // exception itself under what 1002.
            e.printStackTrace();
            message.obj = e;
            message.what = 1002;
        }
        activity.handler.sendMessage(message);
    }
}
