/*
 * Dismiss listener for ReferenceStationListActivity's menu; it keeps the activity but does no work
 * when the menu closes.
 */
package com.garrivik.app.activity;

import com.garrivik.widget.quickaction.QuickAction;

/**
 * Nothing to restore when the station list's menu closes.
 */
class MoreMenuDismissListener implements QuickAction.OnDismissListener {
	final ReferenceStationListActivity activity;

	MoreMenuDismissListener(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss() {
	}
}
