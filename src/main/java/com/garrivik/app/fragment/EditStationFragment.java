/*
 * Shows a station device's IMEI and name and, when created as editable, lets the user rename it.
 * The device and flag travel in the arguments Bundle from newInstance and are read back in
 * onCreate. Save trims and checks the name, then SaveTask sends the update off the main thread and
 * reports through an ExtraBundle. On success it updates the device, tells a
 * RefrenceStationDetailsActivity host the new name, and pops itself.
 */
package com.garrivik.app.fragment;

import app.core.error.ErrorFormatter;
import app.util.NetworkUtils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.activity.RefrenceStationDetailsActivity;
import com.garrivik.app.base.BaseFragment;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.service.api.EquipmentApi;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * The station's device: its name and IMEI. The owner (editable) may rename it.
 */
public class EditStationFragment extends BaseFragment implements View.OnClickListener {
	private DeviceInfo device;
	/**
	 * When false, the name field is disabled and the save button hidden, so a save click cannot
	 * happen.
	 */
	private boolean editable;
	private EditText nameEdit;
	private Button saveButton;

	public static EditStationFragment newInstance(DeviceInfo device, boolean editable) {
		EditStationFragment f = new EditStationFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("device", device);
		bundle.putBoolean("editable", editable);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Arguments survive fragment recreation, so the device and flag are restored from them
		// each time.
		device = (DeviceInfo) getArguments().getSerializable("device");
		editable = getArguments().getBoolean("editable");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_edit_station, container, false);
		// 遮住下面的界面，点击不穿透
		view.setClickable(true);
		nameEdit = (EditText) view.findViewById(R.id.nameEditText);
		saveButton = (Button) view.findViewById(R.id.saveButton);
		((TextView) view.findViewById(R.id.imeiTextView)).setText(device.getSerial());
		nameEdit.setText(device.getDeviceName());
		nameEdit.setEnabled(editable);
		saveButton.setVisibility(editable ? View.VISIBLE : View.GONE);
		view.findViewById(R.id.backButton).setOnClickListener(this);
		saveButton.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			goBack();
			break;
		case R.id.saveButton:
			// Trimmed so a name made only of spaces is caught as empty below.
			String name = nameEdit.getText().toString().trim();
			if (TextUtils.isEmpty(name)) {
				nameEdit.setError(getString(R.string.equ_name_null));
				// Stops before SaveTask starts; the error is shown on the field itself.
				return;
			}
			// The trimmed name arrives as params[0] in doInBackground.
			new SaveTask().execute(name);
			break;
		}
	}

	private class SaveTask extends AsyncTask<String, Integer, ExtraBundle> {
		@Override
		protected ExtraBundle doInBackground(String... params) {
			ExtraBundle bundle = new ExtraBundle();
			// Starts as failure; only a code 2 reply sets it true.
			bundle.setFlag(false);
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					// The description is sent back unchanged. A device handed in without it (the
					// station details) has it read from the server first.
					String description = device.getIp();
					if (description == null)
						description = new JSONObject(HttpMachineService.get(AppPreferences.getUserId(context),
								AppPreferences.getToken(context), device.getId())).getJSONObject("result").getString("description");
					// User id and token are read from AppPreferences on every save.
					String result = EquipmentApi.updateInfo(AppPreferences.getUserId(context), AppPreferences.getToken(context),
							device.getId(), params[0], description);
					if (result != null) {
						JSONObject json = new JSONObject(result);
						if (json.getInt("code") == 2) {
							// Written on the background thread; AsyncTask makes it visible to
							// onPostExecute, which reads it for deviceRenamed.
							device.setDeviceName(params[0]);
							bundle.setFlag(true);
						} else {
							// Failure text comes from the reply's "desc" key.
							bundle.setName(json.getString("desc"));
						}
					} else {
						// A null reply is reported as no connection to the server.
						bundle.setName(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including one from the description lookup, becomes text
					// through ErrorFormatter, so the task always returns a bundle.
					bundle.setName(ErrorFormatter.format(context, e));
				}
			} else {
				bundle.setName(context.getString(R.string.network_poor));
			}
			return bundle;
		}

		@Override
		protected void onPostExecute(ExtraBundle result) {
			super.onPostExecute(result);
			// The task can finish after the fragment was removed; getActivity would be null then,
			// so the toast and back step are skipped.
			if (!isAdded())
				return;
			if (result.isFlag()) {
				Toast.makeText(context, R.string.save_success, Toast.LENGTH_SHORT).show();
				// Other hosts get no callback, only the toast and the back step.
				if (getActivity() instanceof RefrenceStationDetailsActivity)
					((RefrenceStationDetailsActivity) getActivity()).deviceRenamed(device.getDeviceName());
				// Pops only after a successful save, so a failed save keeps the entered name for
				// another try.
				goBack();
			} else {
				Toast.makeText(context, result.getName(), Toast.LENGTH_SHORT).show();
			}
		}
	}
}
