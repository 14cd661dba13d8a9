/*
 * Handles pull-to-refresh by resetting the fragment's paging to page 1, emptying its order list
 * and hiding the footer and empty views, then starting a new LoadOrdersTask to fill the list
 * again.
 */
package com.garrivik.app.fragment;

import android.view.View;

import com.garrivik.widget.PullToRefreshListview;

class OrderListRefreshListener implements PullToRefreshListview.OnRefreshListener {

	final GoodsOrderListFragment fragment;

	OrderListRefreshListener(GoodsOrderListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onRefresh() {
		fragment.pageIndex = 1;
		fragment.orders.clear();
		// Tells the adapter right after the clear, so the list stops showing rows for orders that
		// are gone while the load runs.
		fragment.adapter.notifyDataSetChanged();
		fragment.footerView.setVisibility(View.GONE);
		fragment.emptyView.setVisibility(View.GONE);
		fragment.new LoadOrdersTask().execute();
	}

}
