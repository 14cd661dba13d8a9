/*
 * A dialog click only calls LocationFragment.dismissDialog, whichever button was pressed.
 */
package com.garrivik.app.fragment;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {

	final LocationFragment owner;
	
	OkClickListener(LocationFragment fragment) {
		owner = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.dismissDialog();
	}

}
