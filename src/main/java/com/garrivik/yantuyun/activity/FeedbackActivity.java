/*
 * Collects free-text feedback and submits it through HttpUserService.addFeedback, then thanks the
 * user and closes. The submit button trims the text and calls doRequest, which shows a
 * non-cancelable progress dialog, arms a 20-second timeout on myHandler and starts a worker
 * thread. The worker and the timeout runnable both report to myHandler by message, and the handler
 * closes the dialog, shows at most one outcome and clears isRequesting. Handler toasts go through
 * showToast, which stays silent while the activity is paused, as tracked by isResume in onResume
 * and onPause.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.Context;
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

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	
	private Button back_button;
	private Button bottom_button;
	private EditText editText;
	private String targetId;
	private String userId;
	private ProgressDialog dialog;
	private static String TAG = FeedbackActivity.class.getSimpleName();
	private Controller controller;
	private boolean isResume = false;
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		CommonApp.getInstance().addActivity(this);
		controller = Controller.getController(this.getApplicationContext());
		targetId = getIntent().getStringExtra("id");
		userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid","");
		initViews();
		setListener();
	}
	
	private void initViews() {
		bottom_button = (Button) findViewById(R.id.bottom_button);
		back_button = (Button) findViewById(R.id.back_button);
		editText = (EditText) findViewById(R.id.editText);
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event) {
		// Only the first back-key event finishes here, and super.onKeyDown still handles the key
		// afterwards.
		if((keyCode==KeyEvent.KEYCODE_BACK) && (event.getRepeatCount()==0)) {
			finish();
		 }
		 return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.back_button : finish();break;
			case R.id.bottom_button : {
				// Trimming means text made only of spaces counts as empty and never reaches the
				// server.
				String feedback = editText.getText().toString().trim();
				if(!TextUtils.isEmpty(feedback)) {
					doRequest(feedback);
				}else {
					toast(getString(R.string.content_is_null));
				}
			}
			break;
		}
	}
	
	private void showToast(String text) {
		// Results that arrive while paused are dropped without a toast, but the handler logic
		// still runs.
		if(isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}
	
	protected void onResume(){
		isResume = true;
		super.onResume();
	};
	
	protected void onPause() {
		isResume = false;
		super.onPause();
	};
	
	private void setListener() {
		bottom_button.setOnClickListener(this);
		back_button.setOnClickListener(this);
	}
	
	private void doRequest(final String feedback) {
		if(NetworkUtils.isNetworkConnected(this)) {
			//进度条
			getDefaultProgressDialog(getString(R.string.sending),false);
			isRequesting = true;
			// Because of the 1 s sleep below, the server has about 19 s to answer before message
			// 1001 reports a timeout and the late reply is dropped.
			myHandler.postDelayed(timeout, 20*1000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// If the request returns null, this default stays and the thread sends 1004
					// with the no-server text.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpUserService.addFeedback(Config.getUserId(context), Config.getToken(context), feedback);
						if(result!=null) {
							JSONObject obj = new JSONObject(result);
							// Trace: {"code":2} sends 1003, which thanks the user and finishes;
							// {"code":1,"desc":"x"} sends 1004 with "x"; a reply with no code, or
							// a reply that is not code 2 and has no desc, throws and sends 1002.
							if(obj.getInt("code")==2) {
								msg.what = 1003;
							}else {
								msg.obj = obj.getString("desc");
							}
						}
					}catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// isRequesting is read from the worker thread, and after a timeout has been
					// handled it is false, so this result is discarded.
					if(isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		}else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			// Each message other than a posted runnable cancels the timeout and closes the dialog before it is handled.
			// isRequesting is cleared last, so only the first result shows.
			super.dispatchMessage(msg);
			// The timeout runnable's own dispatch returns here, so the dialog stays up and
			// isRequesting stays true until the 1001 message it queued is handled.
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
				case 1004 : {
					if(msg.obj!=null) {
						showToast((String)msg.obj);
					}
				}
				break;
				case 1001: {
					// A 1001 still queued after a reply was handled finds isRequesting false and
					// shows nothing, since removeCallbacks does not remove plain messages.
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				}
				case 1002 : {
					// Only the worker's catch sends 1002, always with the exception as obj, so the
					// cast holds.
					showToast(getString(R.string.contection_excption)+((Exception)msg.obj).getMessage());
					break;
				}
				case 1000: {
					showToast(getString(R.string.no_connection));
					break;
				}
				
				case 1003 : {
					showToast(getString(R.string.thank_you_feedback));
					finish();
					finish();
				}
				break;
			}
			isRequesting = false;
		}
	};
	
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	
	@SuppressWarnings("unused")
	private void getDefaultProgressDialog(String message,boolean isCancelable){
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
				// Cancelling drops the pending timeout but leaves isRequesting set.
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}
	
	
	/**
	 * @return 对话框是否已关闭
	 * */
	private boolean dismissProgressDialog() {
		// Returns false when no dialog is open, for example after the handler has already closed
		// it.
		boolean result = false;
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
			result = true;
		}
		return result;
	}
}
