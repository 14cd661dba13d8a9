/*
 * Passes goods-list adapter clicks to StoreActivity1, which recounts its cart badge; the clicked
 * position itself is not used.
 */
package com.garrivik.app.activity;

import app.adapter.GoodsListAdapter;

class AdapterClickListener implements GoodsListAdapter.OnAdapterClickListener {
	final StoreActivity1 activity;

	AdapterClickListener(StoreActivity1 activity) {
		this.activity = activity;
	}

	@Override
	public void onAdapterClick(int position) {
		// Goods went into the cart: the badge is counted again.
		activity.refreshCartCount();
	}
}
