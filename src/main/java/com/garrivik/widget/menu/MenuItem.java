/*
 * The popup MenuItem, reachable from the menu package. Both constructors pass their arguments
 * straight through and add nothing.
 */
package com.garrivik.widget.menu;

import android.graphics.drawable.Drawable;

/**
 * The same as com.garrivik.widget.popup.MenuItem.
 */
public class MenuItem extends com.garrivik.widget.popup.MenuItem {

	public MenuItem(int itemId, String title, Drawable icon) {
		super(itemId, title, icon);
	}

	public MenuItem(int itemId, String title) {
		super(itemId, title);
	}
}
