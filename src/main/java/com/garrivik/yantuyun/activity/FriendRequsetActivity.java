/*
 * Shows one incoming friend request, passed as a MessageItem extra, and lets the user accept or
 * reject it with an optional reply, or open the sender's detail screen. The item's state chooses
 * the view: 6 (accepted), 7 (rejected) and 9 (overdue) hide both buttons, lock the reply box and
 * show a status line. doAccept and doReject each show a progress dialog, arm a 20-second timeout
 * and call the same server method on a worker thread, passing 1 or 0. On success the worker stores
 * the new state through MessageDB, and the handler switches the view to the locked layout.
 * isRequesting is shared by the workers, the handler and onDestroy, and decides whether a late
 * reply is delivered.
 */
package com.garrivik.yantuyun.activity;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MessageItem;
import com.garrivik.db.MessageDB;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * 好友请求回复界面
 * 
 */
public class FriendRequsetActivity extends BaseActivity implements
		View.OnClickListener {
	private static String TAG = "FriendRequsetActivity";
	private Button back_button;
	private ImageView img;// 头像
	private TextView name;// 好友昵称
	private TextView info;// 留言信息
	private EditText reply;// 回复内容
	private Button button01;// 接受
	private Button button02;// 忽略
	private TextView state;// 好友回复后显示的状态。
	private MessageItem data;// 数据源
	private LinearLayout layout01;// 回到用户详情界面按钮
	private Controller controller;
	/**
	 * Kept below the 1000-range status codes so both sets of values can share the handler's single
	 * switch.
	 */
	private final static int MSG_ACCEPT_SUCCESS = 1;
	private final static int MSG_REJECT_SUCCESS = 2;
	/**
	 * Set in onResume and cleared in onPause; showToast shows nothing while it is false.
	 */
	private boolean isResume = false;
	private boolean isRequesting = false;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_request);
		CommonApp.getInstance().addActivity(this);// 将该Activity加入Activity栈
		controller = Controller.getController(getApplicationContext());
		data = (MessageItem) getIntent().getSerializableExtra("data");
		initViews();
		setListener();

	}

	/**
	 * 控件初始化
	 */
	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);
		button01 = (Button) findViewById(R.id.button01);
		button02 = (Button) findViewById(R.id.button02);
		img = (ImageView) findViewById(R.id.img);
		name = (TextView) findViewById(R.id.name);
		info = (TextView) findViewById(R.id.info_text);
		reply = (EditText) findViewById(R.id.reply_edit);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		state = (TextView) findViewById(R.id.state_text);
		name.setText(data.getName());
		TextUtils.isEmpty(data.getImg());
		info.setText(data.getMsg());
		dataView();
	}

	private void dataView() {
		// Any other state leaves both buttons and the reply box active, so the request can still
		// be answered.
		if (data.getState() == 7) {// 已拒绝
			button01.setVisibility(View.GONE);
			button02.setVisibility(View.GONE);
			state.setVisibility(View.VISIBLE);
			reply.setEnabled(false);
			state.setText(getString(R.string.rejected_request));
		} else if (data.getState() == 6) {// 已接受
			button01.setVisibility(View.GONE);
			button02.setVisibility(View.GONE);
			state.setVisibility(View.VISIBLE);
			reply.setEnabled(false);
			state.setText(getString(R.string.accepted_request));
		} else if (data.getState() == 9) {// 已过期
			button01.setVisibility(View.GONE);
			button02.setVisibility(View.GONE);
			state.setVisibility(View.VISIBLE);
			reply.setEnabled(false);
			state.setText(getString(R.string.overdue));
		}
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		layout01.setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.layout01:
			// The sender id becomes the contact id; the name and image are copied from the
			// request.
			Contact info = new Contact();
			info.setId(data.getSender());
			info.setName(data.getName());
			info.setImg(data.getImg());
			controller.goUserDetailActivity(this, info);
			break;
		case R.id.button01: // 接受
			doAccept(reply.getText().toString().trim());
			break;
		case R.id.button02: // 忽略(拒绝)
			doReject(reply.getText().toString().trim());
			break;
		}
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

	@Override
	protected void onDestroy() {
		// Clearing isRequesting stops a still-running worker from sending. Removing all callbacks
		// and messages drops a pending timeout or a queued reply before the views are gone.
		isRequesting = false;
		defaultHandler.removeCallbacksAndMessages(null);
		dismissProgressDialog();
		super.onDestroy();
	}

	private void showToast(String text) {
		// Uses the application context and shows nothing while the screen is paused, so a reply
		// that arrives in the background gives no toast.
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// For the posted defaultTimeout this runs the runnable, which queues a 1001 message.
			// The switch then matches nothing and isRequesting stays true, so the queued 1001
			// still shows the timeout toast before isRequesting is cleared.
			super.dispatchMessage(msg);
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000: // 网络错误
				showToast(getString(R.string.no_connection));
				break;
			case 1001: // 请求超时
				// The timeout toast appears only while a request is outstanding, not after a reply
				// has already cleared isRequesting.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002: // 连接异常
				// msg.obj must hold an Exception here; both workers set it together with code
				// 1002.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004: // 请求失败
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			case MSG_ACCEPT_SUCCESS:
				button01.setVisibility(View.GONE);
				button02.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				reply.setEnabled(false);
				state.setText(getString(R.string.accepted_request));
				break;
			case MSG_REJECT_SUCCESS:
				button01.setVisibility(View.GONE);
				button02.setVisibility(View.GONE);
				state.setVisibility(View.VISIBLE);
				reply.setEnabled(false);
				state.setText(getString(R.string.rejected_request));
				break;
			}
			// Cleared after every message but a posted runnable, so a worker finishing after the
			// timeout sends nothing.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}

	};

	// 需要改DB数据
	private void doAccept(String reply) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Starts as a failure with the cannot-connect text. It stays that way for a
					// null response or any code other than 2.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Waits one second before the call; this time counts toward the 20-second
						// timeout.
						sleep(1000);
						// aid,是用户user_id,1,是答复状态(1:同意, 0:拒绝) reply为答复内容
						String response = HttpUserService.agreeAddFriend(Config
								.getUserId(context), Config.getToken(context),
								data.getSender(), 1, reply);
						if (response != null) {
							JSONObject obj = new JSONObject(response);
							int code = obj.getInt("code");
							if (code == 2) { // 请求成功
								// The shared MessageItem is changed to 6 and saved before the
								// handler updates the view, so the stored message also reads as
								// accepted.
								data.setState(6);
								new MessageDB(getApplicationContext())
										.update(data);
								msg.what = MSG_ACCEPT_SUCCESS;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception itself travels in msg.obj so the handler can append its
						// message. JSON errors such as a missing code field also end here.
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	// 需要改DB数据
	private void doReject(String reply) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						sleep(1000);
						String response = HttpUserService.agreeAddFriend(Config
								.getUserId(context), Config.getToken(context),
								data.getSender(), 0, reply);
						if (response != null) {
							JSONObject obj = new JSONObject(response);
							int code = obj.getInt("code");
							// Unlike accept, reject also needs result.reply to equal 1. With code
							// 2 and any other reply value, the cannot-connect 1004 message is sent
							// unchanged.
							if (code == 2) {
								JSONObject openfire = obj
										.getJSONObject("result");
								int state = openfire.getInt("reply");
								if (state == 1) {// 1回复好友请求成功
									data.setState(7);
									new MessageDB(getApplicationContext())
											.update(data);
									msg.what = MSG_REJECT_SUCCESS;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	private void getDefaultProgressDialog(String msg, boolean Cancelable) {
		// Both callers pass Cancelable as false. The cancel listener removes only the pending
		// timeout and leaves isRequesting set.
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(Cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/** 关闭ProgressDialog */
	private boolean dismissProgressDialog() {
		// Returns whether a dialog was open. A second call does nothing, because the field is
		// nulled after dismissal.
		boolean is = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			is = true;
		}
		return is;
	}
}
