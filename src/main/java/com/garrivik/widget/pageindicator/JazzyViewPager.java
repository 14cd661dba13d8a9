/*
 * A ViewPager that adds only the TransitionEffect names. Nothing in this class reads or applies an
 * effect, so paging behaves as a plain ViewPager.
 */
package com.garrivik.widget.pageindicator;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * ViewPager named with the page transition effects a screen may choose from.
 */
public class JazzyViewPager extends ViewPager {

	public enum TransitionEffect {
		Standard, Tablet, CubeIn, CubeOut, FlipVertical, FlipHorizontal, Stack, ZoomIn, ZoomOut,
		RotateUp, RotateDown, Accordion
	}

	/**
	 * Only this two-argument constructor is declared, the one that layout inflation calls.
	 */
	public JazzyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
