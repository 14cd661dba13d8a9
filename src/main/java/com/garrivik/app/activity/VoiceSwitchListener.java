/*
 * Saves the voice-alert switch under voice_alert as soon as it changes; commit writes
 * synchronously on the main thread.
 */
package com.garrivik.app.activity;

import android.widget.CompoundButton;

class VoiceSwitchListener implements CompoundButton.OnCheckedChangeListener {
	final SettingReminderActivity activity;

	VoiceSwitchListener(SettingReminderActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		activity.preferences.edit().putBoolean("voice_alert", isChecked).commit();
	}
}
