/*
 * Finds the station whose type value, as a string, equals the marker's referenceId extra and opens
 * its details, passing the currently selected station's id or null. A marker without extras or
 * with an unknown id matches nothing and returns false, so the map handles the tap itself. A match
 * returns true to consume the tap.
 */
package com.garrivik.app.fragment;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Marker;
import com.garrivik.app.activity.RefrenceStationDetailsActivity;
import com.garrivik.app.bean.Station;

/**
 * A station's marker opens its details, as its label does.
 */
class ReferenceMarkerClickListener implements BaiduMap.OnMarkerClickListener {
	final ReferenceChoiceFragment fragment;

	ReferenceMarkerClickListener(ReferenceChoiceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		String id = marker.getExtraInfo() == null ? null : marker.getExtraInfo().getString("referenceId");
		for (Station station : fragment.stations) {
			if (String.valueOf(station.getType()).equals(id)) {
				String referenceId = fragment.selectedStation == null ? null : String.valueOf(fragment.selectedStation.getType());
				RefrenceStationDetailsActivity.startFromFragment(fragment, fragment.project, station, referenceId);
				return true;
			}
		}
		return false;
	}
}
