/*
 * A horizontal ProgressDialog whose two-argument setProgress sets the maximum to the total and the
 * bar to the amount done.
 */
package com.garrivik.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Progress bar of a file download, showing the bytes done out of the total.
 */
public class DownloadDialog extends ProgressDialog {

	public DownloadDialog(Context context) {
		super(context);
		setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	}

	public void setProgress(int totalSize, int downloadSize) {
		// The maximum is set first so progress is measured against the new total, e.g. 500 of 2000
		// fills a quarter.
		setMax(totalSize);
		setProgress(downloadSize);
	}
}
