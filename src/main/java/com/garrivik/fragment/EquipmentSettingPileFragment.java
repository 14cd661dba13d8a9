/*
 * Shows the parameter settings screen for one piece of equipment and loads that equipment's
 * details from the server before revealing the form. onCreate restores the Equipment and Project
 * from the fragment arguments. onCreateView then either shows the content at once or starts
 * LoadingTask, which fetches the record in the background and copies its JSON fields into the
 * shared Equipment object. On failure the loading label becomes a tap-to-reload prompt that
 * restarts the task. A Handler turns message codes 1000 to 1004 into toasts and dismisses any open
 * progress dialog.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * 设备管理-桩测仪-参数设置
 */
public class EquipmentSettingPileFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onCreate from the hosting activity and used for string lookups, dialogs and the
	 * network check, including from LoadingTask's background thread.
	 */
	private Context context;
	private Controller controller;
	/**
	 * LoadingTask updates this object in place, and onDataChange can replace it entirely.
	 */
	private Equipment data;
	private Project project;

	private Button leftButton, saveButton, measureButton;
	private EditText editText03, editText04, editText05, editText06, editText07;
	private TextView title;

	private LinearLayout loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private View contentLayout;

	private String userId;

	/**
	 * Read only by the 1001 branch of defaultHandler, which shows the timeout toast only while
	 * this is true; the handler resets it after each message it handles while attached.
	 */
	private boolean isRequesting = false;// 是否正在请求数据
	/**
	 * Stays true on the fragment instance after a successful load, so a view rebuilt after
	 * returning from the back stack skips the request.
	 */
	private boolean isLoaded = false;// 是否已经加载内容

	/**
	 * Both objects go into the arguments Bundle, so they come back with the fragment; onCreate
	 * reads them under the same "data" and "project" keys.
	 */
	public static EquipmentSettingPileFragment newInstance(Equipment data, Project project) {
		EquipmentSettingPileFragment fragment = new EquipmentSettingPileFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		// getArguments is only populated when the fragment is built through newInstance.
		data = (Equipment) getArguments().getSerializable("data");
		project = (Project) getArguments().getSerializable("project");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_equipment_setting_pile, container, false);

		leftButton = (Button) view.findViewById(R.id.leftButton);
		saveButton = (Button) view.findViewById(R.id.saveButton);
		editText03 = (EditText) view.findViewById(R.id.editText03);
		editText04 = (EditText) view.findViewById(R.id.editText04);
		editText05 = (EditText) view.findViewById(R.id.editText05);
		editText06 = (EditText) view.findViewById(R.id.editText06);
		editText07 = (EditText) view.findViewById(R.id.editText07);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(this.getString(R.string.pm_parameter_setting));

		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
		contentLayout = view.findViewById(R.id.contentLayout);
		measureButton = (Button) view.findViewById(R.id.measureButton);
		
		setListener();

		// onCreateView runs again whenever the view is recreated, while isLoaded keeps its value
		// on the instance.
		if (isLoaded) {
			showData();
		} else {
			new LoadingTask().execute();
		}

		return view;
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		measureButton.setOnClickListener(this);
		// After a failed load this label reads click_reload, so tapping it retries the request.
		loadingTextView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			// Returns to the previous screen by popping this fragment's back-stack entry.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.saveButton:
			String editTextString03 = editText03.getText().toString();
			String editTextString04 = editText04.getText().toString();
			String editTextString05 = editText05.getText().toString();
			String editTextString06 = editText06.getText().toString();
			String editTextString07 = editText07.getText().toString();
			break;
		case R.id.loadingTextView:
			new LoadingTask().execute();
			break;
		}
	}

	/**
	 * The work is posted to the UI thread, so callers such as onDataChange can invoke this from
	 * any thread.
	 */
	private void showData() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);

			}
		});
	}

	private void save(String reinforcementDiameter, String zlResistance, String tyResistance, String zlSpacing, String tySpacing,
			String mainReinforcementNumber, String compensationRatio, String reinforcementType) {

	}

	/**
	 * Holds the dialog currently on screen; dismissProgressDialog clears it, so a second dismissal
	 * does nothing.
	 */
	ProgressDialog dialog;

	/**
	 * 显示默认的进度条
	 * 
	 * @param msg
	 * @param cancelable
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		// Cancelling the dialog removes any pending defaultTimeout, so no timeout toast appears
		// after the user backs out.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only when a dialog was actually open and has now been dismissed.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Swaps in the new equipment and reveals the content, but leaves isLoaded unchanged.
	 */
	public void onDataChange(Equipment data) {

		this.data = data;
		showData();

	}

	/**
	 * Overriding dispatchMessage means every message first cancels the pending timeout and closes
	 * the dialog, and only then is switched on.
	 */
	private final Handler defaultHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			this.removeCallbacks(timeout);
			dismissProgressDialog();

			// Messages that arrive after the fragment has detached are dropped without a toast,
			// and isRequesting is not reset.
			if (isAdded()) {

				switch (msg.what) {

				case 1000:// 无网络
					toast(context.getString(R.string.no_connection));
					break;

				case 1001:// 连接超时
					if (isRequesting) {
						toast(context.getString(R.string.connection_timeout));
					}
					break;

				case 1002:// 连接异常

					// For this code, msg.obj must be an Exception; its message is appended to the
					// localized prefix.
					toast(context.getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
					break;

				case 1003:// 设置成功
					toast(context.getString(R.string.save_success));
					break;

				case 1004:// 设置失败
					if (msg.obj != null) {
						toast((String) msg.obj);
					}
					break;
				}

				isRequesting = false;
			}
		};
	};

	/**
	 * Posts the same 1001 timeout message as defaultTimeout; defaultHandler removes this one each
	 * time it dispatches a message.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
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
			// The response starts out as a failure, so every path that does not reach the success
			// line returns a descriptor instead.
			response.setSuccess(false);

			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpMachineService.get(Config.getUserId(context), Config.getToken(context), data.getId());

					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Only code 2 counts as success here; any other code supplies its message
						// under "desc".
						if (obj.getInt("code") == 2) {
							JSONObject resObj = obj.getJSONObject("result");

							int type = resObj.getInt("typeId");
							// Fields are written one by one, so if a later key is missing,
							// getString throws and the fields already set keep their new values.
							data.setType(type);

							data.setId(resObj.getString("id"));
							data.setName(resObj.getString("name"));
							data.setDesc(resObj.getString("description"));
							data.setImei(resObj.getString("imei"));
							data.setBelongId(resObj.getString("belongId"));
							data.setBelongName(resObj.getString("belongUserName"));
							data.setBelongHeadimg(resObj.getString("belongUserImg"));
							data.setShareId(resObj.getString("shareUserId"));
							data.setShareName(resObj.getString("shareUserName"));
							data.setShareHeadimg(resObj.getString("shareUserImg"));

							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("desc"));
						}

					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));// 无法连接服务器，请检查网络
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));// 网络不佳。。检查您的网络
			}

			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);

			// The task can finish after the fragment has been removed, so the UI is touched only
			// while it is attached.
			if (isAdded()) {

				if (result.isSuccess()) {
					isLoaded = true;
					showData();
				} else {
					toast(result.getDescriptor());
					// The loading layout stays visible and the content stays hidden, leaving the
					// reload prompt as the only thing to tap.
					loadingProgressBar.setVisibility(View.GONE);
					loadingTextView.setText(R.string.click_reload);
				}
			}

		}

	}
}
