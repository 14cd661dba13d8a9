/*
 * Shows the devices that ReferenceStationApi.getReferenceDevices returns for one reference station
 * id, each row giving the device name, IMEI and project name. LoadTask fetches and parses the list
 * off the UI thread and returns null for success or else a message to show. Only on success does
 * onPostExecute replace the shared devices list, which the SimpleAdapter reads. The load runs each
 * time the view is created.
 */
package com.garrivik.app.fragment;

import app.util.NetworkUtils;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.garrivik.app.base.BaseFragment;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.api.ReferenceStationApi;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The devices of the projects that use the (public) reference station.
 */
public class ReferenceDevicesFragment extends BaseFragment {
	private String referenceId;
	/**
	 * The adapter's backing list; a successful load replaces its contents as a whole.
	 */
	private List<Map<String, String>> devices = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	public static ReferenceDevicesFragment newInstance(String referenceId) {
		ReferenceDevicesFragment f = new ReferenceDevicesFragment();
		Bundle bundle = new Bundle();
		bundle.putString("referenceId", referenceId);
		f.setArguments(bundle);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		referenceId = getArguments().getString("referenceId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_reference_devices, container, false);
		view.setClickable(true);
		// Each row maps name, imei and projectName to the name, tv_desc and status views, in that
		// order.
		adapter = new SimpleAdapter(getActivity(), devices, R.layout.item_equipment,
				new String[] { "name", "imei", "projectName" }, new int[] { R.id.name, R.id.tv_desc, R.id.status });
		((ListView) view.findViewById(R.id.listView)).setAdapter(adapter);
		view.findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		new LoadTask().execute();
		return view;
	}

	/**
	 * The result string is null on success and otherwise the text to toast; parsed rows wait in
	 * rows until then.
	 */
	private class LoadTask extends AsyncTask<Void, Integer, String> {
		private List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

		@Override
		protected String doInBackground(Void... params) {
			if (!NetworkUtils.isNetworkAvailable(context)) {
				return context.getString(R.string.network_poor);
			}
			try {
				String result = ReferenceStationApi.getReferenceDevices(AppPreferences.getUserId(context),
						AppPreferences.getToken(context), referenceId);
				// A null reply is treated as no connection to the server.
				if (result == null) {
					return context.getString(R.string.cannot_connection_server);
				}
				JSONObject json = new JSONObject(result);
				// Any code but 2 is an error whose text is the reply's result value.
				if (json.getInt("code") != 2) {
					return json.getString("result");
				}
				JSONArray array = json.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					// A missing key in any entry throws, so one bad entry drops the whole list and
					// its exception message is shown.
					JSONObject item = array.getJSONObject(i);
					Map<String, String> row = new HashMap<String, String>();
					row.put("name", item.getString("name"));
					row.put("imei", item.getString("imei"));
					row.put("projectName", item.getString("projectName"));
					rows.add(row);
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				return e.getMessage();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			if (!isAdded())
				return;
			if (error != null) {
				Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
				return;
			}
			// Clearing before adding keeps a reload from showing devices twice.
			devices.clear();
			devices.addAll(rows);
			adapter.notifyDataSetChanged();
		}
	}
}
