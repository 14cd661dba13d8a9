/*
 * Shows one desktop app's details from the AppInfo passed as an intent extra, then hands its
 * download to UpdateActivity. start and startDownload build the same intent; startDownload adds
 * the download flag so onCreate starts at once. The update flag only changes the button text.
 * download records the version in CacheVersionPrefs before launching the downloader, then closes
 * this screen.
 */
package com.garrivik.app.activity;

import app.desktop.cache.AppInfo;
import app.desktop.cache.CacheVersionPrefs;
import app.util.FileUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.download.UpdateActivity;
import com.garrivik.yantuyun.R;

/**
 * 工作台应用下载：显示应用信息，下载安装包（或更新）并安装
 */
public class AppDownloadActivity extends BaseActivity implements View.OnClickListener {

    private AppInfo app;

    /**
     * update: the app is installed and this is a newer version.
     */
    public static void start(Context context, AppInfo app, boolean update) {
        Intent intent = new Intent(context, AppDownloadActivity.class);
        intent.putExtra("app", app);
        intent.putExtra("update", update);
        context.startActivity(intent);
    }

    /**
     * Same screen, with the download already started.
     */
    public static void startDownload(Context context, AppInfo app, boolean update) {
        Intent intent = new Intent(context, AppDownloadActivity.class);
        intent.putExtra("app", app);
        intent.putExtra("update", update);
        intent.putExtra("download", true);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_download);
        // Read without a null check, so every caller must put the AppInfo under the key app, as
        // start and startDownload do.
        app = (AppInfo) getIntent().getSerializableExtra("app");
        ((TextView) findViewById(R.id.app_name)).setText(app.getName());
        ((TextView) findViewById(R.id.app_version)).setText(app.getVersionName());
        ((TextView) findViewById(R.id.app_size)).setText(FileUtils.formatFileSize(app.getSize()));
        ((TextView) findViewById(R.id.app_desc)).setText(app.getAppDesc());
        Button downloadButton = (Button) findViewById(R.id.download_button);
        // Only the label depends on the update flag; both labels run the same download.
        downloadButton.setText(getIntent().getBooleanExtra("update", false)
                ? R.string.update_ok : R.string.app_download);
        downloadButton.setOnClickListener(this);
        findViewById(R.id.back_button).setOnClickListener(this);
        // Checked after all views are set up. Because download finishes this activity, with the
        // flag set the screen closes right after onCreate.
        if (getIntent().getBooleanExtra("download", false)) {
            download();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.download_button:
            download();
            break;
        case R.id.back_button:
            finish();
            break;
        }
    }

    /**
     * The update downloader fetches the package from the app's url and installs it; this version
     * counts as fetched, so the desktop opens the app instead of asking again.
     */
    private void download() {
        // Saved before the downloader starts, so this version counts as fetched whatever happens
        // to the download afterwards.
        CacheVersionPrefs.saveVersion(this, app.getId(), app.getVersionCode());
        Intent intent = new Intent(this, UpdateActivity.class);
        // Only a force flag equal to 1 maps to true; any other value passes false.
        intent.putExtra("extra.EXTRA_IS_FORCE_UPDATE", app.getForceUpdate() == 1);
        intent.putExtra("extra.EXTRA_UPDATE_URL", app.getAppUrl());
        intent.putExtra("extra.EXTRA_UPDATE_VERSION", app.getVersionName());
        startActivity(intent);
        // Finishing removes this screen from the back stack, so leaving UpdateActivity returns to
        // the screen that opened this one.
        finish();
    }
}
