/*
 * Drives the phone-number verification screen, which runs in one of three modes picked by the
 * "type" intent extra: registering, recovering a password, or changing the bound mobile. Tapping
 * send checks the number, then starts two threads: one asks the server for a code, and one posts a
 * 60-second countdown to myHandler, which relabels and re-enables the send button. The server's
 * MD5 of the code is kept in the client context, and tapping next compares the MD5 of the typed
 * code against it before routing by mode. A receiver registered in onCreate and removed in
 * onDestroy fills the code field from incoming SMS.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.MD5Utils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.ValidateUtils;
import com.garrivik.yantuyun.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * 手机号和验证码校验界面<br>
 * （如注册新账号、 找回密码、 修改手机号等，都需要验证原手机号或新手机号）
 * 
 */
public class MobileVerifyActivity extends Activity implements View.OnClickListener {
	/**
	 * Values of the "type" extra. onCreate defaults to 1 when the extra is absent, so a missing
	 * extra behaves as registration.
	 */
	public static final int TYPE_REGISTER_ACCOUNT = 1;
	public static final int TYPE_FIND_PASSWORD = 2;
	public static final int TYPE_MODIFY_MOBILE = 3;

	/**
	 * Action of incoming SMS broadcasts; onReceive checks it again before parsing.
	 */
	public static final String SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private int type;
	private String cellNo;// 用户手机号
	private String verifyCodeMD5;// 验证码(通过md5加密)
	private String verifyCodeStr;// 用户输入的验证码

	private Button backBtn;// 返回按钮
	private Button nextBtn;// 下一步按钮
	private Button sendBtn;// 申请验证码

	private EditText editText01, editText02;// 手机号， 验证码
	private TextView title;

	private Controller controller;

	/**
	 * The countdown thread reads this before each tick and posts nothing while it is false. The
	 * handler clears it when the count reaches zero or a request fails.
	 */
	private boolean timeCount = true;// timeCount=true, 计时工作可以继续
	/**
	 * The handler clears this on message 1003 or 1004; the code-request thread posts its result
	 * only while it is still true.
	 */
	private boolean isRequesting = true;// 是否仍在等待请求结果
	private final int MSG_COUNT_DOWN = 1;

	/**
	 * Registered in regSMSReceiver from onCreate and unregistered in onDestroy, so those two calls
	 * must stay paired.
	 */
	private SMSReceiveBroadcastReceiver SMSReceiver = new SMSReceiveBroadcastReceiver();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_verify);
		type = getIntent().getIntExtra("type", 1);
		controller = Controller.getController(getApplicationContext());
		initViews();
		setListeners();
		regSMSReceiver();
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
		case R.id.back_button:
			finish();
			break;
		case R.id.send_button:
			// Sending needs only a valid phone number; next also needs the typed code and a stored
			// MD5.
			if (validateInfo())
				getVerifyCode();
			break;
		case R.id.next_button:
			if (validateMoreInfo())
				goNextPage(verifyCodeStr, cellNo);
			break;
		default:
			break;
		}
	}

	/**
	 * 获取验证码，启动一个线程计时60秒后强制用户再次点击按钮请求验证码
	 */
	private void getVerifyCode() {
		if (NetworkUtils.isNetworkConnected(MobileVerifyActivity.this)) {
			// The button stays unclickable until the handler restores it, so repeated taps cannot
			// start more thread pairs during a countdown.
			sendBtn.setClickable(false);
			isRequesting = true;
			new Thread() {
				@Override
				public void run() {
					// The message starts as failure (1004 with the cannot-connect text), so an
					// empty response or a failing call falls through to it; only a code of 2 turns
					// it into 1003.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try {
						String result = HttpUserService.sendVerifyCode(cellNo);
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								verifyCodeMD5 = obj.getString("result");
								// Kept in the client context because validateMoreInfo reads the
								// MD5 from there, not from the field.
								controller.getClientContext().setVerifyCodeMD5(verifyCodeMD5);
								msg.what = 1003;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Puts the exception text after the connection-exception string so the
						// toast shows both.
						msg.obj = getString(R.string.contection_excption) + e.getMessage();
					}
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();

			timeCount = true;
			new Thread() {
				@Override
				public void run() {
					// Posts one message per second from 60 down to 0; only the arg1 of 0 makes the
					// handler restore the button. A tap at time zero shows 60, then 59, and the
					// reset comes about 60 seconds later.
					for (int i = 60; i >= 0; --i) {
						if (timeCount) {
							Message msg = new Message();
							msg.what = MSG_COUNT_DOWN;
							msg.arg1 = i;
							myHandler.sendMessage(msg);
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}.start();
		} else {
			// Without a network neither thread starts and the button stays clickable; the handler
			// only shows a toast.
			myHandler.sendEmptyMessage(1000);
		}

	}

	private void initViews() {
		backBtn = (Button) findViewById(R.id.back_button);
		sendBtn = (Button) findViewById(R.id.send_button);
		nextBtn = (Button) findViewById(R.id.next_button);
		editText01 = (EditText) findViewById(R.id.editText01);
		editText02 = (EditText) findViewById(R.id.editText02);
		title = (TextView) findViewById(R.id.title);
		if (type == TYPE_REGISTER_ACCOUNT) {
			title.setText(getString(R.string.register_new));
		} else if (type == TYPE_FIND_PASSWORD) {
			title.setText(getString(R.string.find_back_pwd));
		} else if (type == TYPE_MODIFY_MOBILE) {
			title.setText(getString(R.string.modify_mobile));
			editText01.setHint(R.string.please_input_new_mobile);
		}
	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	private boolean validateInfo() {
		boolean qualified = false;

		// Stored in the field because the request thread reads cellNo when it runs.
		this.cellNo = editText01.getText().toString().trim();
		if (TextUtils.isEmpty(cellNo)) {
			editText01.setError(getResources().getString(R.string.mobile_null));
		} else if (!ValidateUtils.validatePhoneNumber(cellNo)) {
			editText01.setError(getResources().getString(R.string.mobile_error));
		} else {
			qualified = true;
		}
		return qualified;
	}

	private boolean validateMoreInfo() {
		boolean qualified = false;
		cellNo = editText01.getText().toString().trim();
		this.verifyCodeStr = editText02.getText().toString().trim();
		if (TextUtils.isEmpty(cellNo)) {
			editText01.setError(getResources().getString(R.string.mobile_null));
		} else if (!ValidateUtils.validatePhoneNumber(cellNo)) {
			editText01.setError(getResources().getString(R.string.mobile_error));
		} else if (TextUtils.isEmpty(verifyCodeStr)) {
			editText02.setError(getString(R.string.verifycode_null));
		} else if (TextUtils.isEmpty(controller.getClientContext().getVerifyCodeMD5())) {// 没有获取验证码
			toastInfo(getString(R.string.please_get_verifycode));
		} else if (!MD5Utils.getMD5Encoding(verifyCodeStr.getBytes())
				.equals(controller.getClientContext().getVerifyCodeMD5())) {
			toastInfo(getString(R.string.verifycode_error));
		} else {
			qualified = true;
		}
		return qualified;
	}

	/**
	 * 处理倒计时和验证码请求结果
	 */
	private Handler myHandler = new Handler() {
		// Created by a field initializer on the activity's own thread, so the cases below can
		// touch views. super.dispatchMessage runs first, then the switch on msg.what.
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			switch (msg.what) {
			case MSG_COUNT_DOWN:
				if (msg.arg1 == 0) {
					timeCount = false;
					sendBtn.setText(getString(R.string.get_verifycode));
					sendBtn.setClickable(true);
				} else {
					// For arg1 of 45 the button reads 45 followed by the "second" string.
					sendBtn.setText(msg.arg1 + getString(R.string.second));
				}
				break;
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
			case 1003:
				isRequesting = false;
				break;
			// Either request failed: stops the countdown, restores the button and shows the text
			// carried in obj.
			case 1004:
				isRequesting = false;
				timeCount = false;
				sendBtn.setText(getString(R.string.get_verifycode));
				sendBtn.setClickable(true);
				toastInfo((String) msg.obj);
				break;
			// Only modifyMobile posts this. The caller receives RESULT_OK and the screen closes.
			case 1005:
				toastInfo(getString(R.string.modify_success));
				setResult(RESULT_OK);
				finish();
				break;
			}
		}
	};

	private void toastInfo(String str) {
		Toast.makeText(MobileVerifyActivity.this, str, Toast.LENGTH_LONG).show();
	}

	private void goNextPage(String verifyCode, String cellNo) {
		// Registration and password recovery pass the phone and the plain code to the next screen
		// through Controller and finish. Changing the mobile keeps this screen open until the
		// server replies.
		if (type == TYPE_FIND_PASSWORD) {
			Controller.getController(MobileVerifyActivity.this).goFindPwdActivity(this, cellNo, verifyCode);
			finish();
		} else if (type == TYPE_REGISTER_ACCOUNT) {
			Controller.getController(MobileVerifyActivity.this).goRegisterActivity(this, cellNo, verifyCode);
			finish();
		} else if (type == TYPE_MODIFY_MOBILE) {
			modifyMobile(verifyCode, cellNo);
		}
	}

	/**
	 * 修改绑定手机号：成功时返回 RESULT_OK 并关闭界面
	 */
	private void modifyMobile(final String verifyCode, final String cellNo) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.obj = getString(R.string.cannot_connection_server);
				msg.what = 1004;
				try {
					// Sends the stored user id and token from Config with the new number and the
					// typed code.
					String result = HttpUserService.updateMobile(Config.getUserId(MobileVerifyActivity.this),
							Config.getToken(MobileVerifyActivity.this), cellNo, verifyCode);
					if (!TextUtils.isEmpty(result)) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							msg.what = 1005;
						} else {
							msg.obj = obj.getString("desc");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = getString(R.string.contection_excption) + e.getMessage();
				}
				// Unlike the code request, this always posts its result, with no isRequesting
				// check.
				myHandler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of back finishes the screen, and super.onKeyDown still runs afterward.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(SMSReceiver);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request code 19, RESULT_OK is passed on to this screen's caller, and the screen
		// finishes whatever the result.
		if (requestCode == 19) {
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
			}
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 粗暴的抽取验证码：去掉短信中所有非数字字符。
	 * 
	 * @param str 短信内容
	 * @return 短信中的全部数字
	 */
	private String getVerifyCode(String str) {
		// Every non-digit is removed, so "code 123456, valid 5 min" gives "1234565". That result
		// has seven digits and onReceive rejects it.
		String regEx = "[^0-9]";
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(str);
		return m.replaceAll("").trim();
	}

	private void regSMSReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(SMS_RECEIVED);
		// The highest priority lets this receiver get the broadcast before receivers of lower
		// priority.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(SMSReceiver, filter);
	}

	public class SMSReceiveBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (SMS_RECEIVED.equals(intent.getAction())) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					// The "pdus" extra holds one byte array for each message part, and each part
					// is parsed on its own.
					Object[] pduses = (Object[]) bundle.get("pdus");
					for (Object pdus : pduses) {
						SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdus);
						sms.getOriginatingAddress();
						String smsContent = sms.getMessageBody();
						// Only bodies containing the sms_verifycode_key string are checked. The
						// first one whose digits come to exactly six fills the code field and ends
						// the loop.
						if (smsContent.contains(context.getResources().getString(R.string.sms_verifycode_key))) {
							String code = getVerifyCode(smsContent);
							if (!TextUtils.isEmpty(code) && code.length() == 6) {
								editText02.setText(code);
								toastInfo(getString(R.string.auto_parse_verifycode));
								return;
							}
						}
					}
				}// if
			}// if
		}// onReceive
	}
}
