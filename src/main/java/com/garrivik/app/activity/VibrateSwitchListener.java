/*
 * Saves the vibrate-alert switch under vibrate_alert as soon as it changes; commit writes
 * synchronously on the main thread.
 */
package com.garrivik.app.activity;

import android.widget.CompoundButton;

class VibrateSwitchListener implements CompoundButton.OnCheckedChangeListener {
	final SettingReminderActivity activity;

	VibrateSwitchListener(SettingReminderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.preferences.edit().putBoolean("vibrate_alert", isChecked).commit();
	}
}
