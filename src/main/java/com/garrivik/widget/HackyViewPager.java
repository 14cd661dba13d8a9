/*
 * ViewPager subclass that wraps touch interception in a try, so an IllegalArgumentException from
 * the base class is swallowed.
 */
package com.garrivik.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages. A pinch that ends while the pager intercepts can hand it a pointer
 * index it no longer has; that event is dropped instead of crashing.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false lets the event go on to the child page as if the pager had not
			// intercepted.
			return false;
		}
	}
}
