/*
 * Handles the cancel button by dismissing the dialog first. If a negative listener is set, it then
 * passes that listener the dialog and the builder's selectedIndex, which is -1 when no row was
 * recorded.
 */
package com.garrivik.widget;

import android.view.View;
import android.view.View.OnClickListener;

import com.garrivik.widget.ListDialog.ListDialogBuilder;

class ListNegativeClickListener implements OnClickListener {
	final ListDialogBuilder builder;
	final ListDialog dialog;

	ListNegativeClickListener(ListDialogBuilder builder, ListDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		dialog.dismiss();
		if (this.builder.negativeListener != null)
			this.builder.negativeListener.onClick(this.dialog,
					this.builder.selectedIndex);
	}
}
