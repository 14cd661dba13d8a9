/*
 * Lets the user pick pile drivers of one project from a pull-to-refresh list and returns the picks
 * to the caller as the "selects" extra. A worker thread fetches pages of up to ROW_COUNT rows, and
 * myHandler merges each page into list on the UI thread, sorts it and marks rows already in
 * selectList. A 30-second timeout runnable and the isRequesting flag allow one load at a time.
 * Typing in the search box filters list into search_list, by pinyin initials or by name, and swaps
 * the list's adapter. Row taps toggle each Equipment's selected flag and keep selectList in step;
 * selectList ends with a placeholder entry of id "0" that backs the horizontal strip.
 */
package com.garrivik.yantuyun.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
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
import com.garrivik.bean.PileDriver;
import com.garrivik.app.bean.Project;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPileDriverService;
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

/**
 * 选择桩机
 */
public class SelectProjectPileDriverActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Selection modes read from the "type" extra, which defaults to TYPE_MULTI_ALL; only the two
	 * SINGLE values change behaviour here, by clearing earlier picks on each row tap.
	 */
	public static final int TYPE_SINGLE = 1;
	public static final int TYPE_MULTI = 2;
	public static final int TYPE_SINGLE_ALL = 7;
	public static final int TYPE_MULTI_ALL = 11;
	private PullToRefreshListview listView;
	private EditText searchEdt;
	private Button cancelBtn;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private SelectEquAdapter adapter;
	private SelectEquAdapter search_adapter;
	private HeadimgSelectAdapter2 selectAdapter;
	private LinearLayoutForListView selectListView;
	/**
	 * Picked items plus a trailing placeholder with id "0"; real picks are inserted before the
	 * placeholder, so the pick count is size() - 1.
	 */
	private ArrayList<Equipment> selectList;
	private TextView titile_name;
	private Button countBtn;
	private Button backBtn;
	static public int HEADER_COUNT = 1;
	
	private SideBar indexBar;
	private TextView indexText;
	private Controller controller;
	private int type;

	/**
	 * Kept so onDestroy can remove the floating index letter added in initViews.
	 */
	WindowManager windowManager;

	/**
	 * start and end bound the rows of the next page: with ROW_COUNT 1000 the first request is page
	 * start/ROW_COUNT+1 = 1 for rows 0-999, and each successful load moves both on by ROW_COUNT.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * Set by getData and cleared by myHandler; while true, scroll-end loads and pull refreshes are
	 * ignored.
	 */
	private boolean isRequesting = false;
	/**
	 * True only between onResume and onPause; showToast drops messages otherwise.
	 */
	private boolean isResume = false;
	private Project project;
	private List<Equipment> list = new ArrayList<Equipment>();
	/**
	 * Built from references taken out of list, so a selected flag set on a row here is seen by the
	 * full list as well.
	 */
	private List<Equipment> search_list = new ArrayList<Equipment>();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		controller=Controller.getController(this);
		setContentView(R.layout.activity_select_project_pile_driver);
		// Selections passed in by the caller are reused; a missing extra becomes an empty list.
		selectList = (ArrayList<Equipment>) this.getIntent().getSerializableExtra("selects");
		if (selectList == null)
			selectList = new ArrayList<Equipment>();
		// The project is required: getData sends project.getId() with every page request.
		project = (Project) this.getIntent().getExtras().getSerializable("project");
		type = this.getIntent().getIntExtra("type", TYPE_MULTI_ALL);
		initViews();

	}

	private void initViews() {
		listView = (PullToRefreshListview) this.findViewById(R.id.listView);
		
		// Footer row showing loading or retry text; the scroll listener treats it being the last
		// visible row as reaching the end.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		indexBar = (SideBar)this.findViewById(R.id.sideBar);
		indexText = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
		indexText.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		// Not focusable and not touchable, so the floating letter never takes input from the list
		// beneath it.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_APPLICATION, LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);//窗口层显示
		indexBar.setTextView(indexText);
		
		searchEdt = (EditText) this.findViewById(R.id.search_edit);
		backBtn = (Button) this.findViewById(R.id.back_button);
		countBtn = (Button) this.findViewById(R.id.count_button);
		cancelBtn = (Button) this.findViewById(R.id.search_cancel_button);
		selectListView = (LinearLayoutForListView) this.findViewById(R.id.hListView);
		adapter = new SelectEquAdapter(this, list, 0, 0);
		search_adapter = new SelectEquAdapter(this, search_list, 0, 0);
		listView.setAdapter(adapter);
		indexBar.setListView(listView);

		// Placeholder appended after any incoming selections, so it starts out last.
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
	 * Matches by id rather than by reference, because loaded rows are new objects parsed from
	 * JSON.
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
	 * 数量
	 */
	public void showCount() {
		// The placeholder is left out of the count: with two picks selectList has size 3 and the
		// button shows "(2)".
		countBtn.setText(getString(R.string.ok) + "(" + (selectList.size() - 1) + ")");
	}

	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.count_button:// 确定
			// Size 1 means only the placeholder is left, so there is nothing to return.
			if (selectList.size() == 1) {
				showToast(getString(R.string.please_select));
				return;
			}
			ArrayList<Equipment> tmepList = new ArrayList<Equipment>();
			tmepList.addAll(selectList);
			// Drops the trailing placeholder so the caller receives only real picks.
			tmepList.remove(tmepList.size() - 1);
			Intent it = new Intent();
			it.putExtra("selects", tmepList);
			setResult(RESULT_OK, it);
			finish();
			break;
		case R.id.search_cancel_button:// 清除搜索
			searchEdt.setText("");
			break;
		}
	}

	
	/**
	 * The first press of back finishes the activity, and the event is still passed on to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Ignores an id already present; otherwise inserts at size() - 1 to keep the placeholder last,
	 * e.g. [A, placeholder] plus B gives [A, B, placeholder].
	 */
	private void addToSelectList(Equipment contact) {
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return;
			}
		}
		selectList.add(selectList.size() - 1, contact);
	}

	/**
	 * Breaks right after the remove, since continuing a for-each over a list just modified would
	 * throw ConcurrentModificationException.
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
	 * Walks only list; search hits are the same objects, so they pick up the flag too.
	 */
	private void setListSelect(Equipment contact) {
		for (Equipment temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(true);
			}
		}
	}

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
	 * Clears every flag and resets selectList to just a fresh placeholder.
	 */
	private void unselectAll() {
		for (Equipment temp : list) {
			temp.setSelected(false);
		}

		for (Equipment temp : search_list) {
			temp.setSelected(false);
		}

		selectList.clear();
		Equipment temp=new Equipment();
		temp.setId("0");
		selectList.add(temp);
	}

	private void setListener() {
		
		cancelBtn.setOnClickListener(this);

		selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {// 已选择的桩机
				// A tap on the placeholder slot does nothing.
				if (position == (selectList.size() - 1)) {
					return;
				}
				Equipment contact = selectList.get(position);
				unselectFormList(contact);
				adapter.notifyDataSetChanged();
				search_adapter.notifyDataSetChanged();
				selectList.remove(contact);
				selectListView.setAdapter(selectAdapter);
				showCount();
			}
		});

		countBtn.setOnClickListener(this);

		backBtn.setOnClickListener(this);

		searchEdt.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence text, int start, int before, int count) {
				// Uppercased before matching; if PinYinUtils says the text is pinyin it is matched
				// against each sort key of name initials, otherwise against the name itself.
				String condition = text.toString().toUpperCase();

				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);

					search_list.clear();

					for (Equipment temp : list) {
						if (isPinYin) {
							if (temp.getSortKey().contains(condition)) {
								search_list.add(temp);
							}
						} else {
							if (temp.getName().contains(condition)) {
								search_list.add(temp);
							}
						}
					}

					// Showing the search adapter together with a visible cancelBtn is what row
					// taps use to tell that search results are on screen.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					// Empty text returns to the full list.
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			
			public void afterTextChanged(Editable s) {
			}
		});

		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			
			public void onFocusChange(View v, boolean hasFocus) {

			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Shifts the adapter position down by one so that position 0, which is not a data
				// row, maps to -1 and is rejected below.
				int position = arg2 - 1;
				ArrayList<Equipment> selects = new ArrayList<Equipment>();
				selects.addAll(selectList);
				selects.remove(selects.size() - 1);
				// Rows are read from whichever list is on screen, chosen by cancelBtn's
				// visibility.
				List<Equipment> tempList = null;
				// 软键盘输入情况
				if (cancelBtn.getVisibility() == View.VISIBLE) {
					tempList = search_list;
				} else {
					tempList = list;
				}
				// Also rejects the footer row, whose position equals the list size.
				if (position < 0 || position >= tempList.size())
					return;
				Equipment contact = tempList.get(position);
				
				// TYPE_SINGLE and TYPE_SINGLE_ALL clear earlier picks first; TYPE_MULTI and
				// TYPE_MULTI_ALL keep them.
				if (type == TYPE_SINGLE || type == TYPE_SINGLE_ALL) {
					unselectAll();
				}

				// In single mode unselectAll has already cleared this row's flag, so the toggle
				// always selects it and it ends as the only pick.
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
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// Stops once every row is loaded: with totalCount 1500, start is 1000 after page 1
				// so page 2 loads, then start is 2000 and loading ends.
				if (isRequesting || totalCount <= start)
					return;
				boolean scrollEnd = false;
				try {
					// An exception from the position lookup is treated as not at the end.
					if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
					e.printStackTrace();
				}
				if (scrollEnd) {
					// 更多事件
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(ProgressBar.VISIBLE);
					getData();
				}
			}

			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			
			public void onRefresh() {
				// A refresh during a load is ignored rather than queued.
				if (isRequesting) {
					return;
				} else {
					foot_progress.setVisibility(ProgressBar.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						// Restarts paging from page 1 with an empty list.
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;

						getData();
					} else {
						// With no network no request is made; message 1000 resets the footer and
						// reports the missing connection.
						myHandler.sendEmptyMessage(1000);
					}

				}
			}
		});

		listView.setItemsCanFocus(true);

	}

	
	protected void onDestroy() {
		// The overlay belongs to the WindowManager, not the activity's layout, so it has to be
		// removed here or it outlives the activity.
		windowManager.removeView(indexText);//页面销毁时要删掉悬浮字幕
		super.onDestroy();
	}

	private void getData() {
		// The timeout is posted before the thread starts, so a request that never returns still
		// ends in message 1001 after 30 seconds.
		isRequesting = true;
		myHandler.postDelayed(timeout, 30 * 1000);
		new Thread() {

			
			public void run() {
				super.run();
				// Default outcome 1004 with a server error text, kept when the result is null or
				// its code is not 2.
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					Thread.sleep(100);
					String result = HttpPileDriverService.listPileDrivers(context, Config.getUserId(context),
							Config.getToken(context), project.getId(),start/ROW_COUNT+1, ROW_COUNT);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Code 2 is the only response that reaches the 1003 success path.
						if (obj.getInt("code") == 2) {
							totalCount = obj.getJSONObject("result").getInt("totalCount");
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							JSONObject resObj;
							PileDriver data;
							List<Equipment> page = new ArrayList<Equipment>();
							for (int i = 0; i < resArray.length(); i++) {
								resObj = resArray.getJSONObject(i);
								data = PileDriver.parsePileDriverJSON(resObj);
								page.add(data);
							}
							// The page is merged into the list on the UI thread by the handler.
							msg.obj = page;
							msg.what = 1003;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}
				// Once the timeout has been handled isRequesting is false, so a late result is
				// dropped instead of delivered.
				if (isRequesting)
					myHandler.sendMessage(msg);
			}
		}.start();
	}

	private final Handler myHandler = new Handler() {
		
		// Overrides dispatchMessage so both the posted timeout runnable and the numbered messages
		// pass through the same cleanup.
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Any delivered message cancels a still-pending timeout.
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
				// Shown only if no result or error message has already ended the request.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();

				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// Rows already picked are flagged by id, so selections survive a reload.
				List<Equipment> page = (List<Equipment>) msg.obj;
				for (Equipment data : page) {
					if(isSelect(data)){
						data.setSelected(true);
					}
					list.add(data);
				}
				// Advances the window, e.g. from rows 0-999 to 1000-1999.
				start = end + 1;
				end = end + ROW_COUNT;
				for (Equipment temp : list) {
					// Sort keys are rebuilt for every row; the pinyin search matches against them.
					temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
				}
				Collections.sort(list);
				adapter.notifyDataSetChanged();
				// The refresh header is given a label with the current time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText("");
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(ProgressBar.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			}
			// Cleared after every message but a posted runnable so new loads and refreshes are
			// allowed again.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * Runs from the queue as a posted callback, so it does not clear isRequesting; the 1001
	 * message it sends then reports the timeout and clears the flag.
	 */
	private final Runnable timeout = new Runnable() {
		
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Toasts are dropped while the activity is not in the foreground.
	 */
	private void showToast(String text) {
		if (isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	
	public void onResume() {
		isResume = true;
		super.onResume();
	}

	
	public void onPause() {
		isResume = false;
		super.onPause();
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		ArrayList<Equipment> tempList;
		switch (requestCode) {
		case 28:
			if (resultCode == RESULT_OK) {
				// When started with a send action the returned picks replace the current selection
				// and the screen stays open; otherwise the result is passed through to the caller
				// and this screen closes.
				if (Intent.ACTION_SEND.equals(getIntent().getAction())
						|| Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
					
					tempList = (ArrayList<Equipment>) data.getSerializableExtra("selects");
					unselectAll();
					for (Equipment contact : tempList) {
						addToSelectList(contact);
						setListSelect(contact);
					}
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();

					selectListView.setAdapter(selectAdapter);
					showCount();
				} else {
					setResult(RESULT_OK, data);
					finish();
				}

			} else {
				// Any other result code also replaces the selection from the returned "selects"
				// extra.
				tempList = (ArrayList<Equipment>) data.getSerializableExtra("selects");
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
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Opens the picker for a result with request code 31, passing the current picks, the selection
	 * mode and the project that onCreate needs to load rows.
	 */
	public static void jump(Fragment fragment,ArrayList<Equipment> selects,Project project,int type) {
		Intent it = new Intent(fragment.getActivity(), SelectProjectPileDriverActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("type", type);
		Bundle b=new Bundle();
		b.putSerializable("project", project);
		it.putExtras(b);
		fragment.startActivityForResult(it, 31);
	}
}
