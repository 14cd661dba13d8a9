/*
 * Dialog click handler for RefrenceStationDetailsActivity. It compares the stored user id with two
 * station fields to decide ownership, then either asks for the password or saves with the
 * station's type as text.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.garrivik.app.bean.AppPreferences;

/**
 * Confirms choosing the station as the project's reference station. A station with a use password
 * asks for it first, unless the user owns it.
 */
class CountDialogListener implements DialogInterface.OnClickListener {
	final RefrenceStationDetailsActivity activity;

	CountDialogListener(RefrenceStationDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String userId = AppPreferences.getUserId(activity);
		// The user counts as owner when the id equals either the model or the name field.
		boolean owner = userId.equals(activity.station.getModel()) || userId.equals(activity.station.getName());
		// A non-empty title is what marks the station as having a use password.
		if (!owner && !TextUtils.isEmpty(activity.station.getTitle())) {
			activity.showPasswordDialog();
		} else {
			activity.requestSave(String.valueOf(activity.station.getType()));
		}
	}
}
