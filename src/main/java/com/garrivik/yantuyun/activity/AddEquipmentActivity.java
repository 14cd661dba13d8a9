/*
 * A screen that registers a device from a barcode and a name. The barcode can be typed, or filled
 * in from a capture activity's result, and the add button sends both values to the server on a
 * background thread. A 20-second timeout runnable and the isRequesting flag race the worker:
 * whichever message reaches myHandler first dismisses the progress dialog and clears the flag, and
 * the other is then dropped. On success the screen sets RESULT_OK and finishes. Toasts appear only
 * while the screen is resumed.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/*
 *添加设备
 */
public class AddEquipmentActivity extends BaseActivity implements
		View.OnClickListener {
	private Button back_button, btn_add;
	private ImageView btn_barcode;
	private EditText barcode, name;
	/**
	 * Request code that ties the capture launch to its result in onActivityResult.
	 */
	private final int TXM = 1;
	private ProgressDialog dialog;

	private String userId;

	private Controller controller;
	private boolean isResume = false;
	/**
	 * Set at the start of a request and cleared once myHandler handles its outcome; the worker
	 * sends its result only while the flag is still set.
	 */
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("userid", "");
		controller = Controller.getController(getApplicationContext());
		setContentView(R.layout.add_equipment);
		initViews();
		setListener();
	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		btn_barcode = (ImageView) findViewById(R.id.btn_barcode);
		btn_add = (Button) findViewById(R.id.btn_add);
		barcode = (EditText) findViewById(R.id.barcode);
		name = (EditText) findViewById(R.id.name);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		btn_barcode.setOnClickListener(this);
		btn_add.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.btn_barcode:
			controller.goQRCaptureActivity(this, TXM);
			break;
		case R.id.btn_add:
			final String barcode_str = barcode.getText().toString().trim();
			final String name_str = name.getText().toString().trim();
			// Both fields are trimmed first, so whitespace-only input counts as empty and shows an
			// inline error instead of sending.
			if (barcode_str.equals("")) {
				barcode.setError(getString(R.string.equ_no_null));
				return;
			}
			if (name_str.equals("")){
				name.setError(getString(R.string.equ_name_null));
				return;
			}
			doRequest(barcode_str, name_str);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK)
			return;

		switch (requestCode) {
		case TXM:
			// Expects the capture result to carry its text under the "result" extra.
			Bundle bundle = data.getExtras();
			String str = bundle.getString("result");
			barcode.setText(str);
			break;
		}
	}

	public static void jump(Activity activity) {
		Intent it = new Intent(activity, AddEquipmentActivity.class);
		activity.startActivity(it);
		activity.overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
	}

	/**
	 * 添加设备 参数：barcode 设备标识码 name 设备名称
	 */
	private void doRequest(final String barcode, final String name) {
		if (NetworkUtils.isNetworkConnected(this)) {
			// Passing false makes the dialog non-cancelable, so it closes through
			// dismissProgressDialog.
			getDefaultProgressDialog(getString(R.string.saving), false);
			isRequesting = true;
			// The timeout is posted before the worker starts, so a slow or hung call still ends
			// the dialog after 20 seconds.
			myHandler.postDelayed(timeout, 20000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// The message defaults to failure with the cannot-connect text, which stays if
					// the result is null or its code is neither 2 nor 4.
					msg.what = Globals.MSG_FAILURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000L);
						String result = HttpMachineService.add(Config.getUserId(context), Config.getToken(context), name, barcode);
						if (null != result) {
							JSONObject obj = new JSONObject(result);
							// Code 2 means success and code 4 means failure; in both cases the
							// result field becomes the toast text.
							if (obj.getInt("code") == 2) {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = Globals.MSG_SUCCESS;
							} else if (obj.getInt("code") == 4) {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = Globals.MSG_FAILURE;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any exception, including a JSON error, is passed on as the message
						// object and shown with its message text.
						msg.obj = e;
						msg.what = Globals.MSG_EXCPTION;
					}
					// If the timeout has already cleared the flag, the late result is dropped and
					// nothing more is shown.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			// With no network the error is handled at once; no dialog was shown, so dismissing it
			// does nothing.
			myHandler.sendEmptyMessage(Globals.MSG_NETWORK_ERROR);
		}
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// Any message ends the request: the timeout is removed, the dialog dismissed, and the
			// flag cleared at the end unless it is a posted runnable.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case Globals.MSG_SUCCESS:
				showToast((String) msg.obj);
				setResult(RESULT_OK);
				finish();
				break;
			case Globals.MSG_FAILURE:
				if (null != msg.obj)
					showToast((String) msg.obj);
				break;
			case Globals.MSG_NETWORK_ERROR:
				showToast(getString(R.string.no_connection));
				break;
			// The posted timeout runs inside super.dispatchMessage and sends this message, and its
			// own dispatch leaves the flag set because it has a callback; this message then shows
			// the toast and clears the flag.
			case Globals.MSG_TIME_OUT:
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case Globals.MSG_EXCPTION:
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = Globals.MSG_TIME_OUT;
			myHandler.sendMessage(msg);
		}
	};

	private void getDefaultProgressDialog(CharSequence message, boolean flag) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(flag);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling removes the pending timeout but leaves isRequesting as it is.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was open; setting the field to null makes a second call do nothing.
	 */
	private boolean dismissProgressDialog() {
		if (null != dialog) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	private void showToast(String text) {
		// isResume is set in onResume and cleared in onPause, so results that arrive while the
		// screen is hidden are not shown as toasts.
		if (isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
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
}
