/*
 * When the dialog is cancelled, removes the activity's pending timeoutTask from its handler so the
 * timeout no longer fires.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

class EMChatDetailCancelListener implements DialogInterface.OnCancelListener{
	final EMChatDetailActivity activity;
	
	EMChatDetailCancelListener(EMChatDetailActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.handler.removeCallbacks(activity.timeoutTask);
	}
}
