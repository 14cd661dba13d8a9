/*
 * Starts a fresh equipment search on pull-to-refresh. It resets the footer, empties the loaded
 * list and paging counters, and calls loadEquipments. With no network it sends 1000 to the
 * activity's handler instead.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;

import android.view.View;

import com.garrivik.widget.PullToRefreshListview;

class SelectEquipmentRefreshListener implements PullToRefreshListview.OnRefreshListener {
    final SelectEquipmentActivity activity;

    SelectEquipmentRefreshListener(SelectEquipmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRefresh() {
        // Ignored while a search is already running, so pulls never overlap.
        if (activity.searching)
            return;
        activity.footerProgress.setVisibility(View.GONE);
        activity.footerMoreText.setText("");
        if (NetworkUtils.isNetworkAvailable(activity.getApplicationContext())) {
            activity.equipments.clear();
            activity.count = 0;
            activity.maxCount = 999;
            activity.loadEquipments();
        } else {
            activity.handler.sendEmptyMessage(1000);
        }
    }

}
