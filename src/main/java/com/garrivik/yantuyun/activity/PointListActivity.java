/*
 * Lists a project's stake-out points, loading them from the server when opened; users whose role
 * is not 7 can delete one with a long press. points holds the data and rows holds the shown text;
 * showData() rebuilds rows from points after every change. LoadingTask replaces points with the
 * server list. DeleteTask removes one point on the server and then the matching local entry.
 * Leaving by the back button or the Back key returns the current list as the result, so the caller
 * sees deletions.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.garrivik.app.bean.Project;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.PilePosition;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 项目的地桩（放样点）列表，长按删除；返回时把当前列表交回调用的界面（"list"）
 */
public class PointListActivity extends BaseActivity implements View.OnClickListener {

	private Button backButton;
	private TextView title;
	private TextView empty;
	private ListView listView;
	private Project project;
	/**
	 * The source of truth: after showData(), row i in the list view always describes
	 * points.get(i).
	 */
	private ArrayList<PilePosition> points = new ArrayList<PilePosition>();
	/**
	 * The adapter's backing list. It is changed in place and never replaced, so the adapter keeps
	 * seeing it.
	 */
	private ArrayList<String> rows = new ArrayList<String>();
	private ArrayAdapter<String> adapter;
	private ProgressDialog dialog;

	/**
	 * Starts this screen for a result that goes to the given fragment under REQUEST_POINT_LIST.
	 */
	public static void jump(Fragment fragment, Project project) {
		Intent intent = new Intent(fragment.getActivity(), PointListActivity.class);
		intent.putExtra("project", project);
		fragment.startActivityForResult(intent, Controller.REQUEST_POINT_LIST);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_point_list);
		project = (Project) getIntent().getSerializableExtra("project");
		backButton = (Button) findViewById(R.id.backButton);
		title = (TextView) findViewById(R.id.title);
		title.setText(R.string.point_list);
		empty = (TextView) findViewById(R.id.empty);
		listView = (ListView) findViewById(R.id.listView);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows);
		listView.setAdapter(adapter);
		backButton.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// 查看权限（角色 7）不能删除
				if (project.getRole() != 7) {
					// position matches an entry of points because rows is built from points in the
					// same order.
					showMenuDialog(points.get(position).getPile_no());
				}
				// Returning true consumes the long press, even for role 7 where nothing happens.
				return true;
			}
		});
		new LoadingTask().execute();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.backButton) {
			back();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down is handled, so holding Back does not call back() repeatedly.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		Intent intent = new Intent();
		// Always RESULT_OK, with the list as it stands after any deletions, even when it is empty.
		intent.putExtra("list", points);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void showData() {
		rows.clear();
		for (PilePosition temp : points) {
			// Example row: pile "P1" at x 10, y 20, z 3 gives "P1  X:10  Y:20  Z:3".
			rows.add(temp.getPile_no() + "  X:" + temp.getX() + "  Y:" + temp.getY() + "  Z:" + temp.getZ());
		}
		adapter.notifyDataSetChanged();
		// The empty label shows only when there are no points.
		empty.setVisibility(points.size() == 0 ? View.VISIBLE : View.GONE);
	}

	private void showMenuDialog(final String no) {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(no);
		builder.addItem(getString(R.string.delete));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The dialog has a single item, so index 0 is Delete.
				if (which == 0) {
					new DeleteTask().execute(no);
				}
			}
		});
		builder.show();
	}

	private class LoadingTask extends AsyncTask<Void, Void, Response> {
		/**
		 * Filled on the worker thread and copied into points only in onPostExecute, so the shown
		 * data changes only on the main thread.
		 */
		private ArrayList<PilePosition> list = new ArrayList<PilePosition>();

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpPositionService.listStation(Config.getUserId(context), Config.getToken(context), project.getId());
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								PilePosition data = new PilePosition();
								data.setPile_no(resObj.getString("no"));
								data.setX(resObj.getString("x"));
								data.setY(resObj.getString("y"));
								data.setZ(resObj.getString("z"));
								list.add(data);
							}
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
			if (result.isSuccess()) {
				// Only a successful load replaces points; a failed one leaves the previous list
				// untouched.
				points.clear();
				points.addAll(list);
				showData();
			} else {
				toast(result.getDescriptor());
			}
		}
	}

	private class DeleteTask extends AsyncTask<String, Void, Response> {

		@Override
		protected void onPreExecute() {
			dialog = ProgressDialog.show(context, null, getString(R.string.deleting), true, false);
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			try {
				String result = HttpPositionService.deleteStation(Config.getUserId(context), Config.getToken(context), project.getId(), params[0]);
				if (result != null) {
					JSONObject obj = new JSONObject(result);
					if (obj.getInt("code") == 2) {
						// The pile number is carried back so onPostExecute can find the entry to
						// remove.
						response.put("no", params[0]);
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
			dialog.dismiss();
			if (result.isSuccess()) {
				// Removes only the first point with that number and then stops.
				for (int i = 0; i < points.size(); i++) {
					if (points.get(i).getPile_no().equals(result.get("no"))) {
						points.remove(i);
						break;
					}
				}
				showData();
				toast(R.string.delete_success);
			} else {
				toast(result.getDescriptor());
			}
		}
	}
}
