/*
 * Handles the single-select dialog's confirm button by passing the dialog and selectedIndex, -1
 * when nothing is checked, to the positive listener. The dialog stays open unless that listener
 * closes it.
 */
package com.garrivik.widget;

import android.view.View;
import android.view.View.OnClickListener;

import com.garrivik.widget.SingleSelectListDialog.SingleSelectDialogBuilder;

class SingleSelectPositiveClickListener implements OnClickListener {
	final SingleSelectDialogBuilder builder;
	final SingleSelectListDialog dialog;

	SingleSelectPositiveClickListener(SingleSelectDialogBuilder builder,
			SingleSelectListDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		if (this.builder.positiveListener != null)
			this.builder.positiveListener.onClick(this.dialog,
					this.builder.selectedIndex);
	}
}
