/*
 * Handles the cancelling of the station screen's progress dialog.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

/**
 * A cancelled progress dialog drops the pending timeout.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final RefrenceStationDetailsActivity activity;

	ProgressCancelListener(RefrenceStationDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Only the timeout is removed; a reply that still arrives is handled by the station
		// handler as usual.
		activity.handler.removeCallbacks(activity.timeoutTask);
	}
}
