/*
 * Shows one reference station's online state, positioning state and battery, and lets the user
 * restart the station or put it to sleep. LoadingTask fetches the status in the background. If the
 * Equipment passed in has no id, it first takes the first station bound to its project. It then
 * requests that station's information and writes the fields back into the same Equipment object,
 * which showData renders. Restart and sleep each ask for confirmation in a CustomDialog, then run
 * their own task behind a progress dialog and show the result as a toast. isLoaded lets a rebuilt
 * view reuse fetched data instead of loading again.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpReferenceService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基准站状态界面
 * 
 * 
 */
public class ReferenceStationStatusFragment extends BaseFragment implements
		OnClickListener {
	private Context context;
	private Button leftButton;
	private TextView title;

	private TextView textView01, textView02, textView03;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private LinearLayout loadingLayout;
	private View contentLayout;
	/**
	 * Set only after a successful load; onCreateView then shows the held data instead of starting
	 * another LoadingTask. A failed load leaves it false, so the next view creation loads again.
	 */
	private boolean isLoaded = false;

	/**
	 * Shared with the background tasks, which fill in its id, status, position and battery;
	 * showData reads it afterwards.
	 */
	private Equipment data;
	private Button button01;
	private Button button02;

	/**
	 * When false, showData hides the restart and sleep buttons, which leaves the screen read-only.
	 */
	private boolean control = false;

	/**
	 * Held between getDefaultProgressDialog and dismissProgressDialog; only one dialog is tracked,
	 * so a second show replaces the reference.
	 */
	ProgressDialog dialog;

	/**
	 * 添加参数和返回实列
	 * 
	 * @param data
	 * @return
	 */
	public static ReferenceStationStatusFragment newInstance(Equipment data,
			boolean control) {
		// Arguments carry the equipment and the control flag so onCreate can read them back under
		// the keys "data" and "control".
		ReferenceStationStatusFragment fragment = new ReferenceStationStatusFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		bundle.putBoolean("control", control);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		data = (Equipment) getArguments().getSerializable("data");
		control = getArguments().getBoolean("control");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.fragment_reference_station_status, container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);

		textView01 = (TextView) view.findViewById(R.id.textView01);
		textView02 = (TextView) view.findViewById(R.id.textView02);
		textView03 = (TextView) view.findViewById(R.id.textView03);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.reference_station_status));
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.loadingProgressBar);
		contentLayout = view.findViewById(R.id.contentLayout);

		button01 = (Button) view.findViewById(R.id.button01);
		button02 = (Button) view.findViewById(R.id.button02);

		setListener();
		if (isLoaded) {
			showData();
		} else {
			new LoadingTask().execute();
		}

		return view;
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		// Tapping the loading text starts another load, so the text also works as a retry control.
		case R.id.loadingTextView:
			new LoadingTask().execute();
			break;
		case R.id.button01:
			showRestartDialog();
			break;
		case R.id.button02:
			showSleepDialog();
			break;
		default:
			break;
		}
	}

	private void showRestartDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		// 设置提示框的标题
		builder.setTitle(R.string.tip);
		builder.setMessage(getString(R.string.sure_restart));
		builder.setNegativeButton(R.string.cancel, null);
		// The restart request is sent only from the OK button; cancel passes a null listener and
		// just closes the dialog.
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				new RestartTask().execute();
			}
		});
		// 生成并显示对话框
		builder.show();
	}

	private void showSleepDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		// 设置提示框的标题
		builder.setTitle(R.string.tip);
		builder.setMessage(getString(R.string.sure_sleep));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Only OK starts SleepTask, as with restart.
				new SleepTask().execute();
			}
		});
		// 生成并显示对话框
		builder.show();
	}

	private void showUIToast(final String str) {
		// Lets the background LoadingTask show a toast, since the toast has to be shown from the
		// UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast(str);
			}
		});
	}

	private void showData() {
		// Runs on the UI thread; when called from there already, as from onCreateView and
		// onPostExecute, runOnUiThread runs the body at once.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!control) {
					button01.setVisibility(View.GONE);
					button02.setVisibility(View.GONE);
				}
				loadingLayout.setVisibility(View.GONE);
				textView01.setText(data.getEquStatusName(context));
				// Position status maps as follows: empty gives unknown, "1" gives normal, and
				// anything else, for example "0", gives not normal.
				if (TextUtils.isEmpty(data.getPositionStatus())) {
					textView02.setText(context.getString(R.string.unknow));
				} else if ("1".equals(data.getPositionStatus())) {
					textView02.setText(context.getString(R.string.normal));
				} else {
					textView02.setText(context.getString(R.string.not_normal));
				}
				// Battery is shown with a percent sign, so "85" becomes "85%"; an empty value
				// becomes unknown.
				if (TextUtils.isEmpty(data.getBattery())) {
					textView03.setText(context.getString(R.string.unknow));
				} else {
					textView03.setText(data.getBattery() + "%");
				}
				contentLayout.setVisibility(View.VISIBLE);
			}

		});
	}

	private class LoadingTask extends AsyncTask<Void, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Puts the screen back into the loading state, which also covers a retry after data
			// was shown.
			loadingTextView.setText(R.string.loading);
			loadingProgressBar.setVisibility(View.VISIBLE);
			loadingLayout.setVisibility(View.VISIBLE);
			contentLayout.setVisibility(View.GONE);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					// A station with no id is first resolved through its project: the first entry
					// of the project's reference list supplies machineId, imei and name.
					if (TextUtils.isEmpty(data.getId())) {
						try {
							String result = HttpReferenceService
									.findProjectReference(
											Config.getUserId(context),
											Config.getToken(context),
											data.getProjectId());
							if (result != null) {
								JSONObject obj = new JSONObject(result);
								int code = obj.getInt("code");
								if (code == 2) {
									JSONArray resArray = obj
											.getJSONArray("result");
									if (resArray.length() > 0) {
										JSONObject resObj = resArray
												.getJSONObject(0);
										data.setId(resObj
												.getString("machineId"));
										data.setImei(resObj.getString("imei"));
										data.setName(JsonUtils.getJSONString(
												resObj, "machineName"));
									} else {
										// No station is bound to the project. The toast goes
										// through showUIToast because this code runs off the UI
										// thread. Success is returned, so isLoaded is set even
										// though the status request is skipped.
										showUIToast(getString(R.string.not_relative_refer_station));
										response.setSuccess(true);
										return response;
									}
								} else {
									// Returning here skips the status request; onPostExecute shows
									// the server's result text as a toast.
									response.setDescriptor(obj
											.getString("result"));
									return response;
								}
							} else {
								response.setDescriptor(context
										.getString(R.string.cannot_connection_server));
								return response;
							}
						} catch (Exception e) {
							e.printStackTrace();
							response.setDescriptor(ExceptionManager
									.getErrorDesc(context, e));
							return response;
						}
					}
					// With the id now known, this second request reads the station's live
					// information.
					String result = HttpReferenceService
							.getReferenceInformation(Config.getUserId(context),
									Config.getToken(context), data.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							JSONObject resObj = obj.getJSONObject("result");
							data.setEquStatus(resObj.getString("onlineStation"));
							// An online status of "-2" clears positioning and battery, so showData
							// shows both as unknown; otherwise the reply's Difference and Battary
							// fields fill them.
							if ("-2".equals(data.getEquStatus())) {
								data.setPositionStatus("");
								data.setBattery("");
							} else {
								data.setPositionStatus(JsonUtils.getJSONString(
										resObj, "Difference"));
								data.setBattery(JsonUtils.getJSONString(resObj,
										"Battary"));
							}
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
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
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// A task that finishes after the fragment has left its activity updates nothing.
			if (isAdded()) {
				if (result.isSuccess()) {
					isLoaded = true;
					showData();
				} else {
					// On failure the error is shown as a toast, and showData still hides the
					// loading layout and shows whatever data holds; isLoaded stays false.
					toast(result.getDescriptor());
					showData();
				}
			}
		}
	}

	private class RestartTask extends AsyncTask<String, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Both tasks pass false, so the progress dialog closes only through
			// dismissProgressDialog.
			getDefaultProgressDialog(context.getString(R.string.restaring),
					false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					// Uses data.getId(), which comes either from the argument or from an earlier
					// LoadingTask.
					String result = HttpReferenceService.fuwei(
							Config.getUserId(context),
							Config.getToken(context), data.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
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
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The dialog is dismissed before the isAdded check, so it closes even when the
			// fragment has gone.
			dismissProgressDialog();
			if (isAdded()) {
				if (result.isSuccess()) {
					toast(R.string.restart_success);
				} else {
					toast(result.getDescriptor());
				}
			}
		}
	}

	private class SleepTask extends AsyncTask<String, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.sleeping),
					false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					// Same flow as RestartTask, except for the request made and the success text.
					String result = HttpReferenceService.sleep(
							Config.getUserId(context),
							Config.getToken(context), data.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if (code == 2) {
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("result"));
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
				response.setDescriptor(context
						.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if (isAdded()) {
				if (result.isSuccess()) {
					toast(R.string.sleep_success);
				} else {
					toast(result.getDescriptor());
				}
			}
		}
	}

	/**
	 * 显示进度提示条
	 * 
	 * @param msg
	 * @param cancancel
	 */
	private void getDefaultProgressDialog(String msg, boolean cancancel) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancancel);
		dialog.setCanceledOnTouchOutside(false);
		// The cancel listener does nothing; both callers pass false, so the dialog cannot be
		// cancelled anyway.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * 隐藏进度提示条
	 * 
	 * @return
	 */
	private boolean dismissProgressDialog() {
		// Clearing the field makes a second call return false instead of dismissing twice.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
}
