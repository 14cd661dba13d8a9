/*
 * Handles a tap in the device-settings ListDialog by opening BluetoothControlActivity for the
 * station's code. It passes the device type, the tapped position as the connect mode, and a role
 * computed from the stored user id.
 */
package com.garrivik.app.activity;

import android.content.DialogInterface;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.widget.ListDialog;

/**
 * The four device-setting items (Bluetooth, network, Wi-Fi, hotspot) open the control screen for
 * the station's device in connect modes 0 to 3. The owner gets role 0.
 */
class EquipmentItemClickListener implements ListDialog.OnItemClickListener {
	final RefrenceStationDetailsActivity activity;

	EquipmentItemClickListener(RefrenceStationDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(DialogInterface dialog, int id, int position, String text) {
		String userId = AppPreferences.getUserId(activity);
		// Role 0 when the stored user id equals the station's name or address field, otherwise 1.
		int role = userId.equals(activity.station.getName()) || userId.equals(activity.station.getAddress()) ? 0 : 1;
		// typeId of the station's device; a reference station is type 3.
		int type = activity.station.getRank() == 0 ? 3 : activity.station.getRank();
		// The position is passed straight through, so the dialog's items must stay in the order of
		// modes 0 to 3.
		BluetoothControlActivity.launch(activity, activity.station.getCode(), type, position, role);
	}
}
