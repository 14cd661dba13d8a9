/*
 * Handles the cancelling of the equipment details screen's progress dialog.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

/**
 * A cancelled progress dialog drops the pending request: its timeout is removed and its late
 * reply is ignored.
 */
class ProgressCancelListener3 implements DialogInterface.OnCancelListener {
	final EquimpentDetailsActivity activity;

	ProgressCancelListener3(EquimpentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		activity.handler.removeCallbacks(activity.timeoutTask);
		// With loading false, ShareThread drops its reply and the UI handler shows no timeout
		// toast.
		activity.loading = false;
	}
}
