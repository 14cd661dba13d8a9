/*
 * When its dialog is canceled, removes the pending timeoutRunnable from the activity's handler so
 * that timeout no longer fires afterwards.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

class ModifyGroupCancelListener implements DialogInterface.OnCancelListener {
	final EMModifyGroupInfoActivity activity;
	ModifyGroupCancelListener(EMModifyGroupInfoActivity activity){
		this.activity=activity;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.handler.removeCallbacks(activity.timeoutRunnable);
    }

}
