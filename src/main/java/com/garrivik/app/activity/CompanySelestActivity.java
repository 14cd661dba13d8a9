/*
 * Lets the user pick contacts from one department and returns the selection to the caller.
 * selectedContacts arrives in the intent and always ends with a placeholder entry. addSelected
 * inserts before it, the count button shows size minus one, and the confirm path strips it before
 * returning. Items are loaded by CompanySelectLoadThread under a 30-second timeout. Back returns
 * RESULT_OK with the list as it stands, while confirm returns result code 1.
 */
package com.garrivik.app.activity;

import app.common.ui.adapter.ContactListAdapter;
import app.adapter.SelectedContactAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.bean.Contact;
import com.garrivik.app.bean.WorkItem;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

public class CompanySelestActivity extends BaseActivity implements View.OnClickListener
{
	private Button backButton;
	private TextView titleView;
	private Button countButton;
	PullToRefreshListview listView;
	View footerView;
	TextView footMoreText;
	ProgressBar footProgress;

	ContactListAdapter contactAdapter;

	List<WorkItem> items;

	String method;
	String idType;
	String id;
	private String department;

	int page = 0;
	private final int pageSize = 1000;
	int offset = 0;
	int limit = 999;
	boolean loading = false;
	/**
	 * showToast displays messages only when this flag is true, and it starts false.
	 */
	private boolean showToasts = false;
	ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
	LinearLayoutForListView selectedList;
	SelectedContactAdapter selectedAdapter;
	private RelativeLayout listLayout;

	/**
	 * Request code 50 is the same code this activity's onActivityResult checks, so a selector
	 * started from here returns into that branch.
	 */
	public static void start(Activity activity, String method, String idType, String id, String department, ArrayList<Contact> selectedContacts)
	{
		Intent intent = new Intent(activity, CompanySelestActivity.class);
		intent.putExtra("method", method);
		intent.putExtra("selects", selectedContacts);
		intent.putExtra("id_type", idType);
		intent.putExtra("id", id);
		intent.putExtra("department", department);
		activity.startActivityForResult(intent, 50);
	}

	/**
	 * Ids already present are ignored. For example, [A, placeholder] plus B gives [A, B,
	 * placeholder], and adding A again changes nothing. The list must hold at least the
	 * placeholder, or index -1 throws IndexOutOfBoundsException.
	 */
	void addSelected(Contact contact)
	{
		for (Contact c : selectedContacts)
		{
			if (c.getId().equals(contact.getId()))
			{
				return;
			}
		}
		// the last entry is a placeholder, so new contacts go in front of it
		selectedContacts.add(selectedContacts.size() - 1, contact);
	}

	/**
	 * Stops right after the first removal, so the for-each loop never continues over a modified
	 * list.
	 */
	void removeSelected(Contact contact)
	{
		for (Contact c : selectedContacts)
		{
			if (c.getId().equals(contact.getId()))
			{
				selectedContacts.remove(c);
				break;
			}
		}
	}

	private boolean isSelected(String id)
	{
		for (Contact c : selectedContacts)
		{
			if (c.getId().equals(id))
			{
				return true;
			}
		}
		return false;
	}

	final void showToast(String message)
	{
		if (showToasts)
		{
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Disables only the first item whose non-empty note equals the mobile.
	 */
	final void uncheckContact(String mobile)
	{
		for (WorkItem item : items)
		{
			if (!TextUtils.isEmpty(item.getNote()) && item.getNote().equals(mobile))
			{
				item.setEnabled(false);
				break;
			}
		}
	}

	/**
	 * The timeout is posted before the thread starts, so an immediate response can still cancel
	 * it.
	 */
	final void loadContacts()
	{
		loading = true;
		timeoutHandler.postDelayed(timeoutTask, 30000);
		new CompanySelectLoadThread(this).start();
	}

	final Handler timeoutHandler = new CompanySelectLoadHandler(this);

	final Runnable timeoutTask = new CompanySelectLoadTimeout(this);

	private void initViews()
	{
		backButton = (Button) findViewById(R.id.back_button);
		titleView = (TextView) findViewById(android.support.v4.R.id.title);
		titleView.setText(department);
		countButton = (Button) findViewById(R.id.count_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		selectedList = (LinearLayoutForListView) findViewById(R.id.hListView);
		listLayout = (RelativeLayout) findViewById(R.id.relative);
		footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		footerView.setClickable(false);
		footerView.setEnabled(false);
		footMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		footProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footerView);
		listLayout.setVisibility(View.VISIBLE);
		backButton.setOnClickListener(this);
		countButton.setOnClickListener(this);
	}

	private void bindListeners()
	{
		selectedAdapter.setOnItemClickListener(new SelectedContactClickListener(this));
		listView.setOnItemClickListener(new CompanySelectItemClickListener(this));
		listView.setOnScrollListener(new CompanySelectScrollListener(this));
		listView.setOnRefreshListener(new CompanySelectRefreshListener(this));
		listView.setItemsCanFocus(true);

	}

	public void updateCountButton()
	{
		// Subtracts the placeholder, so a size of 3 shows "(2)".
		countButton.setText(getString(R.string.ok) + "(" + (selectedContacts.size() - 1) + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// On RESULT_OK, the returned list replaces the selection, and each item is re-enabled or
		// disabled by matching its note against the selected ids. Any other result is forwarded as
		// code 1 with the same data, and this screen closes.
		if(requestCode == 50){
			if(resultCode == Activity.RESULT_OK){
				@SuppressWarnings("unchecked")
				ArrayList<Contact> contacts = (ArrayList<Contact>) data.getSerializableExtra("selects");
				selectedContacts.clear();
				selectedContacts.addAll(contacts);
				for(WorkItem item:items){
					item.setEnabled(isSelected(item.getNote()));
				}
				contactAdapter.notifyDataSetChanged();
				selectedList.setAdapter(selectedAdapter);
				updateCountButton();
			}else{
				setResult(1, data);
				finish();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view)
	{
		
		Intent intent = null;
		// Only the back and count buttons change this value. Other views return before setResult.
		int resultCode = RESULT_CANCELED;
		if (view.getId() == R.id.back_button)
		{
			resultCode = RESULT_OK;
			intent = new Intent();
			intent.putExtra("selects", selectedContacts);
		} else if (view.getId() == R.id.count_button)
		{
			resultCode = 1;
			
			// A size of 1 means only the placeholder is left, so nothing is returned and the
			// screen stays open.
			if (selectedContacts.size() == 1  )
			{
				showToast(getString(R.string.please_select));
				return;
			}
			
			// Drops the placeholder so the caller receives real contacts only.
			selectedContacts.remove(selectedContacts.size() - 1);
			intent = new Intent();
			intent.putExtra("selects", selectedContacts);
		} else
		{
			return;
		}
		setResult(resultCode, intent);
		finish();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		method = getIntent().getStringExtra("method");
		idType = getIntent().getStringExtra("id_type");
		department = getIntent().getStringExtra("department");
		id = getIntent().getStringExtra("id");
		// Replaces the initial empty list with the caller's list, and selectedAdapter is built
		// from it. This needs an unchecked cast.
		selectedContacts = (ArrayList<Contact>) getIntent().getSerializableExtra("selects");
		selectedAdapter = new SelectedContactAdapter(this, selectedContacts);
		items = new ArrayList<>();
		initViews();
		bindListeners();
		// Created after initViews because listView must already be found.
		contactAdapter = new ContactListAdapter(this, items,true);
		listView.setAdapter(contactAdapter);
		selectedList.setAdapter(selectedAdapter);
		loadContacts();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Behaves like the back button: RESULT_OK with the list still ending in the placeholder.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			
			Intent intent = new Intent();
			intent.putExtra("selects", selectedContacts);
			setResult(RESULT_OK, intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
