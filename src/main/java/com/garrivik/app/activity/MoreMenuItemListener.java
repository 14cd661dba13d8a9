/*
 * Routes picks in the station list's menu either to Controller navigation or to the list's filter
 * fields.
 */
package com.garrivik.app.activity;

import com.garrivik.service.Controller;
import com.garrivik.widget.quickaction.QuickAction;

/**
 * Items of the station list's menu: 0 new station, 1 map mode, 2 all stations, 3 online stations.
 */
class MoreMenuItemListener implements QuickAction.OnActionItemClickListener {
	final ReferenceStationListActivity activity;

	MoreMenuItemListener(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(QuickAction source, int pos, int actionId) {
		switch (actionId) {
		case 0:
			Controller.getController(activity).goNewReferenceStationActivity(activity);
			break;
		case 1:
			Controller.getController(activity).goReferenceStationSettingActivity2(activity, activity.project);
			break;
		case 2:
		case 3:
			// Items 2 and 3 share this branch: onlineOnly becomes true only for 3. The title is
			// updated at once, and a new lookup starts only when none is running.
			activity.onlineOnly = actionId == 3;
			activity.updateTitle();
			if (!activity.isSearching)
				activity.startTimedLookup();
			break;
		}
	}
}
