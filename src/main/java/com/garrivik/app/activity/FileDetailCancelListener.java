/*
 * On dialog cancel, stops the activity's task if one is running, then clears both task and
 * taskData so neither is reused.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

class FileDetailCancelListener implements DialogInterface.OnCancelListener{
	final FileDetailActivity activity;
	
	FileDetailCancelListener(FileDetailActivity activity){
		this.activity = activity;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		if (activity.task != null) {
			activity.task.cancel();
			activity.task = null;
		}
		activity.taskData = null;
	}
}
