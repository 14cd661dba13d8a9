/*
 * Runs the delete call off the main thread and reports to the fragment's handler with one Message.
 * Besides the 5 and 1004 outcomes, an exception sends 1002 with the exception as obj.
 */
package com.garrivik.app.fragment;

import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Deletes one station and sends 5 with its id, or 1004 with the server text.
 */
class DeleteReferenceThread extends Thread {
	final ReferenceChoiceFragment fragment;
	final String stationId;

	DeleteReferenceThread(ReferenceChoiceFragment fragment, String stationId) {
		this.fragment = fragment;
		this.stationId = stationId;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		msg.what = 1004;
		// Preset as the failure answer, so a null reply from the API sends 1004 with the
		// connection error text.
		msg.obj = fragment.context.getString(R.string.cannot_connection_server);
		try {
			String result = ReferenceStationApi.deleteStation(AppPreferences.getUserId(fragment.context),
					AppPreferences.getToken(fragment.context), stationId);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				// Only code 2 counts as success; any other code keeps 1004 and carries the reply's
				// "result" text.
				if (json.getInt("code") == 2) {
					msg.obj = stationId;
					msg.what = 5;
				} else {
					msg.obj = json.getString("result");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Also covers JSON parse errors and a missing "code" or "result" key.
			msg.obj = e;
			msg.what = 1002;
		}
		// Every path reaches this line, so exactly one message is sent per run.
		fragment.handler.sendMessage(msg);
	}
}
