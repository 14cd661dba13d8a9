/*
 * Lets the user pick contacts from a searchable, server-loaded list and then sends content that
 * another app shared into this activity to each picked contact as a chat message. getData loads
 * the contacts on a worker thread, gives each one pinyin initials and sorts them, then hands them
 * to myHandler, which replaces the list and restores selection flags. The same handler receives
 * share results, timeouts and errors, dismisses the progress dialog and clears isRequesting.
 * Selections live in selectList, which is built to end with a placeholder contact of id "0"; the
 * horizontal strip shows it last and the count leaves it out. Tapping the count button reads the
 * incoming ACTION_SEND intent and starts doShare or doShareImages on a copy of the selection.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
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
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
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
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class ContactSelectActivity2 extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Handled by myHandler next to the numeric codes 1000 to 1004, so its value must not equal any
	 * of them.
	 */
	private static final int MSG_SHARE_SUCCESS = 4;// 分享成功
	public static final int TYPE_ONLY_YS = 1;
	public static final int TYPE_ONLY_BR = 2;
	public static final int TYPE_SINGLE = 1 << 2;// 单选
	/**
	 * Flags combine with OR: TYPE_SINGLE_ALL is 4|1|2 = 7 and TYPE_MULTI_ALL is 8|1|2 = 11. This
	 * class only tests the TYPE_SINGLE bit, so 7 gives single selection and 11 does not.
	 */
	public static final int TYPE_SINGLE_ALL = TYPE_SINGLE | TYPE_ONLY_YS
			| TYPE_ONLY_BR;
	public static final int TYPE_MULTI = 1 << 3;// 多选
	public static final int TYPE_MULTI_ALL = TYPE_MULTI | TYPE_ONLY_YS
			| TYPE_ONLY_BR;

	private EditText searchEdt;
	private Button cancelBtn;
	private Button backBtn;
	private Button countBtn;
	private PullToRefreshListview listView;
	/**
	 * After each successful load, start becomes end + 1 and end grows by ROW_COUNT, so the first
	 * load moves the window from 0–999 to 1000–1999. The scroll listener compares start with
	 * totalCount, and pull-to-refresh resets both.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;// 每次请求行数
	private int start = 0;
	private int end = ROW_COUNT - 1;
	private List<Contact> list = new ArrayList<Contact>();// 底层list
	/**
	 * search_list holds the same Contact objects as list, so a selected flag toggled in search
	 * mode also shows in the full list.
	 */
	private List<Contact> search_list = new ArrayList<Contact>();// 过滤后的结果list
	private ContactSelectAdapter adapter;
	private ContactSelectAdapter search_adapter;
	private String userId;
	private Controller controller;
	/**
	 * Set before each request and cleared by myHandler. Worker threads post their result only
	 * while this is still true, so a result that arrives after the timeout has been handled, with
	 * no new request started, is not posted.
	 */
	private boolean isRequesting = false;// 是否正在请求
	/**
	 * Tracks the resumed state so showToast stays silent while the activity is paused.
	 */
	private boolean isResume = false;// 是否激活
	private View loadMoreView;// 加载更多视图
	private TextView foot_more;
	private ProgressBar foot_progress;
	private int type;
	private LinearLayoutForListView selectListView;
	private ArrayList<Contact> selectList = new ArrayList<Contact>();
	private HeadimgSelectAdapter selectAdapter;
	private SideBar indexBar;
	WindowManager windowManager;
	private TextView indexText;
	private String title;
	private ProgressDialog dialog;

	/**
	 * Filled from the shared stream's MediaStore path in getSendIntent; in this class it is only
	 * printed.
	 */
	private String cameraFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		controller = Controller.getController(this);
		// A missing "type" extra means TYPE_MULTI_ALL, so selection is multiple by default.
		type = getIntent().getIntExtra("type", TYPE_MULTI_ALL);
		SharedPreferences preferences = getSharedPreferences("config",
				Activity.MODE_PRIVATE);
		userId = preferences.getString("userid", "");
		// An empty stored user id opens LoginActivity, but this activity is not finished and the
		// setup below still runs.
		if ("".equals(userId) || userId == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}

		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		// The footer is display-only: it shows loading or retry text and is the row the scroll
		// listener looks for.
		loadMoreView.setClickable(false);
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
		windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// The letter popup for the side index bar is added straight to the window as a
		// non-touchable, non-focusable overlay, which is why onDestroy must remove it from
		// windowManager.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
						| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT);
		windowManager.addView(indexText, lp);
		indexBar.setTextView(indexText);

		adapter = new ContactSelectAdapter(this, list);
		search_adapter = new ContactSelectAdapter(this, search_list);
		// The list starts on the full-list adapter; the search watcher switches between the two
		// adapters.
		listView.setAdapter(adapter);
		indexBar.setListView(listView);
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		backBtn = (Button) findViewById(R.id.back_button);
		countBtn = (Button) findViewById(R.id.count_button);
		selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);
		// 横向listview
		((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.share));

		// 末尾占位项
		Contact contact = new Contact();
		contact.setId("0");
		// With only this placeholder present, showCount shows "(0)".
		selectList.add(contact);
		selectAdapter = new HeadimgSelectAdapter(this, selectList);
		selectListView.setAdapter(selectAdapter);
		showCount();

		setListener();
		getData();
	}

	/**
	 * 获得通过intent.shared进来的intent的信息
	 */
	private void getSendIntent() {
		Intent intent = this.getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		Bundle extras = intent.getExtras();

		// This path lookup runs on its own, apart from the type dispatch below. A failure here is
		// only logged, so sharing still goes ahead.
		if (Intent.ACTION_SEND.equals(action)
				&& extras.containsKey(Intent.EXTRA_STREAM)) {
			// 获取单条数据
			try {
				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				cameraFile = getRealPathFromURI(this, uri);
				System.out.println("path-->" + cameraFile);
			} catch (Exception e) {
				Log.e(getClass().getName(), e.toString());
			}
		}

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) {
				handleSendText(intent);
			} else if (type.startsWith("image/")) {
				handleSendImage(intent);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleSendMultipleImages(intent);
			}
		}
	}

	/**
	 * 处理文字分享
	 *
	 * @param intent
	 */
	private void handleSendText(Intent intent) {
		String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (sharedText != null) {
			// The copy belongs to the worker thread, so it is not affected when onClick puts the
			// placeholder back into selectList.
			doShare(new ArrayList<Contact>(selectList), sharedText);
		}
	}

	/**
	 * 处理单独图片分享
	 *
	 * @param intent
	 */
	private void handleSendImage(Intent intent) {
		Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			// FileUtils turns the content URI into a file path; false leaves the body's
			// original-image option off.
			String imagePath = FileUtils.getPath(this, imageUri);
			doShareImages(new ArrayList<Contact>(selectList), imagePath, false);
		}
	}

	/**
	 * 读取批量图片分享的数据
	 *
	 * @param intent
	 */
	private void handleSendMultipleImages(Intent intent) {
		intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
	}

	public String getRealPathFromURI(Activity act, Uri contentUri) {
		// Queries the DATA column for the URI and reads the first row. getColumnIndexOrThrow
		// throws IllegalArgumentException when the column is missing, and getSendIntent catches
		// that.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}

	private boolean isSelect(Contact contact) {
		// Matches by id rather than by reference, because reloaded contacts are new objects.
		for (Contact temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 显示确定数量
	 */
	public void showCount() {
		// Subtracts the placeholder: with two contacts plus the placeholder (size 3), the button
		// reads OK(2).
		countBtn.setText(getString(R.string.ok) + "(" + (selectList.size() - 1)
				+ ")");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			ContactSelectActivity2.this.finish();
			break;
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		case R.id.count_button:
			// A size of 1 means only the placeholder is present, so nothing has been chosen.
			if (selectList.size() == 1) {
				showToast(getString(R.string.please_select));
				return;
			}
			// This drops the trailing placeholder so that the copy passed to the share methods holds
			// only real contacts. With one selection, size goes from 2 to 1, and back afterwards.
			Contact placeholder = selectList.remove(selectList.size() - 1);
			getSendIntent();
			selectList.add(placeholder);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press and still passes the key to the superclass, whose
		// default back handling finishes too.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			ContactSelectActivity2.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void addToSelectList(Contact contact) {
		for (Contact temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				return;
			}
		}
		// A contact whose id is already present is ignored. Inserting at size - 1 keeps the
		// placeholder last: [A, placeholder] becomes [A, B, placeholder].
		selectList.add(selectList.size() - 1, contact);
	}

	private void removeFormSelectList(Contact contact) {
		for (Contact temp : selectList) {
			if (temp.getId().equals(contact.getId())) {
				selectList.remove(temp);
				// The break is needed because continuing the for-each after removing from
				// selectList could make its iterator throw ConcurrentModificationException.
				break;
			}
		}
	}

	private void unselectFormList(Contact contact) {
		// Clears the flag on the matching id in both lists, since the contact may be shown by
		// either adapter; each loop stops at the first match.
		for (Contact temp : list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(false);
				break;
			}
		}
		for (Contact temp : search_list) {
			if (temp.getId().equals(contact.getId())) {
				temp.setSelected(false);
				break;
			}
		}
	}

	/**
	 * 单选时取消全选
	 */
	private void unselectAll() {
		for (Contact temp : list) {
			temp.setSelected(false);
		}
		for (Contact temp : search_list) {
			temp.setSelected(false);
		}
		// Rebuilds selectList as just a fresh placeholder, so showCount then reports 0.
		selectList.clear();
		Contact temp = new Contact();
		temp.setId("0");
		selectList.add(temp);
	}

	private void setListener() {
		selectAdapter
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The last strip position is the placeholder, and taps on it are ignored.
						if (position == selectList.size() - 1) {
							return;
						}
						Contact contact = selectList.get(position);
						// Clears the flag in both lists and refreshes both adapters before
						// removing the contact from the strip; the strip is redrawn by setting its
						// adapter again.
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
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Input is upper-cased, so "zs" is searched as "ZS". If PinYinUtils treats it as
				// pinyin, it is matched against each sortKey (the pinyin initials set in getData);
				// otherwise it is matched against the name.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean b = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for (Contact temp : list) {
						if (b) {
							if (temp.getSortKey().contains(condition)) {
								search_list.add(temp);
							}
							continue;
						}
						if (temp.getName().contains(condition)) {
							search_list.add(temp);
						}
					}
					// The visible cancel button also works as the search-mode flag that the item
					// click handler reads.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					// Empty input returns to the full list without clearing any selection.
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
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// 减去下拉刷新头部
				final int i = arg2 - 1;
				// Cancel-button visibility tells which list the rows come from. An index outside
				// that list is ignored, including the footer row: it gives i equal to the list
				// size.
				if (cancelBtn.getVisibility() == View.VISIBLE) {
					if (i < 0 || i >= search_list.size())
						return;
					Contact user = search_list.get(i);
					// In single mode, unselectAll clears every flag first, so the toggle below
					// always turns the tapped contact on. Tapping the contact that is already
					// selected keeps it as the only selection instead of clearing it.
					if ((type & TYPE_SINGLE) > 0) {
						unselectAll();
					}
					user.setSelected(!user.isSelected());
					if (user.isSelected()) {
						addToSelectList(user);
					} else {
						removeFormSelectList(user);
					}
					search_adapter.notifyDataSetChanged();
					selectListView.setAdapter(selectAdapter);
					showCount();
				} else {
					if (i < 0 || i >= list.size())
						return;
					Contact user = list.get(i);
					if ((type & TYPE_SINGLE) > 0) {
						unselectAll();
					}
					user.setSelected(!user.isSelected());
					if (user.isSelected()) {
						addToSelectList(user);
					} else {
						removeFormSelectList(user);
					}
					adapter.notifyDataSetChanged();
					selectListView.setAdapter(selectAdapter);
					showCount();
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {
				listView.onScrollStateChanged(absListView, i);

				if (isRequesting)
					return;
				// More rows are fetched only when the server total is above start. For example,
				// after the first load start is 1000: a total of 1500 allows another request, and
				// a total of 800 does not.
				if (totalCount <= start) {
					return;
				}
				boolean isStart = false;
				try {
					// A load starts only when the footer is the last visible row; any exception
					// while checking counts as not being at the end.
					isStart = absListView.getPositionForView(loadMoreView) == absListView
							.getLastVisiblePosition();
				} catch (Exception e) {
					e.printStackTrace();
					isStart = false;
				}

				if (isStart) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int i, int i2, int i3) {
				listView.onScroll(absListView, i, i2, i3);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Ignored while a request is running. With a network, the list is cleared and the
				// window reset to 0–999 before reloading. Without one, message 1000 ends the
				// refresh animation and shows the retry text.
				if (isRequesting)
					return;
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils
						.isNetworkConnected(getApplicationContext())) {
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

	@Override
	protected void onDestroy() {
		// Must match the addView in onCreate, because the overlay belongs to the window manager
		// and not to the layout.
		windowManager.removeView(indexText);
		super.onDestroy();
	}

	private void getData() {
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			// The flag and the 30-second timeout are set before the thread starts, so the timeout
			// covers the whole request.
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// The default outcome is 1004 with a cannot-connect text. It is sent unchanged
					// when the response is null or its code is not 2.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					getSharedPreferences("config", Activity.MODE_PRIVATE)
							.getString("userid", "");
					try {
						Thread.sleep(100);
						String result = HttpUserService
								.getContactList(Config.getUserId(context), Config.getToken(context));
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 marks success: result.total goes into totalCount, and
							// result.result holds the contact rows.
							if (obj.getInt("code") == 2) {
								totalCount = obj.getJSONObject("result").getInt("total");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");
								List<Contact> newList = new ArrayList<Contact>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("contact_id"));
									data.setName(resObj.getString("contact_name"));
									data.setImg(resObj.getString("imgurl"));
									newList.add(data);
								}
								start = end + 1;
								end += ROW_COUNT;
								// Sort keys are the pinyin initials of each name. They are set
								// before Collections.sort, which uses Contact's natural order, and
								// the search filter reads them later.
								for (Contact temp : newList) {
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
					// Skips posting once the timeout has already ended the request.
					if (isRequesting)
						myHandler.sendMessage(msg);
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Started with postDelayed. When it fires, myHandler's dispatchMessage runs it, and it queues
	 * message 1001. Running the runnable leaves isRequesting true, so handling 1001 still shows
	 * the timeout toast and only then clears the flag.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Any message cancels the pending timeout. After any message but a posted runnable,
			// isRequesting is reset at the end of this method.
			removeCallbacks(timeout);
			// Every message closes the sending dialog, so a share result, an error or a timeout
			// all end it.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
			}
			switch (msg.what) {

			// Reached only after every send call returned without throwing; the toast is shown and
			// the activity closes.
			case MSG_SHARE_SUCCESS:
				showToast(getString(R.string.share_success));
				finish();
				break;
			case 1000:// 无网络连接
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1002:// 请求异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1001:// 请求超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// True on the timeout path described at the timeout runnable, so the timeout toast
				// is shown there.
				if (isRequesting)
					showToast(getString(R.string.connection_timeout));
				break;
			case 1003:// 获取联系人成功
				// Replaces the whole list and marks again the contacts whose ids are in
				// selectList, because the fresh objects arrive unselected.
				List<Contact> newList = (List<Contact>) msg.obj;
				list.clear();
				for (Contact data : newList) {
					if (isSelect(data)) {
						data.setSelected(true);
					}
				}
				list.addAll(newList);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
			case 1004:// 其他错误
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// msg.obj holds the default cannot-connect text set by the worker thread.
				if (msg.obj != null)
					showToast((String) msg.obj);
				break;
			default:
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	private void showToast(String text) {
		// Toasts are dropped while the activity is not resumed.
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

	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		// Replaces the dialog field on each call, and myHandler dismisses it on the next message.
		// Both callers pass false, so the cancel listener runs only if a cancelable dialog is
		// requested.
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface arg0) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * 分享内容
	 *
	 * @param tempList
	 * @param content
	 */
	private void doShare(final ArrayList<Contact> tempList,
			final String content) {
		// Same setup as getData: a running flag, a 30-second timeout and the same result codes,
		// plus a non-cancelable dialog.
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						// Sends one text message per contact, in order. An exception stops the
						// loop and reports 1002, but contacts earlier in the copy have already
						// been passed to sendMessage.
						for (int i = 0; i < tempList.size(); i++) {
							Contact c = tempList.get(i);
							EMMessage message = EMMessage
									.createSendMessage(EMMessage.Type.TXT);
							EMConversation conversation = new EMConversation(
									"");
							// The conversation is looked up by contact id as a one-to-one chat.
							// The message's chat type follows the type of the conversation that
							// comes back, and the recipient is that conversation's user name.
							conversation = EMChatManager.getInstance()
									.getConversationByType(c.getId(),
											EMConversation.EMConversationType.Chat);
							if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
								message.setChatType(EMMessage.ChatType.GroupChat);
							} else if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
								message.setChatType(EMMessage.ChatType.ChatRoom);
							} else {
								message.setChatType(EMMessage.ChatType.Chat);
							}
							message.setReceipt(conversation.getUserName());
							TextMessageBody txtBody = new TextMessageBody(
									content);
							message.addBody(txtBody);
							// The message is stored in the local conversation before it is handed
							// to the chat manager for sending.
							conversation.addMessage(message);
							EMChatManager.getInstance().sendMessage(message);
						}

						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
						myHandler.sendMessage(msg);

				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}


	private void doShareImages(final ArrayList<Contact> tempList,
			final String filePath, final boolean isOriginalImage) {
		// Works like doShare, with the same dialog, running flag, 30-second timeout and result
		// codes, but builds image messages.
		if (NetworkUtils.isNetworkConnected((this))) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						for (int i = 0; i < tempList.size(); i++) {
							Contact c = tempList.get(i);
							EMConversation conversation = new EMConversation(
									"");
							conversation = EMChatManager.getInstance()
									.getConversationByType(c.getId(),
											EMConversation.EMConversationType.Chat);
							final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
							if (conversation.getType() == EMConversation.EMConversationType.GroupChat) {
								message.setChatType(EMMessage.ChatType.GroupChat);
							} else if (conversation.getType() == EMConversation.EMConversationType.ChatRoom) {
								message.setChatType(EMMessage.ChatType.ChatRoom);
							} else {
								message.setChatType(EMMessage.ChatType.Chat);
							}

							message.setReceipt(conversation.getUserName());
							// Each contact gets its own message built from the same file path;
							// isOriginalImage sets the body's original-image option.
							ImageMessageBody body = new ImageMessageBody(new File(filePath));
							body.setSendOriginalImage(isOriginalImage);
							message.addBody(body);

							conversation.addMessage(message);
							EMChatManager.getInstance().sendMessage(message);
						}
						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Same check as in doShare: a result is posted only while the request is still
					// marked as running.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
}
