/*
 * When the user picks a time, writes the hour and minute into the activity's shared calendar and
 * then asks it to save that time for the reminder index given at construction.
 */
package com.garrivik.app.activity;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

class SettingReminderTimeListener implements TimePickerDialog.OnTimeSetListener{
	final SettingReminderActivity activity;
	final int reminderIndex;
	
	SettingReminderTimeListener(SettingReminderActivity activity, int reminderIndex){
		this.activity = activity;
		this.reminderIndex = reminderIndex;
	}
	
    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        activity.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        activity.calendar.set(Calendar.MINUTE, minute);
        activity.saveTime(reminderIndex);
    }
}
