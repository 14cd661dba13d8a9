/*
 * Lets the user pick contacts into an ordered selection shown in a strip, then either returns them
 * to the caller or, when opened by a share action, sends the shared text or images to them.
 * onCreate reads preselected contacts from the intent and appends a placeholder contact with id
 * "0", kept last. It then binds listeners and starts loading contacts under a 30 second timeout.
 * addSelected, removeSelected and the mark methods all match contacts by id and type, and
 * updateCountButton shows the count minus the placeholder. Results from nested pickers arrive in
 * onActivityResult, which rebuilds the selection from their list.
 */
package com.garrivik.app.activity;

import app.adapter.ContactAdapter;
import app.adapter.SelectedContactAdapter;
import app.util.NetworkUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.bean.Contact;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectActivity extends BaseActivity implements View.OnClickListener {
	private ContactService contactService;
	LinearLayoutForListView selectedListView;
	SelectedContactAdapter selectedAdapter;

	private Button countButton;
	private Button backButton;
	private String userId;
	/**
	 * Static, so shared by all instances; onCreate sets 2 when bit 4 of type is set and the group
	 * header is shown, and 1 otherwise.
	 */
	public static int headerMode = 1;
	String title,projectId;
	int type;

	ProgressDialog progressDialog;

	private SideBar sideBar;
	private TextView indexTextView;
	WindowManager windowManager;
	PullToRefreshListview listView;
	View footerView;
	TextView footerMoreText;
	ProgressBar footerProgress;

	private EditText searchEdit;
	Button searchCancelButton;
	int counter = 0;

	ContactAdapter contactAdapter, groupContactAdapter;

	/**
	 * Message code posted to sendHandler when a send is attempted without a network connection.
	 */
	private final int sendFailedWhat = 1000;
	int offset = 0;
	int limit = 999;

	List<Contact> allContacts = new ArrayList<Contact>();;
	/**
	 * contacts backs contactAdapter and groupContacts backs groupContactAdapter; the mark methods
	 * flip the selected flag on their entries.
	 */
	List<Contact> contacts = new ArrayList<Contact>();
	List<Contact> groupContacts = new ArrayList<Contact>();
	/**
	 * Set true when either a load or a send starts.
	 */
	boolean sending = false;
	private boolean visible = false;
	/**
	 * The last entry is a placeholder with id "0", so the real count is size minus one.
	 */
	ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

	/**
	 * Loading pairs its timeout task with loadHandler and sending pairs its own with sendHandler;
	 * each timeout is posted 30 s ahead when its work starts.
	 */
	final Handler loadHandler = new LoadContactsHandler(this);
	final Runnable loadTimeoutTask = new LoadTimeoutTask(this);

	Handler sendHandler = new SendResultHandler(this);
	Runnable sendTimeoutTask = new SendTimeoutTask(this);



	/**
	 * Uses request code 6, which onActivityResult below handles.
	 */
	public static void start6(Activity activity, ArrayList<Contact> selects,String title,int type) {
		Intent intent = new Intent(activity, ContactSelectActivity.class);
		intent.putExtra("selects", selects);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, 6);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 6 is what start6 and ContactSelectMyGroupActivity.start7 use. With
		// RESULT_OK and a share launch, the returned list replaces the selection and is sent at
		// once. Without a share launch, the result is passed to this activity's caller unchanged.
		// Any other result code only restores the selection from the returned list, so the user
		// keeps picking here.
		if(requestCode == 6) {
			if(resultCode == RESULT_OK) {

				if (Intent.ACTION_SEND.equals(getIntent().getAction()) ||
						Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
					// resetSelection clears the flags and the list and re-adds the placeholder, so
					// addSelected can insert each returned contact ahead of it.
					ArrayList<Contact> selects = (ArrayList<Contact>) data.getSerializableExtra("selects");
					resetSelection();
					for(Contact contact : selects) {

						addSelected(contact);
						markSelected(contact);
					}

					contactAdapter.notifyDataSetChanged();
					groupContactAdapter.notifyDataSetChanged();
					// The strip is refreshed by setting its adapter again rather than by a notify
					// call.
					selectedListView.setAdapter(selectedAdapter);
					updateCountButton();
					handleShareIntent(selects);
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					setResult(RESULT_OK, data);
					finish();
					super.onActivityResult(requestCode, resultCode, data);
				}

			} else {
				ArrayList<Contact> selects = (ArrayList<Contact>) data.getSerializableExtra("selects");
				resetSelection();
				for(Contact contact : selects) {

					addSelected(contact);
					markSelected(contact);
				}
				contactAdapter.notifyDataSetChanged();
				groupContactAdapter.notifyDataSetChanged();
				selectedListView.setAdapter(selectedAdapter);
				updateCountButton();
				super.onActivityResult(requestCode, resultCode, data);
			}

		} else if(requestCode == 50) {
			// For request code 50 the roles swap: a non-OK result is passed back to the caller and
			// this picker closes, while RESULT_OK rebuilds the selection and stays open.
			if(resultCode != RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
				super.onActivityResult(requestCode, resultCode, data);
				return;
			}
			ArrayList<Contact> selects = (ArrayList<Contact>) data.getSerializableExtra("selects");
			resetSelection();
			for(Contact contact : selects) {

				addSelected(contact);
				markSelected(contact);
			}
			contactAdapter.notifyDataSetChanged();
			groupContactAdapter.notifyDataSetChanged();
			selectedListView.setAdapter(selectedAdapter);
			updateCountButton();
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * 处理分享的消息
	 * @param selects
	 */
	private void handleShareIntent(ArrayList<Contact> selects) {
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null) {
			if ("text/plain".equals(type)) { // 纯文本消息
				handleSharedText(intent, selects);
			} else if (type.startsWith("image/")) { // 图片消息
				handleSharedStream(intent, selects);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
			if (type.startsWith("image/")) {
				handleMultipleStreams(intent, selects);
			}
		}
	}

	/**
	 * 处理分享的文本消息
	 * @param intent
	 * @param selects
     */
	private void handleSharedText(Intent intent, ArrayList<Contact> selects) {
		String text = intent.getStringExtra(Intent.EXTRA_TEXT);
		if (text != null) {
			// Send the text over.
			sendText(selects, text);
		}
	}

	/**
	 * 处理分享的图片消息
	 * @param intent
	 * @param selects
     */
	private void handleSharedStream(Intent intent, ArrayList<Contact> selects) {
		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null) {
			// A null path, from a failed query, means nothing is sent.
			String imagePath = getPathFromUri(this, imageUri);
			if (imagePath != null) {
				sendImageFile(selects, imagePath);
			}
		}
	}

	private void handleMultipleStreams(Intent intent, ArrayList<Contact> selects) {
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null) {
			sendImages(selects, imageUris);
		}
	}


	private void sendText(ArrayList<Contact> selects, String text) {
		// Offline, the failure code goes straight to sendHandler. Online, the non-cancelable
		// dialog and the 30 s timeout are set up before the worker thread starts.
		if (NetworkUtils.isConnected(this)) {
			showProgress(getString(R.string.sending), false);
			sending = true;
			sendHandler.postDelayed(sendTimeoutTask, 30000);
			new ContactMessageSender(this, selects, text).start();
		} else {
			sendHandler.sendEmptyMessage(sendFailedWhat);
		}
	}

	private void sendImageFile(ArrayList<Contact> selects, String imageUri) {
		// Same sequence as sendText, with a worker for one image path.
		if (NetworkUtils.isConnected(this)) {
			showProgress(getString(R.string.sending), false);
			sending = true;
			sendHandler.postDelayed(sendTimeoutTask, 30000);
			new SendImagesThread(this, selects, imageUri).start();
		} else {
			sendHandler.sendEmptyMessage(sendFailedWhat);
		}
	}

	private void sendImages(ArrayList<Contact> selects, ArrayList<Uri> imageUris) {
		// Same sequence as sendText, with a worker for the whole list of image Uris.
		if (NetworkUtils.isConnected(this)) {
			showProgress(getString(R.string.sending), false);
			sending = true;
			sendHandler.postDelayed(sendTimeoutTask, 30000);
			new SendImagesThread2(this, imageUris, selects).start();
		} else {
			sendHandler.sendEmptyMessage(sendFailedWhat);
		}
	}

	/**
	 * Resolves a content Uri to a file path through the MediaStore DATA column of the first row;
	 * any exception, such as from a null cursor or an empty result, is printed and yields null.
	 */
	public String getPathFromUri(Activity context, Uri uri) {
		try {
			String[] proj = {MediaStore.Images.Media.DATA};
			Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
			cursor.moveToFirst();
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			return cursor.getString(column_index);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	void showToast(String str) {
		// visible turns true in onResume and false in onDestroy, so toasts before the first resume
		// are skipped.
		if (visible) {
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
		}
	}

	private void showProgress(String msg, boolean cancelable) {
		// Each call replaces the stored dialog, and dismissProgress only dismisses the one stored
		// last.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new ProgressCancelListener(this));
		progressDialog.show();
	}

	/**
	 * Two contacts match when their ids are equal and their types are equal; every selection
	 * helper below uses this same rule.
	 */
	boolean isSelected(Contact contact) {
		for(Contact item : selectedContacts) {
			if(item.getId().equals(contact.getId()) && item.getType() == contact.getType()) {
				return true;
			}
		}
		return false;
	}

	void addSelected(Contact contact) {
		for(Contact item : selectedContacts) {
			if(item.getId().equals(contact.getId()) && item.getType() == contact.getType()) {
				return;
			}
		}
		// Inserts before the last entry so the placeholder stays at the end, and a duplicate is
		// ignored. For example, [A, placeholder] plus B gives [A, B, placeholder]. The list must
		// hold the placeholder, since an empty list gives index -1.
		selectedContacts.add(selectedContacts.size() - 1, contact);
	}

	final void removeSelected(Contact contact) {
		for(Contact item : selectedContacts) {
			if(item.getId().equals(contact.getId()) && item.getType() == contact.getType()) {
				// The break right after the removal stops iteration, so the iterator never
				// advances over the changed list.
				selectedContacts.remove(item);
				break;
			}
		}
	}

	/**
	 * 标记选择
	 * @param contact
     */
	private void markSelected(Contact contact) {
		// Flags every match in contacts; entries in groupContacts are not flagged here.
		for(Contact item : contacts) {
			if(item.getId().equals(contact.getId()) && item.getType() == contact.getType()) {
				item.setSelected(true);
			}
		}
	}

	final void unmarkSelected(Contact contact) {
		// Clears the flag on the first match in each of the two lists.
		for(Contact item : contacts) {
			if(item.getId().equals(contact.getId()) && item.getType() == contact.getType()) {
				item.setSelected(false);
				break;
			}
		}

		for(Contact item : groupContacts) {
			if(item.getId().equals(contact.getId()) && item.getType() == contact.getType()) {
				item.setSelected(false);
				break;
			}
		}
	}

	final boolean dismissProgress() {
		// Returns true only when a dialog was stored, so a second call after dismissal returns
		// false.
		if(progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		return false;
	}

	final void loadContacts() {
		// sending doubles as the busy flag for loading; the timeout is posted before the thread
		// starts.
		sending = true;
		loadHandler.postDelayed(loadTimeoutTask, 30000);
		new LoadContactsThread(this).start();
	}

	private void bindListeners() {
		selectedAdapter.setCallback(new SelectedItemCallback(this));
		countButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchCancelButton.setOnClickListener(this);
		searchEdit.addTextChangedListener(new SearchTextWatcher(this));
		searchEdit.setOnFocusChangeListener(new SearchFocusListener(this));
		listView.setOnItemLongClickListener(new ContactLongClickListener(this));
		listView.setOnItemClickListener(new ContactItemClickListener(this));
		listView.setOnScrollListener(new ContactScrollListener(this));
		listView.setOnRefreshListener(new ContactRefreshListener(this));

		listView.setItemsCanFocus(true);
	}

	/**
	 * Leaves a count of zero: flags cleared in both lists, the selection emptied and a fresh
	 * placeholder with id "0" added.
	 */
	final void resetSelection() {
		for (Contact item : contacts) {
			item.setSelected(false);
		}

		for (Contact item : groupContacts) {
			item.setSelected(false);
		}
		selectedContacts.clear();
		Contact contact = new Contact();
		contact.setId("0");
		selectedContacts.add(contact);
	}



	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_select);
		// Without a login, the launch intent's action, MIME type and extras are copied onto a
		// LoginActivity intent, so a pending share still carries its data, and this picker closes.
		if (!AppPreferences.isLoggedIn(getApplicationContext())) {
			// 启动登陆
			Intent intent = new Intent(this, LoginActivity.class);
			intent.setAction(getIntent().getAction());
			intent.setType(getIntent().getType());
			intent.putExtras(getIntent());
			startActivity(intent);
			finish();
			return;
		} else {
			contactService = ContactService.getInstance((Context) this);
			SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
			userId = sharedPreferences.getString("userid", "");
			// type defaults to 6; its bit 4 decides the group header below.
			type = getIntent().getIntExtra("type", 6);
			title = getIntent().getStringExtra("title");
			projectId = getIntent().getStringExtra("projectId");
			selectedContacts = (ArrayList<Contact>) getIntent().getSerializableExtra("selects");
			Log.d("ContactSelectActivity", "type:" + type);
			// Callers may omit selects, so an empty list is used; the placeholder is appended
			// further down either way.
			if (selectedContacts == null) {
				selectedContacts = new ArrayList<Contact>();
			}

			listView = (PullToRefreshListview) findViewById(R.id.listView);
			footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
			footerView.setClickable(false);
			footerView.setEnabled(false);
			footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
			footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
			listView.addFooterView(footerView);
			View header = getLayoutInflater().inflate(R.layout.header_my_group, null);

			// For example, type 6 gives 6 & 4 = 4, so headerMode is 2 and the header is added;
			// type 1 gives 0 and headerMode 1.
			if ((type & 4) > 0) {
				// type 含 4 时，显示分组
				headerMode = 2;
				listView.addHeaderView(header);
			} else {
				// 否则隐藏分组
				headerMode = 1;
				listView.removeHeaderView(header);
			}

			sideBar = (SideBar) findViewById(R.id.sideBar);
			indexTextView = (TextView) getLayoutInflater().inflate(R.layout.listview_index,
					null);

			indexTextView.setVisibility(View.INVISIBLE);

			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			// The index letter is a separate window overlay that takes neither focus nor touches;
			// onDestroy removes it from the window manager.
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
			windowManager.addView(indexTextView, lp);

			sideBar.setTextView(indexTextView);

			contactAdapter = new ContactAdapter(this, contacts);
			groupContactAdapter = new ContactAdapter(this, groupContacts);

			listView.setAdapter(contactAdapter);
			sideBar.setListView(listView);

			searchEdit = (EditText) findViewById(R.id.search_edit);
			searchCancelButton = (Button) findViewById(R.id.search_cancel_button);
			backButton = (Button) findViewById(R.id.back_button);
			countButton = (Button) findViewById(R.id.count_button);
			selectedListView = (LinearLayoutForListView) findViewById(R.id.hListView);

			if (!TextUtils.isEmpty(title)) {
				TextView titleView = (TextView) findViewById(android.support.v4.R.id.title);
				titleView.setText(title);
			}
			// Placeholder appended after any preselected contacts; with two preselected, the
			// button shows its label followed by (2).
			Contact meta = new Contact();
			meta.setId("0");
			selectedContacts.add(meta);
			selectedAdapter = new SelectedContactAdapter(this, selectedContacts);
			selectedListView.setAdapter(selectedAdapter);
			updateCountButton();

			// Listeners are bound only after every view and adapter exists, and loading starts
			// last.
			bindListeners();
			loadContacts();
		}
	}

	/**
	 * Subtracts one for the placeholder, so the list must hold at least that entry.
	 */
	public void updateCountButton() {
		countButton.setText(getString(R.string.ok) + "("
				+ (selectedContacts.size() - 1) + ")");
	}


	/**
	 * 返回空的联系人列表并关闭页面
	 */
	public void returnEmptySelection() {
		// An empty list is put in, so the caller finds a selects extra holding nothing.
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Intent intent = new Intent();
		intent.putExtra("selects", contacts);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// type 1 callers get an empty RESULT_OK result on back; others get no result set here.
			if (type == 1) {
				returnEmptySelection();

			} else {
				finish();
			}
			break;
		case R.id.count_button: {
			// Size 1 means only the placeholder is present.
			if (selectedContacts.size() == 1) {
				showToast(getString(R.string.please_select));
			} else {
				// Works on a copy, so dropping the trailing placeholder leaves the on-screen
				// selection intact.
				ArrayList<Contact> list  = new ArrayList<Contact>(selectedContacts);
				list.remove(list.size() - 1);
				// A share launch sends to the chosen contacts instead of returning them.
				if (Intent.ACTION_SEND.equals(getIntent().getAction()) ||
						Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
					handleShareIntent(list);
				} else {
					Intent intent = new Intent();
					intent.putExtra("selects", list);
					setResult(RESULT_OK, intent);
					finish();
				}
			}
			break;
		}
		case R.id.search_cancel_button:
			searchEdit.setText("");
			break;
		default:
			break;
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared first so showToast stops showing toasts once teardown begins.
		visible = false;
		// The overlay is removed only when onCreate got far enough to add it; after the login
		// redirect both fields are still null.
		if(indexTextView != null && windowManager != null) {
		    windowManager.removeView(indexTextView);
		}
		super.onDestroy();
	}


	@Override
	public void onResume() {
		visible = true;
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press mirrors the back button, and the event still goes on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (type == 1) {
				returnEmptySelection();
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
