/*
 * Plays a video from the localpath extra when that file exists, and otherwise downloads the
 * remotepath extra into Globals.FILE_SAVEPATH with DownloadThread first. The thread reports back
 * through onDownloadFinish, which plays the saved file or closes the screen with an error toast.
 * onDestroy cancels a download that is still running.
 */
package com.garrivik.yantuyun.activity;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.garrivik.base.BaseActivity;
import com.garrivik.thread.DownloadThread;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;

import java.io.File;

/**
 * 播放视频消息：本地文件存在时直接播放，否则先下载再播放。
 */
public class ShowVideoActivity extends BaseActivity implements DownloadThread.OnDownloadListener {

	private VideoView videoView;
	private ProgressBar progressBar;
	private DownloadThread downloadThread;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_show_video);
		videoView = (VideoView) findViewById(R.id.videoView);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		videoView.setMediaController(new MediaController(this));

		String localPath = getIntent().getStringExtra("localpath");
		String remotePath = getIntent().getStringExtra("remotepath");
		// An empty local path or one whose file is gone falls through to the download.
		if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
			play(localPath);
		} else if (!TextUtils.isEmpty(remotePath)) {
			progressBar.setVisibility(View.VISIBLE);
			// The saved file takes the last segment of the URL's path as its name; a remote path
			// ending in /v/a.mp4 is saved as a.mp4.
			String name = Uri.parse(remotePath).getLastPathSegment();
			downloadThread = new DownloadThread(this, remotePath, Globals.FILE_SAVEPATH, name, false, this);
			downloadThread.start();
		} else {
			toast(R.string.download_error);
			finish();
		}
	}

	private void play(String path) {
		progressBar.setVisibility(View.GONE);
		videoView.setVideoPath(path);
		videoView.start();
	}

	@Override
	public void onDownloadProgress(int totalSize, int dowloadSize) {
	}

	@Override
	public void onDownloadFinish(File file) {
		// Cleared first so onDestroy does not cancel a thread that has already finished.
		downloadThread = null;
		if (file != null && file.exists()) {
			play(file.getAbsolutePath());
		} else {
			toast(R.string.download_error);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (downloadThread != null) {
			downloadThread.cancel();
		}
		super.onDestroy();
	}
}
