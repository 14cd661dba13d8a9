/*
 * Adds or edits a single pile position of a project and submits it to the server as a temporary
 * position. When launched through jump with an existing PilePosition, its values fill the form and
 * the pile number is locked. With none, a blank PilePosition is created to hold the input. The
 * type is picked from the pile_type string array and stored as its index, while the OK button
 * copies the other four fields into the same object and starts AddTask. On success the screen
 * finishes and opens the audit screen with the check record id the server returned.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import com.garrivik.bean.Contact;
import com.garrivik.bean.PilePosition;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddSinglePilePositionActivity extends BaseActivity implements
		android.view.View.OnClickListener {
	ArrayList<Contact> selects;
	private Button backButton;
	private TextView titleTextView;
	private EditText et_x;
	private EditText et_y;
	private EditText et_z;
	private EditText et_t;
	private EditText et_pile_no;
	private Controller controller;
	private Button okButton;
	private ProgressDialog dialog;
	private boolean isResume = false;
	private boolean isRequesting = false;
	private PilePosition data = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = Controller.getController(getApplicationContext());
		setContentView(R.layout.activity_add_single_pile_position);
		// A null data switches the screen to adding mode in showData.
		data = (PilePosition) getIntent().getSerializableExtra("data");
		projectId = (String) getIntent().getSerializableExtra("projectId");
		initViews();
		setListener();
		showData();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.backButton);
		okButton = (Button) findViewById(R.id.okButton);
		titleTextView = (TextView) findViewById(R.id.titleTextView);
		et_pile_no = (EditText) findViewById(R.id.et_pile_no);// 桩号
		et_x = (EditText) findViewById(R.id.et_x);// x
		et_y = (EditText) findViewById(R.id.et_y);// y
		et_z = (EditText) findViewById(R.id.et_z);// z
		et_t = (EditText) findViewById(R.id.et_t);// 类型
	}

	private void setListener() {
		backButton.setOnClickListener(this);
		okButton.setOnClickListener(this);
		et_t.setOnClickListener(this);
	}

	private void showData() {
		if (data != null) {
			titleTextView.setText(getString(R.string.edit_pile));
			et_x.setText(data.getX());
			et_y.setText(data.getY());
			et_z.setText(data.getZ());
			// The type is stored as an index into the pile_type array and shown here as its name.
			et_t.setText(getPilePositionTypeName(data.getType()));
			et_pile_no.setText(data.getPile_no());
			// The pile number cannot be changed while editing an existing position.
			et_pile_no.setFocusable(false);
			et_pile_no.setEnabled(false);
		} else {
			data = new PilePosition();
		}
	}

	private String getPilePositionTypeName(int type) {
		String[] names = getResources().getStringArray(R.array.pile_type);
		// An index past the end of the array shows an empty name, which the OK check then treats
		// as a missing type.
		if (type < names.length) {
			return names[type];
		}
		return "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;

		case R.id.okButton:
			String pile_no = et_pile_no.getText().toString();
			String x = et_x.getText().toString();
			String y = et_y.getText().toString();
			String z = et_z.getText().toString();
			String t = et_t.getText().toString();
			// All five fields must be non-empty. The values are not trimmed or otherwise checked
			// and are stored as typed.
			if (TextUtils.isEmpty(pile_no) || TextUtils.isEmpty(x)
					|| TextUtils.isEmpty(y) || TextUtils.isEmpty(z)
					|| TextUtils.isEmpty(t)) {
				toast(getString(R.string.content_null));
			} else {
				// The type is not set here because the menu dialog writes it to data when chosen;
				// otherwise it keeps the edited position's value.
				data.setX(x);
				data.setY(y);
				data.setZ(z);
				data.setPile_no(pile_no);
				new AddTask().execute();
			}
			break;
		case R.id.et_t:
			showMenuDialog();
			break;
		default:
			break;
		}
	}

	private String[] categorys;

	private void showMenuDialog() {
		// categorys is kept in a field so the click listener can map the chosen position back to
		// its name. The position itself becomes the stored type.
		categorys = getResources().getStringArray(R.array.pile_type);
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		for (String temp : categorys) {
			builder.addItem(temp);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				et_t.setText(categorys[which]);
				data.setType(which);
			}
		});

		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public static void jump(Activity activity, String projectId,
			PilePosition pilePosition) {
		Intent it = new Intent(activity, AddSinglePilePositionActivity.class);
		it.putExtra("data", pilePosition);
		it.putExtra("projectId", projectId);
		activity.startActivity(it);
	}

	private class AddTask extends AsyncTask<String, Integer, Response> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(getString(R.string.adding), false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
				try {
					// The service takes a list, so the one position is wrapped in a single-element
					// list.
					List<PilePosition> datas = new ArrayList<PilePosition>();
					datas.add(data);
					String result = HttpPositionService.leadTemporaryPosition(
							Config.getUserId(context),
							Config.getToken(context), projectId, datas);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Code 2 means success, and the new check record id under
						// result.checkRecordId becomes the descriptor passed to the audit screen.
						// Otherwise the descriptor carries the server's message, or a connection
						// or exception description.
						if (obj.getInt("code") == 2) {
							String id = obj.getJSONObject("result").getString(
									"checkRecordId");
							response.setDescriptor(id);
							response.setSuccess(true);
						} else {
							response.setDescriptor(obj
									.getString("result"));
						}
					} else {
						response.setDescriptor(getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(
							getApplicationContext(), e));
				}
			} else
				response.setDescriptor(getString(R.string.network_poor));
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			dismissProgressDialog();
			if (result.isSuccess()) {
				toast(getString(R.string.save_success_next_step));
				setResult(RESULT_OK);
				finish();
				// Opens the audit screen for the returned record id, with the flag passed as true.
				PilePositionAuditActivity.jump(
						AddSinglePilePositionActivity.this,
						result.getDescriptor(), true);
			} else
				toast(result.getDescriptor());
		}
	}

	private String projectId;

	/**
	 * A new dialog is created on each call. With cancelable false the user cannot dismiss it, so
	 * onPostExecute must close it.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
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
	 * Returns whether a dialog was open. Clearing the field makes repeat calls do nothing.
	 */
	private boolean dismissProgressDialog() {
		boolean dismissed = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			dismissed = true;
		}
		return dismissed;
	}

}
