/*
 * Lets the user pick contacts from a server-loaded list, either to return them to the calling
 * screen or to send shared text or images to them through the chat SDK. getData fetches and sorts
 * the contacts on a worker thread and posts the outcome to myHandler, which swaps the rows in on
 * the UI thread. Taps toggle each Contact's selected flag and keep selectList in step, and
 * selectList always ends with a placeholder entry that is stripped before results leave the
 * screen. The share methods reuse isRequesting with their own handler and timeout, and show a
 * progress dialog while sending.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.garrivik.adapter.ContactSelectAdapter;
import com.garrivik.adapter.HeadimgSelectAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.PullToRefreshListview.OnRefreshListener;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One screen serves both as a picker that returns a "selects" extra via setResult and as a share
 * target for ACTION_SEND or ACTION_SEND_MULTIPLE intents.
 */
public class ContactSelectActivity extends BaseActivity implements OnClickListener {

	/**
	 * The types are bit flags. TYPE_SINGLE_SESSION is 1|4 = 5 and TYPE_MULTI_SESSION is 2|4 = 6,
	 * so the code tests bits with & rather than comparing whole values.
	 */
	public static final int TYPE_SINGLE = 1;// 单选
	public static final int TYPE_MULTI = 2;// 多选
	public static final int TYPE_SESSION = 4;// 单选或者多选看是否为群
	public static final int TYPE_SINGLE_SESSION = ContactSelectActivity.TYPE_SINGLE | ContactSelectActivity.TYPE_SESSION;
	public static final int TYPE_MULTI_SESSION = ContactSelectActivity.TYPE_MULTI | ContactSelectActivity.TYPE_SESSION;

	/**
	 * Number of list rows before the first contact, used to turn a click position into a list
	 * index. It is static, so every instance sees the value set by the last onCreate.
	 */
	public static int HEADER_COUNT = 1;
	WindowManager windowManager;
	private Controller controller;
	private String userId;
	private int type;
	private String title;
	private int totalCount = 0;
	/**
	 * Paging window. It starts at 0..999, and each successful load moves it forward by 1000. The
	 * scroll listener compares start with totalCount to decide whether to load again.
	 */
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = ROW_COUNT - 1;
	private PullToRefreshListview listView;
	private ProgressBar foot_progress;
	private View loadMoreView;
	private TextView foot_more;
	private ContactSelectAdapter adapter;
	private ContactSelectAdapter search_adapter;
	/**
	 * list holds every loaded contact. search_list is rebuilt from list on each search keystroke,
	 * and both share the same Contact objects, so a selected flag set through one shows in the
	 * other.
	 */
	private List<Contact> list = new ArrayList<Contact>();
	private List<Contact> search_list = new ArrayList<Contact>();
	/**
	 * Set before a load or share starts and cleared by the handler. Workers post their result only
	 * while it is true, and the scroll and refresh listeners won't start a new load while it is
	 * set.
	 */
	private boolean isRequesting = false;
	/**
	 * Tracks whether the activity is between onResume and onPause, so showToast stays silent while
	 * it is in the background.
	 */
	private boolean isResume = false;
	private EditText searchEdt;
	private Button cancelBtn, backBtn, countBtn;
	private LinearLayoutForListView selectListView;
	private HeadimgSelectAdapter selectAdapter;
	/**
	 * Invariant: the last element is a placeholder Contact with id "0". The selected contacts come
	 * before it, so the real count is size() - 1.
	 */
	private ArrayList<Contact> selectList = new ArrayList<Contact>();
	private SideBar indexBar;
	private TextView indexText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.activity_contact_select);
		// Passes the incoming action, MIME type and extras on to the login screen, so a share
		// intent that arrives while logged out is not lost.
		if (!Config.isLogined(getApplicationContext())) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setAction(getIntent().getAction());
			intent.setType(getIntent().getType());
			intent.putExtras(getIntent());
			startActivity(intent);
			finish();
		} else {
			controller = Controller.getController(this);

			SharedPreferences settings = getSharedPreferences("config", 0);
			userId = settings.getString("userid", "");

			// With no "type" extra, the screen allows multiple selection and shows the group
			// header.
			type = getIntent().getIntExtra("type", TYPE_MULTI_SESSION);
			title = getIntent().getStringExtra("title");
			// Preselected contacts from the caller. They mark rows as selected when data loads
			// (see isSelect), and the placeholder is appended after them below.
			selectList = (ArrayList<Contact>) getIntent().getSerializableExtra("selects");
			if (selectList == null) {
				selectList = new ArrayList<Contact>();
			}
			listView = (PullToRefreshListview) findViewById(R.id.listView);

			// The footer is inert and acts only as status text and a spinner. The scroll listener
			// checks its position to detect that the user reached the end.
			loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
			loadMoreView.setClickable(false);
			loadMoreView.setEnabled(false);
			foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
			foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
			listView.addFooterView(loadMoreView);

			View header1 = getLayoutInflater().inflate(R.layout.header_my_group, null);
			// Session types (bit 4 set) get an extra "my group" header row, which raises
			// HEADER_COUNT to 2. For example, type 6 has 6 & 4 = 4 > 0.
			if ((type & TYPE_SESSION) > 0) {
				HEADER_COUNT = 2;
				listView.addHeaderView(header1);
			} else {
				HEADER_COUNT = 1;
				listView.removeHeaderView(header1);
			}

			indexBar = (SideBar) findViewById(R.id.sideBar);
			// The index letter view floats as its own window, which cannot focus or take touches.
			// SideBar updates it, and onDestroy must remove it.
			indexText = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
			indexText.setVisibility(View.INVISIBLE);
			windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
			windowManager.addView(indexText, lp);
			indexBar.setTextView(indexText);

			// Two adapters over the two lists. The search watcher swaps which one the list view
			// shows.
			adapter = new ContactSelectAdapter(this, list);
			search_adapter = new ContactSelectAdapter(this, search_list);
			listView.setAdapter(adapter);
			indexBar.setListView(listView);

			searchEdt = (EditText) findViewById(R.id.search_edit);
			cancelBtn = (Button) findViewById(R.id.search_cancel_button);
			backBtn = (Button) findViewById(R.id.back_button);
			countBtn = (Button) findViewById(R.id.count_button);
			selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);
			if (!TextUtils.isEmpty(title)) {
				((TextView) findViewById(R.id.title)).setText(title);
			}
			// Appends the trailing placeholder required by the selectList invariant.
			Contact contact = new Contact();
			contact.setId("0");
			selectList.add(contact);
			selectAdapter = new HeadimgSelectAdapter(this, selectList);
			selectListView.setAdapter(selectAdapter);
			showCount();

			setListener();

			getData();
		}
	}

	/**
	 * Shows the selected count without the placeholder. For example, two contacts plus the
	 * placeholder give size 3 and a label of OK(2).
	 */
	public void showCount() {
		countBtn.setText(getString(R.string.ok) + "(" + (selectList.size() - 1) + ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.count_button:
			// A size of 1 means only the placeholder is left, so nothing is selected.
			if (selectList.size() == 1) {
				showToast(getString(R.string.please_select));
			} else {
				ArrayList<Contact> tmepList = new ArrayList<Contact>();
				tmepList.addAll(selectList);
				// Strips the trailing placeholder before the contacts are sent or returned.
				tmepList.remove(tmepList.size() - 1);
				// A share intent sends to the chosen contacts directly. Otherwise the choice goes
				// back to the caller under "selects".
				if (Intent.ACTION_SEND.equals(this.getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(this.getIntent().getAction())) {
					handleSendIntent(tmepList);
				} else {
					Intent it = new Intent();
					it.putExtra("selects", tmepList);
					this.setResult(RESULT_OK, it);
					finish();
				}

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
	 * Finishes on the first back press, ignoring auto-repeat events, then lets the superclass
	 * handle the key as well.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {// 捕捉back键
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void setListener() {
		// Clicking a chip in the selected row deselects that contact everywhere.
		selectAdapter.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The last position is the placeholder, so clicking it does nothing.
				if (position != selectList.size() - 1) {
					Contact contact = selectList.get(position);
					// Rows are unselected in both lists before the chip is removed, while the
					// contact is still available to match against.
					unselectFormList(contact);
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();
					selectList.remove(contact);

					// The chip row is given its adapter again after each change to selectList, as
					// every selection handler here does.
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
			}
		});
		countBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {// 当输入框里面的内容发生变化的时候回调的方法
				// The query is uppercased. A query that PinYinUtils treats as pinyin matches
				// against each contact's sort key, and any other query matches a substring of the
				// name.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);

					boolean isPinYin = PinYinUtils.isPinYin(condition);
					// Rebuilt from the full list on every change, so results never depend on an
					// earlier query.
					search_list.clear();
					for (Contact temp : list) {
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
					// The cancel button's visibility doubles as a flag for which list is showing,
					// and the item click handler reads it to pick its source list.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();

				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {// 输入框里面的内容发生变化之前回调的方法
			}

			@Override
			public void afterTextChanged(Editable s) {// 输入框里面的内容发生变化之后回调的方法
			}
		});

		searchEdt.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean haseFocus) {
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				return false;
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				// Converts a raw row into a list index. With HEADER_COUNT 2, raw row 1 gives -1,
				// the group header, and raw row 2 gives index 0.
				int position = arg2 - HEADER_COUNT;
				if (HEADER_COUNT == 2 && position == -1) {
					// Opens the group picker with the current selection minus the placeholder. Its
					// result returns through onActivityResult under request code 6.
					ArrayList<Contact> selects = new ArrayList<Contact>();
					selects.addAll(selectList);
					selects.remove(selects.size() - 1);
					ContactSelectMyGroupActivity.jump(ContactSelectActivity.this, selects, title, type);

				} else {

					List<Contact> tempList;
					// Indexes into whichever list is on screen, search results or the full list.
					if (cancelBtn.getVisibility() == View.VISIBLE) {
						tempList = search_list;
					} else {
						tempList = list;
					}
					// Guards against the footer row and other positions outside the data.
					if (position >= 0 && position < tempList.size()) {
						Contact contact = tempList.get(position);
						// Single-select types (bit 1, so 1 or 5) clear every selection before
						// toggling. The tapped contact is then the only one left.
						if ((type & TYPE_SINGLE) > 0) {
							unselectAll();
						}
						// Toggles the shared Contact object, then mirrors the new state into
						// selectList.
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

		// Loads more when scrolling settles with the footer as the last visible row, no request is
		// running, and the server reported more rows than start.
		listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting && totalCount > start) {
					boolean scrollEnd = false;
					try {
						// getPositionForView can fail for a footer that is not attached. That case
						// counts as not at the end.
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
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		// A pull-to-refresh empties the list and resets the page window to 0..999 before
		// reloading. Offline, it reports no connection instead.
		listView.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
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

	@Override
	protected void onDestroy() {
		// Removes the floating index view added in onCreate. The null checks cover the login
		// redirect path, where it was never added.
		if (indexText != null && windowManager != null) {
			windowManager.removeView(indexText);
		}
		super.onDestroy();
	}

	/**
	 * Runs on the UI thread and handles results from getData, the timeout and the offline path.
	 * Every code tells the list to finish refreshing, and only 1003 replaces the rows.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			// Any message that reaches here cancels the pending 30-second timeout for the request.
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			// Comes from the timeout runnable. The toast shows only if the request had not already
			// ended.
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Turns the exception posted by the worker into user-facing text.
				showToast(ExceptionManager.getErrorDesc(getApplicationContext(), (Exception) msg.obj));
				break;
			case 1003:
				// Replaces the whole list with the sorted page from the worker, then stamps the
				// refresh header with the current time.
				list.clear();
				list.addAll((List<Contact>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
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
			default:
				break;
			}
			// Every message but a posted runnable, the timeout included, ends the request. The
			// worker posts only while isRequesting is true, so a result arriving after a timeout is
			// dropped.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * Posted 30 seconds after a load starts. It reports a timeout unless a real result arrives
	 * first and removes it.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Loads the contact list. The rows are built on the worker thread, and the outcome is posted
	 * to myHandler, which replaces the list on the UI thread.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			isRequesting = true;
			// Arms the timeout before the worker starts, so a worker that hangs still ends the
			// request.
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// The default outcome. If the response is null or its code is not 2, this
					// cannot-connect message is what gets posted.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					SharedPreferences settings = getSharedPreferences("config", 0);
					String userId = settings.getString("userid", "");
					try {
						Thread.sleep(100);
						String result = HttpUserService.getContactList(Config.getUserId(context), Config.getToken(context));
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 yields a contact list. Any other code leaves msg as the
							// default 1004.
							if (obj.getInt("code") == 2) {
								totalCount = obj.getJSONObject("result").getInt("total");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								ArrayList<Contact> newList = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("contact_id"));
									data.setName(resObj.getString("contact_name"));
									data.setImg(resObj.getString("imgurl"));
									// Rows already in selectList, matched by id and type, come
									// back marked as selected.
									if (isSelect(data)) {
										data.setSelected(true);
									}
									data.setFriend(1);
									newList.add(data);
								}

								// Moves the page window forward. For example, 0..999 becomes start
								// 1000, end 1999, and a later scroll load fires only if totalCount
								// is above 1000.
								start = end + 1;
								end = end + 1000;

								for (Contact temp : newList) {
									// Sort keys are pinyin head characters of the names. They feed
									// both Collections.sort through Contact's natural order and
									// the pinyin search.
									temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
								}
								Collections.sort(newList);
								msg.obj = newList;
								msg.what = 1003;
							}
						}

					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Skips posting once the timeout has cleared isRequesting, so a late result
					// does not overwrite the timeout state.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}

				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Every toast here goes through this check and is dropped while the activity is paused.
	 */
	private void showToast(String text) {
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
		}
	}

	public void onResume() {
		this.isResume = true;
		super.onResume();
	}

	public void onPause() {
		this.isResume = false;
		super.onPause();
	}

	/**
	 * Two contacts match when both id and type are equal, the same rule the other select helpers
	 * use.
	 */
	private boolean isSelect(Contact contact) {
		boolean find = false;
		for (Contact temp : selectList) {
			if (temp.getId().equals(contact.getId()) && (temp.getType() == contact.getType())) {
				find = true;
				break;
			}
		}
		return find;
	}

	/**
	 * Adds the contact at most once and keeps the placeholder last. For example, [A, placeholder]
	 * plus B becomes [A, B, placeholder].
	 */
	private void addToSelectList(Contact contact) {
		for (Contact temp : selectList) {
			if (temp.getId().equals(contact.getId()) && (temp.getType() == contact.getType())) {
				return;
			}
		}
		selectList.add(selectList.size() - 1, contact);// 加到“确定”前面
	}

	/**
	 * Marks matches only in list, not search_list. This is enough because the search results hold
	 * the same objects.
	 */
	private void setListSelect(Contact contact) {
		for (Contact temp : list) {
			if (temp.getId().equals(contact.getId()) && (temp.getType() == contact.getType())) {
				temp.setSelected(true);
			}
		}
	}

	/**
	 * Removes only the first match and returns at once, so the loop does not continue over a
	 * modified list.
	 */
	private void removeFormSelectList(Contact contact) {
		for (Contact temp : selectList) {
			if (temp.getId().equals(contact.getId()) && (temp.getType() == contact.getType())) {
				selectList.remove(temp);
				return;
			}
		}
	}

	/**
	 * Clears the flag on the first match in each list.
	 */
	private void unselectFormList(Contact contact) {
		for (Contact temp : list) {
			if (temp.getId().equals(contact.getId()) && (temp.getType() == contact.getType())) {
				temp.setSelected(false);
				break;
			}
		}
		for (Contact temp : search_list) {
			if (temp.getId().equals(contact.getId()) && (temp.getType() == contact.getType())) {
				temp.setSelected(false);
				break;
			}
		}
	}

	/**
	 * Resets to the empty selection: every flag cleared and selectList holding only the
	 * placeholder.
	 */
	private void unselectAll() {
		for (Contact temp : list) {
			temp.setSelected(false);
		}
		for (Contact temp : search_list) {
			temp.setSelected(false);
		}
		selectList.clear();
		Contact temp = new Contact();
		temp.setId("0");
		selectList.add(temp);// 末尾占位项
	}

	private void handleSendIntent(ArrayList<Contact> contacts) {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent, contacts);
			} else if (type.startsWith("image/")) {
				handleSendImage(intent, contacts);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleSendMultipleImages(intent, contacts);
			}
		}
	}

	private void handleSendText(Intent intent, ArrayList<Contact> contacts) {
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			doShare(contacts, sharedText);
		}
	}

	private void handleSendImage(Intent intent, ArrayList<Contact> contacts) {
		Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (uri != null) {
			String filePath = getRealPathFromURI(this, uri);
			if (filePath != null) {
				doShareImage(contacts, filePath);
			}
		}
	}

	private void handleSendMultipleImages(Intent intent, ArrayList<Contact> contacts) {
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			doShareMultipleImages(contacts, imageUris);
		}
	}

	/**
	 * Resolves a content URI to a file path through the MediaStore DATA column. Any failure, or a
	 * path inside the app's own data directory, returns null.
	 */
	public String getRealPathFromURI(Activity act, Uri contentUri) {
		String path = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
			cursor.moveToFirst();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			path = cursor.getString(column_index);
			if (path != null && isInsideAppData(path)) {
				path = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return path;
	}

	/**
	 * Compares canonical paths so links or ".." segments cannot hide the real location. For
	 * example, dataDir/x/../files/a resolves to dataDir/files/a and matches. If a path cannot be
	 * resolved, it counts as inside.
	 */
	private boolean isInsideAppData(String path) {
		try {
			String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
		} catch (IOException e) {
			return true;
		}
	}

	/**
	 * The single progress dialog shown while a share is sending, or null when none is showing.
	 */
	ProgressDialog dialog;

	/**
	 * 初始化ProgressDialog
	 */
	private void getDefaultProgressDialog(String message, boolean cancelable) {
		// Replaces any earlier dialog reference. Touches outside never close it, and the share
		// methods pass cancelable false.
		dialog = new ProgressDialog(this);
		dialog.setMessage(message);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				shareHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * 滞空ProgressDialog
	 */
	private boolean dismisProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Receives share outcomes. Every code cancels the share timeout, closes the dialog and ends
	 * the request, and only 1003 (success) also closes the screen.
	 */
	private Handler shareHandler = new Handler() {
		public void handleMessage(Message msg) {
			removeCallbacks(shareTimeout);
			ContactSelectActivity.this.dismisProgressDialog();
			switch (msg.what) {
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				showToast(getString(R.string.connection_timeout));
				break;
			case 1002:
				// The exception's message is appended to a fixed prefix.
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				showToast(getString(R.string.share_success));
				finish();
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			isRequesting = false;
		}
	};

	/**
	 * Fires 30 seconds after a share starts. It reports a timeout only if the worker has not
	 * already finished.
	 */
	private Runnable shareTimeout = new Runnable() {
		@Override
		public void run() {
			if (isRequesting) {
				shareHandler.obtainMessage(1001).sendToTarget();
			}
		}
	};

	/**
	 * Sends the text to each contact in turn. Type 0 uses a one-to-one conversation, and any other
	 * type uses a group conversation.
	 */
	private void doShare(final ArrayList<Contact> tempList, final String sharedText) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			shareHandler.postDelayed(shareTimeout, 30000);
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						for (Contact contact : tempList) {
							EMConversation session;
							if (contact.getType() == 0) {
								session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.Chat);
							} else {
								session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.GroupChat);
							}
							EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
							// The chat type comes from the conversation's own type, not from the
							// contact.
							if (session.getType() == EMConversation.EMConversationType.GroupChat) {
								message.setChatType(EMMessage.ChatType.GroupChat);
							} else if (session.getType() == EMConversation.EMConversationType.ChatRoom) {
								message.setChatType(EMMessage.ChatType.ChatRoom);
							} else {
								message.setChatType(EMMessage.ChatType.Chat);
							}
							message.setReceipt(session.getUserName());
							final TextMessageBody txtBody = new TextMessageBody(sharedText);
							message.addBody(txtBody);
							// Each message is added to its local conversation before it is handed
							// to the chat manager to send.
							session.addMessage(message);
							EMChatManager.getInstance().sendMessage(message);
						}
						// Success means every send call returned without throwing. The first
						// exception stops the loop, and the contacts before it have already been
						// sent.
						msg.what = 1003;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						shareHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			shareHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Same flow as doShare, but each contact receives the one image file.
	 */
	private void doShareImage(final ArrayList<Contact> tempList, final String filePath) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			shareHandler.postDelayed(shareTimeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						for (Contact contact : tempList) {
							EMConversation session;
							if (contact.getType() == 0) {
								session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.Chat);
							} else {
								session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.GroupChat);
							}
							EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
							if (session.getType() == EMConversation.EMConversationType.GroupChat) {
								message.setChatType(EMMessage.ChatType.GroupChat);
							} else if (session.getType() == EMConversation.EMConversationType.ChatRoom) {
								message.setChatType(EMMessage.ChatType.ChatRoom);
							} else {
								message.setChatType(EMMessage.ChatType.Chat);
							}
							message.setReceipt(session.getUserName());
							final ImageMessageBody body = new ImageMessageBody(new File(filePath));
							// Asks the SDK not to send the original full image.
							body.setSendOriginalImage(false);
							message.addBody(body);
							session.addMessage(message);
							EMChatManager.getInstance().sendMessage(message);
						}
						msg.what = 1003;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						shareHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			shareHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Sends every image to every contact, looping images outside and contacts inside. For example,
	 * two images and three contacts produce six messages.
	 */
	private void doShareMultipleImages(final ArrayList<Contact> tempList, final ArrayList<Uri> uris) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			shareHandler.postDelayed(shareTimeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						for (Uri uri : uris) {
							// Each URI is resolved on the worker thread, inside the try, so a
							// failure is caught and reported as 1002.
							String filePath = getRealPathFromURI(ContactSelectActivity.this, uri);
							for (Contact contact : tempList) {
								EMConversation session;
								if (contact.getType() == 0) {
									session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.Chat);
								} else {
									session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.GroupChat);
								}
								EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
								if (session.getType() == EMConversation.EMConversationType.GroupChat) {
									message.setChatType(EMMessage.ChatType.GroupChat);
								} else if (session.getType() == EMConversation.EMConversationType.ChatRoom) {
									message.setChatType(EMMessage.ChatType.ChatRoom);
								} else {
									message.setChatType(EMMessage.ChatType.Chat);
								}
								message.setReceipt(session.getUserName());
								final ImageMessageBody body = new ImageMessageBody(new File(filePath));
								body.setSendOriginalImage(false);
								message.addBody(body);
								session.addMessage(message);
								EMChatManager.getInstance().sendMessage(message);
							}
						}
						msg.what = 1003;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						shareHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			shareHandler.sendEmptyMessage(1000);
		}
	}

	@Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
		// Request code 6 is the one used by jump and by the group picker launched from the header.
		switch (requestCode) {
		case 6:
			if (resultCode == RESULT_OK){
		        // In share mode, the returned selection replaces the current one and is sent at
		        // once. Otherwise the result is passed straight back to this screen's caller.
		        if (Intent.ACTION_SEND.equals(this.getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(this.getIntent().getAction())) {
					ArrayList<Contact> tempList=(ArrayList<Contact>)data.getSerializableExtra("selects");
					unselectAll();
					for(Contact contact:tempList){
						addToSelectList(contact);
						setListSelect(contact);
					}
					adapter.notifyDataSetChanged();
					search_adapter.notifyDataSetChanged();

					selectListView.setAdapter(selectAdapter);
					showCount();
					handleSendIntent(tempList);
				} else {
					this.setResult(RESULT_OK, data);
					finish();
				}
			}else{
				// On any other result code, the selection the group picker returned is restored
				// here, and the user stays on this screen.
				ArrayList<Contact> tempList=(ArrayList<Contact>)data.getSerializableExtra("selects");
				unselectAll();
				for(Contact contact:tempList){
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
    /**
     * Launches the picker for a result under request code 6, with the preselected contacts, title
     * and type bits as extras.
     */
    public static void jump(Activity activity, ArrayList<Contact> selects, String title,int type) {
		Intent it = new Intent(activity, ContactSelectActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("title", title);
		it.putExtra("type", type);
		activity.startActivityForResult(it, 6);
	}	
    /**
     * Same as the Activity version, but the result goes back to the fragment.
     */
    public static void jump(Fragment fragment, ArrayList<Contact> selects, String title,int type) {
		Intent it = new Intent(fragment.getActivity(), ContactSelectActivity.class);
		it.putExtra("selects", selects);
		it.putExtra("title", title);
		it.putExtra("type", type);
		fragment.startActivityForResult(it, 6);
	}
}
