/*
 * Lets the user pick one or more pieces of a project's equipment from a list that is loaded page
 * by page over HTTP, and hands the picks back to the caller in the "selects" extra. getData runs
 * the request on a worker thread and reports to myHandler with codes 1000 to 1004, while a
 * 30-second timeout runnable sends 1001 if no answer comes first; isRequesting blocks overlapping
 * loads and drops late answers. selectList always ends with a placeholder whose id is "0" (the
 * trailing "+"), so counts and results leave that entry out. Typing in the search box filters list
 * into search_list, which holds the same Equipment objects, and the cancel button's visibility
 * tells the item-click handler which list is on screen.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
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

import com.garrivik.adapter.HeadimgSelectAdapter2;
import com.garrivik.adapter.ProjectWorkStationAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Equipment;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectProjectWorkStationActivity extends BaseActivity implements View.OnClickListener{
	private ProjectWorkStationAdapter adapter;
	private ProjectWorkStationAdapter search_adapter;
	private HeadimgSelectAdapter2 selectAdapter;
	private PullToRefreshListview listView;
	private LinearLayoutForListView selectListView;
	private EditText searchEdt;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private Button cancelBtn;
	private Button backBtn;
	private Button countBtn;

	public static int HEADER_COUNT = 1;
	private int totalCount = 0;
	/**
	 * Page size sent to the server and the step by which the start/end row window moves after each
	 * page.
	 */
	private final int ROW_COUNT = 1000;
	public final static int TYPE_SINGLE = 1;// 单选
	public final static int TYPE_MULTI = 2;// 多选
	private int type;
	private String projectId;
	/**
	 * Row window of the next page to fetch: start 0 and end 999 at first, and each page that
	 * arrives moves both up by ROW_COUNT.
	 */
	private int start = 0, end = ROW_COUNT-1;
	/**
	 * Set by getData and cleared by myHandler once a result arrives; it blocks load-more and
	 * refresh while set, and a worker thread that finds it cleared drops its result.
	 */
	private boolean isRequesting = false;
	/**
	 * Tracks whether the activity is between onResume and onPause, so showToast stays silent while
	 * it is not in front.
	 */
	private boolean isResume = false;

	/**
	 * Full loaded list; search_list is refilled from it on each search, so flag changes on an item
	 * show in both lists.
	 */
	private List<Equipment> list = new ArrayList<Equipment>();
	private List<Equipment> search_list = new ArrayList<Equipment>();
	/**
	 * Chosen items with the "0" placeholder kept last; every insert goes in front of that
	 * placeholder.
	 */
	private ArrayList<Equipment> selectList = new ArrayList<Equipment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_project_work_station);

		// The caller may pass no selection, in which case an empty list is used; a missing "type"
		// means single choice.
		selectList = (ArrayList<Equipment>)getIntent().getSerializableExtra("selects");
		if (selectList==null){
			selectList = new ArrayList<Equipment>();
		}
		this.type = getIntent().getIntExtra("type", TYPE_SINGLE);
		this.projectId = getIntent().getStringExtra("projectId");
		
		initViews();
	}

	private void initViews() {
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		// The footer only shows load-more state, so it is not clickable; the scroll listener finds
		// it by position to detect the bottom of the list.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		searchEdt = (EditText) findViewById(R.id.search_edit);

		backBtn = (Button) findViewById(R.id.back_button);
		countBtn = (Button) findViewById(R.id.count_button);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);

		adapter = new ProjectWorkStationAdapter(this, list, true);
		search_adapter = new ProjectWorkStationAdapter(this, search_list, true);
		listView.setAdapter(adapter);
		
		// The placeholder is added before selectAdapter is built, and later code depends on it
		// being the last entry of selectList.
		Equipment contact = new Equipment();
		contact.setId("0");// 最后的"+"
		selectList.add(contact);

		selectAdapter = new HeadimgSelectAdapter2(this, selectList);
		selectListView.setAdapter(selectAdapter);

		showCount();
		setListener();
		getData();
	}
	
	/**
	 * Matches by id rather than by object, because items from a new page are fresh objects that
	 * must pick up choices passed in from the caller.
	 */
	private boolean isSelect(Equipment contact){
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())){
				return true;
			}
		}
		return false;
	}

	/**
	 * Subtracts the placeholder; for example, two picks plus the placeholder give a size of 3, and
	 * the button shows "(2)".
	 */
	public void showCount() {
		countBtn.setText(getString(R.string.ok)+"(" + (selectList.size() - 1)
				+ ")");
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back_button:
			finish();
			break;
		case R.id.count_button:
			// A size of 1 means only the placeholder is left, so nothing has been chosen.
			if (selectList.size()==1){
				showToast(getString(R.string.please_select));
			}else{
				ArrayList<Equipment> tmepList = new ArrayList<Equipment>();
				tmepList.addAll(selectList);
				// Drops the placeholder from a copy so that the live selectList keeps it while the
				// caller gets only real picks.
				tmepList.remove(tmepList.size()-1);
				Intent it = new Intent();
				it.putExtra("selects", tmepList);
				setResult(RESULT_OK, it);
				finish();
			}
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press, ignoring key repeats, and still passes the event on to
		// the superclass.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void addToSelectList(Equipment contact) {
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return;
			}
		}
		// Inserting at size - 1 keeps the placeholder last; an id that is already chosen is
		// ignored, so no duplicates arise.
		selectList.add(selectList.size() - 1, contact);
	}

	private void removeFormSelectList(Equipment contact) {
		for (Equipment temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				// Stopping right after the remove ends the for-each before the iterator sees the
				// changed list, which would otherwise throw a ConcurrentModificationException.
				selectList.remove(temp);
				break;
			}
		}
	}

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
	 * Clears every flag and rebuilds selectList as just the placeholder; single-choice clicks rely
	 * on this before they toggle.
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
		temp.setId("0");//最后的 +
		selectList.add(temp);
	}

	// 监听
	private void setListener() {
		cancelBtn.setOnClickListener(this);
		selectAdapter
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The last position is the placeholder, so tapping it does nothing;
						// tapping any other entry clears its flags in both lists and removes it.
						if (position != selectList.size() - 1) {
							Equipment contact = selectList.get(position);
							unselectFormList(contact);
							adapter.notifyDataSetChanged();
							search_adapter.notifyDataSetChanged();

							selectList.remove(contact);
							// Setting the adapter again is how this class refreshes the selected
							// strip after each change.
							selectListView.setAdapter(selectAdapter);
							showCount();
						}
					}
				});

		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Searches run on the upper-cased text; when PinYinUtils.isPinYin accepts it, the
				// text is matched against sortKey, the pinyin initials set in getData, and
				// otherwise against the name.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPy = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for (Equipment temp : list) {
						if (isPy) {
							if (temp.getSortKey().contains(condition))
								search_list.add(temp);
						} else {
							if (temp.getName().contains(condition))
								search_list.add(temp);
						}
					}
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					// Empty text ends search mode; hiding the cancel button is also the signal the
					// item-click handler reads.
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
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});
		// 单击listview的item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Shifts the clicked position down by one to index tempList; positions that fall
				// outside tempList fail the bound check below and are ignored.
				int position = arg2 - 1;
				
				ArrayList<Equipment> selects = new ArrayList<Equipment>();
				selects.addAll(selectList);
				selects.remove(selects.size()-1);
				List<Equipment> tempList;
				// Search mode is inferred from the cancel button being visible, not from the text
				// itself.
				if (cancelBtn.getVisibility() == View.VISIBLE) {// 在search
					tempList = search_list;
				} else // 不在search
					tempList = list;
				if (position >= 0 && position < tempList.size()) {
					Equipment contact = tempList.get(position);

					// In single mode the bit test holds for odd type values; unselectAll clears
					// the item's flag first, so the toggle always sets it. Tapping the item that
					// is already chosen therefore leaves it chosen rather than clearing it.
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
				// More rows exist only while the server's total exceeds the next start row; for
				// example, with 1500 rows in total, start is 1000 after the first page, so one
				// more load happens.
				if (!isRequesting && totalCount > start) {
					// 判断是否滚动到底部
					boolean scrollEnd = false;
					try {
						// Loading starts only when the footer is the last visible row; any
						// exception while finding it counts as not at the end.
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
				// A refresh during a running request is ignored; otherwise the list and the row
				// window reset to the first page.
				if (isRequesting)
					return;
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					list.clear();
					start = 0;
					end = ROW_COUNT - 1;
					getData();
				} else {
					// With no network, no request is made, and code 1000 ends the refresh and
					// shows the no-connection message.
					myHandler.sendEmptyMessage(1000);
				}
			}
		});

		listView.setItemsCanFocus(true);		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Posted by getData for 30 seconds later; when it runs, it sends code 1001, which ends the
	 * request unless a real result has already cancelled it.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message m = new Message();
			m.what = 1001;
			myHandler.sendMessage(m);
		}
	};

	/**
	 * Every message cancels the pending timeout and, unless it is a posted runnable, ends the
	 * request, whichever outcome it reports.
	 */
	private final Handler myHandler = new Handler(){
		@Override
		public void dispatchMessage(Message msg) {
			// The superclass runs a posted runnable such as timeout; such a message has what 0,
			// matches no case, and leaves isRequesting set until the 1001 it sends arrives.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more
						.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more
						.setText(R.string.rerefresh);
				// A 1001 that was already queued when a real result ended the request resets the
				// footer but shows no toast.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more
						.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// Items whose ids are already in selectList are flagged, so earlier picks stay
				// marked on newly loaded pages.
				List<Equipment> pageList = (List<Equipment>) msg.obj;
				for (Equipment temp : pageList) {
					if (isSelect(temp))
						temp.setSelected(true);
				}
				//每页ROW_COUNT行数据
				start = end + 1;
				end = end + ROW_COUNT;
				list.addAll(pageList);
				// The whole list is re-sorted in Equipment's natural order each time a page is
				// added, so rows from different pages mix.
				Collections.sort(list);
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
				foot_more
						.setText(R.string.rerefresh);
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	// 获取数据
	private void getData() {
		// The flag and the timeout must be set before the thread starts, so that the handler and
		// the thread's final check see a request in progress.
		isRequesting = true;
		myHandler.postDelayed(timeout, 30000);
		new Thread() {
			@Override
			public void run() {
				super.run();
				Message msg = new Message();
				// The default result is code 1004 with the cannot-connect text; it stays so when
				// the reply is null or its code is not 2.
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					sleep(100);
					// The page number is derived from the row window: start 0 gives page 1 and
					// start 1000 gives page 2, each with ROW_COUNT rows.
					String result = HttpProjectService.getProjectWorkList(context,
							Config.getUserId(context),
							Config.getToken(context), projectId, start/ROW_COUNT+1,
							ROW_COUNT);
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						// Only code 2 counts as success; totalCount then drives the load-more
						// check in the scroll listener.
						if (obj.getInt("code") == 2) {
							totalCount = obj.getJSONObject("result").getInt("totalCount");
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							List<Equipment> tempList = new ArrayList<Equipment>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								Equipment data = new Equipment();
								data.setName(resObj.getString("name"));
								data.setImei(resObj.getString("imei"));
								data.setEquStatus(resObj.getString("locationStatus"));
								data.setId(resObj.getString("machineId"));
								data.setDesc(data.getName());

								tempList.add(data);
							}

							//整理排序
							for (Equipment temp : tempList) {
								// The sort key holds the pinyin initials of the name, and the
								// search box matches upper-cased pinyin text against it.
								temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
							}

							msg.obj = tempList;
							msg.what = 1003;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}
				// If the timeout has already ended the request, this late result is dropped
				// instead of being added to the list.
				if (isRequesting)
					myHandler.sendMessage(msg);
			}
		}.start();
	}

	private void showToast(String text) {
		// Toasts shown while the activity is paused would appear over other screens, so they are
		// skipped.
		if (isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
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
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Both overloads start this screen with request code 33; the caller receives the chosen items
	 * in "selects" together with RESULT_OK.
	 */
	public static void jump(Fragment fragment, 
			ArrayList<Equipment> selects,
			int type, String projectId){
		Intent it = new Intent(fragment.getActivity(),
				SelectProjectWorkStationActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("type", type);
		it.putExtra("projectId", projectId);
		fragment.startActivityForResult(it, 33);
	}
	
	public static void jump(Activity activity, 
			ArrayList<Equipment> selects,
			int type, String projectId){
		Intent it = new Intent(activity,
				SelectProjectWorkStationActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("type", type);
		it.putExtra("projectId", projectId);
		activity.startActivityForResult(it, 33);
	}
}
