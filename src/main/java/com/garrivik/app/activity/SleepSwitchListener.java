/*
 * Saves the sleep-mode switch under sleep_module and shows or hides the start and end time rows to
 * match.
 */
package com.garrivik.app.activity;

import android.view.View;
import android.widget.CompoundButton;

class SleepSwitchListener implements CompoundButton.OnCheckedChangeListener {
	final SettingReminderActivity activity;

	SleepSwitchListener(SettingReminderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// commit writes synchronously, so the value is stored before the rows change.
		activity.preferences.edit().putBoolean("sleep_module", isChecked).commit();
		// The time rows show only while sleep mode is on, filled with the saved times.
		if (isChecked) {
			activity.startTimeLayout.setVisibility(View.VISIBLE);
			activity.endTimeLayout.setVisibility(View.VISIBLE);
			activity.loadSavedTimes();
		} else {
			activity.startTimeLayout.setVisibility(View.GONE);
			activity.endTimeLayout.setVisibility(View.GONE);
		}
	}
}
