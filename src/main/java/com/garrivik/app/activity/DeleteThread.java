/*
 * Sends the delete request for the activity's equipment on a worker thread and reports through the
 * activity's handler. The message defaults to 1004 with the can't-connect text. It takes the
 * server's result text from any parsed reply, switches to 1006 only when the code is 2, and
 * becomes 1002 carrying the exception on failure.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.service.http.HttpMachineService;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Deletes the equipment and sends 1006 with the server text.
 */
class DeleteThread extends Thread {
	final EquimpentDetailsActivity activity;

	DeleteThread(EquimpentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		msg.what = 1004;
		msg.obj = activity.getString(R.string.cannot_connection_server);
		try {
			String result = HttpMachineService.delete(activity.userId, activity.userKey, activity.equipment.getId());
			if (result != null) {
				JSONObject obj = new JSONObject(result);
				msg.obj = obj.getString("result");
				if (obj.getInt("code") == 2) {
					msg.what = 1006;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = e;
			msg.what = 1002;
		}
		if (activity.loading)
			activity.handler.sendMessage(msg);
	}
}
