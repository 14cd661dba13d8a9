/*
 * Pull-to-refresh handler for the share list. It is ignored while a load is active; otherwise it
 * clears the footer. With a network it resets to the first page, keeping the page size, and starts
 * loading; without one it sends 1000, so the handler shows the no-network state.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;

import android.view.View;

import com.garrivik.widget.PullToRefreshListview;

class MyEquipmentShareRefreshListener implements PullToRefreshListview.OnRefreshListener {
	final MyEquimpentShareActivity activity;

	MyEquipmentShareRefreshListener(MyEquimpentShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		if (activity.active)
			return;
		activity.footerProgress.setVisibility(View.GONE);
		activity.footerMoreText.setText("");
		if (NetworkUtils.isNetworkAvailable(activity.context)) {
			// A refresh drops the loaded rows and starts again at the first page.
			activity.equipments.clear();
			activity.adapter.notifyDataSetChanged();
			// Keeps the page size: for example a range of 30..39 gives rows 10 and resets to 0..9.
			int rows = activity.rangeEnd - activity.rangeStart + 1;
			activity.rangeStart = 0;
			activity.rangeEnd = rows - 1;
			activity.startLoading();
		} else {
			activity.handler.sendEmptyMessage(1000);
		}
	}
}
