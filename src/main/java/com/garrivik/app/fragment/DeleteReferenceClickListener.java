/*
 * Dialog button listener that has the fragment delete the station given by id. The pressed
 * button's index is not checked, so any button it is attached to deletes.
 */
package com.garrivik.app.fragment;

import android.content.DialogInterface;

class DeleteReferenceClickListener implements DialogInterface.OnClickListener {
	final ReferenceChoiceFragment fragment;
	final String refId;
	final String id;

	DeleteReferenceClickListener(ReferenceChoiceFragment fragment, String refId, String id) {
		this.fragment = fragment;
		this.refId = refId;
		this.id = id;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.deleteStation(id);
	}
}
