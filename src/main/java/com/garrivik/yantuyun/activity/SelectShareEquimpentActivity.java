/*
 * Lets the user pick equipment from a server-loaded, letter-indexed and searchable list, and
 * returns the picks to the calling activity. getData fetches one page on a background thread and
 * posts a result code to myHandler, which merges the page into list, updates the footer and shows
 * errors on the main thread. A timeout Runnable posts its own code if no result arrives within 30
 * seconds. Selection is kept twice: as each Equipment's selected flag and in selectList, which
 * carries a placeholder entry with id "0" at its end for the horizontal strip. That placeholder is
 * removed before selectList is put in the result intent.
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

public class SelectShareEquimpentActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Bit flag tested against type with a bitwise AND; when it is set, picking an item first
	 * clears every other selection, so one item stays chosen.
	 */
	public static final int TYPE_SINGLE = 0x00000004;

	private PullToRefreshListview listView;
	private SideBar indexBar;
	private TextView indexText;
	private Button countBtn;
	private Button backBtn;
	private Button cancelBtn;
	private LinearLayoutForListView selectListView;
	private String userId;

	/**
	 * Total row count reported by the server; scrolling stops asking for more once start reaches
	 * it.
	 */
	private int totalCount = 0;
	/**
	 * Page size; the page number sent is start / ROW_COUNT + 1, so start 0 asks for page 1 and
	 * start 1000 for page 2.
	 */
	private final int ROW_COUNT = 1000;
	private int start = 0;
	/**
	 * Index of the last row of the current page: 0 + 1000 - 1 = 999. After a successful load,
	 * start becomes end + 1 = 1000 and end becomes 1999.
	 */
	private int end = start + ROW_COUNT - 1;

	/**
	 * list backs adapter and holds every loaded item; search_list backs search_adapter and holds
	 * the same Equipment objects filtered, so selected flags agree between them.
	 */
	private List<Equipment> list = new ArrayList<Equipment>();
	private List<Equipment> search_list = new ArrayList<Equipment>();
	private EditText searchEdt;
	/**
	 * Set by getData and cleared by the handler; it blocks overlapping loads from scrolling and
	 * pull-to-refresh, and the background thread posts its result only while it is still set.
	 */
	private boolean isRequesting = false;
	private SelectEquAdapter adapter;
	private SelectEquAdapter search_adapter;
	WindowManager windowManager;
	/**
	 * Toasts are shown only between onResume and onPause.
	 */
	private boolean isResume = false;

	/** 选择的设备 **/
	private ArrayList<Equipment> selectList = new ArrayList<Equipment>();
	private HeadimgSelectAdapter2 selectAdapter;

	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private int type;
	private Controller controller;
	/**
	 * Filters loaded items by typeId: 3 keeps type 3, 1 keeps type 1, and any other value keeps
	 * nothing.
	 */
	private int reference;
	private boolean point;

	/**
	 * Result codes: 1000 no network, 1001 timeout, 1002 exception in msg.obj, 1003 loaded page in
	 * msg.obj, 1004 message text in msg.obj. Every branch refreshes the adapter, ends the
	 * pull-to-refresh state and hides the footer spinner.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// A result has arrived, so the pending 30-second timeout is cancelled.
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText(R.string.rerefresh);
				// A timeout that arrives after a result has already cleared isRequesting stays
				// silent.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// Each new item is marked selected if its id is already in selectList, so items
				// chosen before opening, or before a refresh, appear checked.
				for (Equipment temp : (List<Equipment>) msg.obj) {
					temp.setSelected(isSelect(temp));
				}
				list.addAll((List<Equipment>) msg.obj);
				// The whole list is re-sorted after each merge, so rows from a new page are placed
				// among the earlier ones.
				Collections.sort(list);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText("");
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			// The timeout Runnable itself runs through dispatchMessage with a callback and what 0,
			// so it leaves isRequesting set until its own 1001 message clears it.
			if (msg.getCallback() == null)
				isRequesting = false;
		}

	};
	/**
	 * Scheduled 30 seconds after each getData call; if it runs, it becomes message 1001.
	 */
	private final Runnable timeout = new Runnable() {

		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller = Controller.getController(this);
		selectList = (ArrayList<Equipment>) getIntent().getSerializableExtra("selects");
		type = getIntent().getExtras().getInt("type");
		reference=getIntent().getExtras().getInt("reference");
		point=getIntent().getExtras().getBoolean("point");
		System.out.println("type------------------------------>"+type);
		System.out.println("point------------------------>"+point);
		setContentView(R.layout.activity_contact_select_pro_equipment);
		initViews();
	}

	/**
	 * The footer row shows load-more progress. The index letter view is added straight to the
	 * window as a translucent, non-touchable overlay and handed to the SideBar. Because it lives
	 * in the window, onDestroy must remove it.
	 */
	private void initViews() {
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		indexBar = (SideBar) findViewById(R.id.sideBar);
		indexText = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);

		searchEdt = (EditText) findViewById(R.id.search_edit);
		backBtn = (Button) findViewById(R.id.back_button);
		countBtn = (Button) findViewById(R.id.count_button);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);

		adapter = new SelectEquAdapter(this, list, type, reference);
		search_adapter = new SelectEquAdapter(this, search_list, type, reference);
		listView.setAdapter(adapter);

		// Placeholder at the end of selectList. showCount subtracts it, and the strip's click
		// handler ignores its position.
		Equipment contact = new Equipment();
		contact.setId("0");
		selectList.add(contact);

		selectAdapter = new HeadimgSelectAdapter2(this, selectList);
		selectListView.setAdapter(selectAdapter);

		showCount();
		setListener();
		getData();
	}

	/**
	 * The count excludes the placeholder: three entries, two picks plus the placeholder, show
	 * "(2)".
	 */
	public void showCount() {
		countBtn.setText(getString(R.string.ok) + "(" + (selectList.size() - 1) + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_button:
			// Drops the trailing placeholder so only real picks go back to the caller.
			selectList.remove(selectList.size() - 1);
			Intent intent = new Intent();
			intent.putExtra("selects", selectList);
			setResult(RESULT_CANCELED, intent);
			finish();
			break;

		case R.id.count_button:
			// Size 1 means only the placeholder is present, so nothing was chosen.
			if (selectList.size() == 1) {
				showToast(getString(R.string.please_select));
				return;
			}
			selectList.remove(selectList.size() - 1);
			Intent it = new Intent();
			it.putExtra("selects", selectList);
			setResult(RESULT_OK, it);
			finish();
			break;

		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			selectList.remove(selectList.size() - 1);
			Intent it = new Intent();
			it.putExtra("selects", selectList);
			setResult(RESULT_CANCELED, it);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setListener() {
		selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last position is the placeholder, so tapping it does nothing.
				if (position == selectList.size() - 1) {
					return;
				}
				Equipment contact = selectList.get(position);
				// Clears the item's flag in both lists so its row unchecks in either view, then
				// removes it from the strip and updates the count.
				unselectFormList(contact);
				adapter.notifyDataSetChanged();
				search_adapter.notifyDataSetChanged();
				selectList.remove(contact);
				// The adapter is reassigned so the strip is rebuilt from selectList.
				selectListView.setAdapter(selectAdapter);
				showCount();
			}
		});

		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);

		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The query is upper-cased before matching against names. A pinyin query is
				// matched against the initials of each name.
				String condition = s.toString().toUpperCase();
				// An empty query hides the cancel button and restores the full list; this
				// visibility is also how the item-click handler knows which list is showing.
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for (Equipment temp : list) {
						if (!isPinYin) {
							if (temp.getName().contains(condition)) {
								search_list.add(temp);
							}
						} else if (PinYinUtils.getPinYinHeadChar(temp.getName()).toUpperCase().contains(condition)) {
							search_list.add(temp);
						}
					}
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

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
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Adapter index 0 appears at list position 1, so the position is shifted down by
				// one. The bounds check then skips row 0 and the footer row.
				int position = arg2 - 1;
				if (cancelBtn.getVisibility() == View.VISIBLE) {
					if (position >= 0 && position < search_list.size()) {
						Equipment contact = search_list.get(position);
						// In single mode, unselectAll also clears this item's flag, so the toggle
						// below always selects it; tapping the chosen item again keeps it chosen.
						if ((type & TYPE_SINGLE) > 0) {
							unselectAll();
						}
						contact.setSelected(!contact.isSelected());
						if (contact.isSelected()) {
							addToSelectList(contact);
						} else {
							removeFormSelectList(contact);
						}
						search_adapter.notifyDataSetChanged();
						selectListView.setAdapter(selectAdapter);
						showCount();
					}
				} else {
					if (position >= 0 && position < list.size()) {
						Equipment contact = list.get(position);
						if ((type & TYPE_SINGLE) > 0) {
							unselectAll();
						}
						contact.setSelected(!contact.isSelected());
						if (contact.isSelected()) {
							addToSelectList(contact);
						} else {
							removeFormSelectList(contact);
						}
						adapter.notifyDataSetChanged();
						selectListView.setAdapter(selectAdapter);
						showCount();
					}
				}
			}
		});

		listView.setOnScrollListener(new android.widget.AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// No new load while a request is running or once all rows are fetched. With
				// totalCount 1200, start 1000 still loads; start 2000 stops.
				if (isRequesting || totalCount <= start) {
					return;
				}
				boolean scrollEnd = false;
				try {
					// The end of the list is reached when the footer is the last visible row; if
					// looking it up throws, this is treated as not at the end.
					if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
						scrollEnd = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
					scrollEnd = false;
				}

				if (scrollEnd) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(ProgressBar.VISIBLE);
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
				// Ignored while a request is running. Otherwise it drops loaded rows and resets
				// paging to the first page, start 0 and end 999, the same as the initial window.
				if (isRequesting) {
					return;
				}
				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					list.clear();
					start = 0;
					end = 999;
					getData();
				} else {
					// When offline, nothing is cleared and the handler reports no connection.
					myHandler.sendEmptyMessage(1000);
				}
			}
		});
		listView.setItemsCanFocus(true);

	}

	@Override
	protected void onDestroy() {
		// The overlay was added directly to the window manager in initViews and must be removed
		// before the activity goes away.
		windowManager.removeView(indexText);
		super.onDestroy();
	}

	/**
	 * Marks a request as running and schedules the timeout, then fetches page start / ROW_COUNT +
	 * 1 of ROW_COUNT rows on a new thread. The message defaults to 1004 with the cannot-connect
	 * text, so a null response or a code other than 2 reports that.
	 */
	private void getData() {

		isRequesting = true;
		myHandler.postDelayed(timeout, 30000L);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
				try {
					Thread.sleep(100);
					String result = HttpMachineService.list(context, Config.getUserId(context), Config.getToken(context), (start / ROW_COUNT + 1) + "",
							ROW_COUNT + "", "-1");
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Only code 2 is handled as success here; the page's items and the total
						// count are read from "result".
						if (obj.getInt("code") == 2) {
							totalCount = obj.getJSONObject("result").getInt("totalCount");
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							List<Equipment> loaded = new ArrayList<Equipment>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								Equipment data = new Equipment();
								data.setId(resObj.getString("id"));
								data.setName(resObj.getString("name"));
								data.setProjectName(resObj.getString("projectName"));
								data.setImei(resObj.getString("imei"));
								data.setType(resObj.getInt("typeId"));
								data.setProjectId(JsonUtils.getJSONString(resObj, "projectId"));
								data.setEquStatus(resObj.getString("locationStatus"));
								// Items whose typeId does not match reference are dropped.
								if (reference==3) {
									if (data.getType()==3) {
										loaded.add(data);
									}
								}else if(reference==1){
									if (data.getType()==1) {
										if (point) {
											loaded.add(data);
										}else {
											loaded.add(data);
										}
									}
								}
								
							}
							// Moves the paging window forward one page, so the next
							// scroll-triggered call asks for the following page.
							start = end + 1;
							end += ROW_COUNT;
							// Sort keys are computed for the new items here; the handler adds them
							// to the list and re-sorts it on the main thread.
							for (Equipment temp : loaded) {
								temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
							}
							msg.obj = loaded;
							msg.what = 1003;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}

				// If isRequesting was already cleared, for example by the timeout message, this
				// late result is dropped.
				if (isRequesting) {
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Toasts are skipped while the activity is paused.
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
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
	 * Matches by id rather than by object, because items reloaded from the server are new objects.
	 */
	private boolean isSelect(Equipment contact) {
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inserts before the placeholder so it stays last; an id already present is ignored.
	 */
	private void addToSelectList(Equipment contact) {
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return;
			}
		}
		selectList.add(selectList.size() - 1, contact);
	}

	private void setListSelect(Equipment contact) {
		for (Equipment temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(true);
			}
		}
	}

	/**
	 * Removes the first entry with a matching id. The break is required, because continuing the
	 * for-each after remove would throw ConcurrentModificationException.
	 */
	private void removeFormSelectList(Equipment contact) {
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				selectList.remove(temp);
				break;
			}
		}
	}

	/**
	 * 取消列表中该设备的选中状态
	 * 
	 * @param contact
	 */
	private void unselectFormList(Equipment contact) {
		// Clears the first id match in each list; both lists can hold the same object, so this may
		// clear it twice.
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
	 * Clears every flag and resets selectList to just a fresh placeholder, which keeps the count
	 * and the strip consistent.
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
}
