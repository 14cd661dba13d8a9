/*
 * Lets the user pick one or more pile positions of a project and hands them back to the screen
 * that opened it. onCreate reads earlier picks, the project id and the multiselect flag from the
 * intent, then getData fetches positions changed since the cached update time on a worker thread.
 * getData merges them into PositionDB, reloads and sorts every stored position, and posts the
 * result to myHandler on the main thread. The full list, the filtered search list and the
 * horizontal strip share PilePosition objects and their selected flags, and selectList keeps an
 * empty placeholder as its last entry. The OK button returns the picks without that placeholder
 * under "selects" with RESULT_OK.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.HorizontalPilePositionSelectAdapter;
import com.garrivik.adapter.PilePositionSelectAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.CachePosition;
import com.garrivik.bean.Config;
import com.garrivik.bean.PilePosition;
import com.garrivik.db.PositionDB;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PilePositionSelectActivity extends BaseActivity implements
		View.OnClickListener {
	/**
	 * Number of rows before the first data row in listView; a click at index 1 maps to element 0
	 * of the shown list.
	 */
	public static int HEADER_COUNT = 1;
	private PullToRefreshListview listView;
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * Paging window, reset to the first page of ROW_COUNT rows whenever a pull-to-refresh starts.
	 */
	private int start = 0, end = ROW_COUNT - 1;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private Controller controller;
	/**
	 * Every stored position of the project in display order; search_list holds the subset matching
	 * the search text, so a selected flag set through one list shows in the other.
	 */
	private List<PilePosition> list = new ArrayList<PilePosition>();
	private List<PilePosition> search_list = new ArrayList<PilePosition>();
	private PilePositionSelectAdapter adapter;
	private PilePositionSelectAdapter search_adapter;
	/**
	 * Set when getData starts and cleared by myHandler; it blocks overlapping loads, and the
	 * worker posts its result only while it is still true.
	 */
	private boolean isRequesting = false;
	/**
	 * Tracks whether the activity is in the foreground, so showToast stays silent while paused.
	 */
	private boolean isResume = false;
	private ArrayList<PilePosition> selectList = new ArrayList<PilePosition>();
	private LinearLayoutForListView selectListView;
	private String projectId;
	private boolean isMultiselect = false;
	private Button countBtn, backBtn, cancelBtn;
	private HorizontalPilePositionSelectAdapter selectAdapter;
	private EditText searchEdt;
	private PositionDB positionDB;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		positionDB = new PositionDB(context);
		setContentView(R.layout.activity_pile_position_select);
		controller = Controller.getController(this);
		// The caller may omit "selects", in which case selection starts empty.
		selectList = (ArrayList<PilePosition>) getIntent()
				.getSerializableExtra("selects");
		if (selectList == null) {
			selectList = new ArrayList<PilePosition>();
		}
		isMultiselect = getIntent().getBooleanExtra("isMultiselect", false);
		projectId = getIntent().getStringExtra("projectId");
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		adapter = new PilePositionSelectAdapter(this, list);
		search_adapter = new PilePositionSelectAdapter(this, search_list);
		listView.setAdapter(adapter);
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		backBtn = (Button) findViewById(R.id.back_button);
		countBtn = (Button) findViewById(R.id.count_button);
		selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);
		// Placeholder appended after any earlier picks; the count, the strip click handler and the
		// returned result all skip this last entry.
		PilePosition temp = new PilePosition();
		selectList.add(temp);
		selectAdapter = new HorizontalPilePositionSelectAdapter(this, selectList);
		selectListView.setAdapter(selectAdapter);
		showCount();
		setListener();
		getData();
	}

	/**
	 * Shows the number of real picks; for example, two picks plus the placeholder give a size of 3
	 * and a label of the ok text followed by "(2)".
	 */
	public void showCount() {
		countBtn.setText(getString(R.string.ok) + "("
				+ (selectList.size() - 1) + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			this.finish();
			break;
		case R.id.count_button:
			// A size of 1 means only the placeholder is present, so nothing is returned and the
			// screen stays open.
			if(selectList.size()==1){
				showToast(getString(R.string.please_select));
				break;
			}
			// Copies the list and drops its last entry, the placeholder, so the caller receives
			// only real picks.
			ArrayList<PilePosition> tmepList=new ArrayList<PilePosition>();
			tmepList.addAll(selectList);
			tmepList.remove(tmepList.size()-1);
			Intent it = new Intent();
			it.putExtra("selects", tmepList);
			setResult(RESULT_OK, it);
			finish();
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first press of back closes the screen without setting a result, so the caller gets no
		// selection.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setListener() {
		selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the placeholder does nothing; any other strip item is unselected in both
				// lists by pile number, removed from selectList, and the strip's adapter is set
				// again to show the new contents.
				if(position != selectList.size()-1){
				PilePosition pile = selectList.get(position);
				unselectFormList(pile);
				adapter.notifyDataSetChanged();
				search_adapter.notifyDataSetChanged();
				selectList.remove(pile);
				selectListView.setAdapter(selectAdapter);
				showCount();}
			}
		});
		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence chars, int start, int before,
					int count) {
				// Text is upper-cased before matching, so typing "a1" matches pile numbers such as
				// "A12" that contain "A1".
				String condition = chars.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for (PilePosition data : list) {
						if (isPinYin) {
							if(data.getPile_no().contains(condition))
							  search_list.add(data);
						} else {
							if (data.getPile_no().contains(condition)) {
								search_list.add(data);
							}
						}
					}
					// Switching adapters changes what listView shows; the cancel button's
					// visibility doubles as the flag the item click listener reads to learn which
					// list is on screen.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View arg0, boolean arg1) {

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int index, long arg3) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long arg3) {
				// The range check ignores clicks on the header and on the footer; the footer sits
				// at index size + 1, which gives position == size.
				int position = index - HEADER_COUNT;
				List<PilePosition> tempList = null;
				if (cancelBtn.getVisibility() == View.VISIBLE) {
					tempList = search_list;
				} else {
					tempList = list;
				}
				if (position >= 0 && position < tempList.size()) {
					PilePosition temp = tempList.get(position);
					// In single-select mode every flag and selectList are cleared first, leaving a
					// fresh placeholder, so at most one pick remains. Tapping the current pick
					// leaves it chosen, because the clear resets its flag and the toggle sets it
					// again.
					if (!isMultiselect) {
						unselectAll();
					}
					temp.setSelected(!temp.isSelected());
					if (temp.isSelected()) {
						addToSelectList(temp);
					} else {
						removeFormSelectList(temp);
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
				// Loads more only when no request is running and the footer row is the last
				// visible row; any exception from the position lookup counts as not at the end.
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition()) {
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
				// Refresh is ignored while a request is running; offline it sends CNCT_ERROR so
				// the header's refresh state is closed and the footer offers a retry.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils
							.isNetworkConnected(getApplicationContext())) {
						// Old rows are cleared and paging reset before refetching, so the new
						// result replaces the list rather than extending it.
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(CNCT_ERROR);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			isRequesting = true;
			// After 30 seconds the timeout runnable sends CONNECTION_ERROR; myHandler cancels this
			// timer when it dispatches any message.
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					// Defaults to CONNECTION_NODATA with the server-unreachable text; success, a
					// server error or an exception overwrite it.
					Message msg = new Message();
					msg.what = CONNECTION_NODATA;
					msg.obj = getString(R.string.cannot_connection_server);
					SharedPreferences sp = getSharedPreferences("config",
							Activity.MODE_PRIVATE);
					String userId = sp.getString("userid", "");
					try {
						Thread.sleep(100);
						String updateTime = CachePosition.getUpdateTime(context,projectId);
						// The query time is taken before the request and shifted by the client's
						// error time from Controller, so changes made while the request runs are
						// fetched again next time.
						String queryTime=TimeUtils.fromMilliseconds(System
								.currentTimeMillis() + Controller.getController(context).getClientContext().getErrorTime());
						String result = HttpPositionService.listByUpdateTime(Config.getUserId(context),Config.getToken(context),projectId,updateTime);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 is treated as success; any other code sends the server's
							// "desc" text as the toast.
							if (obj.getInt("code") == 2) {
								List<PilePosition> tempList = new ArrayList<PilePosition>();
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									PilePosition data = new PilePosition();
									data.setProjectId(projectId);
									data.setId(resObj.getInt("id"));
									data.setPile_no(resObj.getString("no"));
									data.setStatus(resObj.getString("status"));// 状态，-1表示删除
									data.setStartTime(resObj.getString("startTime"));
									data.setEndTime(resObj.getString("endTime"));
									data.setLen(resObj.getString("len"));
									data.setDeviation(resObj.getString("deviation"));
									data.setDescription(resObj.getString("description"));
									data.setMachineId(resObj.getString("pileDriverId"));
									data.setX(resObj.getString("x"));
									data.setY(resObj.getString("y"));
									data.setZ(resObj.getString("z"));
									data.setNx(resObj.getString("nx"));
									data.setNy(resObj.getString("ny"));
									data.setNz(resObj.getString("nz"));
									data.setSx(resObj.getString("sx"));
									data.setSy(resObj.getString("sy"));
									data.setSz(resObj.getString("sz"));
									data.setType(JsonUtils.getJSONInt(resObj, "type", 0));
									// Status "-1" marks a deleted position: it is removed from the
									// database by project and pile number instead of being saved.
									if("-1".equals(data.getStatus())){
										positionDB.delete(data.getProjectId(),data.getPile_no());
									}else{
										tempList.add(data);
									}
								}
								// After the delta is saved, the whole project is read back, so the
								// list shows cached positions plus changes, not only the delta.
								positionDB.saveAll(tempList);
								List<PilePosition> all = new ArrayList<PilePosition>();
								all.addAll(positionDB.getAll(projectId));
								// The new update time is stored only after the save succeeds; an
								// exception before this line keeps the old time, so the same
								// changes are requested again.
								CachePosition.setUpdateTime(context, projectId,queryTime);
								List<PilePosition> list01 = new ArrayList<PilePosition>();
								List<PilePosition> list02 = new ArrayList<PilePosition>();
								// Purely numeric pile numbers are sorted by integer value and
								// placed first, and the rest follow in string order; "10", "9",
								// "A2", "A10" become 9, 10, A10, A2.
								for (int i = 0; i < all.size(); i++) {
									PilePosition data = all.get(i);
									if (isNumeric(data.getPile_no())) {
										list01.add(data);
									} else {
										list02.add(data);
									}
								}
								Collections.sort(list02,
										new Comparator<PilePosition>() {
											@Override
											public int compare(
													PilePosition mm, PilePosition nn) {
												return mm.getPile_no()
														.compareTo(
																nn.getPile_no());
											}
										});
								Collections.sort(list01,
										new Comparator<PilePosition>() {
											@Override
											public int compare(
													PilePosition mm, PilePosition nn) {
												int ma = 0;
												// isNumeric accepts an empty pile number, so the
												// comparator treats "" as 0 and sorts it ahead of
												// other numbers.
												if (!"".equals(mm.getPile_no())) {
													ma = Integer.parseInt(mm
															.getPile_no());
												}
												int na = 0;
												if (!"".equals(nn.getPile_no())) {
													na = Integer.parseInt(nn
															.getPile_no());
												}
												return na < ma ? 1
														: na == ma ? 0 : -1;
											}
										});
								all.clear();
								all.addAll(list01);
								all.addAll(list02);
								msg.obj = all;
								msg.what = PULL_TO_REFRESH_UPDATE;
							} else {
								msg.obj = obj.getString("desc");
							}
						} else {
							msg.obj = context.getString(R.string.cannot_connection_server);
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = EXCEPTION;
					}
					// A result that arrives after the timeout is dropped, because the timeout's
					// message has already cleared isRequesting.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(CNCT_ERROR);
		}
	}

	/**
	 * Scans backward from the last character and returns false at the first non-digit; "123" gives
	 * true, "12A" and "-5" give false, and an empty string gives true.
	 */
	public static boolean isNumeric(String str) {
		int i = str.length();
		do {
			if (--i < 0)
				return true;
		} while (Character.isDigit(str.charAt(i)));
		return false;
	}

	/**
	 * Codes carried in msg.what from the worker thread, the timeout runnable and the offline
	 * checks to myHandler.
	 */
	static final int PULL_TO_REFRESH_UPDATE = 1003;
	static final int CONNECTION_ERROR = 1001;
	static final int EXCEPTION = 1002;
	static final int CNCT_ERROR = 1000;
	static final int CONNECTION_NODATA = 1004;

	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * dispatchMessage is overridden, so it also runs for posted runnables such as timeout. super
	 * runs the runnable first, any dispatch cancels a pending timeout, and a runnable's what of 0
	 * matches no case.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case PULL_TO_REFRESH_UPDATE:
				// Positions arrive as new objects from the database, so selection is restored by
				// comparing pile numbers with selectList.
				list.clear();
				list.addAll((List<PilePosition>) msg.obj);
				for(PilePosition data : list){
					if(isSelect(data)){
						data.setSelected(true);
					}
				}
				adapter.notifyDataSetChanged();
				// The pull header shows the refresh text followed by the current local time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
			case CNCT_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case CONNECTION_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Still true here, because it is cleared only at the end of this dispatch, so the
				// timeout toast is shown.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case EXCEPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(ExceptionManager.getErrorDesc(getApplicationContext(),(Exception)msg.obj));
				break;
			case CONNECTION_NODATA:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// Only real messages clear isRequesting; the dispatch of the posted timeout runnable
			// does not, the CONNECTION_ERROR message it sends does.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	/**
	 * Posted with a delay in getData; it turns a request that gets no answer into a
	 * CONNECTION_ERROR message.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = CONNECTION_ERROR;
			myHandler.sendMessage(msg);
		}
	};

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
	 * Matches by pile number, not object identity, because list entries are rebuilt on every load.
	 */
	private boolean isSelect(PilePosition pile) {
		for (PilePosition data : selectList) {
			if (data.getPile_no().equals(pile.getPile_no())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Skips pile numbers already chosen and inserts before the placeholder; adding B to [A,
	 * placeholder] gives [A, B, placeholder].
	 */
	private void addToSelectList(PilePosition pile) {
		for (PilePosition data : selectList) {
			if (data.getPile_no().equals(pile.getPile_no())) {
				return;
			}
		}
		selectList.add(selectList.size() - 1, pile);
	}

	/**
	 * Does not stop at the first match, so every entry in list with that pile number is marked
	 * selected.
	 */
	private void setListSelect(PilePosition pile) {
		for (PilePosition data : list) {
			if (data.getPile_no().equals(pile.getPile_no())) {
				data.setSelected(true);
			}
		}
	}

	/**
	 * Removes the first entry with the same pile number; the break matters, because continuing a
	 * for-each loop after a remove throws ConcurrentModificationException.
	 */
	private void removeFormSelectList(PilePosition pile) {
		for (PilePosition data : selectList) {
			if (data.getPile_no().equals(pile.getPile_no())) {
				selectList.remove(data);
				break;
			}
		}
	}

	/**
	 * Clears the flag on the first match in each list; since the lists share objects, the second
	 * loop may find one already cleared.
	 */
	private void unselectFormList(PilePosition pile) {
		for (PilePosition data : list) {
			if (data.getPile_no().equals(pile.getPile_no())) {
				data.setSelected(false);
				break;
			}
		}
		for (PilePosition data : search_list) {
			if (data.getPile_no().equals(pile.getPile_no())) {
				data.setSelected(false);
				break;
			}
		}
	}

	/**
	 * Resets to the starting state: no flags set and selectList holding only a new placeholder.
	 */
	private void unselectAll() {
		for (PilePosition data : list) {
			data.setSelected(false);
		}
		for (PilePosition data : search_list) {
			data.setSelected(false);
		}
		selectList.clear();
		PilePosition temp = new PilePosition();
		selectList.add(temp);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the picker with request code 32; the caller's onActivityResult receives the chosen
	 * positions under "selects".
	 */
	public static void jump(Activity activity, ArrayList<PilePosition> selects,
			String projectId, boolean isMultiselect) {
		Intent it = new Intent(activity, PilePositionSelectActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("projectId", projectId);
		it.putExtra("isMultiselect", isMultiselect);
		activity.startActivityForResult(it, 32);
	}

	/**
	 * Same as the activity form, but the result is delivered to the fragment's onActivityResult.
	 */
	public static void jump(Fragment fragment,
			ArrayList<PilePosition> selects, String projectId,
			boolean isMultiselect) {
		Intent it = new Intent(fragment.getActivity(),
				PilePositionSelectActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("projectId", projectId);
		it.putExtra("isMultiselect", isMultiselect);
		fragment.startActivityForResult(it, 32);
	}
}
