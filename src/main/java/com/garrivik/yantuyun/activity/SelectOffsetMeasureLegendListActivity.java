/*
 * Lets the user pick legends of one project from a server-loaded list and returns the picks to the
 * caller. onCreate reads the project id, earlier picks and a select type from the intent, builds
 * the views, and getData fetches legends on a background thread. The fetch results go to
 * myHandler, which merges them into list and clears the request flag. Row taps toggle each
 * legend's selected flag and mirror it into selectList, which is shown in a strip and counted on
 * the confirm button. Typing filters list into search_list, shown through a second adapter, and
 * selectList keeps a placeholder with id "0" at its end that the count and the returned list leave
 * out.
 */
package com.garrivik.yantuyun.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.HeadimgSelectAdapter3;
import com.garrivik.adapter.SelectLegendListAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.LegendObject;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpLegendService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectOffsetMeasureLegendListActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * The type is tested as a bit mask in the row click handler. 7 and 11 both have bit 1 set, so
	 * they behave like TYPE_SINGLE and clear earlier picks; only TYPE_MULTI (2) keeps them.
	 */
	public static final int TYPE_SINGLE_ALL = 7;
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTI = 2;
	public static final int TYPE_MULTI_ALL = 11;

	private Button backBtn, countBtn, cancelBtn;
	private EditText searchEdt;
	private ProgressBar foot_progress;
	public static int HEADER_COUNT = 1;
	/**
	 * Paging window: a refresh resets start to 0 and end to ROW_COUNT - 1, i.e. 0 to 999, and the
	 * scroll handler compares totalCount with start before loading more.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	private int start = 0, end = ROW_COUNT - 1;
	/**
	 * isRequesting blocks overlapping fetches and is cleared by myHandler. requestId tags each
	 * fetch, so only the reply of the latest fetch is merged into list.
	 */
	private boolean isRequesting = false;
	private int requestId = 0;
	private Controller controller;
	private PullToRefreshListview listView;
	private SelectLegendListAdapter adapter, search_adapter;
	/**
	 * search_list holds the same objects as list, so a selected flag set through one list shows in
	 * both adapters.
	 */
	private List<LegendObject> list = new ArrayList<LegendObject>();
	private List<LegendObject> search_list = new ArrayList<LegendObject>();
	private ArrayList<LegendObject> selectList = new ArrayList<LegendObject>();
	/**
	 * Set by onResume and onPause; showToast checks it so no toast appears while the screen is
	 * paused.
	 */
	private boolean isResume = false;
	private TextView foot_more, indexText;
	private SideBar indexBar;
	WindowManager windowManager;
	private LinearLayoutForListView selectListView;
	private HeadimgSelectAdapter3 selectAdapter;
	private View loadMoreView;
	private String projectId;
	private int selectType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The caller must pass extras; without them getExtras() returns null and this line throws.
		projectId = this.getIntent().getExtras().getString("data");
		// Earlier picks arrive as "selects". Loaded rows are matched to them by id so those rows
		// come back checked.
		selectList = (ArrayList<LegendObject>) getIntent().getSerializableExtra(
				"selects");
		if (selectList == null)
			selectList = new ArrayList<LegendObject>();
		selectType = getIntent().getIntExtra("type", TYPE_SINGLE_ALL);
		setContentView(R.layout.activity_select_offset_measure_legend_list);
		initViews();
	}

	/**
	 * 初始化界面
	 */
	private void initViews() {
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		// The footer only shows load state; it is neither clickable nor enabled.
		loadMoreView.setClickable(false);// 加载更多
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexText = (TextView) getLayoutInflater().inflate(
				R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// The index letter is added to the window manager as a separate translucent window that
		// takes no focus or touch, so it floats over the list without blocking it. SideBar is
		// given it to show the current letter.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);

		searchEdt = (EditText) findViewById(R.id.search_edit);
		backBtn = (Button) findViewById(R.id.back_button);
		countBtn = (Button) findViewById(R.id.count_button);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);

		adapter = new SelectLegendListAdapter(this, list, true);
		search_adapter = new SelectLegendListAdapter(this, search_list, true);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);

		// Placeholder that stays last in selectList; addToSelectList inserts before it and
		// unselectAll recreates it.
		LegendObject contact = new LegendObject();
		contact.setId("0");// 占位符
		selectList.add(contact);
		selectAdapter = new HeadimgSelectAdapter3(this, selectList);
		selectListView.setAdapter(selectAdapter);
		showCount();
		setListener();
		getData();
	}

	/**
	 * Subtracts the placeholder, e.g. [A, B, placeholder] shows "(2)".
	 */
	public void showCount() {
		countBtn.setText(getString(R.string.ok) + "(" + (selectList.size() - 1)
				+ ")");
	}

	/**
	 * 设置监听器
	 */
	private void setListener() {
		cancelBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The last position is the placeholder, so tapping it removes nothing.
				if (position != selectList.size() - 1) {
					LegendObject contact = selectList.get(position);
					unselectFormList(contact);
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectList.remove(contact);
					// The strip is refreshed by setting its adapter again after each change.
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
			}
		});
		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {
			// 根据输入框里的内容实时筛选图例
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Input is upper-cased before matching. Pinyin input such as "zj" becomes "ZJ" and
				// is matched against sortKey, which getData builds from the head characters of
				// each name; other input is matched against the legend name.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for (LegendObject temp : list) {
						if (isPinYin) {
							if (temp.getSortKey().contains(condition)) {
								search_list.add(temp);
							}
						} else {
							if (temp.getLegendName().contains(condition)) {
								search_list.add(temp);
							}
						}
					}
					// Each change rebuilds search_list from the full list and puts the search
					// adapter on screen; empty input puts the full adapter back.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					// The cancel button's visibility also serves as the search-mode flag read by
					// the row click handler.
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Shifts the position down by one so row 1 maps to index 0 of the shown list; row
				// 0 and the footer fall outside the range check below.
				position -= 1;
				List<LegendObject> tempList = new ArrayList<LegendObject>();
				tempList.addAll(selectList);
				tempList.remove(tempList.size() - 1);
				// The list is chosen the same way the shown adapter was, so the index points into
				// the list on screen.
				if (cancelBtn.getVisibility() == View.VISIBLE) {
					tempList = search_list;
				} else {
					tempList = list;
				}
				if (position >= 0 && position < tempList.size()) {
					LegendObject contact = tempList.get(position);
					// In single mode every flag and pick is cleared first, then the tapped legend
					// is toggled on.
					if ((selectType & TYPE_SINGLE) > 0) {
						unselectAll();
					}
					// Flipping the flag on the shared object updates both adapters; the flag then
					// decides whether the legend joins or leaves selectList.
					contact.setSelected(!contact.isSelected());
					if (contact.isSelected()) {
						addToSelectList(contact);
					} else {
						removeFormSelectList(contact);
					}
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// More rows are fetched only while no request is running, totalCount is above
				// start, and the footer is the last visible row.
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						// getPositionForView can throw for a view that is not attached; that case
						// counts as not at the end.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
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
				// A pull while a fetch is running is ignored. Otherwise the list is cleared and
				// the window reset, so the new reply replaces the old rows rather than appending
				// to them.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						list.clear();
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



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press finishes the activity with no result set.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Skips a legend whose id is already present and inserts before the placeholder, e.g. [A, P]
	 * plus B gives [A, B, P].
	 */
	private void addToSelectList(LegendObject contact) {
		for (LegendObject temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return;
			}
		}
		selectList.add(selectList.size() - 1, contact);
	}

	/**
	 * Stops after the first id match; removing inside the for-each and then continuing would throw
	 * ConcurrentModificationException.
	 */
	private void removeFormSelectList(LegendObject contact) {
		for (LegendObject temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				selectList.remove(temp);
				break;
			}
		}
	}

	private void setListSelect(LegendObject contact) {
		for (LegendObject temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(true);
			}
		}
	}

	/**
	 * Clears the flag in both lists, since a chip removed from the strip may be on screen in
	 * either one.
	 */
	private void unselectFormList(LegendObject contact) {
		for (LegendObject temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(false);
				break;
			}
		}
		for (LegendObject temp : search_list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(false);
				break;
			}
		}
	}

	/**
	 * Besides clearing every flag, rebuilds selectList as just a fresh placeholder.
	 */
	private void unselectAll() {
		for (LegendObject temp : list) {
			temp.setSelected(false);
		}
		for (LegendObject temp : search_list) {
			temp.setSelected(false);
		}
		selectList.clear();
		LegendObject temp = new LegendObject();
		temp.setId("0");
		selectList.add(temp);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.count_button:
			// A size of 1 means only the placeholder is present, so nothing has been chosen.
			if (selectList.size() == 1) {
				showToast(getString(R.string.please_select));
			} else {
				// The returned copy drops the placeholder, so the caller gets only real legends
				// under "selects".
				ArrayList<LegendObject> tmepList = new ArrayList<LegendObject>();
				tmepList.addAll(selectList);
				tmepList.remove(tmepList.size() - 1);
				Intent it = new Intent();

				it.putExtra("selects", tmepList);
				setResult(RESULT_OK, it);
				finish();
			}
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * 刷新数据
	 */
	private void getData() {
		// Without a network, message 1000 is sent instead of starting a fetch.
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			isRequesting = true;
			// The id is captured before the thread starts so the reply can be checked against
			// requestId when it arrives.
			final int id = ++requestId;
			// If no message reaches myHandler within 30 seconds, the timeout runnable posts 1001.
			myHandler.postDelayed(timeout, 1000 * 30);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// The message starts as 1004 with the connection error text and stays so when
					// the service returns null. It becomes 1003 on success with the parsed legends
					// in obj, or 1002 on failure with the exception in obj, which case 1002 casts back.
					Message msg = new Message();
					msg.what = 1004;
					msg.arg1 = id;
					msg.obj = getString(R.string.cannot_connection_server);
					getSharedPreferences("config", Context.MODE_PRIVATE)
							.getString("userid", "");
					try {
						Thread.sleep(100);
						String result = HttpLegendService.loadLegend(projectId);
						if (result != null) {
							// If the reply has no "result" array, optJSONArray gives null and
							// length() throws, which the catch turns into message 1002.
							JSONArray resultArray = new JSONObject(result)
									.optJSONArray("result");
							LegendObject legendobject;
							JSONObject obj;
							List<LegendObject> loaded = new ArrayList<LegendObject>();
							for (int i = 0; i < resultArray.length(); i++) {
								legendobject = new LegendObject();
								obj = resultArray.optJSONObject(i);
								legendobject.setCreateTime(obj
										.optString("createTime"));
								legendobject.setId(obj.optString("id"));
								legendobject.setImageUrl(obj
										.optString("imageUrl"));
								legendobject.setLegendName(obj.optString("name"));
								legendobject.setProjectId(obj
										.optString("projectId"));
								legendobject.setScale(obj
										.optString("scale"));
								// Rows whose id is already in selectList are loaded as checked.
								if (isSelect(legendobject)) {
									legendobject.setSelected(true);
								}
								loaded.add(legendobject);
							}
							// Each sortKey is computed from the legend name and is what pinyin
							// search matches against.
							for (LegendObject temp : loaded) {
								temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getLegendName()));
							}
							msg.obj = loaded;
							msg.what = 1003;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					// If the timeout already ended the request, the reply is dropped.
					if (isRequesting)
						myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Compares ids only, so a legend counts as selected even if it is a different object from the
	 * one in selectList.
	 */
	private boolean isSelect(LegendObject contact) {
		for (LegendObject temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 显示手机上的toast
	 * 
	 * @param text
	 *            消息内容
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onResume() {
		isResume = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		isResume = false;
		super.onPause();
	}

	/**
	 * Created with the activity on the UI thread, so its cases can touch views. Every dispatch
	 * first cancels the pending timeout.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// When the timeout fires, the request is still marked running, so the toast shows.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Case 1002 expects an Exception in obj, as getData's catch puts there.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// Stale replies are skipped. For example, fetch 1 times out and a refresh starts
				// fetch 2; if fetch 1's reply then arrives with arg1 1 while requestId is 2, it is
				// sent but not merged.
				if (msg.arg1 == requestId) {
					list.addAll((List<LegendObject>) msg.obj);
					// Collections.sort needs LegendObject to be Comparable; the list is re-sorted
					// after each merge.
					Collections.sort(list);
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			default:

				break;
			}
			// Every message but a posted runnable, including timeout and no-network, ends the
			// request so that the next refresh or load can start.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	/**
	 * Posted with a delay by getData. It runs through myHandler as a callback, which does not
	 * clear the request flag, then sends 1001, which does.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {// 线程超时处理方案
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

}
