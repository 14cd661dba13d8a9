/*
 * Handles long presses on the reference station list.
 */
package com.garrivik.app.activity;

import android.view.View;
import android.widget.AdapterView;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.Station;

/**
 * A long press on a station the user created asks to delete it.
 */
class StationItemLongClickListener implements AdapterView.OnItemLongClickListener {
	final ReferenceStationListActivity activity;

	StationItemLongClickListener(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		int pos = position - 1;
		if (pos < 0 || pos >= activity.stations.size())
			return false;
		Station station = activity.stations.get(pos);
		// The creator's user id is held in the station's model, which the lookup fills from
		// userId.
		if (AppPreferences.getUserId(activity).equals(station.getModel())) {
			activity.confirmDelete(station);
		}
		// Every station row consumes the press even when the station is not the user's; the header
		// and any extra rows return false.
		return true;
	}
}
