/*
 * Handles a row tap in the single-select dialog. It always records the position as the builder's
 * selectedIndex and redraws the list so the check moves, then calls the item listener if one is
 * set. Because of this order, the listener already sees the new selectedIndex, and the check
 * updates even when no listener exists.
 */
package com.garrivik.widget;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.garrivik.widget.SingleSelectListDialog.SingleSelectDialogBuilder;
import com.garrivik.widget.SingleSelectListDialog.SingleSelectDialogBuilder.SingleSelectItemAdapter;

class SingleSelectItemClickListener implements OnItemClickListener {
	final SingleSelectDialogBuilder builder;
	final SingleSelectItemAdapter adapter;
	final SingleSelectListDialog dialog;

	SingleSelectItemClickListener(SingleSelectDialogBuilder builder,
			SingleSelectDialogBuilder.SingleSelectItemAdapter adapter,
			SingleSelectListDialog dialog) {
		this.builder = builder;
		this.adapter = adapter;
		this.dialog = dialog;
	}

	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		
			this.builder.selectedIndex = position;
			this.adapter.notifyDataSetChanged();
			if(this.builder.itemClickListener != null){
				this.builder.itemClickListener.onClick(this.dialog, position);
			}
	}
}
