/*
 * Draws the letters in equal vertical cells and maps the y of a touch to the cell under it. While
 * the finger is down or moving, the letter is shown in the optional TextView. If the list's
 * adapter, unwrapped from any HeaderViewListAdapter, is a SectionIndexer, the list also jumps to
 * its getPositionForSection result. Any other action hides the TextView, and every event is
 * consumed.
 */
package com.garrivik.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.SectionIndexer;

/**
 * A-Z index bar beside a list. The touched letter is shown in the text view and the list jumps to
 * the position its adapter's getPositionForSection gives for that letter.
 */
public class SideBar extends View {
	/**
	 * 27 characters with '#' first; the touch and draw code both divide the height by this count.
	 */
	private static final char[] LETTERS = "#ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
	private ListView listView;
	private TextView textView;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public SideBar(Context context) {
		super(context);
		init();
	}

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		paint.setColor(0xff666666);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setListView(ListView listView) {
		this.listView = listView;
	}

	/**
	 * The view that shows the touched letter while the finger is down.
	 */
	public void setTextView(TextView textView) {
		this.textView = textView;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The fraction of the height times 27, e.g. y 150 on a 540 px bar gives 7, which is G.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		// Clamped because moves can leave the bar; a negative y would otherwise give a negative
		// index.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		char letter = LETTERS[index];
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (textView != null) {
				textView.setText(String.valueOf(letter));
				textView.setVisibility(View.VISIBLE);
			}
			if (listView != null) {
				ListAdapter adapter = listView.getAdapter();
				// A list with header views wraps its adapter, and unwrapping reaches the adapter
				// that may implement SectionIndexer.
				if (adapter instanceof HeaderViewListAdapter) {
					adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
				}
				if (adapter instanceof SectionIndexer) {
					// The char is passed as the section number, so getPositionForSection receives
					// its character code, e.g. 'A' arrives as 65.
					int position = ((SectionIndexer) adapter).getPositionForSection(letter);
					// -1 means there is no entry for the letter, so the list stays where it is.
					if (position != -1) {
						listView.setSelection(position);
					}
				}
			}
			break;
		default:
			// Up, cancel and any other action hide the letter.
			if (textView != null) {
				textView.setVisibility(View.INVISIBLE);
			}
			break;
		}
		// Consuming every event keeps the moves coming after the down.
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The height is split into 27 equal cells, matching the touch mapping.
		float cell = (float) getHeight() / LETTERS.length;
		// Text is 80% of a cell but no more than 12 sp, e.g. a 270 px bar at scaledDensity 2 gives
		// min(8, 24) = 8 px.
		paint.setTextSize(Math.min(cell * 0.8f, 12 * getResources().getDisplayMetrics().scaledDensity));
		for (int i = 0; i < LETTERS.length; i++) {
			// The baseline sits half a text size below the middle of the cell, which roughly
			// centres each letter vertically.
			canvas.drawText(String.valueOf(LETTERS[i]), getWidth() / 2f,
					cell * i + (cell + paint.getTextSize()) / 2, paint);
		}
	}
}
