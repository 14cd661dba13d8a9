/*
 * Handles the device-settings list dialog of the equipment details screen.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.widget.ListDialog;

/**
 * The four device-setting items (Bluetooth, network, Wi-Fi, hotspot) open the control screen in
 * connect modes 0 to 3. The owner gets role 0.
 */
class SettingsMenuListener implements ListDialog.OnItemClickListener {
	final EquimpentDetailsActivity activity;

	SettingsMenuListener(EquimpentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(DialogInterface dialog, int id, int position, String text) {
		// The role is 0 when the signed-in user id equals equipment.getFirmware() and 1 otherwise.
		// The item position is passed as the connect mode, so the third item gives mode 2.
		int role = AppPreferences.getUserId(activity).equals(activity.equipment.getFirmware()) ? 0 : 1;
		BluetoothControlActivity.launch(activity, activity.equipment.getSerial(), activity.equipment.getType(), position, role);
	}
}
