/*
 * OK handler for the description dialog. It reads the InputDialog's text and closes the dialog.
 * Unless the text equals the description it was created with, it starts SaveTask with the
 * equipment's device name and the new text.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

import com.garrivik.widget.InputDialog;

/**
 * Saves the description typed in the input dialog, keeping the name.
 */
class EditDescListener implements DialogInterface.OnClickListener {
	final EquimpentDetailsActivity activity;
	final String desc;

	EditDescListener(EquimpentDetailsActivity activity, String desc) {
		this.activity = activity;
		this.desc = desc;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String input = ((InputDialog) dialog).getInput();
		dialog.dismiss();
		// 内容未改变则不保存
		if (input.equals(desc))
			return;
		activity.new SaveTask().execute(activity.equipment.getDeviceName(), input);
	}
}
