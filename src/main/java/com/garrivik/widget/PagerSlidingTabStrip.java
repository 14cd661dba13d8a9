/*
 * Horizontal strip of TextView tabs bound to a ViewPager. setViewPager builds one equal-width tab
 * per adapter page and installs its own page listener. That listener records the position and
 * scroll offset for onDraw's indicator and recolours the tabs on selection. Each tab gets a
 * TabClickListener with the strip and the tab's index. A caller's page listener must go through
 * this class's setOnPageChangeListener, since setting one on the pager directly replaces the
 * strip's.
 */
package com.garrivik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One tab per page of a ViewPager, titled with the adapter's page titles. A line under the tabs
 * follows the pager as it scrolls; tapping a tab shows its page.
 */
public class PagerSlidingTabStrip extends LinearLayout {
	/**
	 * The selected colour paints both the current tab's text and the indicator line.
	 */
	private static final int TEXT_COLOR = 0xff666666;
	private static final int SELECTED_COLOR = 0xff1e88e5;

	/**
	 * Set by setViewPager; updateTabColors and the idle handler read the current page from it.
	 */
	ViewPager pager;
	private ViewPager.OnPageChangeListener delegatePageListener;
	/**
	 * The page the indicator starts from and the 0..1 fraction of the way to the next page, both
	 * updated as the pager scrolls.
	 */
	private int currentPosition = 0;
	private float currentPositionOffset = 0f;
	private Paint indicatorPaint = new Paint();
	private int indicatorHeight;

	public PagerSlidingTabStrip(Context context) {
		super(context);
		init();
	}

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(HORIZONTAL);
		// A LinearLayout skips onDraw by default; clearing this flag lets the indicator be drawn.
		setWillNotDraw(false);
		// 3 dp in pixels, e.g. 9 px at density 3.0; this is the indicator's thickness along the
		// strip's bottom.
		indicatorHeight = (int) (3 * getResources().getDisplayMetrics().density);
		indicatorPaint.setColor(SELECTED_COLOR);
	}

	/**
	 * The pager must already have its adapter.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// This replaces any listener already on the pager.
		pager.setOnPageChangeListener(new PageListener());
		// Clearing the old tabs lets the strip be rebound to another pager or to a changed
		// adapter.
		removeAllViews();
		PagerAdapter adapter = pager.getAdapter();
		int padding = (int) (12 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new TabClickListener(this, i));
			// Zero width with weight 1 gives every tab an equal share, e.g. four tabs each take a
			// quarter.
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// Starting from the pager's current item places the line correctly before any scroll event
		// arrives.
		currentPosition = pager.getCurrentItem();
		updateTabColors();
	}

	/**
	 * Page changes are passed on to this listener after the strip has followed them.
	 */
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.delegatePageListener = listener;
	}

	private void updateTabColors() {
		// Colours follow the pager's item, not currentPosition, which during a drag holds the page
		// to the left of the finger.
		int selected = pager.getCurrentItem();
		for (int i = 0; i < getChildCount(); i++) {
			((TextView) getChildAt(i)).setTextColor(i == selected ? SELECTED_COLOR : TEXT_COLOR);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// There are no tabs before setViewPager, and getChildAt would then return null.
		if (getChildCount() == 0) {
			return;
		}
		// The line lies under the current tab, moved toward the next one by the scroll offset.
		View tab = getChildAt(currentPosition);
		float left = tab.getLeft();
		float right = tab.getRight();
		// The line is interpolated, e.g. tabs at 0-100 and 100-200 with offset 0.25 give a line
		// from 25 to 125. The last tab has no next tab and is left as is.
		if (currentPositionOffset > 0f && currentPosition < getChildCount() - 1) {
			View next = getChildAt(currentPosition + 1);
			left += (next.getLeft() - left) * currentPositionOffset;
			right += (next.getRight() - right) * currentPositionOffset;
		}
		// The rectangle covers the bottom indicatorHeight pixels of the strip.
		canvas.drawRect(left, getHeight() - indicatorHeight, right, getHeight(), indicatorPaint);
	}

	private class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// These two values are what onDraw interpolates from; invalidate redraws the line on
			// every scroll step.
			currentPosition = position;
			currentPositionOffset = positionOffset;
			invalidate();
			if (delegatePageListener != null) {
				// The caller's listener runs after the strip has updated, with the same arguments.
				delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Only recolours the tabs; the indicator already follows onPageScrolled.
			updateTabColors();
			if (delegatePageListener != null) {
				delegatePageListener.onPageSelected(position);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// When scrolling settles, the offset is reset and the position is taken from the
			// pager, so the line snaps exactly under the selected tab.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				currentPosition = pager.getCurrentItem();
				currentPositionOffset = 0f;
				invalidate();
			}
			if (delegatePageListener != null) {
				delegatePageListener.onPageScrollStateChanged(state);
			}
		}
	}
}
