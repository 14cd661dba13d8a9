/*
 * Shows a paged, pull-to-refresh list of the work stations in one project, and lets users whose
 * project role is 1 or lower add a picked station or withdraw one by long press. Each network call
 * runs on its own thread, sleeps one second, parses the JSON reply and reports back to myHandler
 * as a message code. myHandler cancels the pending 30-second timeout, dismisses any progress
 * dialog, and then updates the footer, the empty-state layout and the toasts. The paging fields
 * start, end and totalCount are shared by getData, the scroll listener and the handler; loading
 * more stops once totalCount <= start.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.ProjectWorkStationAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.WorkStation;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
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

/**
 * 项目里的工作站列表
 */
public class ProjectWorkStationListFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * These codes share the message "what" space with the literal codes 1000 to 1004 handled in
	 * myHandler, so any new code must differ from all of them.
	 */
	private final static int ADD_EQU_SUCCESS = 1;
	private final static int DELETE_EQU_SUCCESS = 3;
	private final static int DELETE_EQU_FILAURE = 4;

	private Button back_button, more_button;
	private PullToRefreshListview listView;
	// 底部正在加载进度条
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ProjectWorkStationAdapter adapter;

	private LinearLayout layout01;
	
	private Project project;

	/**
	 * This is the list object passed to the adapter. Code here changes it in place with clear and
	 * addAll, then calls notifyDataSetChanged, rather than replacing it.
	 */
	private List<Equipment> list;

	private Controller controller;

	private View loadMoreView;

	// 分页
	private int totalCount = 0;
	/**
	 * Each request asks for ROW_COUNT rows, and the page number is derived from start.
	 */
	private final int ROW_COUNT = 10;
	/**
	 * start is the zero-based index of the first row of the next page, and end is its last row.
	 * Paging starts with start 0 and end 9, which is page 1.
	 */
	private int start = 0, end = 9;

	/**
	 * getData sets this flag. It is cleared when getData's result is posted or when the progress
	 * dialog is canceled. While set, it blocks refresh and load-more, and it decides whether the
	 * timeout toast appears.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;
	private Context context;

	// 加载对话框
	private ProgressDialog dialog;

	/**
	 * The project travels as a Serializable under the key "project", which onCreate reads back.
	 */
	public static ProjectWorkStationListFragment newInstance(Project project) {
		ProjectWorkStationListFragment fragment = new ProjectWorkStationListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		fragment.setArguments(bundle);
		return fragment;
	}

	public ProjectWorkStationListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		// This needs arguments set by newInstance. Without them getArguments returns null.
		project = (Project) getArguments().getSerializable("project");
		controller = Controller.getController(context);
		// The list is created once per fragment instance, so rows already loaded survive when the
		// view is recreated.
		list = new ArrayList<Equipment>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_project_work_station_list, container, false);
		initViews(root);
		setAdapter();
		setListener();
		// On first creation the first page is fetched. If the view is recreated with rows already
		// loaded, code 1003 only restores the footer and the empty-state display.
		if (list.size() == 0) {
			start = 0;
			end = ROW_COUNT - 1;
			getData();
		} else {
			myHandler.sendEmptyMessage(1003);
		}
		return root;
	}

	/** 初始化组件 */
	private void initViews(View root) {
		back_button = (Button) root.findViewById(R.id.back_button);
		more_button = (Button) root.findViewById(R.id.more_button);

		layout01 = (LinearLayout) root.findViewById(R.id.layout01);
		listView = (PullToRefreshListview) root.findViewById(R.id.listView);

		// The footer is disabled so tapping it does nothing. Loading more is driven by the scroll
		// listener when the footer becomes the last visible row.
		loadMoreView = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
		// 将加载更多设置为不可点击
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		// Roles above 1 cannot add stations. The long-press handler applies the same role check
		// before offering withdraw.
		if (project.getRole() > 1) {
			more_button.setVisibility(View.GONE);
		}
	}

	/** 为ListView设置适配器 */
	private void setAdapter() {
		adapter = new ProjectWorkStationAdapter(getActivity(), list, false);
		listView.setAdapter(adapter);
	}

	/** 监听器 */
	private void setListener() {
		back_button.setOnClickListener(this);
		more_button.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List view positions run one ahead of list indices here, so the range check drops
				// position 0 and the footer row.
				int pos = position - 1;
				if (pos >= 0 && pos < list.size()) {
					Equipment data = list.get(pos);
					jump(R.id.container, WorkStationSettingFragment.newInstance(project,data));
				}
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				final int pos = position - 1;
				if (pos >= 0 && pos < list.size()) {
					if (project.getRole() <= 1) {
						showMenuDialog(pos);
					}
				}
				// Returning true consumes the long press even when no menu is shown.
				return true;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// For example, with totalCount 23, start reaches 30 after three pages, so further
				// scrolling fetches nothing.
				if (isRequesting || totalCount <= start) {
					return;
				}
				boolean enable = false;
				try {
					// The next page loads only when the footer is the last visible row. Any
					// exception counts as not being at the bottom.
					if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
						enable = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					enable = false;
				}
				if (enable) {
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
				if (isRequesting) {
					return;
				}
				layout01.setVisibility(View.GONE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(getActivity())) {
					// Without network the current rows stay, and code 1000 shows the no-connection
					// message.
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = ROW_COUNT - 1;
					getData();
				} else {
					myHandler.sendEmptyMessage(1000);
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	/**
	 * The menu has one entry at index 0, "withdraw". pos is fixed when the menu opens and is read
	 * from list only when that entry is tapped.
	 */
	private void showMenuDialog(final int pos) {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);

		builder.addItem(getString(R.string.withdraw));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					if (NetworkUtils.isNetworkConnected(context)) {
						delete(list.get(pos).getId());
					} else {
						toast(R.string.network_poor);
					}
					break;
				}
			}
		});
		builder.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			getFragmentManager().popBackStack();
			break;
		case R.id.more_button:
			ArrayList<Equipment> selects = new ArrayList<Equipment>();
			controller.goSelectEquipmentActivity(this, selects, 0, 1);
			break;
		}
	}

	/** 获取数据 */
	private void getData() {
		isRequesting = true;
		// If no message reaches myHandler within 30 s, the timeout Runnable sends 1001. Every
		// dispatched message removes the pending timeout.
		myHandler.postDelayed(timeout, 30000L);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				// This is the default outcome. A reply whose code is not 2, or a null result,
				// yields 1004 with the generic cannot-connect text.
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					Thread.sleep(1000);
					String result = HttpProjectService.getProjectWorkList(context, Config.getUserId(context),
							Config.getToken(context), project.getId(), (start / ROW_COUNT) + 1, ROW_COUNT);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							// totalCount is overwritten from every page's reply.
							totalCount = obj.getJSONObject("result").getInt("totalCount");
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							final List<Equipment> page = new ArrayList<Equipment>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								Equipment data = new WorkStation();
								data.setId(resObj.getString("machineId"));
								data.setName(resObj.getString("name"));
								data.setImei(resObj.getString("imei"));
								data.setEquStatus(resObj.getString("locationStatus"));
								data.setProjectId(resObj.getString("projectId"));
								
								((WorkStation) data).setTiltSet(JsonUtils.getJSONInt(resObj, "tiltSet", 0));
								String pileDriverId = JsonUtils.getJSONString(resObj, "pileDriverId");
								String pileDriverName = JsonUtils.getJSONString(resObj, "pileDriverName");
								
								data.setDesc(data.getName());
								// The pile driver name is appended only when its id is non-empty
								// and not "0". For example, name "WS1" with driver "PD" gives the
								// description "WS1(PD)".
								if (!TextUtils.isEmpty(pileDriverId) && !"0".equals(pileDriverId)) {
									data.setDesc(data.getName() + "(" + pileDriverName + ")");
								}
								page.add(data);
							}
							// Rows are collected into a separate page list and appended on the
							// main thread, where the adapter reads the list.
							new Handler(Looper.getMainLooper()).post(new Runnable() {
								@Override
								public void run() {
									list.addAll(page);
									adapter.notifyDataSetChanged();
								}
							});
							// This advances the window by one page. For example, start 0 and end 9
							// become start 10 and end 19.
							start = end + 1;
							end += ROW_COUNT;
							msg.what = 1003;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}
				// The result is posted only while isRequesting is still true, so a cancel of the
				// progress dialog in the meantime drops it. The rows are appended to list on the UI
				// thread either way.
				if (isRequesting) {
					isRequesting = false;
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/** 从项目工作站中删除 */
	public void delete(final String machineId) {
		if (NetworkUtils.isNetworkConnected(context)) {
			myHandler.postDelayed(timeout, 30000L);
			getProgressDialog(getString(R.string.evacuateing));
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// Failure is the default here. When the reply's code is not 2, the server's
					// "result" text is carried in msg.obj and toasted.
					msg.what = DELETE_EQU_FILAURE;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpProjectService.deleteFromProjectWorkList2(Config.getUserId(context),
								Config.getToken(context), project.getId(), machineId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							String res = obj.getString("result");
							msg.obj = res;
							if (obj.getInt("code") == 2) {
								msg.what = DELETE_EQU_SUCCESS;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Unlike getData, this is sent whether or not the dialog was canceled.
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/** 添加设备 */
	public void addEquipment(final Equipment data) {
		if (NetworkUtils.isNetworkConnected(context)) {
			myHandler.postDelayed(timeout, 30000L);
			getProgressDialog(getString(R.string.adding));
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpProjectService.addToProjectWorkList2(Config.getUserId(context),
								Config.getToken(context), project.getId(), data.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							String res = obj.getString("result");
							int code = obj.getInt("code");
							msg.obj = res;
							msg.arg1 = code;
							// Any parsed reply becomes ADD_EQU_SUCCESS with the server code in
							// arg1. The handler toasts the server text and refreshes the list only
							// when arg1 is 2.
							msg.what = ADD_EQU_SUCCESS;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/** 显示加载对话框 */
	private void getProgressDialog(String message) {
		// A new dialog replaces the field on each call. The next message handled by myHandler
		// dismisses it and sets the field to null.
		dialog = new ProgressDialog(context);
		dialog.setMessage(message);
		// 点击对话框其余部分或者按下返回按钮会触发onCancel()
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Canceling does not stop the background thread. It only clears the flag, which
				// suppresses getData's result and the timeout toast.
				isRequesting = false;
			}
		});
		dialog.show();
	}

	// 处理多线程发送过来的消息。
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			// Overriding dispatchMessage runs this code for every message, including 1001 from the
			// timeout. The timeout and the dialog are cleared before the isAdded check, so a
			// detached fragment still cleans up but skips view work.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (!isAdded()) {
				return;
			}
			switch (msg.what) {
			case ADD_EQU_SUCCESS: {
				int code = msg.arg1;
				if (msg.obj != null) {
					toast((String) msg.obj);
					// 如果添加成功则刷新
					if (code == 2) {
						listView.clickRefresh();
					}
				}
			}
				break;
			case 1002:// 请求异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// For code 1002, msg.obj is the caught exception, and its message is appended to
				// the toast.
				toast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1004:// 请求失败
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			case 1001:// 请求超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast appears only while a fetch is still marked in flight.
				// Canceling the dialog suppresses it.
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1000:// 没有网络连接
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.no_connection));
				break;
			case 1003:// 数据拉取成功
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				// The footer shows the loading state while rows remain. For example, with
				// totalCount 15 and start 10, the footer shows loading, and scrolling to it
				// fetches page 2.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// 如果为0（一个数据都没有），显示无数据提示
				if (list.size() == 0) {
					layout01.setVisibility(View.VISIBLE);
				} else {
					layout01.setVisibility(View.GONE);
				}
				break;
			case DELETE_EQU_FILAURE:// 删除失败
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			case DELETE_EQU_SUCCESS:// 删除成功
				toast(getString(R.string.evacuate_success));
				listView.clickRefresh();
				break;
			}
		}
	};

	// 请求超时处理
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// Request code 26 returns the picked items as a Serializable list under "selects", and
		// only the first entry is used.
		case 26: {
			if (resultCode == Activity.RESULT_OK) {
				@SuppressWarnings("unchecked")
				ArrayList<Equipment> tempList = (ArrayList<Equipment>) data.getSerializableExtra("selects");

				// A picked item with no IMEI cannot be added. Duplicates are found by comparing
				// IMEIs against the rows loaded so far.
				if (TextUtils.isEmpty(tempList.get(0).getImei())) {
					toast(R.string.not_exist_work_station_bind);
					return;
				}
				for (Equipment temp : list) {
					if (temp.getImei().equals(tempList.get(0).getImei())) {
						toast(R.string.workstation_is_exist);
						return;
					}
				}
				addEquipment(tempList.get(0));
			}
		}
			break;
		}
	}

}
