/*
 * Handles the confirm button of the use-password dialog for a reference station.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

import com.garrivik.widget.InputDialog;
import com.garrivik.yantuyun.R;

/**
 * The use password must match the station's before it is chosen; a wrong one keeps the dialog
 * open.
 */
class PasswordConfirmListener implements DialogInterface.OnClickListener {
	final RefrenceStationDetailsActivity activity;

	PasswordConfirmListener(RefrenceStationDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String password = ((InputDialog) dialog).getInput();
		// The station's title holds its use password, which the lookup fills from usePwd; the
		// match is exact, with no trimming.
		if (!password.equals(activity.station.getTitle())) {
			activity.showToast(R.string.password_error);
			return;
		}
		dialog.dismiss();
		// The station's id, kept in its type, is what gets saved.
		activity.requestSave(String.valueOf(activity.station.getType()));
	}
}
