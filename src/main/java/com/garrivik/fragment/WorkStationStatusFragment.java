/*
 * Shows the live status of one piece of equipment's work station and lets the user act on it. The
 * Equipment from the arguments is shared, mutable state. LoadingDetailTask overwrites its type,
 * name, id and IMEI. When an IMEI is present, LoadingTask then fills in the station status fields,
 * and showData renders whatever the object holds, hiding controls by role. Every background task
 * follows one pattern: check the network, call an HTTP service with the stored user id and token,
 * treat JSON code 2 as success, and hand a Response to the UI thread, which shows a toast or the
 * loaded data.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.PileDriver;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.service.http.HttpReferenceService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class WorkStationStatusFragment extends BaseFragment implements
		View.OnClickListener {
	/**
	 * Captured in onCreate and used by the background tasks for Config lookups and string
	 * resources.
	 */
	private Context context;
	/**
	 * Results from LoadingDetailTask and LoadingTask are written back into this same object, so
	 * after loading it holds the server's values rather than the ones passed in.
	 */
	private Equipment data;
	private Button leftButton;
	private TextView textView01;
	private TextView textView02;
	private TextView textView03;
	private TextView textView04;
	private LinearLayout layout05;
	private TextView title;
	private LinearLayout loadingLayout;
	private View contentLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	/**
	 * Set to true once LoadingDetailTask succeeds. When the view is recreated, the held data is
	 * rendered again instead of being reloaded.
	 */
	private boolean isLoaded = false;
	private Button button01;
	private Button button02;
	private Button button03;
	private LinearLayout layout06;
	/**
	 * Holds the single progress dialog opened by getDefaultProgressDialog, or null after
	 * dismissProgressDialog.
	 */
	ProgressDialog dialog;
	/**
	 * Compared against thresholds in showData to decide which controls stay visible.
	 */
	private int role;

	/**
	 * Role and equipment travel in the arguments Bundle so they are restored with the fragment,
	 * which is why Equipment must be Serializable.
	 */
	public static WorkStationStatusFragment newInstance(int role, Equipment data) {
		WorkStationStatusFragment fragment = new WorkStationStatusFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("data", data);
		bundle.putInt("role", role);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// Needs the fragment to have been built by newInstance; without arguments, getArguments
		// returns null and this line throws.
		data = (Equipment) getArguments().getSerializable("data");
		role = getArguments().getInt("role");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_work_station_status,
				container, false);

		leftButton = (Button) view.findViewById(R.id.leftButton);
		textView01 = (TextView) view.findViewById(R.id.textView01);
		textView02 = (TextView) view.findViewById(R.id.textView02);
		textView03 = (TextView) view.findViewById(R.id.textView03);
		textView04 = (TextView) view.findViewById(R.id.textView04);
		layout05 = (LinearLayout) view.findViewById(R.id.layout05);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(getString(R.string.work_station_status));
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view
				.findViewById(R.id.loadingProgressBar);
		contentLayout = view.findViewById(R.id.contentLayout);
		button01 = (Button) view.findViewById(R.id.button01);
		button02 = (Button) view.findViewById(R.id.button02);
		button03 = (Button) view.findViewById(R.id.button03);
		layout06 = (LinearLayout) view.findViewById(R.id.layout06);
		setListener();

		// A recreated view can reuse already loaded data; otherwise the two-step load chain starts
		// with the detail request.
		if (isLoaded) {
			showData();
		} else {
			new LoadingDetailTask().execute();
		}
		return view;
	}

	/**
	 * Every clickable view routes to onClick, which dispatches on the view id.
	 */
	private void setListener() {
		leftButton.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		button01.setOnClickListener(this);
		button02.setOnClickListener(this);
		button03.setOnClickListener(this);
		layout06.setOnClickListener(this);
		layout05.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Equipment e;
		switch (v.getId()) {
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.button01:
			showRestartDialog();
			break;
		case R.id.button02:
			showSleepDialog();
			break;
		case R.id.button03:
			// Unlike restart and sleep, the satellite query runs at once, with no confirmation
			// dialog.
			new QuerySatelliteCountTask().execute();
			break;
		case R.id.layout06:
			jump(R.id.container,
					DeclinationCorrectingFragment.newInstance(data.getImei()));
			break;
		case R.id.layout05:
			// Builds a fresh Equipment that carries only the project id, so the reference-station
			// screen receives just the project and not this device's other fields.
			e = new Equipment();
			e.setProjectId(data.getProjectId());
			jump(R.id.container,
					ReferenceStationStatusFragment.newInstance(e, false));
			break;
		// After a failed detail load this text reads "click to reload", so a tap retries the whole
		// load chain.
		case R.id.loadingTextView:
			new LoadingDetailTask().execute();
			break;
		default:
			break;
		}
	}

	// 卫星数目
	private class QuerySatelliteCountTask extends
			AsyncTask<String, Integer, Response> {
		/**
		 * This progress dialog can be cancelled with back, unlike the restart and sleep dialogs.
		 * Cancelling does not stop the request.
		 */
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(
					context.getString(R.string.being_query), true);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);

			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpReferenceService.getStarNumber(
							Config.getUserId(context), Config.getToken(context),
							data.getImei());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// In this endpoint the "result" field carries the message text in both
						// outcomes, and that text becomes the toast.
						if (obj.getInt("code") == 2) {

							response.setDescriptor(obj.getString("result"));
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

			// Both branches show the descriptor. On success it is the server's satellite-count
			// text, and on failure it is the error text.
			if (result.isSuccess()) {
				toast(result.getDescriptor());
			} else {
				toast(result.getDescriptor());
			}
		}

	}

	/**
	 * Cancel just closes the dialog (null listener). OK starts RestartTask for the current
	 * equipment id.
	 */
	private void showRestartDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(getString(R.string.sure_restart));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new RestartTask().execute();
					}
				});
		builder.show();
	}

	/**
	 * Same confirm-then-run flow as restart, but OK starts SleepTask.
	 */
	private void showSleepDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity());
		builder.setTitle(R.string.tip);
		builder.setMessage(getString(R.string.sure_sleep));
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new SleepTask().execute();
					}
				});
		builder.show();
	}

	/**
	 * Posts the rendering to the UI thread. Each status string is mapped to a label. For example,
	 * a position status of "4" shows normal, any other non-empty value shows not normal, and null
	 * or empty shows unknown.
	 */
	private void showData() {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingLayout.setVisibility(View.GONE);
				textView01.setText(data.getEquStatusName(context));

				if (TextUtils.isEmpty(data.getPositionStatus())) {
					textView02.setText(context.getString(R.string.unknow));
				} else {
					if ("4".equals(data.getPositionStatus())) {
						textView02
								.setText(context.getString(R.string.normal));
					} else {
						textView02.setText(context
								.getString(R.string.not_normal));
					}

				}

				if (TextUtils.isEmpty(data.getAngleStatus())) {
					textView03.setText(context.getString(R.string.unknow));
				} else {
					// The heading shows normal only for "5" or "3". For example, "1" shows not
					// normal.
					if ("5".equals(data.getAngleStatus())
							|| "3".equals(data.getAngleStatus())) {
						textView03.setText(context.getString(R.string.normal));
					} else {

						textView03.setText(context
								.getString(R.string.not_normal));
					}
				}

				if (TextUtils.isEmpty(data.getBattery())) {
					textView04.setText(context.getString(R.string.unknow));
				} else {
					// The battery string is shown as is with a percent sign, so "80" displays as
					// "80%".
					textView04.setText(data.getBattery() + "%");
				}
				// The reference-station link appears only when both the project id and the IMEI
				// are present. It is never hidden again here.
				if (!TextUtils.isEmpty(data.getProjectId())
						&& !TextUtils.isEmpty(data.getImei())) {
					layout05.setVisibility(View.VISIBLE);
				}

				// Role 0 or 1 keeps everything. Role 2 hides restart, sleep and declination but
				// keeps the satellite query. Role 3 or higher hides all four, except role 8, which
				// keeps all of them. The checks only hide controls, so anything hidden earlier
				// stays hidden.
				if (role > 1 && role != 8) {
					button01.setVisibility(View.GONE);
					button02.setVisibility(View.GONE);
					layout06.setVisibility(View.GONE);
				}

				if (role > 2 && role != 8) {
					button03.setVisibility(View.GONE);
				}

				// Role -1 passes both thresholds above, so only the declination entry is hidden
				// for it.
				if(role == -1){
					layout06.setVisibility(View.GONE);
				}

				contentLayout.setVisibility(View.VISIBLE);
			}
		});

	}

	/**
	 * First step of the load chain. It refreshes the equipment's identity and IMEI before any
	 * status request, because LoadingTask and the command tasks use the id set here.
	 */
	private class LoadingDetailTask extends AsyncTask<Void, Integer, Response> {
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

			if (NetworkUtils.isNetworkConnected(context)) {
				try {

					// Pile drivers are looked up through their project and their own id, and the
					// response uses different keys (machineId, machineImei) from the generic
					// machine endpoint.
					if (data instanceof PileDriver) {
						String result = HttpPileDriverService.getPileDriver(
								Config.getUserId(context),
								Config.getToken(context), data.getProjectId(),
								data.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONObject resObj = obj.getJSONObject("result");
								data.setType(resObj.getInt("type"));
								data.setName(resObj.getString("name"));
								// Replaces the pile driver's id with the machine id. From here on,
								// data.getId() is the machine id sent by LoadingTask, RestartTask
								// and SleepTask.
								data.setId(resObj.getString("machineId"));
								data.setImei(JsonUtils.getJSONString(resObj,"machineImei"));
								response.setSuccess(true);
							} else {
								// On failure, both detail endpoints read the message from "desc",
								// while the other tasks read it from "result".
								response.setDescriptor(obj.getString("desc"));
							}
						} else {
							response.setDescriptor(context
									.getString(R.string.cannot_connection_server));
						}

					} else {
						String result = HttpMachineService.get(
								Config.getUserId(context),
								Config.getToken(context), data.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONObject resObj = obj.getJSONObject("result");
								int type = resObj.getInt("typeId");
								data.setType(type);
								data.setId(resObj.getString("id"));
								data.setName(resObj.getString("name"));
								data.setImei(JsonUtils.getJSONString(resObj,"imei"));
								response.setSuccess(true);
							} else {
								response.setDescriptor(obj.getString("desc"));
							}
						} else {
							response.setDescriptor(context
									.getString(R.string.cannot_connection_server));
						}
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
			// The fragment may have been detached while the request ran, and touching its views or
			// resources then is skipped.
			if (isAdded()) {
				if (result.isSuccess()) {
					isLoaded = true;
					// Without an IMEI there is no station to query. The command controls are
					// hidden and the detail data is shown with whatever status fields it already
					// had.
					if (TextUtils.isEmpty(data.getImei())) {
						toast(R.string.unbind_work_station);
						button01.setVisibility(View.GONE);
						button02.setVisibility(View.GONE);
						button03.setVisibility(View.GONE);
						layout06.setVisibility(View.GONE);
						showData();
					} else {
						// With an IMEI bound, the status request follows, and its onPostExecute
						// calls showData.
						new LoadingTask().execute();
					}
				} else {
					toast(result.getDescriptor());
					// The loading layout stays visible with the spinner hidden and retry text,
					// which onClick treats as a reload trigger.
					loadingProgressBar.setVisibility(View.GONE);
					loadingTextView.setText(R.string.click_reload);
				}
			}
		}
	}

	/**
	 * Second step of the load chain. It fetches the station status using the id set by
	 * LoadingDetailTask and stores it in data for showData.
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

			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpReferenceService.getworkInformation(
							Config.getUserId(context), Config.getToken(context),
							data.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {

							JSONObject resObj = obj.getJSONObject("result");
							data.setEquStatus(resObj.getString("onlineStation"));
							// For an onlineStation value of "-2", the three status fields are
							// cleared to empty, so showData shows unknown for position, heading
							// and battery.
							if ("-2".equals(data.getEquStatus())) {
								data.setPositionStatus("");
								data.setAngleStatus("");
								data.setBattery("");
							} else {

								// The keys are read exactly as the server spells them, including
								// "Course_Status" for the heading and "Battary" for the battery.
								data.setPositionStatus(JsonUtils.getJSONString(resObj,"Position_Status"));
								data.setAngleStatus(JsonUtils.getJSONString(resObj,"Course_Status"));
								data.setBattery(JsonUtils.getJSONString(resObj,"Battary"));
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
			if (isAdded()) {
				// Both outcomes render the content. On failure the toast explains the error, and
				// the status fields keep their previous values.
				if (result.isSuccess()) {
					isLoaded = true;
					showData();
				} else {
					toast(result.getDescriptor());
					showData();
				}
			}
		}
	}

	/**
	 * Sends the restart command through HttpReferenceService.fuwei for the current id. Its dialog
	 * cannot be cancelled, so the user waits for the reply.
	 */
	private class RestartTask extends AsyncTask<String, Integer, Response> {
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.restaring),
					false);

		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);

			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpReferenceService.fuwei(
							Config.getUserId(context), Config.getToken(context),
							data.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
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
			// The dialog is dismissed before the isAdded check, so it closes even if the fragment
			// has left the screen.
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

	/**
	 * Sends the sleep command for the current id with a non-cancellable progress dialog, otherwise
	 * mirroring RestartTask.
	 */
	private class SleepTask extends AsyncTask<String, Integer, Response> {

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
					String result = HttpReferenceService.sleep(
							Config.getUserId(context), Config.getToken(context),
							data.getId());

					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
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
	 * Creates a new dialog and stores it in the dialog field. Touches outside never close it, and
	 * the cancelable flag only controls whether back can.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only when a dialog was open. Clearing the field makes repeated calls harmless
	 * no-ops.
	 */
	private boolean dismissProgressDialog() {
		boolean dismiss = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			dismiss = true;
		}
		return dismiss;
	}

}
