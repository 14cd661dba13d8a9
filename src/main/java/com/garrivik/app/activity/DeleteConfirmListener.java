/*
 * Wired to the delete dialog; whichever button it is attached to calls deleteEquipment, since
 * which is not checked.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final EquimpentDetailsActivity activity;

	DeleteConfirmListener(EquimpentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.deleteEquipment();
	}
}
