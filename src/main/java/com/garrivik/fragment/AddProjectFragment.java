/*
 * Lets the user enter a name and a summary for a new project of the kind given at creation, then
 * sends them to the server off the main thread. type picks the screen title, and for type 1 only
 * it shows a required picker whose chosen index becomes subType. Save shows a progress dialog,
 * arms a 20-second timeout and starts a worker that posts one result to defaultHandler. The
 * handler cancels the timeout, closes the dialog, shows the outcome, and on success tells a
 * listening activity and pops the back stack. isRequesting is shared by both and stops the worker
 * from posting after the wait has ended.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class AddProjectFragment extends BaseFragment implements View.OnClickListener {

	private EditText editText01;
	private EditText editText02;
	private Button leftButton;
	private Button save_button;
	private TextView title;
	private Context context;
	private Controller controller;
	private String userId;
	private int type;// 0为锤击工程，1为点云工程，2为检测工程
	/**
	 * Index into the mapping_type array, picked in showTypeMenu; it stays 0 until a choice is made
	 * and is sent for every project type.
	 */
	private int subType = 0;// 点云工程子类
	private View typeLayout;
	private EditText typeEditText;

	public static AddProjectFragment newInstance(int type) {
		AddProjectFragment fragment = new AddProjectFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("type", type);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		// Falls back to 0 when the argument is missing.
		type = getArguments().getInt("type", 0);
		SharedPreferences sp = context.getSharedPreferences("config", Context.MODE_PRIVATE);
		// Empty string when no user id is saved under "userid".
		userId = sp.getString("userid", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_add_project, container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);
		save_button = (Button) view.findViewById(R.id.save_button);
		editText01 = (EditText) view.findViewById(R.id.editText01);
		editText02 = (EditText) view.findViewById(R.id.editText02);
		typeLayout = (LinearLayout) view.findViewById(R.id.typeLayout);
		typeEditText = (EditText) view.findViewById(R.id.typeEditText);
		title = (TextView) view.findViewById(R.id.title);
		// Hidden by default and shown only for type 1; a type other than 0, 1 or 2 keeps whatever
		// title the layout sets.
		typeLayout.setVisibility(View.GONE);
		if (type == 2) {
			title.setText(context.getString(R.string.add_check_project));
		} else if (type == 0) {
			title.setText(context.getString(R.string.add_piling_project));
		} else if (type == 1) {
			title.setText(context.getString(R.string.add_cloud_mapping_project));
			typeLayout.setVisibility(View.VISIBLE);
		}
		setListener();
		return view;
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		save_button.setOnClickListener(this);
		typeEditText.setOnClickListener(this);
	}

	private void addProject(final String name, final String description, final int type) {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			// After 20000 ms the timeout runnable sends TIME_OUT, unless the handling of a real
			// reply has removed it first.
			defaultHandler.postDelayed(timeout, 20000);
			// 显示进度框
			getDefaultProgressDialog(context.getString(R.string.adding), false);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Starts as REQUEST_ERROR with a generic cannot-connect text, which is what
					// gets sent if the service returns null.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// The type parameter shadows the field, so the project kind comes from
						// AddProjectFragment.this.type and the sub type from the parameter.
						String result = HttpProjectService.add(Config.getUserId(context), Config.getToken(context),
								name, description, AddProjectFragment.this.type, type);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 counts as success; any other code keeps REQUEST_ERROR and
							// shows the server's desc text.
							if (obj.getInt("code") == 2) {
								msg.obj = obj.getString("result");
								msg.what = 1003;
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						// Parse or network failures become an ERROR message that carries the
						// exception, which the handler reads with getMessage().
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Posts nothing once the handler has reset the flag, for example after a
					// handled TIME_OUT.
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			// No dialog was shown on this path, so the handler's dismiss finds nothing to close.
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
	 * Returns whether a dialog was open; clearing the field keeps a second call from dismissing
	 * twice.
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
			// The timeout runnable arrives as a callback message; only the TIME_OUT message it
			// sends should end the wait.
			if (msg.getCallback() != null) {
				return;
			}
			removeCallbacks(timeout);
			dismissProgressDialog();
			// Without an attached activity, the message is dropped and isRequesting is left
			// unchanged.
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
					if (getActivity() instanceof OnAddProjectListener) {
						((OnAddProjectListener) getActivity()).onAddProjectSuccess();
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
			if (TextUtils.isEmpty(name.trim())) {
				toast(context.getString(R.string.project_name_hint));
				return;
			}
			String summary = editText02.getText().toString();
			if(TextUtils.isEmpty(summary.trim())){
				toast(context.getString(R.string.project_summary_hint));
				return;
			}
			String typeText = typeEditText.getText().toString();
			// The sub type is required only for type 1, where the picker is visible; the other
			// types send subType 0.
			if(type == 1 && TextUtils.isEmpty(typeText.trim())){
				toast(context.getString(R.string.mapping_type_hint));
				return;
			}
			addProject(name, summary, subType);
			break;
		case R.id.typeEditText:
			showTypeMenu();
			break;
		}
	}

	private void showTypeMenu(){
		// The item position in the dialog is used directly as the index into this array and stored
		// as subType; picking the second entry sets subType to 1, so the array order defines the
		// values sent.
		final String[] types = getResources().getStringArray(R.array.mapping_type);
		ListDialog.Builder builder = new ListDialog.Builder(context);
		builder.setTitle(R.string.options);
		for(String temp:types){
			builder.addItem(temp);
		}
		builder.setOnClickListener(new android.content.DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				subType = which;
				typeEditText.setText(types[which]);
			}
		});
		builder.show();
	}
	
	/**
	 * Implemented by the hosting activity to learn of a successful add before the back stack is
	 * popped.
	 */
	public interface OnAddProjectListener {
		public void onAddProjectSuccess();
	}

}
