/*
 * Lets the user send a text request back to the person who shared a piece of equipment, as a chat
 * message of type 13 that carries the equipment details. onCreate reads the current user's id,
 * nickname and avatar from the "config" preferences and the Equipment from the "data" extra, and
 * CancelShareTask later reads these fields on its background thread. A click on the cancel button
 * checks the text and starts the task. The task shows a non-cancelable progress dialog, posts the
 * message over HTTP and turns the reply into a Response. onPostExecute closes the dialog, shows
 * the Response text and finishes the activity on success.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.MessageItem;
import com.garrivik.bean.Response;
import com.garrivik.bean.Session;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @deprecated 取消转让版
 *
 */
@Deprecated
public class EquipmentCancelShareActivity extends BaseActivity implements View.OnClickListener {
	
	private Button backButton;
	private EditText editText01;
	private Button cancelButton;
	private String userId;
	private String nickName;
	private String headImg;
	private Equipment data;
	private ProgressDialog dialog;
	private boolean isRequesting = false;
	private Controller controller;
	private boolean isResume = false;
	
	//foot
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = Controller.getController(context);
		// Missing preference keys fall back to empty strings, and those are then sent as the
		// sender id, to_userId and to_name.
		userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid","");
		nickName = getSharedPreferences("config", Context.MODE_PRIVATE).getString("nickname","");
		headImg =  getSharedPreferences("config", Context.MODE_PRIVATE).getString("headimg","");
		
		setContentView(R.layout.activity_equipment_cancel_share);
		
		// The task reads this Equipment's fields without a null check, so the launching intent
		// must carry a "data" extra.
		data = (Equipment) getIntent().getSerializableExtra("data");
		initViews();
		setListener();
	}
	
	private void initViews() {
		backButton = (Button) findViewById(R.id.backButton);
		cancelButton = (Button) findViewById(R.id.cancelButton);
		editText01 = (EditText) findViewById(R.id.editText01);
	}
	
	private void setListener() {
		backButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.backButton: {
				finish();
			}
			break;
			case R.id.cancelButton: {
				String msg = editText01.getText().toString();
				// The text is not trimmed, so a message made only of spaces passes this check.
				if(TextUtils.isEmpty(msg)) {
					toast(getString(R.string.content_null));
					break;
				}
				CancelShareTask task = new CancelShareTask();
				task.execute(msg);
			}
			break;
		}
	}
	
	private class CancelShareTask extends AsyncTask<String, Integer , Response> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The dialog is not cancelable and ignores outside touches, so it blocks further taps,
			// and with them a second task, until onPostExecute dismisses it.
			getDefaultProgressDialog(context.getString(R.string.sending),false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if(NetworkUtils.isNetworkConnected(context)) {
				//开始发送
				String message = params[0];
				JSONObject object = new JSONObject();
				try {
					// A JSONException here is only printed, so the message is still sent with
					// whatever keys were added before it.
					object.put("equ_id", data.getId());
					object.put("equ_name", data.getName());
					// Appending an empty string stores the value as text, so a null becomes the
					// string null.
					object.put("project_name", data.getProjectName()+"");
					object.put("share_userId", data.getShareId()+"");
					object.put("share_userName", data.getShareName());
					object.put("imei", data.getImei());
					
					object.put("to_userId", userId);
					object.put("to_name", nickName);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				// The session addresses the sharer: its id, name and avatar come from the
				// Equipment, not from the current user.
				Session session = new Session();
				session.setSid(data.getShareId());
				session.setName(data.getShareName());
				session.setImg(data.getShareHeadimg());
				session.setType(2);
				final MessageItem messageItem = new MessageItem();
				messageItem.setUid("0");
				messageItem.setSid(session.getSid());
				messageItem.setType(13);
				messageItem.setTime(System.currentTimeMillis()+controller.getClientContext().getErrorTime());
				messageItem.setIncome(false);
				messageItem.setState(1);
				messageItem.setName(nickName);
				messageItem.setImg(headImg);
				messageItem.setSender(userId);
				messageItem.setMsg(message);
				messageItem.setMid(ChatUtils.getMessageId());
				// The user's typed text is the message body, and the JSON built above travels as
				// the extra.
				messageItem.setExtra(object.toString());
				
				try {
					String result = HttpMessageService.sendMessageForResult(Config.getUserId(context),Config.getUserId(context),getApplicationContext(),session,messageItem);
					if(result!=null) {
						JSONObject obj = new JSONObject(result);
						// Trace: a reply of {"code":2,"result":{"sendMessage":3}} succeeds with
						// sub_success, sendMessage 2 gives send_failure, code 5 shows the server's
						// desc, and a parse error or missing key falls to the catch below.
						if(obj.getInt("code")==2) {
							int sendMessage = obj.getJSONObject("result").getInt("sendMessage");
							if(sendMessage==1 || sendMessage==3) {
								response.setSuccess(true);
								response.setDescriptor(getString(R.string.sub_success));
							}else {
								response.setDescriptor(getString(R.string.send_failure));
							}
						}else {
							response.setDescriptor(obj.getString("desc"));
						}
					}else {
						// A null result means no body came back, and it is reported as no
						// connection to the server.
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				}catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			}else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The toast and the finish happen only if a dialog was still open, which holds after
			// onPreExecute has shown one.
			if(dismissProgressDialog()) {
				toast(result.getDescriptor());
				if(result.isSuccess()) {
					finish();
				}
			}
		}
	}
	
	@SuppressWarnings("unused")
	private void getDefaultProgressDialog(String message,boolean isCancelable){
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		dialog.setCancelable(isCancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface arg0) {
			}
		});
		dialog.show();
	}
	
	/**
	 * 取消对话框
	 * */
	private boolean dismissProgressDialog() {
		// Returns true only for the first call after a dialog is shown, because the field is
		// cleared once it is dismissed.
		boolean result = false;
		if(dialog!=null){
			dialog.dismiss();
			dialog = null;
			result = true;
		}
		return result;
	}
	
}
