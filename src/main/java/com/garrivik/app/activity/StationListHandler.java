/*
 * Applies the outcome of the nearby-station lookup to ReferenceStationListActivity on the UI
 * thread. Every message without a callback cancels the pending timeout, hides the footer progress
 * and finally clears isSearching, whatever its code. Code 1003 replaces the list and refreshes its
 * views; every other code ends the pull-to-refresh and offers a retry in the footer.
 */
package com.garrivik.app.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrivik.app.bean.Station;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * UI-thread handler of the nearby lookup. Codes: 1000 no network, 1001 timeout, 1002 exception in
 * obj, 1003 the station list in obj, 1004 error text in obj.
 */
class StationListHandler extends Handler {
	final ReferenceStationListActivity activity;

	StationListHandler(ReferenceStationListActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void dispatchMessage(Message msg) {
		// Posted Runnables run here and then stop at the next check, so they neither cancel the
		// timeout nor touch the views.
		super.dispatchMessage(msg);
		if (msg.getCallback() != null)
			return;
		// The timeout was posted to this handler, so a result that arrives first removes it and it
		// cannot run after the result.
		removeCallbacks(activity.timeoutRunnable);
		activity.footerProgress.setVisibility(View.GONE);
		switch (msg.what) {
		case 1000:
			activity.listView.onRefreshComplete();
			activity.footerMoreText.setText(R.string.rerefresh);
			activity.showToast(activity.getString(R.string.no_connection));
			break;
		case 1001:
			activity.listView.onRefreshComplete();
			activity.footerMoreText.setText(R.string.rerefresh);
			// A timeout that arrives once isSearching is already false is shown no toast.
			if (activity.isSearching)
				activity.showToast(activity.getString(R.string.connection_timeout));
			break;
		case 1002:
			activity.listView.onRefreshComplete();
			activity.footerMoreText.setText(R.string.rerefresh);
			// For code 1002, obj must be an Exception, or the cast throws.
			activity.showToast(activity.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
			break;
		case 1003:
			// The list is replaced, not appended to, and allStations gets its own copy of the full
			// result, separate from stations.
			activity.stations.clear();
			activity.stations.addAll((List<Station>) msg.obj);
			activity.allStations = new ArrayList<Station>(activity.stations);
			activity.stationAdapter.notifyDataSetChanged();
			activity.listView.onRefreshSuccess(activity.getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
			activity.footerMoreText.setText("");
			// The empty view is visible only when the result holds zero stations.
			activity.emptyView.setVisibility(activity.stations.isEmpty() ? View.VISIBLE : View.GONE);
			activity.updateTitle();
			break;
		case 1004:
			activity.listView.onRefreshComplete();
			activity.footerMoreText.setText(R.string.rerefresh);
			if (msg.obj != null)
				activity.showToast((String) msg.obj);
			break;
		}
		activity.isSearching = false;
	}
}
