/*
 * Runs a self-update screen. It reads the version, download URL and force-update flag from the
 * launching intent, checks free space on external storage, and downloads the package on a worker
 * thread through Downloader. The worker never touches the text views; it reports progress and
 * failures as Message objects to the handler, which updates the bar, the percentage text and the
 * background notification. When the reported size equals the bar maximum, the handler passes the
 * file to the package installer through a FileProvider content URI. The back key opens a confirm
 * dialog whose wording depends on the force-update flag, and its negative choice stops the
 * downloader and closes the screen.
 */
package com.garrivik.download;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.yantuyun.R;

import java.io.File;
import java.io.IOException;

/**
 * 自动更新类
 */
public class UpdateActivity extends Activity {
	/**
	 * Id passed to showDialog from the back key and matched in onCreateDialog.
	 */
	public static final int DIALOG_EXIT = 1030;

	/**
	 * 下载文件
	 */
	private TextView otherWayView;
	/**
	 * Set by the handler once progress reaches the bar maximum; the exit dialog's positive button
	 * opens the installer only while this is true.
	 */
	private boolean isDownloadFinished = false;
	/**
	 * 下载进度条
	 */
	private ProgressBar progressBar;
	private TextView resultView;
	/**
	 * 是否强制升级
	 */
	private boolean isForceUpdate;// 是否强制升级

	// 定义Downloader来获取网络资源
	Downloader downer;

	/**
	 * 信息处理handler
	 */
	public static final int VERSION_DOWNLOAD_FAIL = -1;// 下载失败。
	/**
	 * Values of Message.what sent from download(). The progress message carries the byte count
	 * under "size", and the failure messages carry an "error" string that the handler never reads.
	 */
	public static final int VERSION_DOWNLOAD_COMPLETE = 0;// 下载完成
	public static final int VERSION_DOWNLOAD_PROGRESS_INDICATE = 1;// 下载进度指示
	public static final int VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE = -2;// 存储空间不足，文件保存失败

	/**
	 * The no-argument Handler binds to the thread that creates the activity, so the download
	 * thread's messages are handled there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!Thread.currentThread().isInterrupted()) {
				switch (msg.what) {
				case VERSION_DOWNLOAD_PROGRESS_INDICATE:
					int size = msg.getData().getInt("size");
					progressBar.setProgress(size);
					// Example: size 512 with max 2048 gives 0.25, shown as 25%. The float cast
					// stops integer division from giving 0.
					float tmp = (float) size
							/ progressBar.getMax();
					int result = (int) (tmp * 100);
					resultView.setText(result + "%");
					BackgroundNotification.UpdateDownLoadingNotification(result);
					// Only an exact match with the maximum counts as finished, so installation
					// starts when a callback reports the full file size.
					if (progressBar.getMax() == size) {
						isDownloadFinished = true;
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(apkUri(),
								"application/vnd.android.package-archive");
						startActivity(intent);
						BackgroundNotification
								.showDownLoadFinishNotification(
										UpdateActivity.this,
										VERSION_DOWNLOAD_COMPLETE);
					}
					break;

				case VERSION_DOWNLOAD_FAIL:
					Toast.makeText(UpdateActivity.this,
							R.string.download_fail, Toast.LENGTH_LONG).show();
					finish();
					
					BackgroundNotification
							.showDownLoadFinishNotification(
									UpdateActivity.this, msg.what);
					break;
				case VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE:
					Toast.makeText(UpdateActivity.this,
							R.string.insufficient_storage_space,
							Toast.LENGTH_LONG).show();
					finish();
					BackgroundNotification
							.showDownLoadFinishNotification(
									UpdateActivity.this, msg.what);
					break;
				}
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * isFinished is set by finish() and read in onStop to decide whether to post the in-progress
	 * notification; isRunInBackground records a stop before finishing.
	 */
	private boolean isRunInBackground;
	private boolean isFinished;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.activity_downloader);
		// 初始化下载进度条和结果TextView
		progressBar = (ProgressBar) this.findViewById(R.id.downloadbar);
		resultView = (TextView) this.findViewById(R.id.progressNumber);
		otherWayView = (TextView) this.findViewById(R.id.otherWayView);
		TextView verView = (TextView) this.findViewById(R.id.verInfo);
		String ver = this.getIntent().getStringExtra(
				"extra.EXTRA_UPDATE_VERSION");
		if (ver != null) {
			verView.setText("Version " + ver);
		}
		setListener();
		// A missing extra counts as a forced update, which selects the stricter exit dialog text.
		isForceUpdate = this.getIntent().getBooleanExtra(
				"extra.EXTRA_IS_FORCE_UPDATE", true);
		String downloadurl = this.getIntent().getStringExtra(
				"extra.EXTRA_UPDATE_URL");
		// With no URL nothing is downloaded, and the screen shows only the version and the
		// alternative link.
		if (downloadurl != null && downloadurl.length() > 0) {
			startDownload(downloadurl);
		} else {
			isFinished = false;
			isRunInBackground = false;
		}
	}

	private void setListener() {
		// Opens the same URL with any app that handles ACTION_VIEW, as an alternative to the
		// in-app download; does nothing when the extra is empty.
		otherWayView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String downloadurl = getIntent().getStringExtra(
						"extra.EXTRA_UPDATE_URL");
				if (downloadurl != null && downloadurl.length() > 0) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");

					Uri content_url = Uri.parse(downloadurl);
					intent.setData(content_url);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clears the background notification when the screen is visible again; onStop posts it
		// again unless finish() ran.
		BackgroundNotification.cancelBackgroudNotificationIf(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The screen is kept on only while the activity is in the foreground.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPause() {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		BackgroundNotification.showDownLoadingNotificationIf(this, isFinished);
		if (!isFinished)
			isRunInBackground = true;
	}

	@Override
	public void finish() {
		super.finish();
		// Set after super.finish(), so the later onStop sees true and posts no in-progress
		// notification.
		isFinished = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back event shows the exit dialog; every other key returns false without
		// calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			showDialog(DIALOG_EXIT);
			return true;
		}
		return false;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		switch (id) {
		case DIALOG_EXIT: {
			String title = getString(R.string.tip);
			String msg = null;
			String yes = null;
			String no = null;
			// Forced and optional updates use different strings for the message and both buttons.
			if (isForceUpdate) {
				msg = getString(R.string.upgrad_cancel_must);
				yes = getString(R.string.upgrad_cancel_must_yes);
				no = getString(R.string.upgrad_cancel_must_no);
			} else {
				msg = getString(R.string.upgrad_cancel_confirm);
				yes = getString(R.string.upgrad_cancel_confirm_yes);
				no = getString(R.string.upgrad_cancel_confirm_no);
			}
			alertDialog = new AlertDialog.Builder(this).setTitle(title)
					.setMessage(msg)
					.setPositiveButton(yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// Before the download completes, the positive button only dismisses
							// the dialog and the download continues.
							if (isDownloadFinished) {
								isDownloadFinished = true;
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_GRANT_READ_URI_PERMISSION);
								intent.setDataAndType(apkUri(),
										"application/vnd.android.package-archive");
								startActivity(intent);
								finish();
							}
						}
					}).setNegativeButton(no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// downer stays null until the worker thread has built it, so an early
							// cancel just closes the screen.
							if (downer != null)
								downer.stop();
							dialog.dismiss();
							finish();
						}
					}).create();
			break;
		}
		}
		return alertDialog;
	}

	/**
	 * The downloaded file as a content URI the installer may read (API 24+ refuses file URIs).
	 */
	private Uri apkUri() {
		// Needs downer to be set, which holds for both callers because they run only after
		// progress reached the maximum.
		return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
				downer.getSaveFile());
	}

	/**
	 * 开始下载操作
	 */
	public void startDownload(String downloadurl) {
		// Without mounted external storage the download never starts and the screen closes.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File savePath = Environment.getExternalStorageDirectory();
			// 剩余可用空间
			StatFs stat = new StatFs(savePath.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();
			// Free bytes on external storage, e.g. 4096-byte blocks times 10000 available blocks
			// gives 40,960,000 bytes.
			long remainSize = blockSize * availableBlocks;
			download(downloadurl, savePath, remainSize);
		} else {
			Toast.makeText(this, R.string.sdcarderror, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void download(final String path, final File saveDir,
			final long remainSize) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Building the Downloader can already throw, so it is caught on its own and
				// reported as a download failure.
				try {
					// 实例化Downloader
					downer = new Downloader(UpdateActivity.this, path, saveDir,
							10);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = UpdateActivity.VERSION_DOWNLOAD_FAIL;
					msg.getData().putString("error", "Download fail!");
					handler.sendMessage(msg);
					return;
				}
				// Only the bytes still missing are compared with free space: a 50 MB file with 20
				// MB already saved needs 30 MB, so 25 MB free fails. The bar maximum then becomes
				// the file size.
				int fileSize = downer.getFileSize();

				// 提示空间不足
				if (fileSize - downer.getSaveFile().length() >= remainSize) {
					Message msg = new Message();
					msg.what = UpdateActivity.VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE;
					msg.getData().putString("error",
							"Insufficient storage space!");
					handler.sendMessage(msg);
					return;
				}

				// 设置进度条的最大值
				progressBar.setMax(fileSize);
				// start() reports sizes that the handler compares with the file size. An
				// IOException is reported as insufficient storage; any other exception is reported
				// as a download failure.
				try {
					// 开始下载
					downer.start(new DownloadProgressListener() {
						@Override
						public void onDownloadSize(int size) {
							Message msg = new Message();
							msg.what = UpdateActivity.VERSION_DOWNLOAD_PROGRESS_INDICATE;
							msg.getData().putInt("size", size);
							handler.sendMessage(msg);
						}
					});
				} catch (IOException e) {
					Message msg = new Message();
					msg.what = UpdateActivity.VERSION_DOWNLOAD_INSUFFICIENT_STORAGE_SPACE;
					msg.getData().putString("error",
							"Insufficient storage space!");
					handler.sendMessage(msg);
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = UpdateActivity.VERSION_DOWNLOAD_FAIL;
					msg.getData().putString("error", "Download fail!");
					handler.sendMessage(msg);
					return;
				}
			}
		}).start();
	}

}
