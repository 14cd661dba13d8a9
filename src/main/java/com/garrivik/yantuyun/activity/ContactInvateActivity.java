/*
 * Lets the user invite phone contacts. It reads the device address book, sends the normalized
 * numbers to the server through HttpUserService.invites on a background thread, and merges the
 * reply with the local contacts into the list shown. Results come back through myHandler as
 * message codes, with a 60-second timeout runnable racing the request and isRequesting deciding
 * whether a late result is still delivered. Pulling to refresh repeats the whole load, typing in
 * the search box swaps the list to a filtered adapter, and send() texts an invitation and marks
 * that number as invited.
 */
package com.garrivik.yantuyun.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ContactInvateAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.utils.SmsUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInvateActivity extends BaseActivity implements
		View.OnClickListener {

	/**
	 * Codes 1 and 2 report invitation results; the request codes further down use the 1000 range,
	 * so every code myHandler switches on is distinct.
	 */
	private static final int SEND_INVITATION_SUCCESS = 1;
	private static final int SEND_INVITATION_FAILE = 2;

	private EditText searchEdt;
	private Button cancelBtn;
	private Button back_button;

	private String title;

	private PullToRefreshListview listView;
	private ContactInvateAdapter adapter;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private View loadMoreView;
	/**
	 * Set when a server request starts and cleared by myHandler after any non-runnable message or
	 * by cancelling the progress dialog. A refresh is ignored while it is set, and a worker result
	 * arriving after it was cleared is dropped.
	 */
	private boolean isRequesting = false;

	/**
	 * Raw server reply entries (id and mobile only), rebuilt on the worker thread after each
	 * successful request.
	 */
	private List<Contact> list = new ArrayList<Contact>();
	Context mContext = null;
	private JSONArray json = new JSONArray();
	private List<Contact> search_list = new ArrayList<Contact>();
	/**
	 * mContactsName and mContactsNumber are parallel lists: index i of each describes the same
	 * address-book entry, and the numbers are unique.
	 */
	private ArrayList<String> mContactsName = new ArrayList<String>();
	private ArrayList<String> mContactsNumber = new ArrayList<String>();

	/**
	 * Backing list of the main adapter; it is filled on the main thread from tempListAlready when
	 * UPDATE_LIST_SUCCESS arrives.
	 */
	private List<Contact> listAlready = new ArrayList<Contact>();

	/**
	 * Staging list filled by changeListData on the worker thread, then moved into listAlready and
	 * cleared by myHandler.
	 */
	private List<Contact> tempListAlready = new ArrayList<Contact>();

	private List<Contact> listNotAlready = new ArrayList<Contact>();

	private ContactInvateAdapter search_adapter;

	public List<Contact> getListAlready() {
		return listAlready;
	}

	public void setListAlready(List<Contact> listAlready) {
		this.listAlready = listAlready;
	}

	// 联系人显示名称
	private static final int PHONES_DISPLAY_NAME_INDEX = 0;
	// 电话号码
	private static final int PHONES_NUMBER_INDEX = 1;
	// 联系人的ID
	private static final int PHONES_CONTACT_ID_INDEX = 3;

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID, Phone.CONTACT_ID };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_invate);
		mContext = getApplicationContext();
		userId = getSharedPreferences("config", Context.MODE_PRIVATE)
				.getString("userid", "");
		title = getIntent().getStringExtra("title");
		initViews();
		setListener();
		// Loading starts immediately; without a network connection getData posts
		// SHOW_NETWORK_ERROR instead of starting a thread.
		getPhoneContacts();
	}

	private void initViews() {
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The main adapter wraps listAlready directly, so changes to that list show after
		// notifyDataSetChanged.
		adapter = new ContactInvateAdapter(listAlready, this);
		listView.setAdapter(adapter);
		loadMoreView = this.getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		// The footer is a non-clickable status line; myHandler sets its text and spinner to report
		// errors or clears them after a load.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		// Built once over search_list; the text watcher refills that list and swaps this adapter
		// in.
		search_adapter = new ContactInvateAdapter(search_list, this);
		if (!TextUtils.isEmpty(title)) {
			((TextView) findViewById(R.id.title)).setText(title);
		}
	}

	private void setListener() {
		cancelBtn.setOnClickListener(this);
		back_button.setOnClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			public void onRefresh() {
				// A pull while a request is marked running is ignored, leaving the current request
				// to finish.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					// Clearing first means the new load rebuilds the list rather than appending to
					// the old entries.
					listAlready.clear();
					adapter.notifyDataSetChanged();
					getPhoneContacts();
				}
			}
		});
		listView.setItemsCanFocus(true);
		searchEdt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Input is uppercased before matching, e.g. "zh" becomes "ZH". Pinyin input is
				// compared against the contacts' sort keys; other input is matched as a substring
				// of the display name.
				String condition = s.toString().toUpperCase();
				if (!TextUtils.isEmpty(condition)) {
					cancelBtn.setVisibility(View.VISIBLE);
					boolean isPinYin = PinYinUtils.isPinYin(condition);
					search_list.clear();
					for (Contact temp : listAlready) {
						if (isPinYin) {
							if (temp.getSortKey() != null
									&& temp.getSortKey()
											.contains(condition)) {
								search_list.add(temp);
							}
						} else {
							if (temp.getName().contains(condition)) {
								search_list.add(temp);
							}
						}
					}
					// search_list holds the same Contact objects as listAlready, so marks set
					// through either adapter apply to both.
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					// An empty box restores the main adapter over the full listAlready.
					cancelBtn.setVisibility(View.INVISIBLE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});

		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			public void onFocusChange(View arg0, boolean arg1) {
			}
		});
	}

	/**
	 * 得到手机通讯录联系人信息
	 **/
	private void getPhoneContacts() {
		// Both lists are cleared together to keep their indexes aligned.
		mContactsNumber.clear();
		mContactsName.clear();
		try {
			// 得到ContentResolver对象
			ContentResolver cResolver = mContext.getContentResolver();
			// 取得电话本中开始一项的光标
			Cursor phoneCursor = cResolver.query(Phone.CONTENT_URI,
					PHONES_PROJECTION, null, null, null);
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					// 得到手机号码
					String phoneNumber = phoneCursor
							.getString(PHONES_NUMBER_INDEX);
					// 当手机号码为空或者为空字段 跳过当前循环
					if (TextUtils.isEmpty(phoneNumber))
						continue;

					// 得到联系人名称
					String contactName = phoneCursor
							.getString(PHONES_DISPLAY_NAME_INDEX);
					// 得到联系人ID
					Long contactid = phoneCursor
							.getLong(PHONES_CONTACT_ID_INDEX);

					// Numbers are normalized before deduplication: "+86 12 34" becomes "1234".
					// Only the first entry with a given normalized number is kept, together with
					// its name.
					String phone = phoneNumber.replace(" ", "").replace("+86",
							"");
					if (!mContactsNumber.contains(phone)) {
						mContactsNumber.add(phone);
						mContactsName.add(contactName);
					}
				}
				phoneCursor.close();
			}
		} catch (Exception e) {
			// A failure while reading contacts is only toasted; toJson still runs with whatever
			// numbers were collected before it.
			showToast(e.getMessage());
		}
		toJson();
	}

	private void toJson() {
		// Each request sends an array of {"mobile": number} objects, one per unique normalized
		// number, in address-book order.
		json = new JSONArray();
		for (int i = 0; i < mContactsNumber.size(); i++) {
			String mobile = mContactsNumber.get(i);
			mobile.replaceAll(" ", "");
			JSONObject jo = new JSONObject();
			try {
				jo.put("mobile", mobile);
				json.put(jo);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		getData(json);
	}

	/*
	 * 获取网络数据
	 */
	@SuppressLint({ "NewApi", "HandlerLeak" })
	private void getData(final JSONArray json) {
		if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
			isRequesting = true;
			// The timeout fires after 60 seconds unless myHandler removes it first, which it does
			// for any message it handles.
			myHandler.postDelayed(timeout, 60 * 1000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					// The message defaults to a connection error, so a null result or a reply
					// whose code is not 2 ends as that error; only code 2 switches it to
					// UPDATE_LIST_SUCCESS.
					msg.what = SHOW_NETWORK_ERROR_NO_CANCEL;
					msg.obj = getString(R.string.cannot_connection_server);
					String userId = getSharedPreferences("config",
							Context.MODE_PRIVATE).getString("userid", "");
					try {
						Thread.sleep(100);
						String result = HttpUserService.invites(
								Config.getUserId(context),
								Config.getToken(context), json);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject(
										"result").getJSONArray("list");
								// list is rebuilt from the reply's result.list, each entry giving
								// user_id and mobile.
								list.clear();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									Contact data = new Contact();
									data.setId(resObj.getString("user_id"));
									data.setMobile(resObj.getString("mobile"));
									list.add(data);
								}
								// Runs on this worker thread and only stages entries in
								// tempListAlready; the visible list changes later on the main
								// thread.
								changeListData();
								msg.what = UPDATE_LIST_SUCCESS;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = SHOW_NETWORK_EXCPTION;
					}
					// When the timeout or a cancelled dialog has already cleared the flag, the
					// late result is dropped.
					if (isRequesting)
						myHandler.sendMessage(msg);
				};
			}.start();
		} else {
			myHandler.sendEmptyMessage(SHOW_NETWORK_ERROR);
		}
	}

	/* 显示异常Toast */
	private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_cancel_button:
			searchEdt.setText("");
			break;
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * 转换显示
	 */
	private void changeListData() {
		// Contacts returned by the server get their id and a name looked up locally; every other
		// local number becomes a contact with an empty id.
		listNotAlready.clear();
		for (Contact temp : list) {
			Contact c = new Contact();
			c.setId(temp.getId());
			c.setMobile(temp.getMobile());
			c.setName(getContactName(temp.getMobile()));
			listNotAlready.add(c);
		}
		for (int i = 0; i < mContactsNumber.size(); i++) {
			if (!isExist(mContactsNumber.get(i))) {
				Contact c = new Contact();
				c.setId("");
				c.setMobile(mContactsNumber.get(i));
				c.setName(mContactsName.get(i));
				tempListAlready.add(c);
			}
		}
		// The server-returned contacts are inserted in front, so they appear at the top once
		// merged.
		tempListAlready.addAll(0, listNotAlready);
	}

	/**
	 * 手机号是否已受邀请
	 */
	private boolean isExist(String mobile) {
		// Linear scan over the server reply; with n local numbers and m reply entries the merge
		// makes up to n times m comparisons.
		for (Contact temp : list) {
			if (mobile.equals(temp.getMobile())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 获取联系人名字
	 */
	private String getContactName(String mobile) {
		// Scans from the end; since the numbers are deduplicated, at most one index matches.
		// Returns "" when the number is not in the address book.
		for (int i = mContactsNumber.size() - 1; i >= 0; i--) {
			if (mobile.equals(mContactsNumber.get(i))) {
				return mContactsName.get(i);
			}
		}
		return "";
	}

	private final static int UPDATE_LIST_SUCCESS = 1003;

	private final static int SHOW_NETWORK_ERROR = 1000;

	private final static int SHOW_NETWORK_ERROR_NO_CANCEL = 1004;

	private final static int SHOW_NETWORK_EXCPTION = 1002;

	private final static int SHOW_TIMEOUT = 1001;

	/**
	 * Posted by getData with postDelayed; running it sends SHOW_TIMEOUT, which myHandler reports
	 * as a timeout only while the request is still marked running.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = SHOW_TIMEOUT;
			myHandler.sendMessage(msg);
		}
	};

	@SuppressLint("HandlerLeak")
	private final Handler myHandler = new Handler() {
		// Every message cancels the pending timeout and closes any dialog. isRequesting is reset
		// at the end, except for a posted runnable, so the next refresh can start.
		public void dispatchMessage(Message msg) {
			// Running super first lets a posted timeout execute before the cleanup. That
			// runnable's message has what 0 and falls to default, and because it carries a
			// callback it leaves isRequesting set, so the SHOW_TIMEOUT it sends still sees the
			// request as running and shows the toast.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			switch (msg.what) {
			case SEND_INVITATION_SUCCESS:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				showToast(getString(R.string.invitation_success));
				break;
			case SEND_INVITATION_FAILE:
				showToast(getString(R.string.invitation_faile));
				break;
			case SHOW_NETWORK_ERROR:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.no_connection);
				break;
			case UPDATE_LIST_SUCCESS:
				// Moves the staged entries into the visible list on the main thread, then empties
				// the stage for the next load.
				listAlready.addAll(tempListAlready);
				tempListAlready.clear();
				adapter.notifyDataSetChanged();
				// The refresh header shows the update label followed by the current local time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				break;
			case SHOW_NETWORK_EXCPTION:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// msg.obj must be an Exception here; the worker thread sets it together with this
				// code.
				showToast(getString(R.string.contection_excption)
						+ (((Exception) msg.obj).getMessage()));
				break;
			case SHOW_TIMEOUT:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case SHOW_NETWORK_ERROR_NO_CANCEL:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// obj carries the connection-error text that the worker thread sets as its
				// default.
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	private ProgressDialog dialog;

	private String userId;

	/**
	 * Sends the invitation text by SMS to mobile, then marks every contact with that number as
	 * invited in both the full and the search list before refreshing the main adapter.
	 */
	public void send(String mobile) {
		SmsUtils.sendSms(this, mobile, getString(R.string.share_sms_info));
		setInviteSuccess(mobile);
		adapter.notifyDataSetChanged();
	}

	private void getProgressDialog(String text) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(text);
		// Cancelling the dialog clears isRequesting, so a result still coming from the worker
		// thread is dropped at its isRequesting check.
		dialog.setCancelable(true);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * 发送短信后，更新数据
	 */
	private void setInviteSuccess(String phone) {
		// Matching is by exact string, so phone must be in the same normalized form as the stored
		// mobiles.
		for (Contact contact : listAlready) {
			if (contact.getMobile() != null && contact.getMobile().equals(phone)) {
				contact.setSelected(true);
			}
		}
		for (Contact contact : search_list) {
			if (contact.getMobile() != null && contact.getMobile().equals(phone)) {
				contact.setSelected(true);
			}
		}
	}

}
