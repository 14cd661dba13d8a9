/*
 * Dismiss listener for RefrenceStationDetailsActivity's QuickAction menu; it keeps the activity
 * but does no work when the menu closes.
 */
package com.garrivik.app.activity;

import com.garrivik.widget.quickaction.QuickAction;

/**
 * Nothing to restore when the station menu closes.
 */
class MenuDismissListener implements QuickAction.OnDismissListener {
	final RefrenceStationDetailsActivity activity;

	MenuDismissListener(RefrenceStationDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
	}
}
