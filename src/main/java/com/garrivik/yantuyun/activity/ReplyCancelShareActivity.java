/*
 * Shows a friend's request to end the share of a device and lets the owner end that share.
 * onCreate reads the message and the request JSON from the intent extras into msg and request. The
 * cancel button starts ReplyTask, which sends them with the signed-in user's id and token on a
 * background thread and shows the server's text in a toast. The screen closes only when the
 * server's reply code is 2.
 */
package com.garrivik.yantuyun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * A friend asks to end the share of a device (the message EquipmentCancelShareActivity sends).
 * The owner reads the request and may cancel the share.
 */
public class ReplyCancelShareActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * The request's text from the extras; it is shown after the sender's name and sent back
	 * unchanged with the cancel call.
	 */
	private String msg;
	/** equ_id, equ_name, to_userId, to_name of the request */
	private JSONObject request;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_cancel_share);
		msg = getIntent().getExtras().getString("msg");
		// A missing or malformed json extra leaves an empty object, so every optString below
		// yields an empty string instead of throwing, and the screen still opens.
		try {
			request = new JSONObject(getIntent().getExtras().getString("json"));
		} catch (Exception e) {
			request = new JSONObject();
		}
		((TextView) findViewById(R.id.textView01)).setText(request.optString("to_name") + ": " + msg);
		((TextView) findViewById(R.id.textView02)).setText(request.optString("equ_name") + "(" + request.optString("imei") + ")");
		findViewById(R.id.backButton).setOnClickListener(this);
		((Button) findViewById(R.id.cancelButton)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.cancelButton:
			new ReplyTask().execute();
			break;
		}
	}

	private class ReplyTask extends AsyncTask<Void, Integer, String> {
		/**
		 * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
		 * doInBackground returns, so the main thread sees the final value.
		 */
		private boolean success = false;

		@Override
		protected String doInBackground(Void... params) {
			// Every path returns the text to toast: a network or server message from resources,
			// the server's result field, or an exception description.
			if (!NetworkUtils.isNetworkConnected(context)) {
				return getString(R.string.network_poor);
			}
			try {
				String result = HttpMachineService.cancelShare(Config.getUserId(context), Config.getToken(context),
						Config.getUserId(context), request.optString("to_userId"), request.optString("equ_id"), msg, "1");
				if (result == null) {
					return getString(R.string.cannot_connection_server);
				}
				JSONObject obj = new JSONObject(result);
				// Only code 2 counts as success; any other code still returns the server's result
				// text, so the toast shows the refusal and the screen stays open.
				success = obj.getInt("code") == 2;
				return obj.getString("result");
			} catch (Exception e) {
				e.printStackTrace();
				return ExceptionManager.getErrorDesc(context, e);
			}
		}

		@Override
		protected void onPostExecute(String result) {
			toast(result);
			if (success) {
				finish();
			}
		}
	}
}
