/*
 * Handles the confirm button by passing the dialog and the builder's selectedIndex to the positive
 * listener. Unlike cancel, it leaves the dialog open, so the listener decides whether to close it.
 */
package com.garrivik.widget;

import android.view.View;
import android.view.View.OnClickListener;

import com.garrivik.widget.ListDialog.ListDialogBuilder;

class ListPositiveClickListener implements OnClickListener {
	final ListDialogBuilder builder;
	final ListDialog dialog;

	ListPositiveClickListener(ListDialogBuilder builder, ListDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		if (this.builder.positiveListener != null)
			this.builder.positiveListener.onClick(this.dialog,
					this.builder.selectedIndex);
	}
}
