/*
 * Handles the single-select dialog's cancel button by dismissing the dialog first. If a negative
 * listener is set, it then gives that listener the dialog and the checked position from
 * selectedIndex, which is -1 if nothing is checked.
 */
package com.garrivik.widget;

import android.view.View;
import android.view.View.OnClickListener;

import com.garrivik.widget.SingleSelectListDialog.SingleSelectDialogBuilder;

class SingleSelectNegativeClickListener implements OnClickListener {
	final SingleSelectDialogBuilder builder;
	final SingleSelectListDialog dialog;

	SingleSelectNegativeClickListener(SingleSelectDialogBuilder builder,
			SingleSelectListDialog dialog) {
		this.builder = builder;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		dialog.dismiss();
		if (this.builder.negativeListener != null)
			this.builder.negativeListener.onClick(this.dialog, this.builder.selectedIndex);
	}
}
