/*
 * Applies the results of the equipment details requests to that screen on the main thread.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.garrivik.yantuyun.R;

/**
 * UI-thread handler of the equipment details screen. Codes: 1000 no network, 1001 timeout, 1002
 * exception in obj, 1003 details loaded, 1004 error text in obj, 1005 share changed (text in obj),
 * 1006 deleted (text in obj).
 */
class UiHandler extends Handler {
	final EquimpentDetailsActivity activity;

	UiHandler(EquimpentDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
		// Every message, whatever its code, clears the timeout and closes the progress dialog.
		removeCallbacks(activity.timeoutTask);
		if (activity.progressDialog != null) {
			activity.progressDialog.dismiss();
			activity.progressDialog = null;
		}
		switch (msg.what) {
		case 1000:
			activity.showReloadHint();
			activity.showToast(activity.getString(R.string.no_connection));
			break;
		case 1001:
			activity.showReloadHint();
			// After the progress dialog is cancelled, loading is false and the timeout shows no
			// toast.
			if (activity.loading)
				activity.showToast(activity.getString(R.string.connection_timeout));
			break;
		case 1002:
			activity.showReloadHint();
			activity.showToast(activity.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
			break;
		case 1003:
			activity.updateViews();
			break;
		case 1004:
			activity.showReloadHint();
			if (msg.obj != null)
				activity.showToast((String) msg.obj);
			break;
		case 1005:
			activity.showToast((String) msg.obj);
			// 分享状态已改变，返回时列表需要刷新
			activity.setResult(Activity.RESULT_OK);
			activity.updateViews();
			break;
		case 1006:
			activity.showToast((String) msg.obj);
			// RESULT_OK tells the caller the equipment changed before this screen closes.
			activity.setResult(Activity.RESULT_OK);
			activity.finish();
			break;
		}
		// Posted runnables also pass through here after super has run them; only real messages end
		// the loading state.
		if (msg.getCallback() == null)
			activity.loading = false;
	}
}
