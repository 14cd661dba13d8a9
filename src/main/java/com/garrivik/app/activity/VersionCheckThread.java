/*
 * Fetches update info in the background, stores it in activity.versionInfo and compares the
 * installed version code with the latest. It reports what 0 when an update exists, 1 when not,
 * 1004 with a cannot-connect text when no info came back, and 1002 with the exception on failure,
 * posted only while activity.busy is true.
 */
package com.garrivik.app.activity;

import app.util.UpdateUtils;

import android.os.Message;

import com.garrivik.yantuyun.R;

/**
 * 版本检测
 */
class VersionCheckThread extends Thread {
    final SettingActivity activity;

    VersionCheckThread(SettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        super.run();
        Message msg = new Message();
        msg.what = 1004;
        msg.obj = activity.getString(R.string.cannot_connection_server);
        try {
            activity.versionInfo = UpdateUtils.parseUpdateInfo(activity.getApplicationContext(), "http://files.vendor.example/app_new_version.json");
            if (activity.versionInfo != null) {
                int code = UpdateUtils.getVersionCode(activity.getApplicationContext(), "com.garrivik.yantuyun");
                if (code < activity.versionInfo.getLatestVersionCode()) {
                    msg.what = 0;
                } else {
                    msg.what = 1;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            msg.obj = ex;
            msg.what = 1002;
        }

        if (activity.busy) {
            activity.messageHandler.sendMessage(msg);
        }
    }
}
