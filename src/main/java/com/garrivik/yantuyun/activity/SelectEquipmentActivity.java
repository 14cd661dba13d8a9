/*
 * Shows a pickable list of equipment loaded from the server, with a pull-to-refresh list, a letter
 * index bar, a text search and a strip of current picks, and returns the picks to the caller as
 * the activity result. getData fetches a page on a worker thread, filters it by reference and
 * device type, and posts a numbered message to myHandler. On the UI thread, myHandler merges only
 * the latest reply into list, sorts it and refreshes both adapters. Clicks toggle Equipment
 * selected flags and keep selectList in step; selectList always ends with a placeholder whose id
 * is "0". isRequesting, requestCount and the start/end window are shared by the scroll, refresh
 * and timeout paths.
 */
package com.garrivik.yantuyun.activity;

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

import com.garrivik.adapter.HeadimgSelectAdapter2;
import com.garrivik.adapter.SelectEquAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMachineService;
import com.garrivik.utils.JsonUtils;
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

public class SelectEquipmentActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Selection modes read from the "selectType" extra. The item click checks only whether the
	 * mode is one of the two single kinds; any other value behaves as multi-select.
	 */
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTI = 2;
	public static final int TYPE_SINGLE_ALL = 7;
	public static final int TYPE_MULTI_ALL = 11;

	public static int HEADER_COUNT = 1;
	private PullToRefreshListview listView;
	/**
	 * Filled from the server reply; more pages are requested on scroll only while this is greater
	 * than start.
	 */
	private int totalCount = 0;
	/**
	 * Page size. start and end bound the next page; each merged reply moves them up by one page,
	 * e.g. 0..999 becomes 1000..1999.
	 */
	private final int ROW_COUNT = 1000;
	private int start = 0, end = ROW_COUNT - 1;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	/**
	 * Set by getData and cleared by myHandler after a non-callback message. It blocks overlapping
	 * loads from scroll and refresh, and the worker posts its reply only while it is still set.
	 */
	private boolean isRequesting = false;
	/**
	 * Each getData takes the next number and the worker returns it in arg1, so a reply from an
	 * older request is not merged.
	 */
	private int requestCount = 0;
	private SelectEquAdapter adapter;
	/**
	 * Toasts are shown only between onResume and onPause.
	 */
	private boolean isResume = false;
	private List<Equipment> list = new ArrayList<Equipment>();
	/**
	 * Search results are a subset of list holding the same Equipment objects, so a selected flag
	 * set through either adapter shows in both.
	 */
	private List<Equipment> search_list = new ArrayList<Equipment>();
	private SelectEquAdapter search_adapter;

	private EditText searchEdt;
	private TextView indexText;
	private SideBar indexBar;
	WindowManager windowManager;
	private Button backBtn, countBtn;
	private Button cancelBtn;
	private int selectType;

	private LinearLayoutForListView selectListView;
	private HeadimgSelectAdapter2 selectAdapter;
	/**
	 * Current picks plus a trailing placeholder with id "0"; the real count is size - 1.
	 */
	private ArrayList<Equipment> selectList = new ArrayList<Equipment>();
	private int type;

	private Controller controller;
	/**
	 * Filters loaded items: 3 keeps type-3 devices, 1 keeps type-1 devices, and any other value
	 * keeps none.
	 */
	private int reference;
	/**
	 * Passed on to the share selection screen.
	 */
	private boolean point;
	private TextView titile_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = Controller.getController(this);
		setContentView(R.layout.activity_add_project_equipment);
		// The caller's earlier picks; an absent extra becomes an empty list.
		selectList = (ArrayList<Equipment>) getIntent().getSerializableExtra(
				"selects");
		if (selectList == null) {
			selectList = new ArrayList<Equipment>();
		}
		type = getIntent().getIntExtra("type", 0);
		// Falls back to TYPE_SINGLE_ALL when the caller gives no mode.
		selectType = getIntent().getIntExtra("selectType", TYPE_SINGLE_ALL);
		reference = getIntent().getExtras().getInt("refrence");
		point = getIntent().getExtras().getBoolean("point");
		initViews();
	}

	@SuppressWarnings("deprecation")
	private void initViews() {
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer is also the marker that the scroll listener checks to tell when the end of
		// the list is visible.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		// The share header sits at list position 1; a click on it opens the share selection
		// screen.
		View header1 = getLayoutInflater().inflate(R.layout.header_project_share, null);
		titile_name = (TextView) header1.findViewById(R.id.name);
		titile_name.setText(getString(R.string.received_equ_share));
		listView.addHeaderView(header1);
		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexText = (TextView) getLayoutInflater().inflate(
				R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getSystemService("window");
		// The index letter floats as its own window, not focusable and not touchable so it never
		// takes input; onDestroy must remove it.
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

		// Two adapters over list and search_list; the text watcher swaps which one the list view
		// shows.
		adapter = new SelectEquAdapter(SelectEquipmentActivity.this, list,
				type, reference);
		search_adapter = new SelectEquAdapter(SelectEquipmentActivity.this,
				search_list, type, reference);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);

		// placeholder entry kept at the end of the selection list
		Equipment contact = new Equipment();
		// Id "0" marks the placeholder; addToSelectList inserts before it, so it stays last.
		contact.setId("0");
		selectList.add(contact);

		selectAdapter = new HeadimgSelectAdapter2(
				SelectEquipmentActivity.this, selectList);
		selectListView.setAdapter(selectAdapter);

		showCount();
		setListener();

		// Loads the first page with start 0.
		getData();
	}

	/**
	 * Compares by id, not by object. During parsing this keeps earlier picks shown as checked in
	 * freshly loaded items.
	 */
	private boolean isSelect(Equipment contact) {
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return true;
			}
		}
		return false;
	}

	public void showCount() {
		// Subtracts the placeholder, e.g. two picks give size 3 and the label shows "(2)".
		countBtn.setText(this.getString(R.string.ok) + "(" + (selectList.size() -1) + ")");
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.count_button:
			// Size 1 means only the placeholder is present, so nothing is picked.
			if (selectList.size() == 1) {
				showToast(getString(R.string.please_select));
				return;
			}
			ArrayList<Equipment> tmepList = new ArrayList<Equipment>();
			// Copies, then drops the last entry, so the caller gets only real picks while
			// selectList keeps its placeholder.
			tmepList.addAll(selectList);
			tmepList.remove(tmepList.size() - 1);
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press and ignores auto-repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void addToSelectList(Equipment contact) {
		// A duplicate id is ignored. Otherwise the item goes just before the placeholder, e.g. [A,
		// P] plus B gives [A, B, P].
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return;
			}
		}
		selectList.add(selectList.size() - 1, contact);
	}

	private void removeFormSelectList(Equipment contact) {
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				selectList.remove(temp);
				// Stopping right after the removal avoids continuing the for-each over a list that
				// has just changed.
				break;
			}
		}
	}

	/**
	 * Marks every match in list; search_list holds the same objects, so it shows the flag too.
	 */
	private void setListSelect(Equipment contact) {
		for (Equipment temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(true);
			}
		}
	}

	/**
	 * Clears the flag on the first id match in each list.
	 */
	private void unselectFormList(Equipment contact) {
		for (Equipment temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(false);
				break;
			}
		}
		for (Equipment temp : search_list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(false);
				break;
			}
		}
	}

	/**
	 * Resets all flags and rebuilds selectList as just a new placeholder.
	 */
	private void unselectAll() {
		for (Equipment temp : list) {
			temp.setSelected(false);
		}
		for (Equipment temp : search_list) {
			temp.setSelected(false);
		}
		selectList.clear();
		Equipment temp = new Equipment();
		temp.setId("0");
		selectList.add(temp);
	}

	private void setListener() {
		cancelBtn.setOnClickListener(this);
		selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The last cell is the placeholder and does nothing when tapped.
				if (position != selectList.size() - 1) {
					Equipment contact = selectList.get(position);
					unselectFormList(contact);
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectList.remove(contact);
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
			}

		});

		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The query is upper-cased. A query that PinYinUtils treats as pinyin is matched
				// against each item's sort key (head letters of its name); any other query is
				// matched against the name.
				String text = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(text)) {
					cancelBtn.setVisibility(View.VISIBLE);

					boolean isPinYin = PinYinUtils.isPinYin(text);

					// collect all equipment matching the keyword
					search_list.clear();
					for (Equipment temp : list) {
						if (isPinYin) {
							if (temp.getSortKey().contains(text)) {
								search_list.add(temp);
							}
						} else {
							if (temp.getName().contains(text)) {
								search_list.add(temp);
							}
						}
					}
					// The cancel button's visibility also tells the item click which list the
					// positions refer to.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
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
				// skip the refresh header and the share header
				final int index = position - 2;
				ArrayList<Equipment> selects = new ArrayList<Equipment>();
				selects.addAll(selectList);
				// Drops the placeholder before the picks go to the share screen.
				selects.remove(selects.size()-1);
				if (position - 1 == 0) {
					controller.goSelectShareEquimpentActivity(
							SelectEquipmentActivity.this, selects, type, reference, point);
				} else {
					// Positions match search_list while a search is active, otherwise list.
					List<Equipment> tempList = null;
					if (cancelBtn.getVisibility() == View.VISIBLE) {
						tempList = search_list;
					} else {
						tempList = list;
					}
					// Rejects the refresh header (index -2) and the footer (index equal to the
					// list size), e.g. position 2 maps to the first item.
					if (index >= 0 && index < tempList.size()) {
						Equipment contact = tempList.get(index);

						// TYPE_SINGLE and TYPE_SINGLE_ALL clear earlier picks first; TYPE_MULTI and
						// TYPE_MULTI_ALL keep them. Because unselectAll clears the flag first, the
						// toggle below always selects in single mode.
						if (selectType == TYPE_SINGLE || selectType == TYPE_SINGLE_ALL) {
							unselectAll();
						}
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
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the pull-to-refresh view can keep its own header state.
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {
					if (totalCount > start) {
						boolean scrollEnd = false;
						try {
							// A page is requested only once the footer row is the last visible
							// one; any exception here counts as not at the end.
							if (view.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition())
								scrollEnd = true;
						} catch (Exception e) {
							scrollEnd = false;
							e.printStackTrace();
						}
						if (scrollEnd) {
							foot_more.setText(R.string.loading);
							foot_progress.setVisibility(View.VISIBLE);
							getData();
						}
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

				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils
							.isNetworkConnected(getApplicationContext())) {
						// Refresh drops all loaded items and restarts paging at the first page.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						// When offline, the no-connection path resets the refresh header and
						// footer.
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	@Override
	protected void onDestroy() {
		// Removes the overlay window added in initViews, which would otherwise outlive the
		// activity.
		windowManager.removeView(indexText);
		super.onDestroy();
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			// 1000: no network. 1001: timeout. 1002: exception, its message is shown. 1003: data.
			// 1004: server did not answer with code 2.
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
				// The toast appears only if the request is still open, i.e. the timeout won the
				// race.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// Only the reply of the latest request is merged, on the UI thread.
				if (msg.arg1 == requestCount) {
					list.addAll((List<Equipment>) msg.obj);
					// After the first reply start becomes 1000 and end 1999, so the next request
					// asks for page 2.
					start = end + 1;
					end += ROW_COUNT;
					for (Equipment temp : list) {
						// Sort keys are recomputed for the whole list, then the list is sorted by
						// Equipment's own ordering.
						temp.setSortKey(PinYinUtils
								.getPinYinHeadChar(temp.getName()));
					}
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
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			// The timeout runnable arrives as a callback message and leaves the flag set, so its
			// 1001 message still sees the request as open and then clears it.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void getData() {
		isRequesting = true;
		final int requestNo = ++requestCount;
		// Gives the request 30 seconds before the timeout path fires.
		myHandler.postDelayed(timeout, 30000);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				// The default result is 1004 with a cannot-connect text. It is replaced only by a
				// code-2 reply or an exception.
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				SelectEquipmentActivity.this.getSharedPreferences("config", 0)
						.getString("userid", "");
				try {
					Thread.sleep(100);
					// Page number is start / 1000 + 1 with page size "1000", e.g. start 1000 asks
					// for page "2"; type is sent as text.
					String json = HttpMachineService.list(
							context,
							Config.getUserId(context),
							Config.getToken(context), ""
									+ (start / 1000 + 1), "1000", type + "");
					if (json != null) {
						JSONObject jsonObject = new JSONObject(json);
						if (jsonObject.getInt("code") == 2) {
							totalCount = jsonObject.getJSONObject("result")
									.getInt("totalCount");
							JSONArray jsonArray = jsonObject.getJSONObject(
									"result").getJSONArray("list");
							List<Equipment> loaded = new ArrayList<Equipment>();
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject ss = jsonArray.getJSONObject(i);
								Equipment data = new Equipment();
								data.setId(ss.getString("id"));
								data.setName(ss.getString("name"));
								data.setProjectName(ss.getString("projectName"));
								data.setImei(ss.getString("imei"));
								data.setType(ss.getInt("typeId"));
								data.setProjectId(JsonUtils.getJSONString(ss, "projectId"));
								data.setEquStatus(ss.getString("locationStatus"));
								
								// Keeps items that were already picked shown as checked.
								if (isSelect(data)) {
									data.setSelected(true);
								}
								if (reference == 3) {
									if (data.getType() == 3) {
										loaded.add(data);
									}
								} else {
									if (reference == 1) {
										if (data.getType() == 1) {
											if (point) {
												loaded.add(data);
											} else {
												loaded.add(data);
											}
										}
									}
								}
							}
							msg.obj = loaded;
							// Tags the reply with the number this thread was started with.
							msg.arg1 = requestNo;
							msg.what = 1003;

						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}
				// A reply that comes after the timeout has been handled is dropped.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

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

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result from the share selection screen.
		switch (requestCode) {
		case 28:
			if(resultCode == RESULT_OK){
				// When this screen was opened by a send intent, the returned picks replace the
				// current ones and the user stays here. Otherwise the result is passed straight
				// back to this screen's caller.
				if(Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())){
					ArrayList<Equipment> tempList = (ArrayList<Equipment>) data.getSerializableExtra("selects");
					unselectAll();
					for (Equipment contact : tempList) {
						addToSelectList(contact);
						setListSelect(contact);
					}
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectListView.setAdapter(selectAdapter);
					showCount();
				}else{
					setResult(RESULT_OK, data);
					finish();
				}
			} else {
				// On a non-OK result the returned picks still replace the current selection.
				ArrayList<Equipment> tempList = (ArrayList<Equipment>) data.getSerializableExtra("selects");
				unselectAll();
				for (Equipment contact : tempList) {
					addToSelectList(contact);
					setListSelect(contact);
				}
				adapter.notifyDataSetChanged();
				search_adapter.notifyDataSetChanged();
				selectListView.setAdapter(selectAdapter);
				showCount();
			}
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
