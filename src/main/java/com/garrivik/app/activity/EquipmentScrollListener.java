/*
 * Forwards every list scroll event to the activity's own list view, then, once the scroll state
 * changes, decides whether to load more equipment. Loading is skipped while the activity's
 * searching flag is set or while page is not greater than count. Otherwise, if the footer row is
 * the last visible row, the footer switches to a loading text and spinner and loadEquipments is
 * called.
 */
package com.garrivik.app.activity;

import android.view.View;
import android.widget.AbsListView;

import com.garrivik.yantuyun.R;

class EquipmentScrollListener implements AbsListView.OnScrollListener {

    final SelectEquipmentActivity activity;

    EquipmentScrollListener(SelectEquipmentActivity act) {
        activity = act;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        activity.listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        activity.listView.onScrollStateChanged(view, scrollState);
        // 判断是否正在连接网络
        if (activity.searching) {
            return;
        }
        if (activity.page <= activity.count) {
            return;
        }
        boolean footer = false;
        // Any exception while locating the footer counts as the footer not being visible, so
        // nothing loads.
        try {
            int position = view.getPositionForView(activity.footerView);// footer在listview中的位置
            if (position == view.getLastVisiblePosition()) {// 当前显示最后一行等于footrview所在位置
                footer = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            footer = false;
        }
        // 判断什么时候显示loading...
        if (footer) {
            activity.footerMoreText.setText(R.string.loading);
            activity.footerProgress.setVisibility(View.VISIBLE);
            activity.loadEquipments();// 加载数据
        }
    }
}
