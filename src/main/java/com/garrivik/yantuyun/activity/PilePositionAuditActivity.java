/*
 * Shows one pile-position audit record, picked by the "id" extra, and lets users act on it
 * according to its status. LoadingTask fetches the record, and showData then picks the visible
 * buttons from auditStatus and from whether the current user is the applicant. Accept, reject and
 * finish run ChangeStatusTask, which stores the new status on the server and, for accept or
 * reject, sends the applicant a chat notice. When the screen is opened with isSend, SendTask sends
 * a check request to each chosen member, and leaving asks for confirmation.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.garrivik.base.BaseActivity;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.fragment.PlaneGraphicPreviewFragment;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class PilePositionAuditActivity extends BaseActivity implements
		View.OnClickListener {
	private ProgressBar loadingProgressBar;
	private TextView loadingTextView;
	private TextView projectNameTextView, applicantTextView,
			auditStatusTextView;
	private Button backButton;
	private LinearLayout previewLayout, applicantLayout, projectNameLayout, auditStatusLayout;
	private Button sendButton, rejectButton, acceptButton,finishButton;
	private boolean isRequesting = false;
	private String id, projectId, projectName, applicantName, applicantId;
	private static String TAG = "PilePositionAuditActivity";
	/**
	 * These audit status codes are read from the record's "status" field and sent to
	 * changeCheckStatus: 0 waiting, 1 rejected, 2 accepted, 3 finished.
	 */
	private static final int STATUS_WAIT = 0;
	private static final int STATUS_REJECT = 1;
	private static final int STATUS_ACCEPT = 2;
	private static final int STATUS_FINISH = 3;
	/**
	 * LoadingTask fills this, and ChangeStatusTask replaces it after a successful change; showData
	 * reads it to choose the buttons.
	 */
	private int auditStatus;
	/**
	 * SendTask and ChangeStatusTask share this; getDefaultProgressDialog overwrites it, and
	 * dismissProgressDialog sets it back to null.
	 */
	private ProgressDialog dialog;// 加载圈
	private View loadingLayout, contentLayout;
	/**
	 * Comes from the launching intent. When true, the waiting applicant sees the send button, and
	 * back asks before leaving.
	 */
	private boolean isSend = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pile_position_audit);
		id = getIntent().getStringExtra("id");
		isSend = getIntent().getBooleanExtra("isSend", false);
		initViews();
		setListener();
		// Loading starts only after the views and listeners exist, because onPreExecute writes to
		// the loading views.
		new LoadingTask().execute();
	}

	private void initViews() {
		contentLayout = (View)findViewById(R.id.contentLayout);
		loadingLayout = (View)findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		// The content stays hidden until showData succeeds, and on failure the loading layout
		// doubles as the retry prompt.
		contentLayout.setVisibility(View.GONE);
		sendButton = (Button) findViewById(R.id.sendButton);
		backButton = (Button) findViewById(R.id.backButton);
		rejectButton = (Button) findViewById(R.id.rejectButton);
		acceptButton = (Button) findViewById(R.id.acceptButton);
		previewLayout = (LinearLayout) findViewById(R.id.previewLayout);
		finishButton = (Button) findViewById(R.id.finishButton);
		projectNameTextView = (TextView) findViewById(R.id.projectNameTextView);
		applicantTextView = (TextView) findViewById(R.id.applicantTextView);
		auditStatusTextView = (TextView) findViewById(R.id.auditStatusTextView);
		projectNameLayout = (LinearLayout) findViewById(R.id.projectNameLayout);
		applicantLayout = (LinearLayout) findViewById(R.id.applicantLayout);
		auditStatusLayout = (LinearLayout) findViewById(R.id.auditStatusLayout);
	}

	/**
	 * Runs on the UI thread from onPostExecute of LoadingTask and of ChangeStatusTask. Example: at
	 * status 0, a user who is not the applicant sees accept and reject, while the applicant sees
	 * neither and sees send only when isSend is true. At status 2, only the applicant sees finish.
	 */
	private void showData(){
		// Hidden first, so that only the case of a waiting applicant with isSend turns it back on.
		sendButton.setVisibility(View.GONE);
		if (auditStatus == STATUS_WAIT) {
			// The applicant is recognised by comparing the logged-in user id with the record's
			// userId.
			if(Config.getUserId(context).equals(applicantId)){
				rejectButton.setVisibility(View.GONE);
				acceptButton.setVisibility(View.GONE);
				if(isSend){
					sendButton.setVisibility(View.VISIBLE);
				}
			} else{
				rejectButton.setVisibility(View.VISIBLE);
				acceptButton.setVisibility(View.VISIBLE);
			}
			finishButton.setVisibility(View.GONE);
			auditStatusTextView.setText(getString(R.string.auditing));
		} else if (auditStatus == STATUS_REJECT) {
			rejectButton.setVisibility(View.GONE);
			acceptButton.setVisibility(View.GONE);
			finishButton.setVisibility(View.GONE);
			auditStatusTextView.setText(getString(R.string.audit_not_through));
		} else if (auditStatus == STATUS_ACCEPT) {
			rejectButton.setVisibility(View.GONE);
			acceptButton.setVisibility(View.GONE);
			if(Config.getUserId(context).equals(applicantId)){
			finishButton.setVisibility(View.VISIBLE);
			}
			else{
				finishButton.setVisibility(View.GONE);
			}
			auditStatusTextView.setText(getString(R.string.audit_through));
		} else if (auditStatus == STATUS_FINISH) {
			rejectButton.setVisibility(View.GONE);
			acceptButton.setVisibility(View.GONE);
			finishButton.setVisibility(View.GONE);
			auditStatusTextView.setText(getString(R.string.completed));
		}
		// These lines run for every status. A value outside 0 to 3 leaves the buttons and the
		// status text as they were.
		projectNameTextView.setText(projectName);
		applicantTextView.setText(applicantName);
		loadingLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}
	private void setListener() {
		sendButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		previewLayout.setOnClickListener(this);
		rejectButton.setOnClickListener(this);
		acceptButton.setOnClickListener(this);
		finishButton.setOnClickListener(this);
		// Tapping the loading text retries the fetch after a failed load.
		loadingTextView.setOnClickListener(this);
		finishButton.setOnClickListener(this);
	}

	/**
	 * Back without repeat is always consumed. If fragments are on the back stack, the fragment in
	 * the container handles back when it is a BaseFragment, and otherwise the top entry is popped.
	 * If the stack is empty, the screen closes, asking first when isSend is true. All other keys
	 * go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isHandler = false;
		// The repeat count check ignores the repeated events sent while the key is held down.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			int count = getSupportFragmentManager().getBackStackEntryCount();
			if (count > 0) {
				Fragment fragment = getSupportFragmentManager()
						.findFragmentById(R.id.container);
				if (fragment instanceof BaseFragment) {
					BaseFragment frag = (BaseFragment) fragment;
					frag.onBackPressed();
				} else {
					getSupportFragmentManager().popBackStack();
				}
			} else {
				if (isSend)
					showTipDialog();
				else
					finish();
			}
			isHandler = true;
		} else {
			isHandler = super.onKeyDown(keyCode, event);
		}
		return isHandler;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			if(isSend){
				showTipDialog();
			} else {
				finish();
			}
			break;
		case R.id.finishButton:
			new ChangeStatusTask().execute(STATUS_FINISH);
			break;
		// Opens the plan preview in the container with the project id, the project name and this
		// record's id as the extra. Because replace adds it to the back stack, back returns here.
		case R.id.previewLayout:
			Project pro = new Project();
			pro.setId(projectId);
			pro.setName(projectName);
			pro.setExtra(id);
			replace(R.id.container,
					PlaneGraphicPreviewFragment.newInstance(pro));
			break;
		case R.id.sendButton:
			SelectProjectMemberActivity.jump(this, projectId,  null,
					getString(R.string.select_check_memeber), 2);
			break;
		case R.id.acceptButton:
			new ChangeStatusTask().execute(STATUS_ACCEPT);
			break;
		case R.id.rejectButton:
			new ChangeStatusTask().execute(STATUS_REJECT);
			break;
		case R.id.listview_foot_more:
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				new LoadingTask().execute();
			}
			break;
		}
	}

	/**
	 * Swaps target into the container and records the transaction on the back stack. onKeyDown
	 * counts those entries to decide whether back pops a fragment or leaves the screen.
	 */
	public void replace(int container, Fragment target) {
		FragmentManager fm = getSupportFragmentManager();
		fm.beginTransaction().replace(container, target)
				.addToBackStack(null).commit();
	}

	/**
	 * Creates and shows a new modal spinner stored in dialog. With isCancel false, which both
	 * tasks pass, back cannot dismiss it, and touching outside never does.
	 */
	private void getDefaultProgressDialog(String msg, boolean isCancel) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(isCancel);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only when a dialog was showing; clearing the field makes a second call do
	 * nothing and return false.
	 */
	private boolean dismissProgressDialog() {
		boolean flag = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			flag = true;
		}
		return flag;
	}

	/**
	 * Starts the screen for record id; passing isSend as true enables the send flow and the leave
	 * confirmation.
	 */
	public static void jump(Activity activity, String id, boolean isSend) {
		Intent intent = new Intent(activity, PilePositionAuditActivity.class);
		intent.putExtra("id", id);
		intent.putExtra("isSend", isSend);
		activity.startActivity(intent);
	}

	/**
	 * Runs on background task threads. It sends a text chat message tagged type "checkPile" with
	 * the record id, and skips the send when the recipient is the current user. A send failure is
	 * rethrown unchecked; SendTask reports it as failure.
	 */
	private void sendRequest(String to, String checkId, String text) {
		String username = Config.getUserId(getApplicationContext());
		if (!username.equals(to)) {
			// 获取与此用户/群组的会话，sendMessage时需要用到
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(to);
			// 创建一条文本消息，content为消息文字内容
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			// 如果是群聊，设置chattype,默认是单聊
			if (conversation.getType() == EMConversation.EMConversationType.GroupChat)
				message.setChatType(EMMessage.ChatType.GroupChat);
			else
				message.setChatType(EMMessage.ChatType.Chat);
			// 设置消息接收方的环信号
			message.setReceipt(conversation.getUserName());
			// 文字消息体
			TextMessageBody txtBody = new TextMessageBody(text);
			// 将文字消息体添加到消息
			message.addBody(txtBody);
			message.setAttribute("type", "checkPile");
			message.setAttribute("id", checkId);
			// 把消息加入到此会话对象中
			conversation.addMessage(message);
			// 发送消息
			try {
				EMChatManager.getInstance().sendMessage(message);
			} catch (EaseMobException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled, and of those only request code 6.
		if (resultCode == Activity.RESULT_OK) {

			switch (requestCode) {
			case 6:
				String userId = Config.getUserId(context);
				selects = (ArrayList<Contact>) data
						.getSerializableExtra("selects");
				// Drops the current user from the selection. The break ends the loop right after
				// the removal, so the for-each iterator never advances past the change, and only
				// the first match is removed.
				for (Contact temp : selects) {
					if (userId.equals(temp.getId())) {
						selects.remove(temp);
						break;
					}
				}
				// Example: choosing only yourself leaves the list empty, so nothing is sent and a
				// toast explains why.
				if (selects.size() > 0) {
					new SendTask().execute();
				} else {
					toast(R.string.cannot_select_self);
				}
				break;

			}
		}
	}

	/**
	 * onActivityResult sets this before SendTask starts, and SendTask iterates it on its worker
	 * thread.
	 */
	ArrayList<Contact> selects;

	/**
	 * Sends the check request to every selected contact in the background. On success it returns
	 * RESULT_OK and closes the screen; otherwise it shows the failure text and stays.
	 */
	private class SendTask extends AsyncTask<String, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(getString(R.string.request_checking),
					false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			// Starts as a failure, so any path that does not reach setSuccess(true) reports an
			// error.
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
				try {
					Thread.sleep(1000);
					// A failure on any contact stops the loop: earlier contacts keep their
					// messages, later ones get none, and the whole task reports failure.
					for (Contact temp : selects) {
						sendRequest(temp.getId(), id,
								getString(R.string.requst_pile_position_check));
					}

					response.setSuccess(true);
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager
							.getErrorDesc(getApplicationContext(), e));
				}
			} else {
				response.setDescriptor(getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if (result.isSuccess()) {
				toast(getString(R.string.request_check_success));
				setResult(Activity.RESULT_OK);
				PilePositionAuditActivity.this.finish();
			} else {
				toast(result.getDescriptor());
			}
		}

	}

	/**
	 * Fetches the record through getCheckRecord and copies its fields into the activity.
	 * onPreExecute resets the loading views, so a retry looks the same as the first load.
	 */
	private class LoadingTask extends AsyncTask<Void, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingTextView.setText(R.string.loading);
			loadingProgressBar.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils
					.isNetworkConnected(PilePositionAuditActivity.this.context)) {
				try {
					String result = HttpPositionService.getCheckRecord(
							Config.getUserId(context),
							Config.getToken(context),
							PilePositionAuditActivity.this.id);
					if (result != null) {
						// 获取json对象
						JSONObject obj = new JSONObject(result);
						// Code 2 marks success here; any other code carries its message in "desc".
						if (obj.getInt("code") == 2) {
							JSONObject resObj = obj
									.getJSONObject("result");
							PilePositionAuditActivity.this.applicantId = resObj.getString("userId");
							PilePositionAuditActivity.this.applicantName = resObj.getString("userName");
							// projectId and projectName go through JsonUtils.getJSONString, while
							// userId, userName and status use the strict org.json getters. A
							// missing value for one of those throws, and the exception becomes the
							// error text.
							PilePositionAuditActivity.this.projectId = JsonUtils.getJSONString(
									resObj, "projectId");
							PilePositionAuditActivity.this.projectName = JsonUtils.getJSONString(
									resObj, "projectName");
							PilePositionAuditActivity.this.auditStatus = resObj
									.getInt("status");
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj
									.getString("desc"));
						}

					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// On failure the content stays hidden, and the loading text turns into a tap-to-reload
			// prompt.
			if (result.isSuccess()) {
				showData();
			} else {
				toast(result.getDescriptor());
				loadingProgressBar.setVisibility(View.GONE);
				loadingTextView.setText(R.string.click_reload);
			}
		}
	}
	
	/**
	 * Takes one status code as params[0]. The server change must succeed before the local status
	 * changes and showData redraws the buttons.
	 */
	private class ChangeStatusTask extends AsyncTask<Integer, Integer, Response>{
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				getDefaultProgressDialog(getString(R.string.requesting), false);
			}
	
			@Override
			protected Response doInBackground(Integer... params) {
				Response response = new Response();
				response.setSuccess(false);
				if (NetworkUtils.isNetworkConnected(context)) {
					try {
						
						String result = HttpPositionService.changeCheckStatus(
								Config.getUserId(context),
								Config.getToken(context),
								PilePositionAuditActivity.this.id,
								params[0]);
						
						if (result != null) {
							// 获取json对象
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								// The local status is updated only after code 2, so a refused
								// change leaves the screen as it was.
								auditStatus = params[0];
								try {
									// Only accept and reject notify the applicant; finish sends no
									// message, and sendRequest skips the send when the applicant
									// is the current user.
									if (auditStatus == STATUS_ACCEPT) {
										sendRequest(PilePositionAuditActivity.this.applicantId, PilePositionAuditActivity.this.id, getString(R.string.pile_position_audit_through));
									} else if (auditStatus == STATUS_REJECT) {
										sendRequest(PilePositionAuditActivity.this.applicantId, PilePositionAuditActivity.this.id, getString(R.string.pile_position_audit_not_through));
									}
								} catch (RuntimeException e) {
									// The status is already stored; a failed notice does not undo it.
									e.printStackTrace();
								}
								response.setSuccess(true);
							} else {
								// For this call the error text comes from "result", not from
								// "desc" as it does in LoadingTask.
								response.setDescriptor(obj.getString("result"));
							}
						} else {
							response.setDescriptor(context.getString(R.string.cannot_connection_server));
						}
					} catch (Exception e) {
						e.printStackTrace();
						response.setDescriptor(ExceptionManager.getErrorDesc(
								context, e));
					}
				} else {
					response.setDescriptor(context.getString(R.string.network_poor));
				}
				return response;
			}
	
			@Override
			protected void onPostExecute(Response response) {
				super.onPostExecute(response);
				dismissProgressDialog();
				if (response.isSuccess()) {
					showData();
				} else {
					toast(response.getDescriptor());
				}
			}
		}

	/**
	 * Asks before leaving a screen opened to send. OK closes the activity, and cancel only
	 * dismisses the dialog.
	 */
	private void showTipDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(context);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.check_not_submit_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
		builder.show();
	}
}
