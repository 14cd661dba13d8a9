/*
 * One runnable type serves both the equipment details screen and the station details screen;
 * exactly one of the two fields is set, by whichever constructor was used.
 */
package com.garrivik.app.activity;

import android.os.Handler;

/**
 * Sends 1001 (timeout) to the handler of the screen it was made for.
 */
class TimeoutTask implements Runnable {
	EquimpentDetailsActivity detailsActivity;
	RefrenceStationDetailsActivity stationActivity;

	TimeoutTask(EquimpentDetailsActivity activity) {
		detailsActivity = activity;
	}

	TimeoutTask(RefrenceStationDetailsActivity activity) {
		stationActivity = activity;
	}

	@Override
	public void run() {
		// The handler is read here: the station screen creates it after this task.
		Handler handler = detailsActivity != null ? detailsActivity.handler : stationActivity.handler;
		handler.sendEmptyMessage(1001);
	}
}
