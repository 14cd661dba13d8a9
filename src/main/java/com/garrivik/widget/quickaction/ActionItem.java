/*
 * Holds an action's id, title and optional icon, all fixed at construction and read by QuickAction
 * when it builds a row and reports a tap.
 */
package com.garrivik.widget.quickaction;

import android.graphics.drawable.Drawable;

/**
 * One entry of a QuickAction: the id passed back on a click, a title and an optional icon.
 */
public class ActionItem {
	private int actionId;
	private String title;
	private Drawable icon;

	public ActionItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	/**
	 * With a null icon, QuickAction draws the title with no image beside it.
	 */
	public ActionItem(int actionId, String title) {
		this(actionId, title, null);
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
