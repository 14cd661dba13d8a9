/*
 * Shows the user's equipment as a paged, pull-to-refresh list with two share headers and a footer
 * that loads the next page once it scrolls into view. getData fetches one page of ROW_COUNT items
 * on a worker thread into tempList and reports back to myHandler with a message code. Only the
 * handler's success branch (1003) moves tempList into the adapter's list and advances the
 * start/end window. isRequesting keeps requests from overlapping, and a 30-second timeout Runnable
 * posted on the same handler ends a stalled request. A refresh clears the list and restarts from
 * the first page.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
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

import com.garrivik.adapter.EquipmentAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;
import com.garrivik.app.activity.EquimpentDetailsActivity;
import com.garrivik.app.activity.ReferenceStationListActivity;
import com.garrivik.app.fragment.RefreshableFragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EquipmentListFragment extends BaseFragment implements
		View.OnClickListener, RefreshableFragment {

	private Context context;
	private Button back_button, more_button;

	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	/**
	 * list backs the adapter and is changed only on the main thread; tempList is filled by the
	 * worker in getData and drained into list by the 1003 branch.
	 */
	private List<Equipment> list, tempList = new ArrayList<Equipment>();
	private EquipmentAdapter adapter;

	private String userId;
	/**
	 * start and end are the zero-based item indexes of the next page to fetch; start/ROW_COUNT + 1
	 * is its page number, so start 0, end 9 asks for page 1. totalCount is the server's item count
	 * and tells the scroll listener when to stop loading.
	 */
	private int totalCount = 0, start = 0, end = 9;

	/**
	 * isRequesting is true from getData until myHandler handles a result or the timeout; it blocks
	 * new loads and lets the worker drop a late reply.
	 */
	private boolean isRequesting = false, isResume = false;
	private Controller controller;

	private LinearLayout layout01;

	private int mode = 0;

	/**
	 * mode is kept in the arguments so it is restored with the fragment; onCreate reads it back
	 * and falls back to 0.
	 */
	public static EquipmentListFragment newInstance(int mode) {
		EquipmentListFragment searchEquFragment = new EquipmentListFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("mode", mode);
		searchEquFragment.setArguments(bundle);
		return searchEquFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null)
			mode = getArguments().getInt("mode", 0);
		context = getActivity();
		controller = Controller.getController(context);
		userId = context.getSharedPreferences("config",
				Context.MODE_PRIVATE).getString("userid", "");

	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_equipment_list,
				container, false);

		listView = (PullToRefreshListview) view.findViewById(R.id.listView);
		loadMoreView = inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// Footer and headers are added before setAdapter, which ListView required on older Android
		// versions.
		listView.addFooterView(loadMoreView);

		View header1 = inflater.inflate(R.layout.header_equ_share, null);
		View header2 = inflater.inflate(R.layout.header_my_equ_share, null);
		listView.addHeaderView(header1);
		listView.addHeaderView(header2);

		back_button = (Button) view.findViewById(R.id.back_button);
		more_button = (Button) view.findViewById(R.id.more_button);

		layout01 = (LinearLayout) view.findViewById(R.id.layout01);

		setAdapter();
		setListener();
		// setAdapter has just created an empty list, so this starts a first-page load with the
		// window reset to items 0 through ROW_COUNT - 1.
		if (list.size() == 0) {
			start = 0;
			end = ROW_COUNT - 1;
			getData();
		} else {

			myHandler.obtainMessage(1003).sendToTarget();
		}
		return view;
	}

	private void setAdapter() {
		list = new ArrayList<Equipment>();
		adapter = new EquipmentAdapter(context, list);
		listView.setAdapter(adapter);
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		more_button.setOnClickListener(this);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int position,
					long id) {
				// positions 1 and 2 are the two share headers; equipment rows start at 3
				if(position == 1){
					controller.goMyEquimpentShareActivity(getActivity(), -1);
				}else if(position == 2){
					controller.goMyEquimpentShareActivity(getActivity(), 1);
				}else{
					// Subtracting the three leading rows maps position 3 to list index 0; the
					// bounds check ignores the footer row, whose position is 3 + list.size().
					int pos = position -3;
					if(pos >= 0 && pos < list.size()){
						Equipment e = list.get(pos);
						EquimpentDetailsActivity.launch(getActivity(), e.getId(), e.getImei(), 1);
					}
				}
				
			}
			
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded before any early return, so the widget receives every scroll state
				// change.
				listView.onScrollStateChanged(view, scrollState);

				// Stops while a request is running or once everything is loaded: with totalCount
				// 25, start is 20 after two pages, so page 3 loads; after it start is 30 and
				// loading stops.
				if (isRequesting || (totalCount <= start))
					return;

				boolean canLoadNextPage = false;
				try {
					// The next page loads only when the footer is the last visible row; any
					// exception from the lookup counts as not at the end.
					canLoadNextPage = view
							.getPositionForView(loadMoreView) == view
							.getLastVisiblePosition();
				} catch (Exception e) {
					e.printStackTrace();
					canLoadNextPage = false;
				}
				if (canLoadNextPage) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull made while a request is running is ignored, so that request is not
				// started a second time.
				if (isRequesting) {
					return;
				}
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				// When offline, message 1000 ends the refresh animation and shows a no-connection
				// toast, and the list keeps its current rows.
				if (NetworkUtils.isNetworkConnected(getActivity())) {
					layout01.setVisibility(View.GONE);
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = ROW_COUNT - 1;
					getData();

				} else
					myHandler.sendEmptyMessage(1000);

			}
		});
		listView.setItemsCanFocus(true);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.more_button:
			showMoreMenu();
			break;

		default:
			break;
		}

	}

	/**
	 * The action ids 0 and 1 given to the items are the values the click listener branches on; the
	 * popup is anchored to more_button.
	 */
	private final void showMoreMenu() {
		QuickAction mQuickAction = new QuickAction(getActivity(), 1);

		ActionItem addItem = new ActionItem(0,
				getString(R.string.add_device), null);
		ActionItem stationItem = new ActionItem(1,
				getString(R.string.reference_station_list), null);
		

		// add action items into QuickAction
		mQuickAction.addActionItem(addItem);
		mQuickAction.addActionItem(stationItem);
		

		// Set listener for action item clicked
		mQuickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						if (actionId == 0) {
							controller.goAddEquipmentActivity(getActivity());
						} else if (actionId == 1) {
							ReferenceStationListActivity.start(getActivity(), null);
						}
					}
				});

		mQuickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});

		mQuickAction.show(more_button);

	}

	/**
	 * Page size sent to the server. It also sets the step of the start/end window, so it has to
	 * match end's starting value of 9.
	 */
	private final int ROW_COUNT = 10;

	private void getData() {
		isRequesting = true;
		// The timeout is scheduled before the worker starts, so a request that never returns still
		// produces message 1001.
		myHandler.postDelayed(timeout, 30000L);
		new Thread() {
			public void run() {
				super.run();
				// The message defaults to 1004 with a generic connection error, and that is what
				// gets sent when the response is null or its code is not 2.
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					sleep(1000L);

					// The page number comes from start: start 10 gives 10/10 + 1 = 2.
					String result = HttpMachineService.list(
							context,
							Config.getUserId(context),
							Config.getToken(context),
							"" + (start / ROW_COUNT + 1),
							"" + ROW_COUNT, "0");
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {

							// totalCount is replaced on every successful page, so the scroll
							// listener's end check uses the latest server count.
							totalCount = obj.getJSONObject("result").getInt(
									"totalCount");
							JSONArray resArray = obj.getJSONObject("result")
									.getJSONArray("list");
							JSONObject resObj;
							Equipment data;
							// Cleared first so that rows from an earlier attempt that threw
							// partway through parsing do not carry into this page.
							tempList.clear();
							for (int i = 0; i < resArray.length(); i++) {
								resObj = resArray.getJSONObject(i);
								data = new Equipment();
								data.setId(resObj.getString("id"));
								data.setName(resObj.getString("name"));
								data.setProjectId(resObj.getString("projectId"));
								data.setProjectName(resObj.getString("projectName"));
								data.setImei(resObj.getString("imei"));
								data.setEquStatus(resObj.getString("locationStatus"));
								tempList.add(data);
							}

							msg.what = 1003;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception, including a field missing from a row, becomes 1002 and
					// carries the exception for the toast.
					msg.obj = e;
					msg.what = 1002;
				}

				// Once the timeout has been handled, isRequesting is false, so a late result is
				// dropped instead of being appended.
				if (isRequesting)
					myHandler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Result codes: 1000 offline, 1001 timeout, 1002 exception, 1003 success, 1004 null or
	 * unsuccessful response. Each handled code ends the refresh animation and clears isRequesting.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// super.dispatchMessage runs posted Runnables such as timeout. Those messages carry a
			// callback and stop here, so only the 1001 message that timeout sends reaches the
			// switch.
			super.dispatchMessage(msg);
			if (msg.getCallback() != null)
				return;
			// Any result cancels the pending timeout so it cannot fire after the request has
			// finished.
			removeCallbacks(timeout);
			// Once the fragment is detached, getString and the views are unusable, so the message
			// is dropped.
			if (!isAdded())
				return;
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.no_connection));
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// isRequesting is still true at this point, so the timeout toast shows; the reset
				// below then makes the worker drop its late reply.
				if (isRequesting)
					toast(getString(R.string.connection_timeout));
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null)
					toast((String) msg.obj);
				break;
			case 1003:
				// Advances the window by one page: start 0/end 9 becomes start 10/end 19.
				start = end + 1;
				end = end + ROW_COUNT;
				list.addAll(tempList);
				tempList.clear();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
			}
			isRequesting = false;

		}
	};

	/**
	 * Sends a plain 1001 message instead of acting directly, so the handler's switch treats a
	 * timeout like any other result.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);

		}

	};

	@Override
	public void onResume() {
		super.onResume();
	}

	public interface EquCanclestener {
		public void changeToReply();
	}

	/**
	 * RefreshableFragment entry point; it hands off to the list widget's clickRefresh and needs
	 * onCreateView to have set listView first.
	 */
	public void refresh() {
		listView.clickRefresh();
	}

}
