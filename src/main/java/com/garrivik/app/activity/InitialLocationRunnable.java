/*
 * A one-shot fallback that shares the firstLocation flag and the coordinate fields with
 * ReferenceStationListActivity. The first run while the flag is set copies the saved coordinates
 * in and starts the timed lookup.
 */
package com.garrivik.app.activity;

import android.text.TextUtils;

import com.garrivik.app.bean.AppPreferences;

/**
 * Runs 5 s after the screen opens. When no fix has come by then, the nearby lookup starts from
 * the last saved location.
 */
class InitialLocationRunnable implements Runnable {
	final ReferenceStationListActivity activity;

	InitialLocationRunnable(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Whichever code clears firstLocation first wins; once it is false this run does nothing,
		// so the lookup is not started twice from here.
		if (!activity.firstLocation) {
			return;
		}
		activity.firstLocation = false;
		String latitude = AppPreferences.getLatitude(activity.context);
		String longitude = AppPreferences.getLongitude(activity.context);
		// Both saved strings must be non-empty; otherwise the lookup starts with whatever latitude
		// and longitude the activity already holds.
		if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
			activity.latitude = Double.parseDouble(latitude);
			activity.longitude = Double.parseDouble(longitude);
		}
		activity.startTimedLookup();
	}
}
