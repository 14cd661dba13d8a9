/*
 * Forwards both scroll callbacks unchanged to the pull-to-refresh list; unlike the equipment share
 * list, this list does no paging on scroll.
 */
package com.garrivik.app.activity;

import android.widget.AbsListView;

/**
 * Passes scroll events on to the pull-to-refresh list.
 */
class StationListScrollListener implements AbsListView.OnScrollListener {
	final ReferenceStationListActivity activity;

	StationListScrollListener(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		activity.listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		activity.listView.onScrollStateChanged(view, scrollState);
	}
}
