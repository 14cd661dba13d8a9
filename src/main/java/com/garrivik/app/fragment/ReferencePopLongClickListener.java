/*
 * Long-press handler for a station label that passes the stored name, id and type to the
 * fragment's delete dialog; returning true consumes the press, so no ordinary click follows.
 */
package com.garrivik.app.fragment;

import android.view.View;

/**
 * A long press on a station's label asks to delete the station.
 */
class ReferencePopLongClickListener implements View.OnLongClickListener {
	final ReferenceChoiceFragment fragment;
	final String id;
	final String type;
	final String referenceName;

	ReferencePopLongClickListener(ReferenceChoiceFragment fragment, String id, String type, String referenceName) {
		this.fragment = fragment;
		this.id = id;
		this.type = type;
		this.referenceName = referenceName;
	}

	@Override
	public boolean onLongClick(View v) {
		fragment.showDeleteDialog(referenceName, id, type);
		return true;
	}
}
