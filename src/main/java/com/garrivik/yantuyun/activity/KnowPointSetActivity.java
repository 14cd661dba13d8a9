/*
 * Edits one known point of a survey project: a name, local x/y/z and geodetic B/L/H, first filled
 * from the passed KnownPoint. B, L and H can also be filled by a measuring fragment placed over
 * the form for the chosen device; it reports averages through onMeasureBLHEnd. Saving checks that
 * all six coordinates are numbers. SaveTask then posts them to the server off the main thread and,
 * on success, returns a new KnownPoint built from the sent values as the activity result. The
 * progress dialog is a field shared between onPreExecute and onPostExecute.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.bean.KnownPoint;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.fragment.MeasurePointBLHFragment;
import com.garrivik.service.http.HttpReferenceService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import org.json.JSONObject;

/**
 * Sets one known point of a project (number point_no): its local x, y, z and its B, L, H, typed
 * or measured with the chosen workstation. Saved on the server, then handed back under "data".
 */
public class KnowPointSetActivity extends BaseActivity implements View.OnClickListener,
		MeasurePointBLHFragment.OnMeasurePointBLHListener {

	private Button leftButton, measureButton, saveButton;
	private TextView title;
	private EditText nameEdt, xEdt, yEdt, zEdt, bEdt, lEdt, hEdt;
	private KnownPoint point;
	/**
	 * All are read once from the launching intent's extras. machineId and imei identify the device
	 * used for measuring.
	 */
	private String projectId, pointNo, machineId, imei;
	private ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_know_point_set);
		Bundle b = getIntent().getExtras();
		point = (KnownPoint) b.getSerializable("point");
		projectId = b.getString("projectId");
		pointNo = b.getString("point_no");
		machineId = b.getString("machineId");
		imei = b.getString("imei");
		leftButton = (Button) findViewById(R.id.leftButton);
		measureButton = (Button) findViewById(R.id.measureButton);
		saveButton = (Button) findViewById(R.id.saveButton);
		title = (TextView) findViewById(R.id.title);
		nameEdt = (EditText) findViewById(R.id.name);
		xEdt = (EditText) findViewById(R.id.x);
		yEdt = (EditText) findViewById(R.id.y);
		zEdt = (EditText) findViewById(R.id.z);
		bEdt = (EditText) findViewById(R.id.b);
		lEdt = (EditText) findViewById(R.id.l);
		hEdt = (EditText) findViewById(R.id.h);
		title.setText(point.getName());
		nameEdt.setText(point.getName());
		xEdt.setText(point.getX());
		yEdt.setText(point.getY());
		zEdt.setText(point.getZ());
		bEdt.setText(point.getB());
		lEdt.setText(point.getL());
		hEdt.setText(point.getH());
		leftButton.setOnClickListener(this);
		measureButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.measureButton:
			// An empty imei means no workstation was chosen, so measuring cannot start.
			if (TextUtils.isEmpty(imei)) {
				toast(R.string.no_select_work_station);
			} else {
				Equipment equipment = new Equipment();
				equipment.setId(machineId);
				equipment.setImei(imei);
				// The fragment replaces the form in the container and goes on the back stack, so
				// Back returns to the form with its entered values.
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.container, MeasurePointBLHFragment.newInstance(equipment, Config.getPoleHight(context)))
						.addToBackStack(null).commit();
			}
			break;
		case R.id.saveButton:
			// The order is x, y, z, B, L, H. SaveTask reads them by index, after the name.
			String[] values = new String[] { xEdt.getText().toString().trim(), yEdt.getText().toString().trim(),
					zEdt.getText().toString().trim(), bEdt.getText().toString().trim(), lEdt.getText().toString().trim(),
					hEdt.getText().toString().trim() };
			// Each value must parse as a double. An empty field or text like "1,5" throws and
			// stops the save with one toast, so nothing is sent unless all six parse.
			for (String value : values) {
				try {
					Double.parseDouble(value);
				} catch (NumberFormatException e) {
					toast(R.string.point_null);
					return;
				}
			}
			String name = nameEdt.getText().toString().trim();
			// A blank name falls back to the point's existing name.
			new SaveTask().execute(TextUtils.isEmpty(name) ? point.getName() : name, values[0], values[1], values[2],
					values[3], values[4], values[5]);
			break;
		}
	}

	@Override
	public void onMeasureBLHEnd(double averageB, double averageL, double averageH) {
		// The averages are written as Java doubles, e.g. 30.5 becomes "30.5", and they overwrite
		// whatever was typed.
		bEdt.setText(String.valueOf(averageB));
		lEdt.setText(String.valueOf(averageL));
		hEdt.setText(String.valueOf(averageH));
	}

	private class SaveTask extends AsyncTask<String, Integer, Response> {
		/**
		 * Built only when the server answers code 2, and read in onPostExecute only on success.
		 */
		private KnownPoint data;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(context);
			dialog.setMessage(getString(R.string.saving));
			dialog.setCancelable(false);
			dialog.show();
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			// Starts as a failure, so every path that does not reach code 2 reports a descriptor
			// instead.
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpReferenceService.saveProjectPoint(Config.getUserId(context), Config.getToken(context),
							projectId, pointNo, params[0], params[1], params[2], params[3], params[4], params[6], params[5]);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							data = new KnownPoint();
							// pointNo must be a decimal integer. Otherwise the exception is caught
							// below and the save is reported as failed.
							data.setNo(Integer.parseInt(pointNo));
							data.setName(params[0]);
							data.setProjectId(projectId);
							data.setX(params[1]);
							data.setY(params[2]);
							data.setZ(params[3]);
							data.setB(params[4]);
							data.setL(params[5]);
							data.setH(params[6]);
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj.getString("desc"));
						}
					} else {
						response.setDescriptor(getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			dialog.dismiss();
			if (result.isSuccess()) {
				toast(R.string.save_success);
				Intent intent = new Intent();
				intent.putExtra("data", data);
				setResult(RESULT_OK, intent);
				finish();
			} else {
				// The descriptor comes from the server's "desc", the network check, the
				// empty-reply case or ExceptionManager.
				toast(result.getDescriptor());
			}
		}
	}
}
