/*
 * Lets the user pick contacts for a calling picker, keeping a selection list that ends with a
 * placeholder contact with id "0". start7 opens it with request code 6. It hands its selection
 * back without the placeholder: RESULT_OK from the count button, and RESULT_CANCELED from back.
 * ContactSelectActivity's request code 6 branch passes an OK result on and restores its list from
 * a canceled one. onCreate builds the views, appends the placeholder, binds the listeners and
 * loads contacts under a 30 second timeout on sendHandler. Every selection helper matches contacts
 * by id and type.
 */
package com.garrivik.app.activity;

import app.adapter.ContactAdapter;
import app.adapter.SelectedContactAdapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.bean.Contact;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectMyGroupActivity extends BaseActivity implements
		View.OnClickListener {
	LinearLayoutForListView selectedListView;
	SelectedContactAdapter selectedAdapter;

	private Button countButton;
	private Button backButton;
	private String title;
	int type;
	private String userId;

	private SideBar sideBar;
	private TextView indexTextView;
	WindowManager windowManager;
	PullToRefreshListview listView;
	View footerView;
	TextView footerMoreText;
	ProgressBar footerProgress;

	private EditText searchEdit;
	Button searchCancelButton;

	ContactAdapter contactAdapter, groupContactAdapter;
	private ContactService contactService;
	public int mode = 1;
	int counter = 0;
	private final int sendFailedWhat = 1000;
	int offset = 0;
	int limit = 999;

	List<Contact> allContacts = new ArrayList<Contact>();
	List<Contact> groupContacts = new ArrayList<Contact>();
	boolean sending = false;
	private boolean visible = false;
	/**
	 * The last entry is the placeholder, so the count is size minus one.
	 */
	ArrayList<Contact> selectedContacts = new ArrayList<Contact>();

	/**
	 * loadContacts posts its 30 s timeout on this handler.
	 */
	final Handler sendHandler = new GroupSendResultHandler(this);
	final Runnable sendTimeoutTask = new GroupSendTimeoutTask(this);



	/**
	 * Uses request code 6, the code ContactSelectActivity handles by passing on or restoring a
	 * selection.
	 */
	public static void start7(Activity activity,ArrayList<Contact> selects, String title, int type) {
		Intent intent = new Intent(activity, ContactSelectMyGroupActivity.class);
		intent.putExtra("selects", selects);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, 6);
	}

	void showToast(String str) {
		if(visible) {
		    Toast.makeText(getApplicationContext(),
				str, Toast.LENGTH_LONG).show();
		}
	}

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
		// Inserts ahead of the trailing placeholder, and duplicates by id and type are ignored; an
		// empty list would give index -1.
		selectedContacts.add(selectedContacts.size() - 1, contact);
	}

	final void removeSelected(Contact contact) {
		for(Contact item : selectedContacts) {
			if(item.getId().equals(contact.getId()) && item.getType() == contact.getType()) {
				// Breaking at once after the removal keeps the loop from advancing over the
				// changed list.
				selectedContacts.remove(item);
				break;
			}
		}
	}

	/**
	 * Clears the selected flag on the first match in allContacts and in groupContacts; the
	 * selection list itself is untouched.
	 */
	final void clearSelection(Contact contact) {
		for(Contact item : allContacts) {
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



	final void loadContacts() {
		// The load timeout shares sendHandler and sendTimeoutTask with sending, and sending marks
		// the load as busy.
		sending = true;
		sendHandler.postDelayed(sendTimeoutTask, 30000);
		new LoadGroupContactsThread(this).start();
	}



	private void bindListeners() {
		selectedAdapter.setCallback(new GroupSelectedItemCallback(this));
		countButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchCancelButton.setOnClickListener(this);
		searchEdit.addTextChangedListener(new GroupSearchTextWatcher(this));
		searchEdit.setOnFocusChangeListener(new GroupSearchFocusListener(this));
		listView.setOnItemLongClickListener(new GroupLongClickListener(this));
		listView.setOnItemClickListener(new GroupItemClickListener(this));
		listView.setOnScrollListener(new GroupScrollListener(this));
		listView.setOnRefreshListener(new GroupRefreshListener(this));

		listView.setItemsCanFocus(true);
	}

	/**
	 * Leaves a count of zero: flags cleared, the list emptied and a fresh placeholder added.
	 */
	final void resetSelection() {
		for (Contact item : allContacts) {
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
		setContentView(R.layout.activity_contact_select_my_group);

			contactService = ContactService.getInstance((Context) this);
			
			SharedPreferences sharedPreferences = getSharedPreferences("config", MODE_PRIVATE);
			userId = sharedPreferences.getString("userid","");
			// type defaults to 2 here.
			type = getIntent().getIntExtra("type", 2);

			title = getIntent().getStringExtra("title");
			// This list is appended to and later returned in place.
			selectedContacts = (ArrayList<Contact>) getIntent().getSerializableExtra("selects");

			listView = (PullToRefreshListview) findViewById(R.id.listView);
			footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
			footerView.setClickable(false);
			footerView.setEnabled(false);
			footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
			footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
			listView.addFooterView(footerView);


			sideBar = (SideBar) findViewById(R.id.sideBar);
			indexTextView = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);

			indexTextView.setVisibility(View.INVISIBLE);

			windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
					WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_APPLICATION,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
							| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, PixelFormat.TRANSLUCENT);
			windowManager.addView(indexTextView, lp);

			sideBar.setTextView(indexTextView);

			contactAdapter = new ContactAdapter(this, allContacts);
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
			Contact meta = new Contact();
			meta.setId("0");
			// Placeholder goes after any preselected contacts; updateCountButton subtracts it.
			selectedContacts.add(meta);
			selectedAdapter = new SelectedContactAdapter(this, selectedContacts);
			selectedListView.setAdapter(selectedAdapter);
			updateCountButton();

			bindListeners();
			loadContacts();
	}

	public void updateCountButton() {
		countButton.setText(getString(R.string.ok) + "(" + (selectedContacts.size() - 1) + ")" );
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.back_button:
			// The placeholder is dropped before the list goes back, so the caller can re-add its
			// own; the selection is returned even on back, with RESULT_CANCELED.
			selectedContacts.remove(selectedContacts.size() - 1);
			intent = new Intent();
			intent.putExtra("selects", selectedContacts);
			setResult(RESULT_CANCELED, intent);
			finish();
			break;
		case R.id.count_button:
		{
			// Size 1 means only the placeholder is present. Otherwise the placeholder is removed
			// and the list itself, not a copy, is returned with RESULT_OK.
			if (selectedContacts.size() == 1) {
				showToast(getString(R.string.please_select));
			} else {
				selectedContacts.remove(selectedContacts.size() - 1);
			intent = new Intent();
			intent.putExtra("selects", selectedContacts);
			setResult(RESULT_OK, intent);
			finish();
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
	protected void onDestroy() {
		// Removes the index overlay added in onCreate.
		windowManager.removeView(indexTextView);
		super.onDestroy();
	}



	@Override
	public void onPause() {
		// Toasts are shown only between onResume and onPause.
		visible = false;
		super.onPause();
	}

	@Override
	public void onResume() {
		visible = true;
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Same result as the back button: the selection without its placeholder, with
			// RESULT_CANCELED.
			selectedContacts.remove(selectedContacts.size() - 1);
			Intent intent = new Intent();
			intent.putExtra("selects", selectedContacts);
			setResult(RESULT_CANCELED, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
