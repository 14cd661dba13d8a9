/*
 * Creates a new account from an account name, nickname and password. When a mobile number is
 * passed in, the account field is locked to it. Once validateInfo() passes, doRequest() shows a
 * progress dialog, starts a 20-second timeout and calls the register service on a background
 * thread. The result comes back as a Message to defalutHandler. isRequesting links these steps:
 * the worker posts only while it is true, and the handler clears it after any message, so
 * whichever comes first, reply or timeout, wins. On success the chat account is also created, and
 * the login screen is reopened to sign in.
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
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.exceptions.EaseMobException;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.MD5Utils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * 注册新账号<br>
 * 从手机验证界面进入时带有已验证的手机号(作为账号)和验证码；注册成功后回到登录界面自动登录。
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	private static final String TAG = "RegisterActivity";

	private Button backBtn;// 返回按钮
	private Button nextBtn;// 注册
	private EditText editText01, editText02, editText03, editText04;// 账号，昵称，密码，确认密码
	private String mobile;// 传入过来的手机号码
	private String verifyCode;// 验证码
	private String account, name, password;
	private ProgressDialog dialog;
	/**
	 * Checked by the worker before it posts. Once the timeout or a cancel clears it, a late reply
	 * is dropped.
	 */
	private boolean isRequesting = true;// 是否是请求状态

	public static void start(Activity activity, String mobile, String verifyCode) {
		Intent it = new Intent(activity, RegisterActivity.class);
		it.putExtra("mobile", mobile);
		it.putExtra("verifyCode", verifyCode);
		activity.startActivity(it);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		mobile = getIntent().getStringExtra("mobile");
		verifyCode = getIntent().getStringExtra("verifyCode");
		backBtn = (Button) findViewById(R.id.back_button);
		nextBtn = (Button) findViewById(R.id.next_button);
		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
		editText03 = (EditText) findViewById(R.id.editText03);
		editText04 = (EditText) findViewById(R.id.editText04);
		// The verified number becomes the account and cannot be edited.
		if (!TextUtils.isEmpty(mobile)) {
			editText01.setText(mobile);
			editText01.setEnabled(false);
		}
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.next_button:
			if (validateInfo())
				doRequest();
			break;
		default:
			break;
		}
	}

	private boolean validateInfo() {
		boolean flag = false;
		account = editText01.getText().toString().trim();
		name = editText02.getText().toString().trim();
		password = editText03.getText().toString().trim();
		String pwd = editText04.getText().toString().trim();

		// Checks stop at the first failure and put the error on that field only. The nickname is
		// not checked.
		if (TextUtils.isEmpty(account)) {
			editText01.setError(getString(R.string.account_null));
		} else if (TextUtils.isEmpty(password)) {
			editText03.setError(getString(R.string.pwd_null));
		} else if (password.length() < 6) {
			editText03.setError(getString(R.string.pwd_length_mid));
		} else if (!password.equals(pwd)) {
			editText04.setError(getString(R.string.pwd_not_match));
		} else {
			flag = true;
		}
		return flag;
	}

	private void toastInfo(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private Handler defalutHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Runs the normal dispatch first, then the code below, for every message.
			super.dispatchMessage(msg);
			// Whatever arrived first, the pending timeout is cancelled so it cannot post 1001
			// after a reply.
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
			case 1003:// 注册成功，回到登录界面自动登录
				toastInfo(getString(R.string.register_success));
				Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
				// CLEAR_TOP with SINGLE_TOP brings back an existing login screen, closing the
				// screens above it. That screen receives these extras instead of a new copy being
				// stacked.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("auto", true);
				intent.putExtra("account", account);
				intent.putExtra("password", password);
				startActivity(intent);
				finish();
				break;
			case 1004:// 请求失败
				toastInfo((String) msg.obj);
				break;
			default:
				break;
			}
			// Cleared after any outcome, so a later reply from the worker is not shown.
			isRequesting = false;
		}
	};

	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			defalutHandler.sendEmptyMessage(1001);
		}
	};

	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this)) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.registering));
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					defalutHandler.removeCallbacks(defalutTimeout);
					isRequesting = false;
				}
			});
			dialog.show();
			// The timeout is 20 000 ms. If it fires first, 1001 is shown and the worker's result
			// is dropped.
			defalutHandler.postDelayed(defalutTimeout, 20 * 1000);
			isRequesting = true;
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					// Defaults to failure with a connection message, which is kept when the
					// service returns an empty answer.
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try {
						String response = HttpUserService.register(account, password, name, verifyCode);
						if (!TextUtils.isEmpty(response)) {
							JSONObject obj = new JSONObject(response);
							if (obj.getInt("code") == 2) {
								// Success needs code 2 and "register" equal to "1". Any other
								// "register" value gives the unknown-error text.
								if ("1".equals(obj.getJSONObject("result").getString("register"))) {
									// Runs on the worker thread before success is reported. A
									// failure here is only logged and does not stop the 1003
									// message.
									registerEM(account, password);
									msg.what = 1003;
								} else {
									msg.obj = getString(R.string.unknow_error);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = getString(R.string.contection_excption) + e.getMessage();
					}
					if (isRequesting) {
						defalutHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// Without a network it shows the connection error, with no dialog and no thread.
			defalutHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * 注册环信服务器(同 LoginActivity.registerEM)
	 */
	private void registerEM(String username, String password) {
		try {
			// The chat account uses the same user name, with the MD5 digest of the password bytes
			// as its password.
			EMChatManager.getInstance().createAccountOnServer(username,
					MD5Utils.getMD5Encoding(password.getBytes()));
			Log.d(TAG, "register em success");
		} catch (EaseMobException e) {
			Log.d(TAG, "register em error " + e.getErrorCode());
		}
	}
}
