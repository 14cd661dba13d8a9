/*
 * Runs the nearby reference station request off the UI thread for the list screen, using the
 * activity's latitude and longitude, and turns each JSON item into a Station.
 */
package com.garrivik.app.activity;

import android.os.Message;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.Station;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the reference stations near the current location and sends 1003 with the list (only
 * online ones while onlineOnly is set), or 1004 with the error text.
 */
class StationLookupThread extends Thread {
	final ReferenceStationListActivity activity;

	StationLookupThread(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		super.run();
		Message msg = new Message();
		// These defaults stand when the API returns null.
		msg.what = 1004;
		msg.obj = activity.getString(R.string.cannot_connection_server);
		try {
			String result = ReferenceStationApi.getNearbyStations(AppPreferences.getUserId(activity.context),
					AppPreferences.getToken(activity.context), activity.latitude, activity.longitude);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				if (json.getInt("code") == 2) {
					JSONArray array = json.getJSONArray("result");
					List<Station> stations = new ArrayList<Station>();
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						// 在线状态为 "1"
						if (activity.onlineOnly && !"1".equals(item.optString("locationStatus")))
							continue;
						// Fields go into Station setters under other names, for example id into
						// type, usePwd into title and userId into model; other screens read them
						// back through those getters.
						Station station = new Station();
						station.setType(item.getInt("id"));
						// b and l are parsed as numbers, so text that is not a number throws and
						// the whole list is lost as 1002.
						station.setDistance(Double.parseDouble(item.getString("b")));
						station.setOwner(item.getString("h"));
						station.setRating(Double.parseDouble(item.getString("l")));
						station.setPhone(item.getString("referenceName"));
						station.setModel(item.getString("userId"));
						station.setCode(item.getString("imei"));
						station.setStatus(item.optString("locationStatus"));
						station.setLocation(item.getString("machineName"));
						station.setBrand(item.getString("machineId"));
						// The opt reads give an empty string or 0 for a missing key, while the get
						// reads throw, which also ends in 1002.
						station.setCount(item.optInt("type"));
						station.setTitle(item.optString("usePwd"));
						station.setName(item.optString("belongUserId"));
						station.setAddress(item.optString("shareUserId"));
						station.setRank(item.optInt("typeId"));
						station.setRemark(item.optString("validTime"));
						stations.add(activity.updateDistance(station));
					}
					msg.obj = stations;
					msg.what = 1003;
				} else {
					// Any code other than 2 sends 1004 with the server's result text.
					msg.obj = json.getString("result");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			msg.obj = e;
			msg.what = 1002;
		}
		// A reply that comes after a timeout or another result has cleared isSearching is dropped.
		if (activity.isSearching)
			activity.handler.sendMessage(msg);
	}
}
