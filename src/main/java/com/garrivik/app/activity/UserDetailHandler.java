/*
 * Handles UserDetailActivity's add, delete, recommend, no-connection, timeout and error messages
 * on the handler's thread. Posted Runnables pass straight through. Every other message cancels
 * timeoutTask, dismisses the progress dialog, acts on its what code and finally clears requesting.
 */
package com.garrivik.app.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.garrivik.yantuyun.R;

class UserDetailHandler extends Handler {
    final UserDetailActivity activity;

    UserDetailHandler(UserDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void dispatchMessage(Message msg) {
        // Posted Runnables such as timeoutTask carry a callback. Running them through the
        // superclass and returning keeps them from dismissing the dialog or clearing requesting.
        if (msg.getCallback() != null) {
            super.dispatchMessage(msg);
            return;
        }
        removeCallbacks(activity.timeoutTask);
        activity.dismissProgress();
        switch (msg.what) {
            case 1000:
                activity.showToast(activity.getString(R.string.no_connection));
                break;
            case 1001:
                // Checked before requesting is reset below, so the timeout toast appears only if a
                // request was still pending.
                if (activity.requesting)
                    activity.showToast(activity.getString(R.string.connection_timeout));
                break;
            case 1002:
                activity.showToast(activity.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
                break;
            case 3:
                activity.showMessage(activity.getString(R.string.recommend_success));
                break;
            case 1004:
                Object obj = msg.obj;
                if (obj != null) {
                    String message = (String) obj;
                    activity.showToast(message);
                }
                break;
            // The event broadcast with type 1 is sent before finish, so it goes out even though
            // this screen then closes without rebinding.
            case 2:
                activity.contact.setFriend(0);
                activity.showMessage(activity.getString(R.string.delete_success));
                Intent intent = new Intent();
                intent.setAction("com.garrivik.yantuyun.action.event");
                intent.putExtra("type", 1);
                activity.sendBroadcast(intent);
                activity.finish();
                break;
            case 4:
                activity.contact.setFriend(1);
                activity.showMessage(activity.getString(R.string.add_address_book_success));
                // Rebinding swaps the add button for the message button now that getFriend()
                // returns 1.
                activity.bindData();
        }
        activity.requesting = false;
    }

}
