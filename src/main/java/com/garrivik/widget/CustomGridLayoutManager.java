/*
 * A GridLayoutManager that ANDs a settable flag into canScrollVertically, so callers can freeze
 * vertical scrolling and restore it later.
 */
package com.garrivik.widget;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

/**
 * Grid layout whose vertical scrolling can be switched off, e.g. while an item is dragged.
 */
public class CustomGridLayoutManager extends GridLayoutManager {
	private boolean scrollEnabled = true;

	public CustomGridLayoutManager(Context context, int spanCount) {
		super(context, spanCount);
	}

	public void setScrollEnabled(boolean scrollEnabled) {
		this.scrollEnabled = scrollEnabled;
	}

	@Override
	public boolean canScrollVertically() {
		// Keeping the super call means enabling can never make a horizontal grid scroll
		// vertically.
		return scrollEnabled && super.canScrollVertically();
	}
}
