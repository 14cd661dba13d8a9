/*
 * On a click, moves the strip's pager to the position that was fixed when this listener was
 * constructed.
 */
package com.garrivik.widget;

import android.view.View;

class TabClickListener implements View.OnClickListener {
	final PagerSlidingTabStrip strip;
	final int position;

	TabClickListener(PagerSlidingTabStrip strip, int position) {
		this.strip = strip;
		this.position = position;
	}

	@Override
	public void onClick(View v) {
		this.strip.pager.setCurrentItem(this.position);
	}
}
