/*
 * Settings screen that routes taps on its four rows and its back and logout buttons, and runs two
 * background requests, the update check and logout, through one shared pattern. Each request shows
 * the progress dialog, sets isRequesting and posts the 20-second timeout to myHandler, then a
 * worker thread or chat SDK callback sends a result message. On the main thread, myHandler cancels
 * the timeout, dismisses the dialog, acts on msg.what and clears isRequesting. Worker threads send
 * their result only while isRequesting is still set, so results that arrive after a timeout or a
 * cancel are dropped.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.service.DemoHXSDKHelper;
import com.garrivik.app.activity.SettingReminderActivity;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Version;
import com.garrivik.download.UpdateActivity;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.CheckUpdateUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.sina.weibo.sdk.AccessTokenKeeper;
import com.tencent.tauth.Tencent;

public class SettingActivity extends BaseActivity implements
		View.OnClickListener {
	private static String TAG = SettingActivity.class.getSimpleName();
	private Controller controller;
	/**
	 * Kept in step with onResume and onPause so that showToast only shows toasts while this screen
	 * is in the foreground.
	 */
	private boolean isResume = false;
	/**
	 * Codes 0 to 2 are named here; myHandler also handles the literal codes 1000 (no network),
	 * 1001 (timeout), 1002 (exception) and 1004 (error text).
	 */
	public static final int MESSAGE_DO_UPDATE = 0;
	public static final int MESSAGE_NOT_UPDATE = 1;
	public static final int MESSAGE_LOGOUT = 2;

	/**
	 * Used only to post doLogout from the confirm dialog; results go through myHandler instead.
	 */
	private Handler handler = new Handler();
	/**
	 * True from the start of a request until myHandler handles any message or the progress dialog
	 * is cancelled; both worker threads check it before they send.
	 */
	private boolean isRequesting = false;
	/**
	 * Written by the update-check thread and read on the main thread by the update dialog and
	 * doDownload.
	 */
	private Version ver = null;
	/**
	 * Each getDefaultProgressDialog call replaces it; dismissProgressDialog sets it back to null.
	 */
	private ProgressDialog dialog;
	private Button back_button;
	private LinearLayout layout01,layout02,layout03,layout04;
	private Button logout_button;
	private ImageView img;
	private TextView name;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		CommonApp.getInstance().addActivity(this);
		controller = Controller.getController(getApplicationContext());
		initViews();
		setListener();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		logout_button = (Button) findViewById(R.id.logout_button);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		logout_button.setOnClickListener(this);
		layout01.setOnClickListener(this);
		layout02.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press finishes the screen, because repeats from a held key are ignored;
		// super is still called in every case.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout01:
			SettingReminderActivity.start(this);
			break;
		case R.id.layout02:
			controller.goFeedbackActivity(this);
			break;
		case R.id.layout03:
			doCheckUpdate();
			break;
		case R.id.layout04:
			controller.goAboutActivity(this);
			break;
		case R.id.logout_button:
			showLogoutDialog();
			break;
		default:
			break;
		}
	}

	private void showLogoutDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_logout);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs doLogout on a later pass of the main loop rather than inside the
						// dialog's click callback.
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								doLogout();
							}
						});
					}
				});
		builder.show();
	}

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	private void showUpdateDialog(String info) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.version_update);
		// An empty or null version description falls back to the generic upgrade question.
		if (TextUtils.isEmpty(info)) {
			builder.setMessage(getString(R.string.upgrad_confirm));
		} else {
			builder.setMessage(info);
		}
		builder.setNegativeButton(R.string.update_cancel, null);
		builder.setPositiveButton(R.string.update_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						doDownload();
					}
				});
		builder.show();
	}

	private void doDownload() {
		Intent intent = new Intent(this, UpdateActivity.class);
		intent.putExtra("extra.EXTRA_IS_FORCE_UPDATE",
				ver.getForce_update());
		intent.putExtra("extra.EXTRA_UPDATE_URL", ver.getDownloadServer()
				+ ver.getApkFile());
		intent.putExtra("extra.EXTRA_UPDATE_VERSION",
				ver.getVersionName());
		startActivity(intent);
	}

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling (only possible for the cancelable update-check dialog) removes the pending
		// timeout and clears isRequesting, so the worker's result is later dropped.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was showing; calling it twice is harmless.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	private void doCheckUpdate() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.checking_update), true);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000);
			new Thread() {
				public void run() {
					super.run();
					// Starts as a 1004 "cannot connect" message, so if getNewVersion returns null
					// without throwing, that error text is what gets shown.
					Message msg = new Message();
					// 1004: error text carried in msg.obj
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						ver = CheckUpdateUtils.getNewVersion(
								getApplicationContext(),
								"http://files.example/beidouyun_version.json");
						if (ver != null) {
							int code = CheckUpdateUtils.getVersionCode(
									getApplicationContext(),
									"com.garrivik.yantuyun");
							// For example, installed code 12 against remote code 13 offers the
							// update; 13 or higher gives MESSAGE_NOT_UPDATE.
							if (code < ver.getVersionCode()) {
								msg.what = MESSAGE_DO_UPDATE;
							} else {
								msg.what = MESSAGE_NOT_UPDATE;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						// 1002: exception carried in msg.obj
						msg.what = 1002;
					}
					// Skips sending if the timeout or a cancel already ended this request.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			// 1000: no network connection
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Built when the activity is constructed, so it handles its messages on the main thread, where
	 * dialogs and toasts can be shown.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// The posted timeout only sends 1001, which is handled below.
			if (msg.getCallback() != null)
				return;
			// Any result, including an error, ends the request: the timeout can no longer fire and
			// the spinner goes away.
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case MESSAGE_DO_UPDATE:
				if (ver != null) {
					showUpdateDialog(ver.getVersiondescribed());
				}
				break;
			case MESSAGE_NOT_UPDATE:
				toast(getString(R.string.not_update));
				break;
			case MESSAGE_LOGOUT:
				logout();
				break;
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				// request timed out
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			// Clearing the flag here makes any later worker result for this request go unsent.
			isRequesting = false;
		}
	};

	/**
	 * Posted 20 seconds after a request starts; if no result arrives first, its 1001 message ends
	 * the request with a timeout toast.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void doLogout() {
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			// Not cancelable, so the user cannot leave a logout half done; only a result or the
			// timeout closes it.
			getDefaultProgressDialog(getString(R.string.logouting), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000);
			// When the chat SDK is logged in, it is logged out first and the server logout runs
			// only on success; an SDK error ends the request with the SDK's message as a 1004, and
			// the local logout does not happen.
			if (DemoHXSDKHelper.getInstance().isLogined()) {
				DemoHXSDKHelper.getInstance().logout(true, new EMCallBack() {

					@Override
					public void onSuccess() {
						logoutApp();
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String message) {
						myHandler.obtainMessage(1004, message).sendToTarget();
					}
				});
			} else {
				logoutApp();
			}
		} else {
			Message msg = new Message();
			msg.what = 1004;
			msg.obj = getString(R.string.network_poor);
			myHandler.sendMessage(msg);
		}
	}

	/**
	 * A failing server logout is only printed, and MESSAGE_LOGOUT is still sent, so the local
	 * logout goes ahead unless the request has already timed out.
	 */
	private void logoutApp() {
		new Thread() {
			public void run() {
				super.run();
				try {
					HttpUserService.logout(Config.getUserId(context),
							Config.getToken(context));
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message msg = new Message();
				msg.what = MESSAGE_LOGOUT;
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			};
		}.start();
	}

	/**
	 * Clears stored login data, closes every tracked activity and opens the login screen, then
	 * ends the Sina and QQ sessions if they are still valid.
	 */
	private void logout() {
		Config.logout(getApplicationContext());
		CommonApp.getInstance().finishAllActivity();
		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
		
		//sina 退出
		if (AccessTokenKeeper.readAccessToken(this).isSessionValid()) {
			AccessTokenKeeper.clear(getApplicationContext());
		}
		
		// qq 退出
		Tencent tencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		if (tencent.isSessionValid()) {// 如果可以用
			tencent.logout(this);
		}
	}

	/**
	 * Starts this screen from any activity.
	 */
	public static void jump(Activity ac) {
		Intent intent = new Intent(ac, SettingActivity.class);
		ac.startActivity(intent);
	}
}
