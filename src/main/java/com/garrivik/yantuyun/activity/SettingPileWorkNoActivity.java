/*
 * Manages the pile numbers assigned to one project part: the user enters a start and an end number
 * to add a range, sees the numbers already assigned, and long-presses one to delete it. ids and
 * nos are parallel lists filled by LoadingTask; nos backs the list adapter and ids supplies the
 * server id when a row is deleted by position. AddTask and DeleteTask open a progress dialog and,
 * on success, start LoadingTask, which dismisses it, so one dialog spans both the change and the
 * reload. Every request carries the user id, token, project id and part id.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.bean.Project;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 设置桩机（分部）的施工桩号：按起止桩号分配给桩机，列出已分配的桩号，长按删除
 */
public class SettingPileWorkNoActivity extends BaseActivity implements View.OnClickListener {

	private Button backButton;
	private Button addButton;
	private TextView title;
	private TextView empty;
	private EditText startEdit;
	private EditText endEdit;
	private ListView listView;
	private Project project;
	/**
	 * Server ids, index-aligned with nos, so one list position picks both the shown number and the
	 * id to delete.
	 */
	private ArrayList<String> ids = new ArrayList<String>();
	/**
	 * Backing list of the adapter; it is cleared and refilled in place, never replaced, so the
	 * adapter keeps seeing the same list.
	 */
	private ArrayList<String> nos = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	/**
	 * The one progress dialog shown by an add or delete; null when none is up.
	 */
	private ProgressDialog dialog;

	/**
	 * The project travels as a Serializable extra, which onCreate casts back; without it onCreate
	 * fails at getPartName.
	 */
	public static void jump(Context context, Project project) {
		Intent intent = new Intent(context, SettingPileWorkNoActivity.class);
		intent.putExtra("project", project);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_pile_work_no);
		project = (Project) getIntent().getSerializableExtra("project");
		backButton = (Button) findViewById(R.id.backButton);
		addButton = (Button) findViewById(R.id.addButton);
		title = (TextView) findViewById(R.id.title);
		title.setText(project.getPartName());
		empty = (TextView) findViewById(R.id.empty);
		startEdit = (EditText) findViewById(R.id.startEdit);
		endEdit = (EditText) findViewById(R.id.endEdit);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nos);
		listView.setAdapter(adapter);
		backButton.setOnClickListener(this);
		addButton.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showMenuDialog(position);
				return true;
			}
		});
		// The first load runs with no progress dialog, so the dismissProgressDialog call in
		// LoadingTask finds dialog null and does nothing.
		new LoadingTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.addButton:
			// Both bounds are trimmed and must be non-empty; they are sent as typed, with no check
			// of their order or format here.
			String startNo = startEdit.getText().toString().trim();
			String endNo = endEdit.getText().toString().trim();
			if (TextUtils.isEmpty(startNo) || TextUtils.isEmpty(endNo)) {
				toast(R.string.piling_work_no_empty);
			} else if (!NetworkUtils.isNetworkConnected(context)) {
				toast(R.string.network_poor);
			} else {
				new AddTask().execute(startNo, endNo);
			}
			break;
		}
	}

	/**
	 * position indexes both nos (for the title) and ids (for the delete); the menu has one item,
	 * so only which == 0 acts.
	 */
	private void showMenuDialog(final int position) {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(nos.get(position));
		builder.addItem(getString(R.string.delete));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					new DeleteTask().execute(ids.get(position));
				}
			}
		});
		builder.show();
	}

	private void showProgressDialog(int msg) {
		// Indeterminate and not cancelable, so the user cannot close it while a request runs.
		dialog = ProgressDialog.show(context, null, getString(msg), true, false);
	}

	/**
	 * Clearing the field keeps a later call from dismissing the same dialog twice.
	 */
	private void dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * 读取已分配给桩机的桩号
	 */
	private class LoadingTask extends AsyncTask<Void, Void, Response> {
		/**
		 * Results are collected here off the main thread and copied into ids and nos only in
		 * onPostExecute, so the adapter's list is never changed from the worker.
		 */
		private ArrayList<String> idList = new ArrayList<String>();
		private ArrayList<String> noList = new ArrayList<String>();

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			try {
				// Asks for page 1 with up to 1000 numbers; numbers beyond that are not loaded.
				String result = HttpPileDriverService.getPositionNo(Config.getUserId(context), Config.getToken(context),
						project.getId(), project.getPartId(), "1", "1000");
				if (result != null) {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("code") == 2) {
						// On code 2 the numbers come from result.list; an entry without id or no
						// makes getString throw, and the whole load fails with the error
						// description.
						JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
						for (int i = 0; i < resArray.length(); i++) {
							JSONObject resObj = resArray.getJSONObject(i);
							idList.add(resObj.getString("id"));
							noList.add(resObj.getString("no"));
						}
						response.setSuccess(true);
					} else {
						// A failed load reads desc, while AddTask and DeleteTask read result for
						// their message.
						response.setDescriptor(obj.getString("desc"));
					}
				} else {
					response.setDescriptor(getString(R.string.cannot_connection_server));
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			// Ends the dialog an add or delete left open before the reload.
			dismissProgressDialog();
			if (result.isSuccess()) {
				ids.clear();
				ids.addAll(idList);
				nos.clear();
				nos.addAll(noList);
				adapter.notifyDataSetChanged();
				// The empty label shows only when the reloaded list has no numbers.
				empty.setVisibility(nos.size() == 0 ? View.VISIBLE : View.GONE);
			} else {
				toast(result.getDescriptor());
			}
		}
	}

	private class AddTask extends AsyncTask<String, Void, Response> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.saving);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			try {
				String result = HttpPileDriverService.addPileDriverPosition(Config.getUserId(context), Config.getToken(context),
						project.getId(), project.getPartId(), params[0], params[1]);
				if (result != null) {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("code") == 2) {
						response.setSuccess(true);
					} else {
						response.setDescriptor(obj.getString("result"));
					}
				} else {
					response.setDescriptor(getString(R.string.cannot_connection_server));
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			// On success the dialog stays up through the reload LoadingTask starts; only a failure
			// dismisses it here.
			if (result.isSuccess()) {
				// The fields are cleared only after the server accepts the range, so a failed add
				// keeps the input for another try.
				startEdit.setText("");
				endEdit.setText("");
				toast(R.string.save_success);
				new LoadingTask().execute();
			} else {
				dismissProgressDialog();
				toast(result.getDescriptor());
			}
		}
	}

	private class DeleteTask extends AsyncTask<String, Void, Response> {

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.deleting);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			try {
				String result = HttpPileDriverService.deletePositionNo(Config.getUserId(context), Config.getToken(context),
						project.getId(), project.getPartId(), params[0]);
				if (result != null) {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("code") == 2) {
						response.setSuccess(true);
					} else {
						response.setDescriptor(obj.getString("result"));
					}
				} else {
					response.setDescriptor(getString(R.string.cannot_connection_server));
				}
			} catch (Exception e) {
				e.printStackTrace();
				response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			// As with adding, the dialog is left for LoadingTask to dismiss after the refreshed
			// list arrives.
			if (result.isSuccess()) {
				toast(R.string.delete_success);
				new LoadingTask().execute();
			} else {
				dismissProgressDialog();
				toast(result.getDescriptor());
			}
		}
	}
}
