/*
 * Fills a LinearLayout with every view an adapter produces, in adapter order.
 */
package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * A row of views taken from an adapter, without list scrolling or recycling. The adapter's views
 * handle their own clicks. Setting the adapter again redraws the row.
 */
public class LinearLayoutForListView extends LinearLayout {

	public LinearLayoutForListView(Context context) {
		super(context);
	}

	public LinearLayoutForListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdapter(BaseAdapter adapter) {
		// Old children are removed first, so a second call replaces the row instead of appending
		// to it.
		removeAllViews();
		for (int i = 0; i < adapter.getCount(); i++) {
			// No convertView is passed, so every item's view is built fresh and all of them exist
			// at once, which suits short lists.
			addView(adapter.getView(i, null, this));
		}
	}
}
