/*
 * Handles the confirm button of the rename dialog on the equipment details screen.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;
import android.text.TextUtils;

import com.garrivik.widget.InputDialog;
import com.garrivik.yantuyun.R;

/**
 * Saves the name typed in the input dialog, keeping the description. An empty name is refused and
 * the dialog stays open.
 */
class RenameListener implements DialogInterface.OnClickListener {
	final EquimpentDetailsActivity activity;
	final String name;

	RenameListener(EquimpentDetailsActivity activity, String name) {
		this.activity = activity;
		this.name = name;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String input = ((InputDialog) dialog).getInput();
		if (TextUtils.isEmpty(input)) {
			activity.showToast(R.string.equ_name_null);
			return;
		}
		dialog.dismiss();
		// A name equal to the old one only closes the dialog; otherwise SaveTask gets the new
		// name, with equipment.getIp() as its second value.
		if (input.equals(name))
			return;
		activity.new SaveTask().execute(input, activity.equipment.getIp());
	}
}
