/*
 * Shows a project's legends in a pull-to-refresh list, loads them from the server, and lets the
 * user open, add, edit or delete a legend. The project arrives through the fragment arguments and
 * is passed on to every detail, add and edit screen and to every server call. Each load, refresh
 * or delete runs in a DownData task. That task clears the shared legendList before a load, fills
 * it from the JSON reply or removes the deleted entry, and then updates the adapter, the empty
 * view and any progress widgets. The isRequesting flag is set for the duration of a task so that
 * refresh and scroll handling skip work meanwhile.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.LegendListAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.LegendObject;
import com.garrivik.app.bean.Project;
import com.garrivik.service.http.HttpLegendService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OffsetMeasureLegendListFragment extends BaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener{

	public static final String TAG = OffsetMeasureLegendListFragment.class.getSimpleName();
	/**
	 * Action codes that tell DownData which work to do and how to finish in onPostExecute; the
	 * value 400 is also used there for the no-network case.
	 */
	private final static int FLASH_LISTVIEW = 200;
	private final static int LOAD_LISTVIEW = 201;
	private final static int DELETE_LEGEND = 202;
	
	private FragmentTransaction framanager;
	private AddLegendFragment addLegendFrament;

	/**
	 * True from DownData.onPreExecute until onPostExecute, so a refresh started during a request
	 * is ignored.
	 */
	boolean isRequesting;
	List<LegendObject> legendList = new ArrayList<LegendObject>();
	/**
	 * Paging counters checked by the scroll listener; while totalCount <= start (both start at 0)
	 * the footer is never switched to its loading state.
	 */
	private int totalCount = 0;
	private int start = 0;
	private LegendListAdapter adapter;
	private Bundle bundle = new Bundle();
	private TextView foot_more;
	private ProgressBar foot_progress;
	private PullToRefreshListview legendListView;
	private LinearLayout progress;
	private LinearLayout no_legend;
	private View loadMoreView;
	private ImageView callBack;
	private ImageView addLegendList;
	private ProgressDialog dialog;
	private DownData down;
	private Project project;

	
	/**
	 * Stores the project under the "project" key, which onCreate reads back, so creating the
	 * fragment with its constructor alone would leave getArguments() null there.
	 */
	public static OffsetMeasureLegendListFragment newInstance(Project project) {
		OffsetMeasureLegendListFragment fragment = new OffsetMeasureLegendListFragment();
	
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
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_legend, null); // 获取view object
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		adapter = new LegendListAdapter(getActivity(), legendList);
		SharedPreferences sp = getActivity().getSharedPreferences("Flash", Context.MODE_PRIVATE);
		inview(view);		//widget 初始化
		setlistener();

		// The first load is skipped only when the stored flag is exactly "false". Because the
		// string written below is not "false", the next onCreateView loads again unless the value
		// is changed in between.
		if (!sp.getString("isFlash", "").equals("false")) {
			down = new DownData(LOAD_LISTVIEW);
			down.execute("加载图例");
		} else {
			progress.setVisibility(View.GONE);
		}
		SharedPreferences.Editor ed = sp.edit();
		ed.putString("isFlash", "ture");
		ed.commit();

		view.setOnTouchListener(this); // 触屏 listener
		return view;
	}
	
	
	/**
	 * Must run after loadMoreView is inflated, because it reads the footer's text and progress
	 * views from it.
	 */
	private void inview(View v) {
		legendListView = (PullToRefreshListview) v.findViewById(R.id.legendlistview);
		legendListView.setAdapter(adapter);
		progress = (LinearLayout) v.findViewById(R.id.progres);
		no_legend = (LinearLayout) v.findViewById(R.id.no_legend);
		no_legend.setVisibility(View.GONE);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById( R.id.listview_foot_progress);
		callBack = (ImageView) v.findViewById(R.id.callback);
		addLegendList = (ImageView) v.findViewById(R.id.addlegendlist);
		
		legendListView.setOnItemClickListener(this);
		callBack.setOnClickListener(this);
		addLegendList.setOnClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		FragmentTransaction fragmentTrans = getFragmentManager().beginTransaction();
		// Subtracts one because the long-click handler treats the first row as a non-legend row,
		// so adapter position 1 maps to legendList index 0.
		fragmentTrans.replace(R.id.container, LegendDetailsFragment.newInstance(project, legendList.get(position - 1)))
					.addToBackStack(null).commit();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callback:		//返回
			getActivity().getSupportFragmentManager().popBackStack();
			break;
			
		case R.id.addlegendlist:
			FragmentTransaction fragmentTrans = getFragmentManager().beginTransaction();
			fragmentTrans.replace(R.id.container, AddLegendFragment.newInstance(project, null, false))
						.addToBackStack(null).commit();
			break;
		}
		
	}
	
	private void setlistener() {

		// Both callbacks forward to the list itself first so its own pull-to-refresh scroll
		// tracking keeps working.
		legendListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				legendListView.onScrollStateChanged(view, scrollState);
				if (isRequesting || totalCount <= start)
					return;
				boolean isEnd = false;
				try {
					// When the footer is the last visible row, the footer text and spinner switch
					// to the loading state; an exception from the position lookup counts as not at
					// the end.
					if ((view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())) {
						isEnd = true;
					} 
				} catch (Exception e) {
					e.printStackTrace();
					isEnd = false;
				}
				if (isEnd) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
				} 
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				legendListView
					.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

			}
		});

		legendListView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {

				if (isRequesting)
					return;

				// Resets the footer before reloading so no stale loading text remains.
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");

				// Without a connection nothing is cleared or requested.
				if (NetworkUtils.isNetworkConnected(getActivity())) {
					start = 0;

					legendList.clear();
					adapter.notifyDataSetChanged();
					down = new DownData(FLASH_LISTVIEW);
					down.execute("刷新ListView");
				}
			}
		});

		legendListView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int arg2, long id) {
						// Position 0 and rows past the data are ignored. Returning true in every
						// case consumes the long press, so no item click follows it. For example,
						// a long press on row 3 gives index 2.
						final int position = arg2 - 1;
						if (position < 0
								|| position >= legendList.size()) {
							return true;
						}

						showMenuDialog(position);
						Log.e("item", String.valueOf(arg2));
						return true;
					}

				});

		legendListView.setItemsCanFocus(true);
	}
	
	/**
	 * Menu item 0 opens the edit screen for the chosen legend with the edit flag set to true; any
	 * other item starts a delete task for the same index.
	 */
	private void showMenuDialog(final int position) {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.updata_legend));
		builder.addItem(getString(R.string.delete_legend));

		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					FragmentTransaction fragmentTrans = getFragmentManager().beginTransaction();
					fragmentTrans.replace(R.id.container, AddLegendFragment.newInstance(project, legendList.get(position), true))
							.addToBackStack(null).commit();
				} else {
					down = new DownData(DELETE_LEGEND, position);
					down.execute("删除图例");
				}
			}
		});

		builder.show();
	}
	
	/**
	 * Starts the same task type as a pull-down refresh, so its result also ends with
	 * onRefreshComplete.
	 */
	private void getData() {
		down = new DownData(FLASH_LISTVIEW);
		down.execute("刷新ListView");
	}

	// 等待框
	private void getDefaultProgressDialog(String msg) {
		// Kept in the dialog field so onPostExecute can dismiss it; it cannot be cancelled by the
		// user.
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Runs one load, refresh or delete. ACTION selects the branch and is also the code returned to
	 * onPostExecute, and POSITION is the legendList index to delete. Results from the background
	 * thread go into loaded and deleted and are only applied to legendList on the UI thread.
	 */
	class DownData extends AsyncTask<String, Integer, Integer> {
		int ACTION;
		int POSITION;
		// 后台线程的结果, onPostExecute 中写入列表
		List<LegendObject> loaded = new ArrayList<LegendObject>();
		boolean deleted;

		public DownData(int ACTION) {
			this.ACTION = ACTION;
		}
		
		public DownData(int ACTION, int POSITION) {
			this.ACTION = ACTION;
			this.POSITION = POSITION;
		}

		@Override
		protected void onPreExecute() {
			isRequesting = true;
			if (ACTION == DELETE_LEGEND) {
				getDefaultProgressDialog(getString(R.string.removing));
			}else {
				// For loads and refreshes the list is emptied before the request, so it shows only
				// what this request returns.
				legendList.clear();
				adapter.notifyDataSetChanged();
			}
			super.onPreExecute();
		}

		@SuppressWarnings({ "static-access"})
		@Override
		protected Integer doInBackground(String... params) {

			HttpLegendService legendService = new HttpLegendService();
			if (ACTION == DELETE_LEGEND) {
				Log.e("异步加载事件", "删除事件");
				try {
					// The delete reads the id at POSITION. deleted becomes true only when
					// deleteLegend returns without throwing, so a failure leaves the list as it
					// was.
					legendService.deleteLegend(project.getId(), legendList.get(POSITION).getId());
					deleted = true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else {
				try {
					Log.e("异步加载事件", "刷新/加载事件");
					if (NetworkUtils.isNetworkConnected(getActivity()
							.getApplicationContext())) {
						String result = legendService.loadLegend(project.getId());
						if (result != null) {
							JSONArray resultArray = new JSONObject(result)
									.optJSONArray("result");
							// Each array element becomes one LegendObject; optString yields an
							// empty string for a missing field. If parsing throws part way, the
							// items already added to loaded are still shown.
							for (int i = 0; i < resultArray.length(); i++) {
								LegendObject legendobject = new LegendObject();
								JSONObject obj = resultArray.optJSONObject(i);
								legendobject.setCreateTime(obj.optString("createTime"));
								legendobject.setId(obj.optString("id"));
								legendobject.setImageUrl(obj.optString("imageUrl"));
								legendobject.setLegendName(obj.optString("name"));
								legendobject.setProjectId(obj.optString("projectId"));
								legendobject.setScale(obj.optString("scale"));
								loaded.add(legendobject);
							}
						}
						Log.e("result",result);
					} else {
						// Marks the no-network case so onPostExecute hides the progress bar and
						// shows a no-connection toast.
						ACTION = 400;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return ACTION;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			isRequesting = false;
			// The deleted entry is removed before loaded is appended, so POSITION still points at
			// the entry sent to the server.
			if (deleted) {
				legendList.remove(POSITION);
			}
			legendList.addAll(loaded);
			// The empty-state view is shown whenever the list ends up with no entries, including
			// after a failed load.
			if (legendList.size() < 1) {
				no_legend.setVisibility(View.VISIBLE);
			}else {
				no_legend.setVisibility(View.GONE);
			}
			switch (ACTION) {
			
			case FLASH_LISTVIEW:	//刷新-下拉
				adapter.notifyDataSetChanged();
				// Ends the pull-to-refresh header and labels it with the current local time.
				legendListView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				
				break;
			case LOAD_LISTVIEW:		//加载
				progress.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				break;
			case DELETE_LEGEND:		//删除图例事件
				adapter.notifyDataSetChanged();
				if (deleted) {
					toast(R.string.delete_success);
				} else {
					toast(R.string.delete_failure);
				}
				break;
			case 400:
				progress.setVisibility(View.GONE);
				toast(R.string.no_connection);
				break;

			default:
				break;

			}
			// Only a delete creates this dialog; it is dismissed and cleared for every action.
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// Resets the stored action so the finished task no longer carries an action code.
			ACTION = 0;
		}
	}
}
