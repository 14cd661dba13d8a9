/*
 * Sends code 1001 to the fragment's handler, which shows the timeout toast only while loading is
 * set.
 */
package com.garrivik.app.fragment;

class ReferenceTimeoutRunnable implements Runnable {
	final ReferenceChoiceFragment fragment;

	ReferenceTimeoutRunnable(ReferenceChoiceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		fragment.handler.sendEmptyMessage(1001);
	}
}
