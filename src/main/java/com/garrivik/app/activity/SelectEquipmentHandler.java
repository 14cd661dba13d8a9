/*
 * Updates the equipment list screen when a search ends. Every case refreshes the adapter and ends
 * the pull-to-refresh. All cases except success reset the footer to a retry text and may show a
 * toast. Superclass dispatch runs first; then the pending timeoutTask is removed and searching is
 * cleared, so each dispatched message ends the current search.
 */
package com.garrivik.app.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.garrivik.yantuyun.R;

import java.util.Date;

class SelectEquipmentHandler extends Handler {
    final SelectEquipmentActivity activity;

    SelectEquipmentHandler(SelectEquipmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Normal dispatch runs first, so posted Runnables still execute. They then also reach the
        // switch with what 0, match no case, and still clear searching below.
        super.dispatchMessage(msg);
        // Once any message arrives, the pending timeout is dropped and cannot fire after a result.
        removeCallbacks(activity.timeoutTask);
        switch (msg.what) {
            case 1000:
                activity.equipmentAdapter.notifyDataSetChanged();
                activity.listView.onRefreshComplete();
                activity.footerProgress.setVisibility(View.GONE);
                activity.footerMoreText.setText(R.string.rerefresh);
                activity.showToast(activity.getString(R.string.no_connection));
                break;
            case 1001:
                activity.equipmentAdapter.notifyDataSetChanged();
                activity.listView.onRefreshComplete();
                activity.footerProgress.setVisibility(View.GONE);
                activity.footerMoreText.setText(R.string.rerefresh);
                // This is checked before searching is reset at the end, so the timeout toast shows
                // only for a search still in progress.
                if (activity.searching)
                    activity.showToast(activity.getString(R.string.connection_timeout));
                break;
            case 1002:
                activity.equipmentAdapter.notifyDataSetChanged();
                activity.listView.onRefreshComplete();
                activity.footerProgress.setVisibility(View.GONE);
                activity.footerMoreText.setText(R.string.rerefresh);
                // Here msg.obj must be an Exception; its message is appended to the error text.
                activity.showToast(activity.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
                break;
            case 1003:
                activity.equipmentAdapter.notifyDataSetChanged();
                // On success, the refresh header is stamped with the current time in locale format
                // and the footer text is cleared.
                activity.listView.onRefreshSuccess(activity.getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                activity.footerProgress.setVisibility(View.GONE);
                activity.footerMoreText.setText("");
                break;
            case 1004:
                activity.equipmentAdapter.notifyDataSetChanged();
                activity.listView.onRefreshComplete();
                activity.footerProgress.setVisibility(View.GONE);
                activity.footerMoreText.setText(R.string.rerefresh);
                // A null obj shows no toast; otherwise obj must be a String.
                Object obj = msg.obj;
                if (obj != null) {
                    String message = (String) obj;
                    activity.showToast(message);
                }

        }
        // This runs after every dispatch, so a new search can start after any result.
        activity.searching = false;
    }

}
