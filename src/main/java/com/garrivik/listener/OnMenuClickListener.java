/*
 * Callback that receives the index of the menu entry that was clicked.
 */
package com.garrivik.listener;

public interface OnMenuClickListener {
	void onMenuClick(int index);
}
