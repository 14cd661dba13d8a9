/*
 * Loads one page of shared devices for MyEquimpentShareActivity, off the UI thread. It derives
 * page size and number from rangeStart..rangeEnd and calls lookPut or lookGet. It keeps the page
 * only if the load is still active and the range unchanged; then it stores the total and the rows
 * in pendingEquipments, advances the range and sends 1003. A server error sends 1004 with desc,
 * and an exception sends 1002.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.service.http.HttpShareMachineService;
import com.garrivik.yantuyun.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Loads the next page of shared devices: type 1 the ones the user shared out, else the ones shared
 * with the user.
 */
class MyEquipmentShareLoadThread extends Thread {
	final MyEquimpentShareActivity activity;

	MyEquipmentShareLoadThread(MyEquimpentShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		msg.what = 1004;
		msg.obj = activity.getString(R.string.cannot_connection_server);
		try {
			String userId = AppPreferences.getUserId(activity.context);
			String token = AppPreferences.getToken(activity.context);
			// Snapshots the range, so a refresh that resets it during the request can be detected
			// below.
			int start = activity.rangeStart;
			int end = activity.rangeEnd;
			// The range is inclusive: for example rangeStart 20 and rangeEnd 29 give rows 10 and
			// page 20/10+1 = 3, with integer division.
			int rows = activity.rangeEnd - activity.rangeStart + 1;
			String page = String.valueOf(activity.rangeStart / rows + 1);
			String result;
			if (activity.type == 1) {
				result = HttpShareMachineService.lookPut(userId, token, userId, page, String.valueOf(rows), "name");
			} else {
				result = HttpShareMachineService.lookGet(userId, token, userId, page, String.valueOf(rows), "name");
			}
			// A null reply leaves the default 1004 with the connection-error text.
			if (result != null) {
				JSONObject obj = new JSONObject(result);
				if (obj.getInt("code") == 2) {
					int total = obj.getJSONObject("result").getInt("totalCount");
					JSONArray array = obj.getJSONObject("result").getJSONArray("list");
					ArrayList<DeviceInfo> loaded = new ArrayList<DeviceInfo>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						DeviceInfo equipment = new DeviceInfo();
						equipment.setId(item.getString("id"));
						equipment.setDeviceName(item.getString("name"));
						equipment.setSerial(item.getString("imei"));
						equipment.setType(item.getInt("typeId"));
						equipment.setDescription(item.getString("userName"));
						loaded.add(equipment);
					}
					// A page for a cancelled load or an old range is dropped, and no message is
					// sent at all.
					if (!activity.active || activity.rangeStart != start || activity.rangeEnd != end)
						return;
					activity.totalCount = total;
					activity.pendingEquipments.clear();
					activity.pendingEquipments.addAll(loaded);
					// Paging advances only on success.
					activity.rangeStart = activity.rangeEnd + 1;
					// For example 20..29 becomes 30..39, ready for the next page.
					activity.rangeEnd = activity.rangeEnd + rows;
					msg.what = 1003;
				} else {
					msg.obj = obj.getString("desc");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = e;
			msg.what = 1002;
		}
		// Nothing is sent once the activity has stopped marking the load active.
		if (activity.active)
			activity.handler.sendMessage(msg);
	}
}
