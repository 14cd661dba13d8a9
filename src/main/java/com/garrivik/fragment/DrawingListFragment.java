/*
 * Lists a project's drawings in a pull-to-refresh list and runs loading and deleting through
 * DrawingTask. DrawingTask is an AsyncTask that does the network call and JSON parsing in the
 * background and changes the shared list only on the main thread. The list field outlives the
 * view, so coming back from another screen can reuse it, and a flag in the "Flash" preferences
 * decides whether to reload. A long press opens a menu for details, edit or delete of one drawing,
 * and the add button opens the add screen.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrivik.adapter.DrawingListAdapter;
import com.garrivik.app.bean.Project;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.DrawingObject;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpDrawingService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图纸列表: a tap opens the drawing for site location, a long press offers details, edit and
 * delete. The add, edit and details screens store "isFlashDrawing" = "false" when left without
 * saving; then the list is not loaded again.
 */
public class DrawingListFragment extends BaseFragment implements View.OnClickListener {
	private static final int LOAD = 1;
	private static final int DELETE = 2;
	private Project project;
	/**
	 * The adapter wraps this same list object, so changes show once notifyDataSetChanged is
	 * called.
	 */
	private List<DrawingObject> list = new ArrayList<DrawingObject>();
	private DrawingListAdapter adapter;
	private PullToRefreshListview listView;
	private LinearLayout progress, noDrawing;
	private ImageView callBack, addDrawing;
	/**
	 * Shared with DrawingTask: only a delete creates it, and onPostExecute dismisses and clears
	 * it.
	 */
	private ProgressDialog dialog;

	/**
	 * The project travels in the arguments under "project" and onCreate reads it back, so
	 * instances must come from here.
	 */
	public static Fragment newInstace(Project project) {
		DrawingListFragment fragment = new DrawingListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		project = (Project) getArguments().getSerializable("project");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_drawing_list, container, false);
		adapter = new DrawingListAdapter(getActivity(), list);
		listView = (PullToRefreshListview) view.findViewById(R.id.listview);
		progress = (LinearLayout) view.findViewById(R.id.progres);
		noDrawing = (LinearLayout) view.findViewById(R.id.no_drawing);
		callBack = (ImageView) view.findViewById(R.id.callback);
		addDrawing = (ImageView) view.findViewById(R.id.add_drawing);
		listView.setAdapter(adapter);
		callBack.setOnClickListener(this);
		addDrawing.setOnClickListener(this);
		setListener();
		SharedPreferences sp = getActivity().getSharedPreferences("Flash", Context.MODE_PRIVATE);
		// Reloads when there is nothing to show or the flag is anything but "false". For example,
		// returning from the edit screen without saving finds "false" and a filled list, so only
		// the spinner is hidden.
		if (list.size() == 0 || !sp.getString("isFlashDrawing", "").equals("false")) {
			new DrawingTask(LOAD, 0).execute();
		} else {
			progress.setVisibility(View.GONE);
		}
		// Reset to "true" every time, so the next return reloads unless another screen writes
		// "false" again.
		sp.edit().putString("isFlashDrawing", "true").commit();
		view.setOnTouchListener(this);
		return view;
	}

	private void setListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position 0 is the pull-to-refresh header
				int index = position - 1;
				if (index >= 0 && index < list.size()) {
					Controller.getController(getActivity()).goSiteLocationActivity(getActivity(), list.get(index));
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Uses the same header offset as the tap listener; returning true keeps the long
				// press from also counting as a tap.
				int index = position - 1;
				if (index >= 0 && index < list.size()) {
					showMenuDialog(index);
				}
				return true;
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull always reloads from the server, whatever the flag says.
				new DrawingTask(LOAD, 0).execute();
			}
		});
	}

	private void showMenuDialog(final int index) {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.drawing_details));
		builder.addItem(getString(R.string.update_drawing));
		builder.addItem(getString(R.string.delete));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Items are 0 details, 1 edit and 2 delete, in the order added above; any other
				// index falls through to delete.
				if (which == 0) {
					jump(R.id.container, DrawingDetailsFragment.newInstance(list.get(index)));
				} else if (which == 1) {
					// Edit reuses AddDrawingFragment with the drawing and true, while the add
					// button passes null and false.
					jump(R.id.container, AddDrawingFragment.newInstance(project, list.get(index), true));
				} else {
					new DrawingTask(DELETE, index).execute();
				}
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callback:
			onBackPressed();
			break;
		case R.id.add_drawing:
			jump(R.id.container, AddDrawingFragment.newInstance(project, null, false));
			break;
		}
	}

	/**
	 * LOAD replaces the list with the project's drawings; DELETE removes the drawing at position.
	 * The result is the message to show, null when there is none.
	 */
	class DrawingTask extends AsyncTask<Void, Void, String> {
		int action;
		int position;
		/**
		 * Parsed drawings are collected here off the main thread and copied into list only in
		 * onPostExecute.
		 */
		List<DrawingObject> temp = new ArrayList<DrawingObject>();

		DrawingTask(int action, int position) {
			this.action = action;
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			if (action == DELETE) {
				dialog = new ProgressDialog(getActivity());
				dialog.setMessage(getString(R.string.deleting));
				dialog.setCancelable(false);
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			if (!NetworkUtils.isNetworkConnected(context)) {
				return getString(R.string.no_connection);
			}
			try {
				// DELETE reads list.get(position) on the background thread, using the index
				// captured when the menu opened.
				String result = action == DELETE ? HttpDrawingService.deleteDrawing(list.get(position).getId())
						: HttpDrawingService.loadDrawing(project.getId());
				if (result == null) {
					return getString(R.string.cannot_connection_server);
				}
				JSONObject obj = new JSONObject(result);
				// Code 2 marks success; any other code returns the server's desc field as the
				// message.
				if (obj.getInt("code") != 2) {
					return obj.optString("desc");
				}
				if (action == DELETE) {
					return getString(R.string.delete_success);
				}
				JSONArray array = obj.getJSONArray("result");
				for (int i = 0; i < array.length(); i++) {
					JSONObject o = array.getJSONObject(i);
					DrawingObject data = new DrawingObject();
					data.setId(o.optString("id"));
					data.setName(o.optString("name"));
					data.setImageUrl(o.optString("imageUrl"));
					data.setType(o.optString("type"));
					data.setProjectId(o.optString("projectId"));
					temp.add(data);
				}
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception, such as malformed JSON, reports the same message as no reply from
				// the server.
				return getString(R.string.cannot_connection_server);
			}
		}

		@Override
		protected void onPostExecute(String message) {
			// If the fragment was detached in the meantime, its views and strings can't be used,
			// so the result is dropped.
			if (!isAdded()) {
				return;
			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// A failed load keeps the previous list and only shows the message.
			if (action == LOAD && message == null) {
				list.clear();
				list.addAll(temp);
			} else if (action == DELETE && getString(R.string.delete_success).equals(message)) {
				// A successful delete is recognised by comparing the message with the
				// delete_success text, so both places must use the same string.
				list.remove(position);
			}
			adapter.notifyDataSetChanged();
			progress.setVisibility(View.GONE);
			noDrawing.setVisibility(list.size() == 0 ? View.VISIBLE : View.GONE);
			// The refresh header shows the time of this update.
			listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
			// A successful load shows no toast, while a successful delete shows its success text.
			if (message != null) {
				toast(message);
			}
		}
	}
}
