/*
 * An Android screen for one work station in a project: it shows the station's name and IMEI, lets
 * the user toggle a single-staff switch stored as tiltSet 1 or 0, and opens the status and
 * declination screens. The project and station arrive through the arguments bundle, and onCreate
 * reads them back. onCreateView sets the switch from equipment before attaching listeners, and
 * hides the declination and single-staff rows for roles above 1. A switch change runs SaveTask,
 * which updates equipment only when the server answers with code 2; showData then re-syncs the
 * switch from equipment.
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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.bean.WorkStation;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.Switch;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

public class WorkStationSettingFragment extends BaseFragment implements
		View.OnClickListener {

	private Context context;
	private Controller controller;
	private Project project;
	/**
	 * Holds the deserialized WorkStation; its tiltSet is the state the switch is compared against
	 * and synced from.
	 */
	private WorkStation equipment;

	/**
	 * Non-null only between SaveTask's onPreExecute and dismissProgressDialog.
	 */
	ProgressDialog dialog;

	private Button backButton;

	private Switch singleStaffSwitch;
	private LinearLayout statusLayout;
	private LinearLayout singleStaffLayout;
	private LinearLayout declinationLayout;
	private TextView singleStaffTipTextView;
	private TextView nameTextView;
	private TextView imeiTextView;

	private boolean isRequesting = false;

	/**
	 * Both objects must be Serializable; onCreate casts "equipment" to WorkStation, so callers
	 * must pass a WorkStation.
	 */
	public static WorkStationSettingFragment newInstance(Project project,
			Equipment equipment) {
		WorkStationSettingFragment fragment = new WorkStationSettingFragment();
		Bundle bundle = new Bundle();

		bundle.putSerializable("project", project);
		bundle.putSerializable("equipment", equipment);

		fragment.setArguments(bundle);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.context = getActivity();
		this.controller = Controller.getController(context);

		project = (Project) getArguments().getSerializable("project");
		equipment = (WorkStation) getArguments().getSerializable("equipment");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_work_station_setting,
				container, false);

		backButton = (Button) view.findViewById(R.id.backButton);

		singleStaffSwitch = (Switch) view.findViewById(R.id.singleStaffSwitch);
		// Set before setListener runs, so this initial setChecked does not trigger a save; only a
		// stored value of exactly 1 shows as checked.
		singleStaffSwitch.setChecked((equipment.getTiltSet() == 1));

		statusLayout = (LinearLayout) view.findViewById(R.id.statusLayout);
		declinationLayout = (LinearLayout) view
				.findViewById(R.id.declinationLayout);
		singleStaffLayout = (LinearLayout) view
				.findViewById(R.id.singleStaffLayout);
		singleStaffTipTextView = (TextView) view
				.findViewById(R.id.singleStaffTipTextView);

		// The layout's default title is kept when the name is null or empty.
		if (!TextUtils.isEmpty(equipment.getName())) {
			((TextView) view.findViewById(R.id.titleTextView)).setText(equipment.getName());
		}
		
		// 角色大于1时隐藏磁偏角和单人设置
		if (project.getRole() > 1) {
			declinationLayout.setVisibility(View.GONE);
			singleStaffLayout.setVisibility(View.GONE);
			// The status row stays visible for every role.
			singleStaffTipTextView.setVisibility(View.GONE);
		}

		nameTextView = (TextView) view.findViewById(R.id.nameTextView);
		imeiTextView = (TextView) view.findViewById(R.id.imeiTextView);
		
		nameTextView.setText(equipment.getName());
		imeiTextView.setText(equipment.getImei());
		
		setListener();

		view.setOnTouchListener(this);

		return view;
	}

	private void setListener() {
		backButton.setOnClickListener(this);
		singleStaffSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Only 0 or 1 is ever sent, e.g. a stored tiltSet of 3 shows unchecked,
						// and checking it sends 1.
						int value = 0;
						if (isChecked) { // 加1
							value = 1;
						}

						// Skips the save when the switch already matches equipment, which is the
						// case whenever showData re-syncs it.
						if (value != equipment.getTiltSet()) {

							new SaveTask().execute(value);
						}
					}
				});
		statusLayout.setOnClickListener(this);
		declinationLayout.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.statusLayout:
			// Opens the status screen with the project's role and the same equipment object.
			jump(R.id.container, WorkStationStatusFragment.newInstance(project.getRole(), equipment));
			break;
		case R.id.declinationLayout:
			// The declination screen receives only the station's IMEI.
			jump(R.id.container, DeclinationCorrectingFragment.newInstance(equipment.getImei()));
			break;
		default:
			break;
		}
	}

	/**
	 * Posts to the UI thread and re-derives the checked state from equipment, undoing a toggle
	 * whose save failed.
	 */
	private void showData() {
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				singleStaffSwitch.setChecked((equipment.getTiltSet() == 1));
			}
		});
	}

	/**
	 * Replaces the dialog field with a new dialog that a touch outside never dismisses; its cancel
	 * listener does nothing.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

			}
		});
		dialog.show();
	}

	/**
	 * Returns true only once per shown dialog, which lets onPostExecute tell a pending save from
	 * an already-handled one.
	 */
	private boolean dismissProgressDialog() {
		boolean v = false;

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			v = true;
		}

		return v;
	}

	private class SaveTask extends AsyncTask<Integer, Integer, Response> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.saving), false);
		}

		/**
		 * Starts as a failure: a missing network, a null reply, a non-2 code or an exception each
		 * leave success false and set only the message.
		 */
		protected Response doInBackground(Integer... params) {

			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String responseStr = HttpProjectService
							.updateWorkstationTiltSet(Config.getUserId(context),
									Config.getToken(context), project.getId(),
									equipment.getId(), params[0]);
					if (responseStr != null) {
						JSONObject obj = new JSONObject(responseStr);
						int code = obj.getInt("code");
						if (code == 2) {
							// equipment changes only after the server confirms, so on failure
							// showData restores the previous switch state.
							equipment.setTiltSet(params[0]);

							response.setSuccess(true);
						} else {
							// The failure text comes from the reply's "result" key.
							response.setDescriptor(obj.getString("result"));
						}
					} else {
						response.setDescriptor(context
								.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context,
							e));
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

			// The result is applied only when the fragment is still attached and a save dialog was
			// pending.
			if (isAdded() && dismissProgressDialog()) {
				if (result.isSuccess()) {
					toast(R.string.save_success);
				} else {
					toast(result.getDescriptor());
				}

				// Runs on success and failure alike, so the switch always ends up matching
				// equipment.
				showData();
			}
		}
	}

}
