/*
 * Handler for the company selection list that turns each finished load into UI updates on
 * CompanySelestActivity. Each message first goes through the normal Handler dispatch. It then
 * cancels the activity's pending timeoutTask, refreshes the adapter, ends the pull-to-refresh and
 * hides the footer spinner. Finally it clears activity.loading, whatever the code.
 */
package com.garrivik.app.activity;

import app.common.ui.helper.ErrorFormatter;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrivik.yantuyun.R;

import java.util.Date;

class CompanySelectHandler extends Handler {
	final CompanySelestActivity activity;

	CompanySelectHandler(CompanySelestActivity activity) {
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
		// The timeout runnable is removed on every message, so it cannot fire after a result has
		// already been handled.
		removeCallbacks(activity.timeoutTask);
		switch (msg.what) {
		case 1000:
			activity.contactAdapter.notifyDataSetChanged();
			activity.listView.onRefreshComplete();
			activity.footProgress.setVisibility(View.GONE);
			activity.footMoreText.setText(R.string.rerefresh);
			activity.showToast(activity.getString(R.string.no_connection));
			break;

		case 1002:
			activity.contactAdapter.notifyDataSetChanged();
			activity.listView.onRefreshComplete();
			activity.footProgress.setVisibility(View.GONE);
			activity.footMoreText.setText(R.string.rerefresh);
			// msg.obj must be an Exception for this code; ErrorFormatter turns it into readable
			// text.
			activity.showMessage(ErrorFormatter.format(activity.context, (Exception) msg.obj));
			break;

		case 1001:
			activity.contactAdapter.notifyDataSetChanged();
			activity.listView.onRefreshComplete();
			activity.footProgress.setVisibility(View.GONE);
			activity.footMoreText.setText(R.string.rerefresh);
			// The timeout toast appears only while a load is still marked as running.
			if (activity.loading)
				activity.showToast(activity.getString(R.string.connection_timeout));
			break;
		case 1003:
			activity.contactAdapter.notifyDataSetChanged();
			// On success the refresh label is stamped with the current local time and the footer
			// text is blanked.
			activity.listView.onRefreshComplete(activity.getString(R.string.pull_to_refresh_update)
					+ new Date().toLocaleString());
			activity.footProgress.setVisibility(View.GONE);
			activity.footMoreText.setText("");
			break;
		case 1004:
			activity.contactAdapter.notifyDataSetChanged();
			activity.listView.onRefreshComplete();
			activity.footProgress.setVisibility(View.GONE);
			activity.footMoreText.setText(R.string.rerefresh);
			String info = (String) msg.obj;
			if (info != null)
				activity.showToast(info);
			break;
		}
		activity.loading = false;
	}
}
