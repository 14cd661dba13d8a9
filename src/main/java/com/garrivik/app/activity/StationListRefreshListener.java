/*
 * A pull-to-refresh starts a timed nearby lookup; while one is already running, it only closes the
 * refresh header.
 */
package com.garrivik.app.activity;

import com.garrivik.widget.PullToRefreshListview;

class StationListRefreshListener implements PullToRefreshListview.OnRefreshListener {
	final ReferenceStationListActivity activity;

	StationListRefreshListener(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		if (activity.isSearching) {
			activity.listView.onRefreshComplete();
			return;
		}
		activity.startTimedLookup();
	}
}
