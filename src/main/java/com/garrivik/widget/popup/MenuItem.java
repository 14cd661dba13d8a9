/*
 * An ActionItem with nothing added, so a PopupMenu lists it like any QuickAction entry and reports
 * its itemId back as actionId on a tap.
 */
package com.garrivik.widget.popup;

import android.graphics.drawable.Drawable;

import com.garrivik.widget.quickaction.ActionItem;

/**
 * An entry of a PopupMenu: an ActionItem under the menu's name.
 */
public class MenuItem extends ActionItem {

	public MenuItem(int itemId, String title, Drawable icon) {
		super(itemId, title, icon);
	}

	public MenuItem(int itemId, String title) {
		super(itemId, title);
	}
}
