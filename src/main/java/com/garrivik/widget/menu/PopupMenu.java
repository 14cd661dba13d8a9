/*
 * The popup PopupMenu under the menu package, plus showAsDropDown, which only calls show() so the
 * list opens below the anchor.
 */
package com.garrivik.widget.menu;

import android.content.Context;
import android.view.View;

/**
 * The same as com.garrivik.widget.popup.PopupMenu.
 */
public class PopupMenu extends com.garrivik.widget.popup.PopupMenu {

	public PopupMenu(Context context, int orientation) {
		super(context, orientation);
	}

	public void showAsDropDown(View anchor) {
		show(anchor);
	}
}
