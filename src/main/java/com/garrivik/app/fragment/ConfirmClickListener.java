/*
 * On a dialog click, submits the three stored strings through LocationFragment.submitRequest,
 * always passing 1 as the first argument.
 */
package com.garrivik.app.fragment;

import android.content.DialogInterface;

class ConfirmClickListener implements DialogInterface.OnClickListener {

	final LocationFragment owner;
	final String arg1;
	final String arg2;
	final String arg3;
	
	ConfirmClickListener(LocationFragment fragment, String arg1, String arg2,
			String arg3) {
		owner = fragment;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		owner.submitRequest(1, arg1, arg2, arg3);
	}

}
