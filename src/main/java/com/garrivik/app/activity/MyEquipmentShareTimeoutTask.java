/*
 * Reports a timeout to the share screen by sending code 1001 to its handler when run.
 */
package com.garrivik.app.activity;

class MyEquipmentShareTimeoutTask implements Runnable {
	final MyEquimpentShareActivity activity;

	MyEquipmentShareTimeoutTask(MyEquimpentShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.sendEmptyMessage(1001);
	}
}
