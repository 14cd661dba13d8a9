/*
 * Starts a DeleteStationTask, an inner class of ReferenceStationListActivity, for the station
 * captured when the dialog was built. The pressed button is not checked.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

import com.garrivik.app.bean.Station;

class DeleteStationClickListener implements DialogInterface.OnClickListener {
	final ReferenceStationListActivity activity;
	final Station station;

	DeleteStationClickListener(ReferenceStationListActivity activity, Station station) {
		this.activity = activity;
		this.station = station;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.new DeleteStationTask(station).execute();
	}
}
