/*
 * Handles taps on the reference station list.
 */
package com.garrivik.app.activity;

import android.view.View;
import android.widget.AdapterView;

import com.garrivik.app.bean.Station;

/**
 * A row opens the station's details; the list's refresh header is position 0.
 */
class StationItemClickListener implements AdapterView.OnItemClickListener {
	final ReferenceStationListActivity activity;

	StationItemClickListener(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Shifting by one skips the header; the range check also drops any row past the stations,
		// such as a footer.
		int pos = position - 1;
		if (pos < 0 || pos >= activity.stations.size())
			return;
		Station station = activity.stations.get(pos);
		// The selected station's id, kept in its type, goes along as the current reference id, or
		// null when no station is selected.
		String referenceId = activity.selectedStation == null ? null : String.valueOf(activity.selectedStation.getType());
		RefrenceStationDetailsActivity.start(activity, activity.project, station, referenceId);
	}
}
