/*
 * When the user cancels the progress dialog, the pending timeout is removed and loading is
 * cleared, so ReferenceChoiceHandler shows no timeout toast for that request.
 */
package com.garrivik.app.fragment;

import android.content.DialogInterface;

/**
 * A cancelled progress dialog drops the pending timeout.
 */
class ProgressCancelListener implements DialogInterface.OnCancelListener {
	final ReferenceChoiceFragment fragment;

	ProgressCancelListener(ReferenceChoiceFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		fragment.handler.removeCallbacks(fragment.timeoutRunnable);
		fragment.loading = false;
	}
}
