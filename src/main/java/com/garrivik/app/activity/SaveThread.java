/*
 * Runs the set-reference-station request off the UI thread and always sends exactly one message to
 * the station handler.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Makes the station (id referenceId) the project's reference station; sends 3 with the server
 * text on success.
 */
class SaveThread extends Thread {
	final RefrenceStationDetailsActivity activity;
	final String referenceId;

	SaveThread(RefrenceStationDetailsActivity activity, String referenceId) {
		this.activity = activity;
		this.referenceId = referenceId;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		// These defaults stand when the API returns null.
		msg.what = 1004;
		msg.obj = activity.getString(R.string.cannot_connection_server);
		try {
			String result = ReferenceStationApi.setProjectReferenceStation(AppPreferences.getUserId(activity.context),
					AppPreferences.getToken(activity.context), activity.project.getId(), referenceId);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				msg.obj = json.getString("result");
				// Any other code keeps 1004 with the server text: {"code":5,"result":"x"} sends
				// 1004 with "x", while code 2 sends 3 with "x".
				if (json.getInt("code") == 2) {
					msg.what = 3;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = e;
			// A reply that is not JSON, or that lacks code or result, ends up here as 1002.
			msg.what = 1002;
		}
		activity.handler.sendMessage(msg);
	}
}
