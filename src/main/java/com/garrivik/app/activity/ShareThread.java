/*
 * Runs the share request off the UI thread for the equipment details screen.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.service.http.HttpMachineService;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Shares the equipment with one friend, reloads the details and sends 1005 with the server text.
 */
class ShareThread extends Thread {
	final EquimpentDetailsActivity activity;
	final String friendId;

	ShareThread(EquimpentDetailsActivity activity, String friendId) {
		this.activity = activity;
		this.friendId = friendId;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		// These defaults stand when the API returns null.
		msg.what = 1004;
		msg.obj = activity.getString(R.string.cannot_connection_server);
		try {
			String result = HttpMachineService.share(activity.userId, activity.userKey, friendId, activity.equipment.getId());
			if (result != null) {
				JSONObject obj = new JSONObject(result);
				msg.obj = obj.getString("result");
				if (obj.getInt("code") == 2) {
					// Only a share that returns code 2 reloads the details; a reload error text
					// replaces the server text and keeps code 1004.
					String error = LoadThread.load(activity);
					if (error == null) {
						msg.what = 1005;
					} else {
						msg.obj = error;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = e;
			msg.what = 1002;
		}
		// After the progress dialog is cancelled, loading is false and the reply is dropped.
		if (activity.loading)
			activity.handler.sendMessage(msg);
	}
}
