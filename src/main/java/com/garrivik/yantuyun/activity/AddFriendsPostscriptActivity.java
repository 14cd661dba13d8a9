/*
 * Sends a friend request with the postscript the user typed, to the target given in the "id"
 * intent extra. A bottom-button click runs doRequest, which shows a non-cancelable progress
 * dialog, arms a 20-second timeout on myHandler and starts a worker thread. The worker's outcome
 * and the timeout both come back to myHandler as message codes. The handler shows the toast and,
 * on success (1003), closes the screen. isRequesting is the flag the UI thread and the worker
 * share; it decides whether a late reply is still delivered.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class AddFriendsPostscriptActivity extends BaseActivity implements
		View.OnClickListener {
	private static String TAG = "AddFriendsPostscriptActivity";
	private Button bottom_button, back_button;
	private Controller controller;
	private String targetId, userId;
	private boolean isResume = false;
	private EditText editText;
	private ProgressDialog dialog;
	/**
	 * Set by doRequest before the worker starts and read by that worker on another thread; it
	 * gates both the worker's final send and the timeout toast.
	 */
	private boolean isRequesting = false;
	/**
	 * Every message, whatever its code, cancels the pending timeout, closes the progress dialog and
	 * clears isRequesting (a posted runnable leaves it set). The first message to arrive therefore
	 * ends the request, and any later reply is dropped by the worker's isRequesting check.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				showToast(getString(R.string.add_friend_request_send_success));
				finish();
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * Runs on the main thread 20 seconds after doRequest unless a reply removes it first; it only
	 * forwards code 1001, so the handler shows the timeout toast and clears isRequesting.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_friends_postscript);
		CommonApp.getInstance().addActivity(this);
		controller = Controller.getController(getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		SharedPreferences prefs = getSharedPreferences("config",
				Context.MODE_PRIVATE);
		userId = prefs.getString("userid", "");
		initViews();
		setListener();
	}

	private void initViews() {
		bottom_button = (Button) findViewById(R.id.bottom_button);
		back_button = (Button) findViewById(R.id.back_button);
		editText = (EditText) findViewById(R.id.editText);
	}

	/**
	 * A first back press, not an auto-repeat, finishes the screen, and the event is still passed
	 * to the superclass either way.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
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
		case R.id.bottom_button:
			String postscript = editText.getText().toString();
			doRequest(postscript);
			break;
		}
	}

	/**
	 * Toasts only while resumed, so replies that arrive after onPause show nothing; onResume and
	 * onPause toggle isResume.
	 */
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

	private void setListener() {
		bottom_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
	}

	private void doRequest(final String postscript) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			// Armed before the thread starts so that a hung request still ends: after 20000 ms the
			// timeout leads to a 1001 message, which dismisses the dialog.
			myHandler.postDelayed(timeout, 20000);
			new Thread() {

				@Override
				public void run() {
					super.run();
					// The message starts as 1004 with the cannot-connect text, so a null result or
					// any code other than 2 shows that text.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// The worker waits one second before calling the server.
						Thread.sleep(1 * 1000);
						String result = HttpUserService.requsetAddFriend(
								Config.getUserId(context),
								Config.getToken(context), targetId, postscript);

						if (result != null) {
							JSONObject jo = new JSONObject(result);
							int code = jo.getInt("code");
							// Only code 2 counts as sent; the toast and finish then happen in the
							// handler on the main thread.
							if (code == 2) {
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						// Any failure, bad JSON included, becomes 1002 carrying the exception, and
						// the handler appends its message to the toast.
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout already fired, isRequesting is false and this reply is
					// dropped, so the user never sees two outcomes; for example, a reply at 21 s
					// is discarded because the 1001 at 20 s cleared the flag.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// When offline, no dialog or timeout is created; 1000 only shows the no-connection
			// toast.
			myHandler.sendEmptyMessage(1000);
		}
	}

	private void getDefaultProgressDialog(String msg, boolean cancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancel);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog removes the pending timeout so that no 1001 arrives later.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
}
