/*
 * Builds its header in code and adds it as a non-selectable header row, hidden by a negative top
 * padding equal to its measured height. The scroll callbacks keep firstItemIndex current, and
 * onTouchEvent uses it to record a pull only while the header row is the first visible item. The
 * touch code turns finger travel into header padding and steps through DONE, PULL_TO_REFRESH,
 * RELEASE_TO_REFRESH and REFRESHING, with changeHeaderView rendering each state. The listener is
 * called on entering REFRESHING, and the state stays there until onRefreshComplete.
 */
package com.garrivik.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

/**
 * ListView with a refresh header as its first row, so adapter positions are one behind list
 * positions. Pulling the list down at its top uncovers the header; letting go once it is fully out
 * starts a refresh and calls the OnRefreshListener, and onRefreshComplete() hides it again.
 * Callers that set their own OnScrollListener pass its calls on to onScroll/onScrollStateChanged.
 */
public class PullToRefreshListview extends ListView implements AbsListView.OnScrollListener {
	/**
	 * Header states. REFRESHING blocks new pulls, and only onRefreshComplete and its wrappers
	 * leave it.
	 */
	private static final int DONE = 0;
	private static final int PULL_TO_REFRESH = 1;
	private static final int RELEASE_TO_REFRESH = 2;
	private static final int REFRESHING = 3;
	/** Finger travel per pixel of header uncovered. */
	private static final int RATIO = 2;

	private LinearLayout headView;
	private TextView tipsText;
	private TextView lastUpdatedText;
	private ProgressBar progressBar;
	private int headContentHeight;

	private int state = DONE;
	/**
	 * True once a gesture has begun while the header row was first visible; startY then holds the
	 * y the pull is measured from.
	 */
	private boolean recording = false;
	private int startY;
	/**
	 * First visible list position, with the header row at 0.
	 */
	private int firstItemIndex = 0;
	private boolean pullLoadMore = false;
	private OnRefreshListener refreshListener;

	public PullToRefreshListview(Context context) {
		super(context);
		init(context);
	}

	public PullToRefreshListview(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListview(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		int pad = (int) (10 * context.getResources().getDisplayMetrics().density);
		headView = new LinearLayout(context);
		headView.setOrientation(LinearLayout.HORIZONTAL);
		headView.setGravity(Gravity.CENTER);
		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		headView.addView(progressBar);
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER);
		texts.setPadding(pad, pad, pad, pad);
		tipsText = new TextView(context);
		lastUpdatedText = new TextView(context);
		lastUpdatedText.setTextSize(12);
		texts.addView(tipsText);
		texts.addView(lastUpdatedText);
		headView.addView(texts);

		tipsText.setText(R.string.pull_to_refresh_pull);
		// Measuring without limits before layout gives the header's natural height, which both the
		// hiding padding and the release threshold use.
		headView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headContentHeight = headView.getMeasuredHeight();
		// A negative top padding equal to the height pushes the content up out of view, so the row
		// looks collapsed.
		headView.setPadding(0, -headContentHeight, 0, 0);
		// Passing false makes the header row unselectable, and it shifts adapter positions by one.
		addHeaderView(headView, null, false);
		// Registering itself keeps firstItemIndex current; a caller's later setOnScrollListener
		// replaces this registration.
		super.setOnScrollListener(this);
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		firstItemIndex = firstVisibleItem;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Also re-read from the view itself whenever the scroll state changes.
		firstItemIndex = view.getFirstVisiblePosition();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int y = (int) event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// A down away from the top is not recorded, but the move branch still starts recording
			// once the list reaches position 0.
			if (firstItemIndex == 0) {
				recording = true;
				startY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!recording && firstItemIndex == 0) {
				recording = true;
				startY = y;
			}
			if (recording && state != REFRESHING) {
				// Travel is halved by RATIO. With a 120 px header, a 200 px drag uncovers 100 px
				// and gives PULL_TO_REFRESH; 240 px or more gives RELEASE_TO_REFRESH.
				int pulled = (y - startY) / RATIO;
				if (pulled > 0) {
					state = pulled >= headContentHeight ? RELEASE_TO_REFRESH : PULL_TO_REFRESH;
					// A padding of pulled minus the height shows exactly pulled pixels of the
					// header; past the full height it adds space above it.
					headView.setPadding(0, pulled - headContentHeight, 0, 0);
					changeHeaderView();
				} else if (state != DONE) {
					state = DONE;
					changeHeaderView();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only a real lift from the release state starts a refresh; a cancel, such as a parent
			// taking the gesture, just collapses the header.
			if (state == RELEASE_TO_REFRESH && event.getAction() == MotionEvent.ACTION_UP) {
				state = REFRESHING;
				changeHeaderView();
				onRefresh();
			} else if (state != REFRESHING) {
				state = DONE;
				changeHeaderView();
			}
			recording = false;
			break;
		}
		// The event always goes on to ListView, so normal scrolling and item clicks still happen
		// during a pull.
		return super.onTouchEvent(event);
	}

	private void changeHeaderView() {
		switch (state) {
		case RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsText.setText(R.string.pull_to_refresh_release);
			break;
		case PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsText.setText(pullLoadMore ? R.string.pull_to_load_more : R.string.pull_to_refresh_pull);
			break;
		case REFRESHING:
			// Zero padding shows the whole header, without the extra space a long pull added.
			headView.setPadding(0, 0, 0, 0);
			progressBar.setVisibility(View.VISIBLE);
			tipsText.setText(R.string.loading);
			break;
		default:
			// Restores the hiding padding, so the header row collapses.
			headView.setPadding(0, -headContentHeight, 0, 0);
			progressBar.setVisibility(View.GONE);
			tipsText.setText(pullLoadMore ? R.string.pull_to_load_more : R.string.pull_to_refresh_pull);
			break;
		}
	}

	private void onRefresh() {
		if (refreshListener != null) {
			refreshListener.onRefresh();
		}
	}

	public void setOnRefreshListener(OnRefreshListener refreshListener) {
		this.refreshListener = refreshListener;
	}

	/**
	 * A pull loads earlier items instead of refreshing; only the header text differs.
	 */
	public void setPullLoadMore(boolean pullLoadMore) {
		this.pullLoadMore = pullLoadMore;
		changeHeaderView();
	}

	/**
	 * Shows the header as refreshing and starts a refresh, as a pull would.
	 */
	public void clickRefresh() {
		// Position 0 is the header row, so the refreshing header comes on screen. Unlike a pull,
		// this is not blocked by a refresh already in progress.
		setSelection(0);
		state = REFRESHING;
		changeHeaderView();
		onRefresh();
	}

	public void refresh() {
		clickRefresh();
	}

	public void setLastUpdated(CharSequence lastUpdated) {
		lastUpdatedText.setText(lastUpdated);
	}

	/**
	 * Hides the header and allows pulls again; lastUpdatedText is left unchanged.
	 */
	public void onRefreshComplete() {
		state = DONE;
		changeHeaderView();
	}

	public void onRefreshComplete(CharSequence lastUpdated) {
		setLastUpdated(lastUpdated);
		onRefreshComplete();
	}

	public void onRefreshSuccess(CharSequence lastUpdated) {
		onRefreshComplete(lastUpdated);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}
}
