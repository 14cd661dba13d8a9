/*
 * Lets a logged-in user change their password. validateInput checks the three fields in order.
 * submitPassword then shows a progress dialog that cannot be cancelled, posts a 20-second timeout
 * task to the handler and starts ModifyPasswordThread. The thread, the timeout task and
 * ModifyPasswordHandler share the submitting flag, the progressDialog and the oldPassword and
 * newPassword fields that validateInput fills in.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.yantuyun.R;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {
	private Button backButton;
	private EditText passwordInput;
	private EditText newPasswordInput;
	private EditText confirmInput;
	private Button nextButton;
	private String userId;
	
	ProgressDialog progressDialog;
	String oldPassword;
	String newPassword;
	
	/**
	 * 开始运行本类中任务的方法
	 * @param context 发起的Activity
	 */
	 public static void start(Activity context) {
		 Intent intent= new Intent(context, ModifyPasswordActivity.class);
		 context.startActivity(intent);
	 }
	
	final void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Builds a new dialog on each call. With cancelable false, neither the back key nor a touch
	 * outside can dismiss it, so it stays until code dismisses it.
	 */
	private void showProgress(String message, boolean cancelable) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new ModifyPasswordCancelListener(this));
		progressDialog.show();
	}
	
	/**
	 * Set to true on every submit, right before the worker thread starts.
	 */
	boolean submitting = true;
	Handler handler = new ModifyPasswordHandler(this);
	
	final Runnable timeoutTask = new ModifyPasswordTimeoutTask(this);
	
	private void submitPassword() {
		if(NetworkUtils.isNetworkAvailable(this)) {
			showProgress(getString(R.string.modifing), false);
			// The timeout is posted before the thread starts, so a request that hangs still
			// reaches timeoutTask after 20000 ms.
			handler.postDelayed(timeoutTask, 20000);
			submitting = true;
			new ModifyPasswordThread(this).start();
		}else {
			// Message 1000 is the no-network path, and no dialog or thread is started.
			handler.sendEmptyMessage(1000);
		}
	}
	
	private void bindViews() {
		backButton = (Button)findViewById(R.id.back_button);
		nextButton = (Button)findViewById(R.id.next_button);
		passwordInput = (EditText)findViewById(R.id.editText01);
		newPasswordInput = (EditText)findViewById(R.id.editText02);
		confirmInput = (EditText)findViewById(R.id.editText03);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}
	
	/**
	 * The old password only has to be non-empty. The new password, after trimming, must have at
	 * least 6 characters and must equal the confirmation. For example, "abc12" fails the length
	 * check before the match check is reached.
	 */
	private boolean validateInput() {
		oldPassword = passwordInput.getText().toString().trim();
		newPassword = newPasswordInput.getText().toString().trim();
		String confirmPassword = confirmInput.getText().toString().trim();
		if(TextUtils.isEmpty(oldPassword)) {
			passwordInput.setError(getResources().getString(R.string.pwd_null));
			return false;
		}else if(TextUtils.isEmpty(newPassword)) {
			newPasswordInput.setError(getResources().getString(R.string.pwd_null));
			return false;
		}else if(newPassword.length()<6) {
			newPasswordInput.setError(getResources().getString(R.string.pwd_length_mid));
			return false;
		}else if(!newPassword.equals(confirmPassword)) {
			confirmInput.setError(getResources().getString(R.string.pwd_not_match));
			return false;
		}else {
			return true;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.next_button:
			if(validateInput()) {
				submitPassword();
			}	
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		// userid is read from the "config" preferences and defaults to "".
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		bindViews();
		
		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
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
