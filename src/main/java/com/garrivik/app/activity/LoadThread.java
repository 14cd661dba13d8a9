/*
 * Fetches one device's details off the UI thread for EquimpentDetailsActivity. run starts from a
 * default failure, lets load fill activity.equipment in place, and then reports through
 * activity.handler. A thrown exception becomes 1002 carrying the exception itself. The message is
 * sent only while activity.loading is still true.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Loads the equipment details into activity.equipment and sends 1003, or 1004 with the error text.
 */
class LoadThread extends Thread {
	final EquimpentDetailsActivity activity;

	LoadThread(EquimpentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		// The default outcome is the connection-error text under 1004, which stands if nothing
		// below changes it.
		msg.what = 1004;
		msg.obj = activity.getString(R.string.cannot_connection_server);
		try {
			String error = load(activity);
			if (error == null) {
				msg.what = 1003;
			} else {
				msg.obj = error;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// For 1002 the obj is the Exception, not a String, so the receiving handler must cast
			// it accordingly.
			msg.obj = e;
			msg.what = 1002;
		}
		// If loading was cleared while the request ran, the result is dropped silently.
		if (activity.loading)
			activity.handler.sendMessage(msg);
	}

	/**
	 * Fills activity.equipment from MachineService.get. Returns null on success, else the text to
	 * show.
	 */
	static String load(EquimpentDetailsActivity activity) throws Exception {
		// activity.equipment must already hold the device id; the same object is then filled in,
		// not replaced.
		String result = HttpMachineService.get(activity.userId, activity.userKey, activity.equipment.getId());
		if (result == null) {
			return activity.getString(R.string.cannot_connection_server);
		}
		JSONObject obj = new JSONObject(result);
		// Any code other than 2 is treated as a failure, and the server's desc text becomes the
		// message shown.
		if (obj.getInt("code") != 2) {
			return obj.getString("desc");
		}
		JSONObject res = obj.getJSONObject("result");
		DeviceInfo equipment = activity.equipment;
		// A missing key throws JSONException, which run turns into 1002, possibly after some of
		// these setters have already changed the object.
		equipment.setDeviceName(res.getString("name"));
		equipment.setIp(res.getString("description"));
		equipment.setSerial(res.getString("imei"));
		equipment.setType(res.getInt("typeId"));
		equipment.setFirmware(res.getString("belongId"));
		equipment.setImageUrl(res.getString("shareUserId"));
		equipment.setDescription(res.getString("shareUserName"));
		equipment.setVersion(res.getString("belongUserName"));
		equipment.setModel(res.getString("belongUserImg"));
		equipment.setGroupName(res.getString("shareUserImg"));
		equipment.setSupportedModel(true);
		return null;
	}
}
