/*
 * Dialog button handler that moves the host activity's ViewPager to its second page, index 1; if
 * the activity has no view with that id, the click does nothing.
 */
package com.garrivik.app.fragment;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;

import com.garrivik.yantuyun.R;

/**
 * After a station is chosen, the next step is the coordinate transformation: the host's second
 * page.
 */
class NextStepClickListener implements DialogInterface.OnClickListener {
	final ReferenceChoiceFragment fragment;

	NextStepClickListener(ReferenceChoiceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		ViewPager pager = (ViewPager) fragment.getActivity().findViewById(R.id.viewpager);
		if (pager != null) {
			pager.setCurrentItem(1);
		}
	}
}
