/*
 * Adds a header at index 0 of a vertical LinearLayout, hidden by a negative top margin equal to
 * its measured height, above the content child at index 1. onInterceptTouchEvent takes a gesture
 * from the content only when it moves down past the touch slop while contentAtTop() holds and no
 * refresh is running. From then on, onTouchEvent maps finger travel onto the header's top margin.
 * Lifting with the header fully out sets refreshing, which blocks further pulls until
 * onHeaderRefreshComplete.
 */
package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

/**
 * Vertical layout around a list or grid, with a refresh header above it. Pulling down while the
 * list is at its top uncovers the header; letting go once it is fully out calls the
 * OnHeaderRefreshListener, and onHeaderRefreshComplete() hides the header again.
 */
public class PullToRefreshView extends LinearLayout {
	/** Finger travel per pixel of header uncovered. */
	private static final int RATIO = 2;

	private LinearLayout headerView;
	private TextView tipsText;
	private ProgressBar progressBar;
	private int headerHeight;
	/**
	 * Minimum downward travel in pixels before a drag is taken from the content; smaller moves
	 * stay with the child.
	 */
	private int touchSlop;
	/**
	 * Set on every down in onInterceptTouchEvent, so interception and onTouchEvent measure from
	 * the same point.
	 */
	private int startY;
	private boolean refreshing = false;
	private OnHeaderRefreshListener headerRefreshListener;

	public PullToRefreshView(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		headerView = new LinearLayout(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setPadding(pad, pad, pad, pad);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		headerView.addView(progressBar);
		tipsText = new TextView(context);
		tipsText.setPadding(pad, 0, 0, 0);
		tipsText.setText(R.string.pull_to_refresh_pull);
		headerView.addView(tipsText);
		headerView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = headerView.getMeasuredHeight();
		// A fixed height and a margin of minus that height keep the header just above the layout's
		// top edge.
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		params.topMargin = -headerHeight;
		// The header is added during construction at index 0, ahead of the children, so the
		// content is looked up at index 1.
		addView(headerView, 0, params);
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		this.headerRefreshListener = listener;
	}

	/**
	 * True when the content below the header shows its first row at the top.
	 */
	private boolean contentAtTop() {
		// With no content, the layout counts as at the top and pulls are allowed.
		if (getChildCount() < 2) {
			return true;
		}
		View content = getChildAt(1);
		if (content instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) content;
			// An empty list is treated as being at the top.
			if (list.getChildCount() == 0) {
				return true;
			}
			// The first position must be showing, with its row not scrolled above the padding;
			// e.g. a top of -5 with padding 0 means the list is still scrolled.
			return list.getFirstVisiblePosition() == 0
					&& list.getChildAt(0).getTop() >= list.getPaddingTop();
		}
		// Other views, such as a ScrollView, count as at the top when their own scroll offset is
		// zero.
		return content.getScrollY() == 0;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = (int) ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Returning true sends the rest of the gesture to onTouchEvent below, and the content
			// receives a cancel.
			return !refreshing && ev.getY() - startY > touchSlop && contentAtTop();
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claiming the down keeps later moves coming here when no child handles the touch.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!refreshing) {
				// Upward travel clamps to zero, and the distance is halved by RATIO, e.g. a 300 px
				// drag uncovers 150 px.
				int pulled = Math.max(0, (int) (event.getY() - startY) / RATIO);
				// The margin is capped at one header height below the top. With a 100 px header,
				// pulled values 0, 100 and 250 give margins -100, 0 and 100.
				setHeaderTopMargin(Math.min(pulled, headerHeight * 2) - headerHeight);
				tipsText.setText(pulled >= headerHeight ? R.string.pull_to_refresh_release
						: R.string.pull_to_refresh_pull);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!refreshing) {
				// A margin of zero or more means the header was fully out; a cancel never starts a
				// refresh.
				if (getHeaderTopMargin() >= 0 && event.getAction() == MotionEvent.ACTION_UP) {
					refreshing = true;
					// Snaps back from any overshoot, so the header sits at the very top while
					// loading.
					setHeaderTopMargin(0);
					progressBar.setVisibility(View.VISIBLE);
					tipsText.setText(R.string.loading);
					if (headerRefreshListener != null) {
						headerRefreshListener.onHeaderRefresh(this);
					}
				} else {
					// Not pulled far enough, so the header collapses and its text resets.
					onHeaderRefreshComplete();
				}
			}
			// Touches during a refresh are consumed and ignored.
			return true;
		}
		// Other actions, such as extra pointers, get LinearLayout's default handling.
		return super.onTouchEvent(event);
	}

	private int getHeaderTopMargin() {
		return ((LayoutParams) headerView.getLayoutParams()).topMargin;
	}

	private void setHeaderTopMargin(int topMargin) {
		LayoutParams params = (LayoutParams) headerView.getLayoutParams();
		params.topMargin = topMargin;
		// Setting the params again requests a new layout, so the new margin takes effect.
		headerView.setLayoutParams(params);
	}

	public void onHeaderRefreshComplete() {
		// Clearing the flag lets the next pull start a refresh again.
		refreshing = false;
		setHeaderTopMargin(-headerHeight);
		progressBar.setVisibility(View.GONE);
		tipsText.setText(R.string.pull_to_refresh_pull);
	}

	/**
	 * There is no footer to pull; this ends a refresh in progress as onHeaderRefreshComplete()
	 * does.
	 */
	public void onFooterRefreshComplete() {
		onHeaderRefreshComplete();
	}

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}
}
