/*
 * Handles a row tap for ListDialog. With an item listener set, it stores the position as the
 * builder's selectedIndex, calls the listener with the dialog, and redraws the rows when selection
 * marking is on. Without an item listener the tap changes nothing, and selectedIndex keeps its old
 * value.
 */
package com.garrivik.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.garrivik.widget.ListDialog.ListDialogBuilder;
import com.garrivik.widget.ListDialog.ListDialogBuilder.ListItemAdapter;

class ListItemClickListener implements OnItemClickListener {
	final ListDialogBuilder builder;
	final ListItemAdapter adapter;
	final ListDialog dialog;

	ListItemClickListener(ListDialogBuilder builder, ListDialog dialog,
			ListDialogBuilder.ListItemAdapter adapter) {
		this.builder = builder;
		this.dialog = dialog;
		this.adapter = adapter;
	}

	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		if (this.builder.itemClickListener != null) {
			this.builder.selectedIndex = position;
			this.builder.itemClickListener.onClick(this.dialog, position);
			if (this.builder.selectable) {
				this.adapter.notifyDataSetChanged();
			}
		}
	}
}
