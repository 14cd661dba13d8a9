/*
 * When run, sends a message with what set to 1001 and no payload to ContactFragment's handler.
 */
package com.garrivik.app.fragment;

import android.os.Message;

class SendMessageRunnable implements Runnable{

	final ContactFragment fragment;
	
	SendMessageRunnable(ContactFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void run() {
		Message msg = new Message();
		msg.what = 1001;
		fragment.handler.sendMessage(msg);
	}

}
