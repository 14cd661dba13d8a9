/*
 * A background thread that asks ReferenceStationApi for the project's reference stations using the
 * saved user id and token. When the reply code is 2, it builds a Station from each result entry
 * and writes it to activity.selectedStation. Nothing is posted back to the UI thread; the field is
 * written directly from this thread.
 */
package com.garrivik.app.activity;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.Station;
import com.garrivik.app.service.api.ReferenceStationApi;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads the project's reference station into selectedStation, so the list knows which station is
 * the project's.
 */
class LoadReferenceStationThread extends Thread {
	final ReferenceStationListActivity activity;

	LoadReferenceStationThread(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		super.run();
		try {
			String result = ReferenceStationApi.getProjectReferences(AppPreferences.getUserId(activity.context),
					AppPreferences.getToken(activity.context), activity.project.getId());
			// A null reply does nothing, and selectedStation keeps its earlier value.
			if (result != null) {
				JSONObject json = new JSONObject(result);
				if (json.getInt("code") == 2) {
					JSONArray array = json.getJSONArray("result");
					// Each pass overwrites selectedStation, so with several entries the last one
					// wins, and an empty array leaves the field unchanged.
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						Station station = new Station();
						station.setType(item.getInt("id"));
						// Number fields arrive as strings and go through parseDouble. A
						// non-numeric value throws into the catch, ending the loop with whatever
						// earlier entries stored.
						station.setDistance(Double.parseDouble(item.getString("b")));
						station.setOwner(item.getString("h"));
						station.setRating(Double.parseDouble(item.getString("l")));
						station.setPhone(item.getString("referenceName"));
						station.setModel(item.getString("userId"));
						station.setBrand(item.getString("machineId"));
						station.setCode(item.getString("imei"));
						// optString tolerates a missing machineName; every other key uses
						// getString or getInt, and a missing one ends the loop through the catch.
						station.setLocation(item.optString("machineName"));
						activity.selectedStation = station;
					}
				}
			}
		} catch (Exception e) {
			// Failures are only printed; the activity is not told.
			e.printStackTrace();
		}
	}
}
