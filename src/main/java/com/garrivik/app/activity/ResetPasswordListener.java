/*
 * Handles the confirm button of the dialog that sets a station's use password.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

import com.garrivik.widget.InputDialog;

/**
 * Saves the new use password typed in the dialog.
 */
class ResetPasswordListener implements DialogInterface.OnClickListener {
	final RefrenceStationDetailsActivity activity;

	ResetPasswordListener(RefrenceStationDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String password = ((InputDialog) dialog).getInput();
		// The text goes to SaveConnectionTask as typed, with no check, and the dialog closes
		// first.
		dialog.dismiss();
		activity.new SaveConnectionTask().execute(password);
	}
}
