/*
 * Screen where the user enters a mobile number, asks for a verification SMS and types the code, in
 * one of three modes taken from the "type" extra. Sending sets the waiting and sending flags and
 * starts two worker threads that are given this activity. An SMS broadcast receiver fills the code
 * box by itself when an incoming message holds exactly six digits. On Next, the typed code is
 * hashed and compared with the hash cached by ContactService. A match leads to registration,
 * password recovery or a background mobile update. The receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.garrivik.app.activity;

import app.util.HashUtils;
import app.util.NetworkUtils;
import app.util.PhoneUtils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.ContactService;
import com.garrivik.app.service.api.ServiceApi;
import com.garrivik.yantuyun.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class MobileVerifyActivity extends Activity implements View.OnClickListener {
	private Button backButton;
	private Button nextButton;
	Button sendButton;
	
	private EditText mobileInput;
	private EditText codeInput;
	private TextView titleView;
	ContactService service;
	/**
	 * Read from the "smsType" extra, default 1; package-private like the flags below, so the
	 * worker threads can read it.
	 */
	int smsType;
	private int verifyType;
	private String verifyCode;
	String mobile;
	String sendResult;
	/**
	 * Both flags are set to true in sendCode just before their threads start.
	 */
	boolean sending = true;
	boolean waiting= true;
	private final int stepValue = 1;
	/**
	 * Created with the activity but only registered in onCreate.
	 */
	private SMSReceiveBroadcastReceiver smsReceiver = new SMSReceiveBroadcastReceiver();
	
	/**
	 * 开始运行本类中任务的方法
	 * @param context 发起的Activity
	 */
	 public static void start(Activity context, int type,int smstype) {
		 // type picks the mode: 1 registers, 2 recovers a password, 3 changes the mobile. The
		 // caller receives request code 18.
		 Intent intent= new Intent(context, MobileVerifyActivity.class);
		 intent.putExtra("type", type);
		 intent.putExtra("smsType", smstype);
		 context.startActivityForResult(intent,18);
	 }
	
	private void initViews() {
		backButton = (Button)findViewById(R.id.back_button);
		sendButton = (Button)findViewById(R.id.send_button);
		nextButton = (Button)findViewById(R.id.next_button);
		mobileInput = (EditText)findViewById(R.id.editText01);
		codeInput = (EditText)findViewById(R.id.editText02);
		titleView = (TextView)findViewById(android.support.v4.R.id.title);
		// Any other type keeps the title from the layout.
		if(verifyType==1) {
			titleView.setText(getString(R.string.register_new));
		}else if(verifyType==2) {
			titleView.setText(getString(R.string.find_back_pwd));
		}else if(verifyType==3) {
			titleView.setText(getString(R.string.modify_mobile));
			mobileInput.setHint(R.string.please_input_new_mobile);
		}
	}
	
	final void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Gets message 1000 from sendCode when no network is available.
	 */
	Handler handler = new MobileVerifyHandler(this);
	
	private void registerSmsReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Integer.MAX_VALUE places this receiver ahead of lower-priority receivers of the same
		// broadcast.
		filter.setPriority(Integer.MAX_VALUE);
		registerReceiver(smsReceiver, filter);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(this);
		sendButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}
	
	/**
	 * Stores the trimmed number in mobile as a side effect, even when it fails validation.
	 */
	private boolean validateMobile() {
		mobile = mobileInput.getText().toString().trim();
		if(TextUtils.isEmpty(mobile)) {
			mobileInput.setError(getResources().getString(R.string.mobile_null));
			return false;
		}else if(!PhoneUtils.isMobileNumber(mobile)) {
			mobileInput.setError(getResources().getString(R.string.mobile_error));
			return false;
		}else {
			return true;
		}
	}
	
	private void sendCode() {
		if(NetworkUtils.isNetworkAvailable(this)) {
			// The send button is disabled before the threads start, so a second tap cannot start
			// another pair.
			sendButton.setClickable(false);
			// Flags are set before each start() so each thread sees true from its first check.
			waiting = true;
			new VerifyCountdownThread(this).start();
			sending = true;
			new VerifySmsThread(this).start();
		}else {
			handler.sendEmptyMessage(1000);
		}
	}
	
	private boolean validateForm() {
		mobile = mobileInput.getText().toString().trim();
		verifyCode = codeInput.getText().toString().trim();
		if(TextUtils.isEmpty(mobile)) {
			mobileInput.setError(getResources().getString(R.string.mobile_null));
			return false;
		}else if(!PhoneUtils.isMobileNumber(mobile)) {
			mobileInput.setError(getResources().getString(R.string.mobile_error));
			return false;
		}else {
			if(TextUtils.isEmpty(verifyCode)) {
				codeInput.setError(getString(R.string.verifycode_null));
				return false;
			}else {
				// An empty cache means no code has been requested yet. Otherwise the cache holds a
				// hash, so the typed code is hashed from its default-charset bytes and the two
				// strings are compared.
				if(TextUtils.isEmpty(service.getCache().getVerifyCode())) {
					showToast(getString(R.string.please_get_verifycode));
					return false;
				}else if(!HashUtils.hash(verifyCode.getBytes()).equals(service.getCache().getVerifyCode())) {
					showToast(getString(R.string.verifycode_error));
					return false;
				}else {
					return true;
				}
			}
		}
	}
	
	private void goNext(String verifyCode, String mobile) {
		// Modes 1 and 2 hand the mobile and code to the next screen and close this one. Mode 3
		// stays open until the server answers.
		if(verifyType==1) {
			RegisterActivity.start(this, mobile, verifyCode);
			finish();
		}else if(verifyType==2) {
			FindPwdActivity.start(this, mobile, verifyCode);
			finish();
		}else if(verifyType==3) {
			// The new mobile is saved for the logged-in user; on success the caller gets RESULT_OK.
			new Thread() {
				@Override
				public void run() {
					String text = getString(R.string.cannot_connection_server);
					boolean done = false;
					try {
						String re = ServiceApi.updateMobile(AppPreferences.getUserId(MobileVerifyActivity.this),
								AppPreferences.getToken(MobileVerifyActivity.this), MobileVerifyActivity.this.mobile);
						if(!TextUtils.isEmpty(re)) {
							JSONObject json = new JSONObject(re);
							// Server code 2 means success. Any other code shows the server's
							// "desc", and an empty response keeps the cannot-connect text.
							done = json.getInt("code")==2;
							text = done ? getString(R.string.modify_success) : json.getString("desc");
						}
					} catch (Exception e) {
						e.printStackTrace();
						text = getString(R.string.contection_excption) + e.getMessage();
					}
					// Copied into final locals so the anonymous Runnable can capture them; the
					// toast and finish must run on the UI thread.
					final String message = text;
					final boolean success = done;
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showToast(message);
							if(success) {
								setResult(RESULT_OK);
								finish();
							}
						}
					});
				}
			}.start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result for request 19 always closes this screen and passes RESULT_OK through when
		// given. Other request codes are left to the superclass.
		if(requestCode==19) {
			if(resultCode==RESULT_OK) {
				setResult(RESULT_OK);
			}
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	public class SMSReceiveBroadcastReceiver extends BroadcastReceiver {
		private String extractDigits(String str) {
			// Drops every non-digit, e.g. "Code: 482913, valid 5 min" becomes "4829135". That is
			// seven digits, which the length check below rejects.
			Pattern pattern=Pattern.compile("[^0-9]");
			Matcher matcher=pattern.matcher(str);
			return matcher.replaceAll("").trim();
		}
		public void onReceive(Context context, Intent intent) {
		     if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {           
		         Bundle bundle = intent.getExtras();
		         if (bundle != null) {
		             // Each PDU is one part of the incoming SMS.
		             Object[] pdus = (Object[]) bundle.get("pdus");
		             for (Object pdu : pdus) {
		                 SmsMessage smsMessage = SmsMessage.createFromPdu((byte[])pdu);
		                 String mobile = smsMessage.getOriginatingAddress();
		                 String newMessageText = smsMessage.getMessageBody();
		                 // Only bodies containing the key string are parsed. The first one that
		                 // yields exactly six digits fills the code box and ends the loop.
		                 if(newMessageText.contains(context.getResources().getString(R.string.sms_verifycode_key))) {
		                	 String newVerifyCode = extractDigits(newMessageText);
		                	 if(!TextUtils.isEmpty(newVerifyCode)  && newVerifyCode.length()==6) {
		                		 codeInput.setText(newVerifyCode);
		                		 showToast(getString(R.string.auto_parse_verifycode));
		                		 break;
		                	 }else {
		                		 continue;
		                	 }
		                 }else {
		                	 continue;
		                 }
		              }
		         }
		    }
		 }
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.next_button:
			if(validateForm()) {
				goNext(verifyCode, mobile);
			}
			break;
		case R.id.send_button:
			if(validateMobile()) {
				sendCode();
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_verify);
		// A missing extra defaults to mode 1, registration.
		verifyType = getIntent().getIntExtra("type", 1);
		smsType = getIntent().getIntExtra("smsType", 1);
		service = ContactService.getInstance(getApplicationContext());
		
		initViews();
		
		setListeners();
		// Registered after initViews because onReceive writes to codeInput.
		registerSmsReceiver();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate.
		unregisterReceiver(smsReceiver);
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press, not a repeat, closes the screen. The event is still passed to the
		// superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
