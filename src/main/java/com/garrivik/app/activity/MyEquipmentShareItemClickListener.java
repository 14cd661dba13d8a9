/*
 * Opens the details of the shared device in the tapped row.
 */
package com.garrivik.app.activity;

import android.view.View;
import android.widget.AdapterView;

import com.garrivik.app.bean.DeviceInfo;

/**
 * A row opens the device's details; the list's refresh header is position 0.
 */
class MyEquipmentShareItemClickListener implements AdapterView.OnItemClickListener {
	final MyEquimpentShareActivity activity;

	MyEquipmentShareItemClickListener(MyEquimpentShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Shifts past the header: position 1 maps to equipments[0]. The bounds check skips the
		// header and any position past the data, such as a footer.
		int pos = position - 1;
		if (pos >= 0 && pos < activity.equipments.size()) {
			DeviceInfo equipment = activity.equipments.get(pos);
			EquimpentDetailsActivity.launch(activity, equipment.getId(), equipment.getSerial(), equipment.getType());
		}
	}
}
