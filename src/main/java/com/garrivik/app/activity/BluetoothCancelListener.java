/*
 * Clears the activity's noTrafficDialog reference when that dialog is canceled, so the activity no
 * longer holds a canceled dialog.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

class BluetoothCancelListener implements DialogInterface.OnCancelListener {
	final BluetoothControlActivity activity;
	BluetoothCancelListener(BluetoothControlActivity activity){
		this.activity=activity;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		activity.noTrafficDialog=null;
    }

}
