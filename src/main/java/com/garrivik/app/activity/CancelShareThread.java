/*
 * Runs the cancel-share request off the UI thread and reports to EquimpentDetailsActivity's
 * handler. The message starts as 1004 with the can't-connect text and is upgraded only as far as
 * the reply allows. Any parsed reply supplies its result text; code 2 then reloads through
 * LoadThread.load and becomes 1005 if that returns no error. Any exception turns the message into
 * 1002 carrying the exception.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.service.http.HttpMachineService;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Cancels the equipment's share, reloads the details and sends 1005 with the server text.
 */
class CancelShareThread extends Thread {
	final EquimpentDetailsActivity activity;

	CancelShareThread(EquimpentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		msg.what = 1004;
		msg.obj = activity.getString(R.string.cannot_connection_server);
		try {
			// belongId is the owner (firmware) and shareUserId the friend (image url), as LoadThread
			// fills them.
			String result = HttpMachineService.cancelShare(activity.userId, activity.userKey, activity.equipment.getFirmware(),
					activity.equipment.getImageUrl(), activity.equipment.getId(), "", "0");
			if (result != null) {
				JSONObject obj = new JSONObject(result);
				msg.obj = obj.getString("result");
				if (obj.getInt("code") == 2) {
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
		// Posted only while the activity's loading flag is still set.
		if (activity.loading)
			activity.handler.sendMessage(msg);
	}
}
