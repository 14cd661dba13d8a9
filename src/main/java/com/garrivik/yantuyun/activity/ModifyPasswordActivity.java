/*
 * Changes the signed-in user's password. The current, new and confirmation fields are checked
 * first, then the server is called on a worker thread. The result comes back through
 * defalutHandler as a Message code that picks the toast, with a 20-second timeout runnable posted
 * alongside. On success the screen closes.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class ModifyPasswordActivity extends BaseActivity implements View.OnClickListener {

	private Button backBtn, nextBtn;

	private EditText editText01, editText02, editText03;
	private ProgressDialog dialog;

	/**
	 * Filled by validateInfo and read by the worker thread, so validateInfo must run before
	 * doRequest.
	 */
	private String password, newPassword, userId;

	/**
	 * The worker checks this before sending its reply; the handler clears it after every dispatch,
	 * including the timeout runnable's own, so a reply arriving after the timeout is dropped.
	 */
	private boolean isRequesting = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_password);
		
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		userId = sp.getString("userid", "");
		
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
		case R.id.back_button:
			finish();
			break;
		case R.id.next_button:
			if (validateInfo()) {
				doRequest();
			}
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
		editText03 = (EditText) findViewById(R.id.editText03);

	}

	private void setListeners() {
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
	}

	/**
	 * Checks run in order, and the first failure marks its field and returns false; for example, a
	 * new password "abc12" has 5 characters and gets the length error.
	 */
	private boolean validateInfo() {
		boolean b = false;
		password = editText01.getText().toString().trim();
		newPassword = editText02.getText().toString().trim();
		String password1 = editText03.getText().toString().trim();

		if (TextUtils.isEmpty(password)) {
			editText01.setError(getResources().getString(R.string.pwd_null));
		} else if (TextUtils.isEmpty(newPassword)) {
			editText02.setError(getResources().getString(R.string.pwd_null));
		} else if (newPassword.length() < 6) {
			editText02.setError(getResources().getString(R.string.pwd_length_mid));
		} else if (!newPassword.equals(password1)) {
			editText03.setError(getResources().getString(R.string.pwd_not_match));
		} else {
			b = true;
		}
		return b;
	}

	private void toastInfo(String info) {
		Toast.makeText(this, info, Toast.LENGTH_LONG).show();
	}

	/**
	 * As called from doRequest, the dialog cannot be canceled by the user.
	 */
	private void getDefalutProgressDialog(String text, boolean bln) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(text);
		dialog.setCancelable(bln);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				defalutHandler.removeCallbacks(defalutTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	private Handler defalutHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// super runs first, so every dispatch, including the timeout runnable, removes the
			// timeout and dismisses the dialog.
			super.dispatchMessage(msg);
			defalutHandler.removeCallbacks(defalutTimeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case 1000:
				toastInfo(getString(R.string.no_connection));
				break;
			case 1001:
				toastInfo(getString(R.string.connection_timeout));
				break;
			case 1003:
				toastInfo(getString(R.string.modify_success));
				// The screen closes only on success.
				finish();
				break;
			case 1004:
				toastInfo((String) msg.obj);
				break;
			default:
				break;
			}
			isRequesting = false;
		};
	};

	private final Runnable defalutTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defalutHandler.sendMessage(msg);
		}
	};

	private void doRequest() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefalutProgressDialog(getString(R.string.modifing), false);
			// The timeout fires after 20000 ms unless a reply reaches the handler first.
			defalutHandler.postDelayed(defalutTimeout, 20000);
			isRequesting = true;
			new Thread() {
				public void run() {
					// The message defaults to code 1004 with the cannot-connect text; server code
					// 2 becomes 1003, any other code reports the server's "desc" field, and an
					// exception keeps 1004 with its message appended.
					Message msg = new Message();
					msg.obj = getString(R.string.cannot_connection_server);
					msg.what = 1004;
					try {
						String result = HttpUserService.modifyPassword(Config.getUserId(context), Config.getToken(context), password,
								newPassword);
						if (!TextUtils.isEmpty(result)) {
							JSONObject obj = new JSONObject(result);
							long code = obj.getInt("code");
							if (code == 2) {
								msg.what = 1003;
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
			// When offline, the no-connection toast shows without a progress dialog.
			defalutHandler.sendEmptyMessage(1000);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
