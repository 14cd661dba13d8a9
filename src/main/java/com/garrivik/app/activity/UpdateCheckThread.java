/*
 * Runs the update check off the UI thread. It fetches the latest version info and compares its
 * version code with the installed one. Only when the installed code is lower does it post a dialog
 * to the main thread, whose confirm button opens UpdateActivity.
 */
package com.garrivik.app.activity;

import app.util.UpdateUtils;

import android.content.DialogInterface;
import android.content.Intent;

import com.garrivik.app.bean.Task;
import com.garrivik.download.UpdateActivity;
import com.garrivik.widget.AlertDialogBuilder;
import com.garrivik.yantuyun.R;

/**
 * Checks for a newer version of the app; when there is one, the main screen offers to download it.
 */
class UpdateCheckThread extends Thread {
    final MainActivity activity;

    UpdateCheckThread(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final Task versionInfo = UpdateUtils.parseUpdateInfo(activity.getApplicationContext(),
                "http://files.vendor.example/app_new_version.json");
        // Null info, or an installed version equal to or higher than the latest, ends the check
        // with no dialog; installed 12 against latest 13 shows it.
        if (versionInfo == null || UpdateUtils.getVersionCode(activity.getApplicationContext(),
                "com.garrivik.yantuyun") >= versionInfo.getLatestVersionCode()) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The check may finish after the screen has closed, and a dialog would then have
                // no live window to show in.
                if (activity.isFinishing()) {
                    return;
                }
                AlertDialogBuilder builder = new AlertDialogBuilder(activity);
                builder.setTitle(R.string.version_update);
                builder.setMessage(R.string.upgrad_confirm);
                builder.setNegativeButton(R.string.update_cancel, null);
                builder.setPositiveButton(R.string.update_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(activity, UpdateActivity.class);
                        // The Task fields are used as they stand: completed as the force flag, end
                        // time and title joined as the download address, and start time as the
                        // version.
                        intent.putExtra("extra.EXTRA_IS_FORCE_UPDATE", versionInfo.getCompleted());
                        intent.putExtra("extra.EXTRA_UPDATE_URL", versionInfo.getEndTime() + versionInfo.getTitle());
                        intent.putExtra("extra.EXTRA_UPDATE_VERSION", versionInfo.getStartTime());
                        activity.startActivity(intent);
                    }
                });
                builder.show();
            }
        });
    }
}
