/*
 * Shows a paged list of the contacts a project is shared with, and lets the user cancel any one
 * share. getData fetches one page on a worker thread into tempList and posts a message to
 * myHandler, which merges the page into list on the main thread. Scrolling to the footer and
 * pull-to-refresh both call getData, and isRequesting stops a second load from starting while one
 * runs. A 30-second timeout runnable reports failure unless a reply reaches the handler first.
 * Cancelling runs CancelShareTask, which calls the delete service in the background under a
 * progress dialog and removes the row if the server reports success.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.utils.LogUtils;
import com.garrivik.adapter.ProjectSharePersonAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpShareProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectSharePersonFragment extends BaseFragment implements
		View.OnClickListener,ProjectSharePersonAdapter.OnCancelShareListener{
	public static final String TAG = ProjectSharePersonFragment.class.getSimpleName();
	private Context context;
	private Controller controller;
	private Project project;
	/**
	 * Set from each successful page reply; scroll loading stops once start reaches this value.
	 */
	private int totalCount = 0; //总数据数量
	private final int ROW_COUNT = 10; //每次请求的条数
	/**
	 * start and end are the item indexes of the next page to fetch, and the page number sent is
	 * start/ROW_COUNT+1; for example, start 0 asks for page 1, and after success start becomes 10
	 * and end 19, so page 2 is next.
	 */
	private int start = 0; //开始条数
	private int end = ROW_COUNT - 1; //结束条数
	private Button rightButton, leftButton;
	private TextView title;
	private PullToRefreshListview listView;
	private View loadMoreView; // 加载更多 view
	private TextView foot_more; // 加载更多textview
	private TextView empty;
	private ProgressBar foot_progress; // 进度条
	private ProjectSharePersonAdapter adapter;
	/**
	 * True from getData until the handler finishes a message; the worker posts its result only
	 * while this is still true.
	 */
	private boolean isRequesting = false;
	/**
	 * Backing list of the adapter, changed only on the main thread; tempList is filled by the
	 * worker and emptied into list by message 1003.
	 */
	private List<Contact> list = new ArrayList<Contact>();;
	private List<Contact> tempList = new ArrayList<Contact>();;
	
	/**
	 * The project must be Serializable, and onCreate reads it back under the same "project" key.
	 */
	public static ProjectSharePersonFragment newInstance(Project project) {
		ProjectSharePersonFragment fragment = new ProjectSharePersonFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		project = (Project) getArguments().getSerializable("project");
		// The adapter wraps list itself, so rows added or removed show up after
		// notifyDataSetChanged.
		adapter = new ProjectSharePersonAdapter(getActivity(), list);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_project_share, container, false);
		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		// The footer only displays loading text and progress, so clicks on it are turned off.
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		rightButton = (Button) view.findViewById(R.id.rightButton);
		leftButton = (Button) view.findViewById(R.id.leftButton);
		title = (TextView) view.findViewById(R.id.title);
		empty = (TextView) view.findViewById(R.id.empty);
		title.setText(project.getName());
		empty.setText(context.getString(R.string.no_share));
		listView.setAdapter(adapter);
		setListener();
		// list lives on the fragment instance, so a view rebuilt for the same instance reuses the
		// loaded rows; message 1003 with an empty tempList then just redraws them.
		if(list.size() == 0){
			getData();
		} else {
			myHandler.obtainMessage(1003).sendToTarget();
		}
		return view;
	}

	private void setListener() {
		adapter.setOnCancelShareListener(this);
		leftButton.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwards the event so the pull-to-refresh list's own scroll handling still runs.
				listView.onScrollStateChanged(view, scrollState);
				if (isRequesting) { // 数据正在读取
					return;
				}
				// With totalCount 23, loading goes on at start 20 and stops once start is 30.
				if (totalCount <= start) { // 数据加载完毕，没有更多数据
					return;
				}

				boolean scrollEnd = false;
				try {
					// The footer is the last row, so it being the last visible position means the
					// user reached the end; any exception here counts as not at the end.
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
			public void onRefresh() {
				if(!isRequesting){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getActivity())) {
						// Refresh drops all rows and resets paging to the first page before
						// fetching; without a network the rows are kept and message 1000 is sent.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		

		listView.setItemsCanFocus(true);
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			// Posted before the worker starts; the handler removes it on every message it
			// dispatches.
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// Stays 1004 with the cannot-connect text when the service returns null or a
					// code other than 2.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100L);
						// The service takes a page number and size, derived from start and
						// ROW_COUNT.
						String result = HttpShareProjectService.lookFriendShare(Config.getUserId(context), Config.getToken(context), project.getId(), start/ROW_COUNT+1, ROW_COUNT, project.getPartId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								totalCount = obj.getJSONObject("result").getInt("totalCount");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
								// The worker writes tempList, totalCount, start and end off the
								// main thread before posting 1003.
								tempList.clear();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Contact data = new Contact();
									data.setName(resObj.getString("name"));
									data.setId(resObj.getString("id"));
									data.setImg(resObj.getString("imgurl"));
									tempList.add(data);
								}
								// Paging advances only on a parsed page, so a failed load retries
								// the same page.
								start = end + 1;
								end += ROW_COUNT;
								msg.what = 1003;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including a missing JSON key, becomes 1002 carrying the
						// exception for ExceptionManager.
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout already ended the request, this reply is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// Every dispatched message cancels the pending timeout.
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000: // 网络不行
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.no_connection));
				break;
			case 1003: // 更新成功
				list.addAll(tempList);
				tempList.clear();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(context.getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if(list.size() == 0){
					empty.setVisibility(View.VISIBLE);
				}else{
					empty.setVisibility(View.GONE);
				}
				break;
			case 1002: // 异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(ExceptionManager.getErrorDesc(context, (Exception) msg.obj));
				break;
			case 1001: // 网络连接不稳定
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// When the timeout fires, its runnable is dispatched with a callback, so no case
				// matches and isRequesting stays true; the 1001 message it sends then reaches here
				// with isRequesting still true and shows the toast.
				if (isRequesting) {
					toast(context.getString(R.string.connection_timeout));
				}
				break;	
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if(msg.obj != null) {
					toast((String)msg.obj);
				}
				break;
			}
			// Every handled message but a posted runnable ends the request, which re-enables scroll
			// loading and pull-to-refresh.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	
	/**
	 * Does not touch the UI itself; it only queues message 1001 so the handler ends the request.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {		
		case R.id.leftButton:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
	}
	
	@Override
	public void onCancelShare(int position) {
		new CancelShareTask(position).execute();
	}
	
	/**
	 * Holds the dialog shown by CancelShareTask; dismissProgressDialog returns false when none is
	 * showing.
	 */
	private ProgressDialog dialog = null;
	private void getDefaultProgressDialog(String msg, boolean cancelable){
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {}
		});
		dialog.show();
	}
	
	private boolean dismissProgressDialog(){
		boolean result = true;
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		} else {
			result = false;
		}
		return result;
	}
	
	private class CancelShareTask extends AsyncTask<Void,Integer,Response>{
		int position;
		public CancelShareTask(int position){
			this.position = position;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.canceling), false);
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if(NetworkUtils.isNetworkConnected(context)){
				try {
					// Reads list from the background thread by the position captured when the
					// cancel was requested.
					Contact contact = list.get(position);
					String result = HttpShareProjectService.delete(Config.getUserId(context), Config.getToken(context), Config.getUserId(context), contact.getId(), project.getId(), project.getPartId());
					if(result != null){
						JSONObject obj = new JSONObject(result);
						// Only code 2 is parsed as a result, and the share counts as cancelled
						// only when success is 1; the server message is shown in either case.
						if(obj.getInt("code") == 2){
							JSONObject resObj = obj.getJSONObject("result");
							response.setDescriptor(resObj.getString("message"));
							if(resObj.getInt("success") == 1){
								response.setSuccess(true);
							}
						} else {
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
				// With no network the request is skipped and success stays false.
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The result is acted on only if the fragment is still added and the dialog was
			// showing; otherwise the row stays.
			if(isAdded() && dismissProgressDialog()){
				toast(result.getDescriptor());
				if(result.isSuccess()){
					// Removes by the captured position, then redraws the list.
					list.remove(position);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
