/*
 * Gives QuickAction's methods menu names. addItem appends an entry as the next row or column, and
 * both listener setters store into QuickAction's one click listener.
 */
package com.garrivik.widget.popup;

import android.content.Context;

import com.garrivik.widget.quickaction.QuickAction;

/**
 * A QuickAction under the menu's names. Its click listener is a QuickAction
 * OnActionItemClickListener (the item's id comes as actionId) and PopupMenu.OnDismissListener is
 * QuickAction's.
 */
public class PopupMenu extends QuickAction {

	public PopupMenu(Context context, int orientation) {
		super(context, orientation);
	}

	public void addItem(MenuItem item) {
		addActionItem(item);
	}

	public void setOnItemClickListener(OnActionItemClickListener listener) {
		setOnActionItemClickListener(listener);
	}

	/**
	 * Does the same as setOnItemClickListener; whichever of the two is called last replaces the
	 * other's listener.
	 */
	public void setMenuItemClickListener(OnActionItemClickListener listener) {
		setOnActionItemClickListener(listener);
	}
}
