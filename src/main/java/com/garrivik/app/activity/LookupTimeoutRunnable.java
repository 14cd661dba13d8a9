/*
 * Sends empty message 1001 to ReferenceStationListActivity's handler, so the timeout is handled on
 * that handler's thread.
 */
package com.garrivik.app.activity;

class LookupTimeoutRunnable implements Runnable {
	final ReferenceStationListActivity activity;

	LookupTimeoutRunnable(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.sendEmptyMessage(1001);
	}
}
