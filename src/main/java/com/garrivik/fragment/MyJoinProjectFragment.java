/*
 * Shows the projects the current user has joined as a pull-to-refresh list, fetched from the
 * server in pages of ten on a background thread and handed back to the main thread through
 * myHandler. getData tags each request with a sequence number and arms a 30-second timeout, and
 * the handler drops stale results, appends loaded rows, updates the footer and empty view, and
 * ends the request. Scrolling to the footer loads the next page, and pulling to refresh clears the
 * list and restarts from page one. A long press offers leaving a project, which CancelShareTask
 * performs before removing the row on success.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.utils.LogUtils;
import com.garrivik.adapter.ProjectAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpRoleService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJoinProjectFragment extends BaseFragment implements View.OnClickListener {
	public static final String TAG = MyJoinProjectFragment.class.getSimpleName();

	// Handler message codes
	private static final int MSG_NO_NETWORK = 1000;
	private static final int MSG_TIMEOUT = 1001;
	private static final int MSG_EXCEPTION = 1002;
	private static final int MSG_LOADED = 1003;
	private static final int MSG_FAILED = 1004;

	// Server response code for success
	private static final int CODE_SUCCESS = 2;

	private Context context;
	private PullToRefreshListview listView;
	private Button rightButton, leftButton;
	private TextView foot_more, title;
	/**
	 * Shown when a load leaves the list empty, hidden otherwise and at the start of a refresh.
	 */
	private LinearLayout layout01;
	private ProjectAdapter adapter;
	private ProgressBar foot_progress;
	private Controller controller;
	private View loadMoreView;

	private String userId;
	/**
	 * Total row count reported by the server, written on the worker thread; paging stops once
	 * start reaches it.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * Index range of the next page to fetch; start/ROW_COUNT+1 is the page number, so start 10
	 * asks for page 2.
	 */
	private int start = 0, end = ROW_COUNT - 1;
	/**
	 * Set by getData and cleared by the handler after the message that ends a request, so scroll
	 * and refresh cannot start a second request while one is running.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;
	/**
	 * Incremented per request; worker results carry it in arg1 so the handler can tell an old
	 * request's reply from the current one.
	 */
	private int requestSeq = 0;
	/**
	 * Backing list shared with the adapter; it is changed on the main thread, by the handler, the
	 * refresh listener and CancelShareTask.onPostExecute.
	 */
	private List<Project> list = new ArrayList<Project>();
	/**
	 * Staging list that is filled and emptied within a single MSG_LOADED.
	 */
	private List<Project> tempList = new ArrayList<Project>();

	/**
	 * Bit flags from the "mode" argument; only the MODE_CAN_SELECT bit is read.
	 */
	private int mode = 0;
	public static final int MODE_CAN_SELECT = 1;

	public static MyJoinProjectFragment newInstance() {
		MyJoinProjectFragment f = new MyJoinProjectFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();
		controller = Controller.getController(context);
		Bundle args = getArguments();
		if (args != null) {
			mode = getArguments().getInt("mode", 0);
		}
		userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");

		// The adapter's third argument is true when the MODE_CAN_SELECT bit is set, e.g. mode 1
		// gives true, mode 0 gives false.
		adapter = new ProjectAdapter(context, list, (mode & MODE_CAN_SELECT) > 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_my_join_project, container, false);
		listView = (PullToRefreshListview) root.findViewById(R.id.listView);
		// Footer is disabled so taps on it do nothing; the scroll listener uses its position to
		// detect the end of the list.
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		rightButton = (Button) root.findViewById(R.id.rightButton);
		leftButton = (Button) root.findViewById(R.id.leftButton);
		title = (TextView) root.findViewById(R.id.title);
		layout01 = (LinearLayout)root.findViewById(R.id.layout01);
		title.setText(context.getString(R.string.my_join));
		listView.setAdapter(adapter);
		setListener();
		// When rows survive from an earlier view, an MSG_LOADED with no payload and arg1 0 redraws
		// them without fetching or advancing the page range.
		if (list.size() == 0) {
			getData();
		} else {
			myHandler.obtainMessage(MSG_LOADED).sendToTarget();
		}
		
		root.setOnTouchListener(this);
		return root;
	}

	private void setListener() {
		leftButton.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// The list view's positions run one ahead of list indexes; anything outside
				// 0..size-1, such as the footer at position size+1, is ignored.
				final int position = arg2 - 1;
				if (position >= 0 && position < list.size()) {
					//退出项目
					showMenuDialog(position);
				}
				return true;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				int position = arg2 - 1;
				if (position >= 0 && position < list.size()) {
					Project project = list.get(position);
					// Type 0 and 2 open their own screens; type 1 is split by subType against
					// MappingType ordinals, with unmatched subtypes going to the monitor detail;
					// any other type does nothing.
					if (project.getType() == 0) {
						jump(R.id.container, ProjectFragment.newInstance(project));
					} else if(project.getType() == 2) {
						jump(R.id.container, CheckProjectDetailFragment.newInstance(project));
					} else if(project.getType() == 1){
						if (project.getSubType() == Project.MappingType.OffsetMeasure.ordinal()) {
							jump(R.id.container, ProjectOffsetMeasureFragment.newInstance(project));
						} else if(project.getSubType() == Project.MappingType.MeasurePoint.ordinal()) {
							jump(R.id.container, ProjectMeasurePointFragment.newInstance(project));
						} else if(project.getSubType() == Project.MappingType.CutFill.ordinal()) {
							jump(R.id.container, CutFillFragment.newInstance(project));
						} else if(project.getSubType() == Project.MappingType.TopographicMap.ordinal()) {
							jump(R.id.container, TopographicFragment.newInstance(project));
						} else if(project.getSubType() == Project.MappingType.AreaCalculate.ordinal()) {
							jump(R.id.container, AreaCountFragment.newInstance(project));
						} else {
							jump(R.id.container, MonitorProjectDetailFragment.newInstance(project));	
						}
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the list view's own pull-state tracking still sees scroll events.
				listView.onScrollStateChanged(view, scrollState);
				if (isRequesting) {
					return;
				}
				// Stops paging once every row is loaded, e.g. with 23 rows start reaches 30 after
				// the third page and no more requests are made.
				if (totalCount <= start) {
					return;
				}

				boolean scrollEnd = false;
				try {
					// The end is reached when the footer is the last visible row; an exception
					// here counts as not at the end.
					if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
						scrollEnd = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					scrollEnd = false;
				}
				if (scrollEnd) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {

				// A refresh during a running request is ignored.
				if (isRequesting) {
					return;
				}
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				// With a network, the list and page range are reset to the first page before
				// fetching; without one, the existing rows stay and only the no-network state is
				// shown.
				if (NetworkUtils.isNetworkConnected(getActivity())) {
					layout01.setVisibility(View.GONE);
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = ROW_COUNT - 1;
					getData();
				} else {
					myHandler.sendEmptyMessage(MSG_NO_NETWORK);
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	private void getData() {
		isRequesting = true;
		// Captured as final so the worker can tag its result with this request's number.
		final int seq = ++requestSeq;
		// The timeout is cancelled by the first reply the handler accepts; if it fires first, the
		// request ends and the worker's late reply is dropped.
		myHandler.postDelayed(timeout, 30 * 1000);

		new Thread() {
			public void run() {
				super.run();
				// Starts as a failure with the server-unreachable text, which stays when the body
				// is null or the code is not CODE_SUCCESS.
				Message msg = new Message();
				msg.what = MSG_FAILED;
				msg.arg1 = seq;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					Thread.sleep(100);
					// start is read on this thread, so the page requested is the one current when
					// the thread runs.
					String jsonStr = HttpRoleService.getRefrenceProject(context, Config.getUserId(context), start/ROW_COUNT + 1, ROW_COUNT);
					if (jsonStr != null) {
						JSONObject obj = new JSONObject(jsonStr);
						if(obj.getInt("code") == CODE_SUCCESS)
						{
							totalCount = obj.getJSONObject("result").getInt("count");
							JSONArray array = obj.getJSONObject("result").getJSONArray("list");
							// Rows are staged in a local list on this thread and only moved into
							// list by the handler on the main thread, so the adapter's list is only
							// changed there.
							List<Project> rows = new ArrayList<Project>();
							for(int i = 0; i < array.length(); i++){
								JSONObject resObj = array.getJSONObject(i);
								Project data = new Project();						
								data.setType(resObj.getInt("typeId"));
								data.setName(resObj.getString("projectName"));
								data.setId(resObj.getString("projectId"));
								data.setRole(resObj.getInt("role"));
								data.setExtra(JsonUtils.getJSONString(resObj, "extra"));
								// Missing precisionctl and subType fall back to 0.05 and 0; a
								// missing required field throws and becomes MSG_EXCEPTION.
								data.setAccuracy(JsonUtils.getJSONDouble(resObj, "precisionctl", 0.05));
								data.setSubType(JsonUtils.getJSONInt(resObj, "subType", 0));
								rows.add(data);
							}
							msg.obj = rows;
							msg.what = MSG_LOADED;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = MSG_EXCEPTION;
				}
				// Nothing is sent once the request has already ended, such as after a timeout.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// For the posted timeout Runnable this runs it, which queues MSG_TIMEOUT; that
			// Runnable's own message then passes through the code below without matching any case.
			super.dispatchMessage(msg);
			// A result from a request that already timed out or was replaced is ignored.
			if (msg.arg1 != 0 && (!isRequesting || msg.arg1 != requestSeq)) {
				return;
			}
			// Any accepted message cancels the pending timeout.
			removeCallbacks(timeout);
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case MSG_LOADED:
				if (msg.obj != null) {
					// A page advances the range by ROW_COUNT, e.g. 0..9 becomes 10..19; the
					// payload-less redraw leaves it unchanged.
					tempList.addAll((List<Project>) msg.obj);
					start = end+1;
					end += ROW_COUNT;
				}
				list.addAll(tempList);
				tempList.clear();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if(list.size() == 0)
				{
					layout01.setVisibility(View.VISIBLE);
				}
				else
				{
					layout01.setVisibility(View.GONE);
				}
				break;
			case MSG_NO_NETWORK:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.no_connection));
				break;
			case MSG_TIMEOUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The toast appears only while a request is still marked running.
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case MSG_EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The exception is turned into user-facing text by ExceptionManager.
				toast(ExceptionManager.getErrorDesc(context, (Exception) msg.obj));
				break;
			case MSG_FAILED:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					toast(msg.obj + "");
				}
				break;
			}
			// Messages that carry a callback, i.e. the posted timeout Runnable, do not end the
			// request; the MSG_TIMEOUT it sends does.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * Posted by getData with a 30-second delay and removed by the handler when a reply is accepted
	 * first.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = MSG_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			// The back button pops this fragment off the back stack.
			getActivity().getSupportFragmentManager().popBackStack();
			break;

		default:
			break;
		}
	}

	private void showMenuDialog(final int position) {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.exit_project));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The menu has a single item, so index 0 is leaving the project.
				if (which == 0) {
					new CancelShareTask(position).execute();
				}
			}
		});
		builder.show();
	}

	private ProgressDialog dialog = null;

	/**
	 * Stores the dialog in the field so dismissProgressDialog and CancelShareTask can find it; it
	 * is not cancelable when isCanCanceled is false.
	 */
	private void getDefaultProgressDialog(String message, boolean isCanCanceled) {
		dialog = new ProgressDialog(context);

		dialog.setMessage(message);
		dialog.setCancelable(isCanCanceled);
		dialog.setCanceledOnTouchOutside(false);

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/**
	 * Returns whether a dialog was showing, which onPostExecute uses to decide whether to apply
	 * the result.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Leaves the project at the list position captured at long-press, showing a non-cancelable
	 * progress dialog meanwhile.
	 */
	private class CancelShareTask extends AsyncTask<Void, Integer, Response> {
		int position;

		public CancelShareTask(int position) {
			this.position = position;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.exit_projecting), false);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					// The project is looked up by position on the background thread; an
					// out-of-range index is caught and reported as an error.
					Project project = list.get(position);
					String jsonStr = HttpRoleService.delete(Config.getUserId(context), project.getId(), Config.getUserId(context));
					if (jsonStr != null) {
						JSONObject obj = new JSONObject(jsonStr);
						if(obj.getInt("code") == CODE_SUCCESS)
						{
							response.setDescriptor(obj.getString("result"));
							response.setSuccess(true);						
						}
						else
						{
							response.setDescriptor(obj.getString("desc"));						
						}
					} else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.e(TAG, e.toString());
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			} else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}

			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The result is applied only when the fragment is attached and the progress dialog was
			// still open.
			if (isAdded() && dismissProgressDialog()) {
				if (result.isSuccess()) {
					toast(context.getString(R.string.exit_success));
					// The row is removed by the same captured position and the adapter redrawn.
					list.remove(position);
					adapter.notifyDataSetChanged();
				} else {
					toast(result.getDescriptor());
				}
			}
		}
	}
}
