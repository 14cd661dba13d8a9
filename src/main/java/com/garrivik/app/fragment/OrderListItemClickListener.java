/*
 * Opens the order detail screen, with request code 0, for the tapped row of the fragment's order
 * list.
 */
package com.garrivik.app.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.garrivik.app.activity.GoodsOrderDetailActivity;
import com.garrivik.app.bean.Order;

class OrderListItemClickListener implements AdapterView.OnItemClickListener {

	final GoodsOrderListFragment fragment;

	OrderListItemClickListener(GoodsOrderListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions run one ahead of indexes in orders, so position 3 opens orders.get(2),
		// while position 0 and positions past the end open nothing.
		int i = position - 1;
		if (i >= 0 && i < fragment.orders.size()) {
			Order order = fragment.orders.get(i);
			GoodsOrderDetailActivity.startForResult(fragment.getActivity(), order, 0);
		}
	}

}
