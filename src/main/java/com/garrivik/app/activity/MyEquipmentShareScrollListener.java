/*
 * Drives paging of the equipment share list. Scroll events go on to the pull-to-refresh list. When
 * scrolling settles with the footer row as the last visible row, the footer shows a loading state
 * and the activity starts loading more.
 */
package com.garrivik.app.activity;

import android.view.View;
import android.widget.AbsListView;

import com.garrivik.yantuyun.R;

class MyEquipmentShareScrollListener implements AbsListView.OnScrollListener {
	final MyEquimpentShareActivity activity;

	MyEquipmentShareScrollListener(MyEquimpentShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		activity.listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		activity.listView.onScrollStateChanged(view, scrollState);
		// Stops once every row has been requested, or while a load is running.
		if (activity.active || activity.totalCount <= activity.rangeStart)
			return;
		boolean footer = false;
		try {
			// Any exception thrown while locating the footer counts as not being at the footer, so
			// no load starts.
			footer = view.getPositionForView(activity.footerView) == view.getLastVisiblePosition();
		} catch (Exception e) {
			e.printStackTrace();
			footer = false;
		}
		if (footer) {
			activity.footerMoreText.setText(R.string.loading);
			activity.footerProgress.setVisibility(View.VISIBLE);
			activity.startLoading();
		}
	}
}
