/*
 * Applies load results to MyEquimpentShareActivity's list on the handler's thread. Every outcome
 * ends the pull-to-refresh indicator and hides the footer spinner. Failures set the footer to
 * "re-refresh" and toast a reason, while 1003 moves pendingEquipments into equipments. Each
 * dispatch also cancels timeoutTask, and a real message clears active so the next load may start.
 */
package com.garrivik.app.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrivik.yantuyun.R;

import java.util.Date;

/**
 * UI-thread handler of the share list. Codes: 1000 no network, 1001 timeout, 1002 exception in
 * obj, 1003 page loaded into pendingEquipments, 1004 error text in obj.
 */
class MyEquipmentShareHandler extends Handler {
	final MyEquimpentShareActivity activity;

	MyEquipmentShareHandler(MyEquimpentShareActivity activity) {
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message msg) {
		// The superclass runs a posted Runnable or handleMessage first; the switch still runs
		// afterwards, and a posted Runnable's message has what 0, which matches no case.
		super.dispatchMessage(msg);
		// Any arrival cancels the pending timeout, so it cannot fire after a result has been
		// handled.
		removeCallbacks(activity.timeoutTask);
		switch (msg.what) {
		case 1000:
			activity.listView.onRefreshComplete();
			activity.footerProgress.setVisibility(View.GONE);
			activity.footerMoreText.setText(R.string.rerefresh);
			activity.showToast(activity.getString(R.string.no_connection));
			break;
		case 1001:
			activity.listView.onRefreshComplete();
			activity.footerProgress.setVisibility(View.GONE);
			activity.footerMoreText.setText(R.string.rerefresh);
			// The timeout toast appears only while a load is still marked active.
			if (activity.active)
				activity.showToast(activity.getString(R.string.connection_timeout));
			break;
		case 1002:
			activity.listView.onRefreshComplete();
			activity.footerProgress.setVisibility(View.GONE);
			activity.footerMoreText.setText(R.string.rerefresh);
			// obj must be an Exception here, as the load threads send for 1002.
			activity.showToast(activity.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
			break;
		case 1003:
			// Appends rather than replaces, so each page adds to the rows shown; a refresh clears
			// equipments before loading page one.
			activity.equipments.addAll(activity.pendingEquipments);
			activity.pendingEquipments.clear();
			activity.adapter.notifyDataSetChanged();
			activity.listView.onRefreshSuccess(activity.getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
			activity.footerProgress.setVisibility(View.GONE);
			activity.footerMoreText.setText("");
			break;
		case 1004:
			activity.listView.onRefreshComplete();
			activity.footerProgress.setVisibility(View.GONE);
			activity.footerMoreText.setText(R.string.rerefresh);
			if (msg.obj != null)
				activity.showToast((String) msg.obj);
			break;
		}
		// Runnables posted to this handler leave active unchanged; only a message without a
		// callback ends the current load.
		if (msg.getCallback() == null)
			activity.active = false;
	}
}
