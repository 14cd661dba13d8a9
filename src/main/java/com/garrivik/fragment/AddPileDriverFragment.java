/*
 * Lets the user enter a name and a description for a new pile driver in the project passed in at
 * creation, then sends them to the server off the main thread. Save checks both fields, then
 * addPileDriver shows a progress dialog, arms a 20-second timeout on defaultHandler and starts a
 * worker that posts one result message. defaultHandler ends each wait: it cancels the timeout,
 * closes the dialog, shows the outcome, and on success tells a listening activity and pops the
 * back stack. isRequesting is shared by worker and handler, so the worker stops posting once the
 * handler has reset it.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class AddPileDriverFragment extends BaseFragment implements View.OnClickListener {

	private EditText editText01;
	private EditText editText02;
	private Button leftButton;
	private Button save_button;
	private TextView title;
	private Context context;
	private Controller controller;
	private String userId;
	private String projectId;

	/**
	 * The project id goes in the arguments bundle so that onCreate can read it back, including
	 * after the fragment is recreated.
	 */
	public static AddPileDriverFragment newInstance(String projectId) {
		AddPileDriverFragment fragment = new AddPileDriverFragment();
		Bundle bundle = new Bundle();
		bundle.putString("projectId", projectId);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		// Expects the fragment to come from newInstance; without arguments getArguments() returns
		// null and this line throws.
		projectId = getArguments().getString("projectId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_pile_driver, container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);
		save_button = (Button) view.findViewById(R.id.save_button);
		editText01 = (EditText) view.findViewById(R.id.editText01);
		editText02 = (EditText) view.findViewById(R.id.editText02);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(context.getString(R.string.add_pile_driver));
		setListener();
		return view;
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		save_button.setOnClickListener(this);
	}

	private void addPileDriver(final String name, final String description) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			// Set before the worker starts so that its final check lets the result through; the
			// handler clears it after handling any message.
			isRequesting = true;
			// After 20000 ms the timeout runnable sends TIME_OUT, unless the handling of a real
			// reply has removed it first.
			defaultHandler.postDelayed(timeout, 20000);
			// 显示进度框
			getDefaultProgressDialog(context.getString(R.string.adding), false);
			new Thread() {
				public void run() {
					super.run();
					// Starts as REQUEST_ERROR with a generic cannot-connect text, which is what
					// gets sent if the service returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Waits one second before calling the service, so the dialog stays up for
						// at least that long.
						Thread.sleep(1000);
						String result = HttpPileDriverService.addPileDriver(Config.getUserId(context),
								Config.getToken(context), projectId, name, description, 0);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 counts as success and carries the result text; any other code
							// keeps REQUEST_ERROR and shows the server's desc text.
							if (obj.getInt("code") == 2) {
								msg.obj = obj.getString("result");
								msg.what = 1003;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						// Any failure, including malformed JSON or a missing field, becomes an
						// ERROR message that carries the exception itself; the handler reads it
						// with getMessage().
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Skips posting when the handler has already reset the flag, for example after
					// it has handled the 20-second TIME_OUT.
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			// Goes through the handler as well, so the no-connection toast follows the same path;
			// no dialog was shown, so the dismiss there does nothing.
			defaultHandler.sendEmptyMessage(NO_CONNECTION);
		}
	}

	ProgressDialog dialog;

	/**
	 * 
	 * @param msg
	 * @param cancelable
	 *            是否可以手动取消进度条显示
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		// Kept in the dialog field so dismissProgressDialog can close it; each call replaces the
		// earlier reference.
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was open; clearing the field makes a second call return false
	 * instead of dismissing twice.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		} else {
			return false;
		}
	}

	private static final int NO_CONNECTION = 1000;// 网络未打开
	private static final int TIME_OUT = 1001;// 网络超时
	private static final int ERROR = 1002;// 网络错误
	private static final int RESULT = 1003;// 返回码
	private static final int REQUEST_ERROR = 1004;// 请求错误
	private boolean isRequesting = false;

	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// A posted Runnable only sends the real message; let that message end the wait.
			if (msg.getCallback() != null) {
				return;
			}
			// Any real message means the wait is over, so the pending 20-second timeout is
			// cancelled and the dialog is closed.
			removeCallbacks(timeout);
			dismissProgressDialog();
			// Toasts and navigation need an attached activity; when detached, the message is
			// dropped and isRequesting stays as it was.
			if (isAdded()) {
				switch (msg.what) {
				case NO_CONNECTION:// 网络没有打开
					toast(context.getString(R.string.no_connection));
					break;
				case TIME_OUT:// 网络超时
					// Reports a timeout only while a request is still marked as running.
					if (isRequesting) {
						toast(context.getString(R.string.connection_timeout));
					}
					break;
				case ERROR:// 网络异常
					toast(context.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
					break;
				case RESULT:// 请求成功
					toast(context.getString(R.string.add_success));
					if (getActivity() instanceof OnAddPileDriverListener) {
						((OnAddPileDriverListener) getActivity()).onAddPileDriverSuccess();
					}
					getActivity().getSupportFragmentManager().popBackStack();
					break;
				case REQUEST_ERROR:// 请求失败
					if (msg.obj != null) {
						toast((String) msg.obj);
					}
					break;
				default:
					break;
				}
				// Reset after every handled message, so a worker that finishes later sees false
				// and posts nothing.
				isRequesting = false;
			}
		}
	};
	/**
	 * 默认的延迟时间
	 */
	private final Runnable defaultTimeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = TIME_OUT;
			defaultHandler.sendMessage(msg);
		}
	};
	/**
	 * 设置的延迟时间
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = TIME_OUT;
			defaultHandler.sendMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.save_button:
			String name = editText01.getText().toString();
			// Whitespace-only input counts as empty, but the untrimmed text is what gets sent.
			if (TextUtils.isEmpty(name.trim())) {
				toast(context.getString(R.string.pile_driver_name_hint));
				return;
			}
			String summary = editText02.getText().toString();
			if (TextUtils.isEmpty(summary.trim())) {
				toast(context.getString(R.string.pile_driver_summary_hint));
				return;
			}
			addPileDriver(name, summary);
			break;

		}

	}

	/**
	 * Implemented by the hosting activity to learn of a successful add before the back stack is
	 * popped.
	 */
	public interface OnAddPileDriverListener {
		public void onAddPileDriverSuccess();
	}

}
