/*
 * Opens the details of the station this label was made for, passing the selected station's type
 * value as the reference id, or null when no station is selected.
 */
package com.garrivik.app.fragment;

import android.view.View;

import com.garrivik.app.activity.RefrenceStationDetailsActivity;
import com.garrivik.app.bean.Station;

/**
 * A station's label on the map opens its details.
 */
class ReferencePopClickListener implements View.OnClickListener {
	final ReferenceChoiceFragment fragment;
	final Station station;

	ReferencePopClickListener(ReferenceChoiceFragment fragment, Station station) {
		this.fragment = fragment;
		this.station = station;
	}

	@Override
	public void onClick(View v) {
		String referenceId = fragment.selectedStation == null ? null : String.valueOf(fragment.selectedStation.getType());
		RefrenceStationDetailsActivity.startFromFragment(fragment, fragment.project, station, referenceId);
	}
}
