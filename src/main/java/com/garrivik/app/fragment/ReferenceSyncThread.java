/*
 * Fetches reference stations near the fragment's last known fix on a background thread, appends
 * new ones to the fragment's shared stations list and reports the outcome to the fragment's
 * handler as one message. 1003 means the list was updated, 1004 carries an error text and 1002
 * carries the exception that stopped the run.
 */
package com.garrivik.app.fragment;

import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.Station;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.yantuyun.R;

import org.json.JSONArray;
import org.json.JSONObject;

class ReferenceSyncThread extends Thread {

	final ReferenceChoiceFragment fragment;

	ReferenceSyncThread(ReferenceChoiceFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public void run() {
		super.run();
		// Starts as 1004 with the cannot-connect text, so a null reply reports that without any
		// further step.
		Message message = new Message();
		message.what = 1004;
		message.obj = fragment.getActivity().getResources().getString(R.string.cannot_connection_server);
		try {
			// Waits one second before the request is sent.
			Thread.sleep(1000);
			String result = ReferenceStationApi.getNearbyStations(AppPreferences.getUserId(fragment.context),
					AppPreferences.getToken(fragment.context), fragment.latitude, fragment.longitude);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				int code = json.getInt("code");
				// Code 2 is success; any other code sends its "result" text as 1004.
				if (code == 2) {
					JSONArray jsonArray = json.getJSONArray("result");
					JSONObject jsonObject = null;
					for (int i = 0; i < jsonArray.length(); i++) {
						jsonObject = jsonArray.getJSONObject(i);
						Station station = new Station();
						station.setType(jsonObject.getInt("id"));
						// skip stations that are already in the list
						boolean isRepeat = false;
						// Compares by getType as the id against every station already listed,
						// including ones added earlier in this same loop.
						for (Station station2 : fragment.stations) {
							if (station2.getType() == station.getType()) {
								isRepeat = true;
								break;
							}
						}
						if (!isRepeat) {
							// "b" and "l" land in distance and rating, read as latitude and
							// longitude.
							station.setDistance(Double.parseDouble(jsonObject.getString("b")));
							station.setOwner(jsonObject.getString("h"));
							station.setRating(Double.parseDouble(jsonObject.getString("l")));
							station.setPhone(jsonObject.getString("referenceName"));
							station.setLocation(jsonObject.getString("machineName"));
							station.setModel(jsonObject.getString("userId"));
							station.setCode(jsonObject.getString("imei"));
							station.setBrand(jsonObject.getString("machineId"));

							station.setCount(jsonObject.optInt("type"));
							station.setTitle(jsonObject.optString("usePwd"));
							station.setName(jsonObject.optString("belongUserId"));
							station.setAddress(jsonObject.optString("shareUserId"));
							station.setRank(jsonObject.optInt("typeId"));
							station.setRemark(jsonObject.optString("validTime"));

							fragment.stations.add(station);
						}
					}
					message.what = 1003;
				} else {
					message.obj = json.getString("result");
					message.what = 1004;
				}
			}
		} catch (Exception e) {
			// A parse or network failure replaces the message with the exception as 1002; stations
			// added before the failure stay in the list.
			e.printStackTrace();
			message.obj = e;
			message.what = 1002;
		}
		// Sent once per run, after the list is filled, so the handler sees the whole list.
		fragment.handler.sendMessage(message);
	}

}
