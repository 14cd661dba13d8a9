/*
 * Cancelling the dialog removes the pending timeoutRunnable from LocationFragment's submitHandler,
 * so the timeout never fires.
 */
package com.garrivik.app.fragment;

import android.content.DialogInterface;

class CancelTimeoutListener implements DialogInterface.OnCancelListener{

	final LocationFragment owner;
	
	CancelTimeoutListener(LocationFragment fragment) {
		owner = fragment;
	}


	@Override
	public void onCancel(DialogInterface dialog) {
		owner.submitHandler.removeCallbacks(owner.timeoutRunnable);
	}

}
