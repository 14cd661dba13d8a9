/*
 * Lets a user set a new password for a mobile number whose verification code was obtained before
 * this screen opened; both arrive as intent extras. A click on the next button validates the two
 * password fields, then doRequest shows a progress dialog, arms a 20-second timeout and sends the
 * request on a worker thread. The worker turns the JSON reply into one message for defalutHandler,
 * which on the main thread dismisses the dialog, shows a toast and closes the screen on success.
 * requestSeq and isRequesting are shared by the worker, the handler and the cancel listener, and
 * let the handler drop replies that are stale or that arrive after a timeout or cancel.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class FindPwdActivity extends Activity implements View.OnClickListener {
	private Button backBtn;// 返回按钮
	private Button nextBtn;// 下一步
	private EditText editText01;
	private EditText editText02;
	private String mobile;// 传入过来的手机号码
	private String password;// 设置的新密码
	private String verifyCode;// 验证码
	private ProgressDialog dialog;
	private boolean isRequesting = true;// 是否是请求状态
	/**
	 * Incremented once per request and copied into that request's reply as arg1, so the handler
	 * only acts on a reply from the newest request.
	 */
	private int requestSeq;// 当前请求序号

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_pwd);
		this.mobile = getIntent().getStringExtra("mobile");
		this.verifyCode = getIntent().getStringExtra("verifyCode");
		initViews();
		setListeners();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// 返回
		case R.id.back_button:
			finish();
			break;
		// 确认
		case R.id.next_button:
			if (validateInfo())
				doRequest();
			break;
		default:
			break;
		}
	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		nextBtn = (Button) findViewById(R.id.next_button);
		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	/**
	 * 判断数据
	 */
	private boolean validateInfo() {
		// Both entries are trimmed before comparison, so "abc " and "abc" match. An empty first
		// entry is reported before any mismatch, and only one error is set per check.
		boolean flag = false;
		password = editText01.getText().toString().trim();
		String pwd = editText02.getText().toString().trim();

		if (TextUtils.isEmpty(password)) {
			editText01.setError(getResources().getString(R.string.pwd_null));
		} else if (!password.equals(pwd)) {
			editText02.setError(getResources().getString(R.string.pwd_not_match));
		} else {
			flag = true;
		}
		return flag;
	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private void getDefalutProgressDialog(String message, boolean Cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(Cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Cancelling stops the pending timeout and clears isRequesting, so the worker
				// skips sending and the handler drops any 1003 or 1004 that still arrives.
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	private Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Only reply codes are filtered. A reply from request 1 that arrives after request 2
			// started carries arg1 1 while requestSeq is 2, so it is dropped; replies are also
			// dropped once isRequesting is cleared.
			if ((msg.what == 1003 || msg.what == 1004) && (msg.arg1 != requestSeq || !isRequesting)) {
				return;
			}
			// For the posted defalutTimeout this runs the runnable, which queues a 1001 message.
			// The rest of this pass already dismisses the dialog and clears isRequesting, and the
			// queued 1001 later shows the timeout toast.
			super.dispatchMessage(msg);
			removeCallbacks(defalutTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:// 网络错误
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:// 请求超时
				toastInfo(getString(R.string.connection_timeout));
				break;
			case 1003:
				toastInfo(getString(R.string.find_pwd_success));
				FindPwdActivity.this.finish();
				break;
			case 1004: // 请求失败
				toastInfo((String) msg.obj);
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * 请求的超时线程
	 */
	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defalutHandler.sendMessage(msg);
		}
	};

	// 做网络请求
	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefalutProgressDialog(getString(R.string.backing), false);
			defalutHandler.postDelayed(defalutTimeout, 20 * 1000);
			isRequesting = true;
			final int seq = ++requestSeq;
			new Thread() {
				@Override
				public void run() {
					// Starts as a failure with the cannot-connect text, so a null or empty
					// response still produces a toast.
					Message msg = new Message();
					msg.obj = FindPwdActivity.this.getString(R.string.cannot_connection_server);
					msg.what = 1004;
					msg.arg1 = seq;
					try {
						String response = HttpUserService.findPassord(mobile, password, verifyCode);
						if (!TextUtils.isEmpty(response)) {
							JSONObject obj = new JSONObject(response);
							int code = obj.getInt("code");
							// Only code 2 carries a result number: 1 is success, 0 and 2 to 5 pick
							// specific error texts, and any other value gets a generic one. Other
							// codes show the server's own desc text.
							if (code == 2) {
								int findpsw = obj.getInt("result");
								if (findpsw == 1) {// 密码重置成功
									msg.what = 1003;
								} else if (findpsw == 0) {// 该用户不存在
									msg.obj = FindPwdActivity.this.getString(R.string.mobile_not_exist);
								} else if (findpsw == 2) {// 验证码为空
									msg.obj = FindPwdActivity.this.getString(R.string.verifycode_null);
								} else if (findpsw == 3) {// 手机格式不正确
									msg.obj = FindPwdActivity.this.getString(R.string.mobile_error);
								} else if (findpsw == 4) {// 验证码不对
									msg.obj = FindPwdActivity.this.getString(R.string.verifycode_error);
								} else if (findpsw == 5) { // 验证码超时
									msg.obj = FindPwdActivity.this.getString(R.string.verifycode_timout);
								} else {
									msg.obj = FindPwdActivity.this.getString(R.string.unknow_error);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// JSON errors such as a missing code field end here too, with the
						// exception message appended.
						msg.obj = FindPwdActivity.this.getString(R.string.contection_excption) + e.getMessage();
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// With no connection, no dialog or timeout is set up and the handler only shows the
			// no-connection toast.
			defalutHandler.sendEmptyMessage(1000);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			FindPwdActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
