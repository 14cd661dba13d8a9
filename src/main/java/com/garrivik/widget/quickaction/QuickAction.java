/*
 * Builds a focusable PopupWindow around a LinearLayout track and turns each added ActionItem into
 * a TextView row in it. A tap on a row calls the click listener, if one is set, with the row's
 * position and the item's id, and then dismisses the window. A touch outside also dismisses it,
 * and every dismissal reaches the dismiss listener through the one wrapper set in the constructor.
 * Listeners are read only at tap or dismiss time, so they may be set before or after items are
 * added.
 */
package com.garrivik.widget.quickaction;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A popup list of actions shown under a button. A click closes it and reports the action's
 * position in the list and its id.
 */
public class QuickAction {
	private Context context;
	private PopupWindow window;
	private LinearLayout track;
	private List<ActionItem> actionItems = new ArrayList<ActionItem>();
	private OnActionItemClickListener itemClickListener;
	private OnDismissListener dismissListener;

	/**
	 * Orientation 0 lays the actions out in a row, any other value in a column.
	 */
	public QuickAction(Context context, int orientation) {
		this.context = context;
		track = new LinearLayout(context);
		track.setOrientation(orientation == 0 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		window = new PopupWindow(track, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		window.setBackgroundDrawable(new ColorDrawable(0xee333333));
		window.setOutsideTouchable(true);
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				if (dismissListener != null) {
					dismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(ActionItem action) {
		// The position is captured before the add, so the first item gets 0, the second 1, and so
		// on.
		final int pos = actionItems.size();
		final int actionId = action.getActionId();
		actionItems.add(action);
		// Converts 12 dp to pixels. At density 2.0, pad is 24, which gives 24 px padding at the
		// top, bottom and left and 48 px on the right.
		int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
		TextView item = new TextView(context);
		item.setText(action.getTitle());
		item.setTextColor(0xffffffff);
		item.setTextSize(15);
		item.setGravity(Gravity.CENTER_VERTICAL);
		item.setPadding(pad, pad, pad * 2, pad);
		item.setCompoundDrawablePadding(pad);
		item.setCompoundDrawablesWithIntrinsicBounds(action.getIcon(), null, null, null);
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClickListener != null) {
					itemClickListener.onItemClick(QuickAction.this, pos, actionId);
				}
				window.dismiss();
			}
		});
		track.addView(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.itemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		this.dismissListener = listener;
	}

	/**
	 * Shows the list under anchor, its right edge lined up with the anchor's.
	 */
	public void show(View anchor) {
		track.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// The x offset is the anchor width minus the list width. For example, an anchor of 100 px
		// and a list of 300 px give -200, which shifts the list left so both right edges meet; the
		// measure call above supplies the list width before the window has been laid out.
		window.showAsDropDown(anchor, anchor.getWidth() - track.getMeasuredWidth(), 0);
	}

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}
}
