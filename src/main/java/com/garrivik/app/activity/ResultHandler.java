/*
 * Turns the replies to the station details requests into UI changes on the main thread.
 */
package com.garrivik.app.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrivik.yantuyun.R;

/**
 * UI-thread handler of the station details. Codes: 1000 no network, 1001 timeout, 1002 exception
 * in obj, 3 the station is now the project's reference station (server text in obj), 1004 error
 * text in obj.
 */
class ResultHandler extends Handler {
	final RefrenceStationDetailsActivity activity;

	ResultHandler(RefrenceStationDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message msg) {
		// Every dispatched message, whatever its code, first clears the pending timeout and the
		// progress dialog.
		super.dispatchMessage(msg);
		removeCallbacks(activity.timeoutTask);
		activity.dismissProgress();
		switch (msg.what) {
		case 1000:
			activity.showToast(activity.getString(R.string.no_connection));
			break;
		case 1001:
			activity.showToast(activity.getString(R.string.connection_timeout));
			break;
		case 1002:
			activity.showToast(activity.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
			break;
		case 3:
			activity.showToast((String) msg.obj);
			activity.modified = true;
			// The station's id, held in its type, becomes the current reference id.
			activity.referenceId = String.valueOf(activity.station.getType());
			activity.ownerHint.setVisibility(View.VISIBLE);
			activity.countButton.setVisibility(View.GONE);
			// 通知项目群
			activity.new SetupStationTask().execute();
			break;
		case 1004:
			// A null text closes the progress dialog without a toast.
			if (msg.obj != null)
				activity.showToast((String) msg.obj);
			break;
		}
	}
}
