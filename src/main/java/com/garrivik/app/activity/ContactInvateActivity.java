/*
 * Reads the phone's address book, uploads the normalized mobile numbers, and lists contacts so the
 * user can invite them by SMS. onCreate leads to readPhoneContacts, then uploadPhoneMobiles, then
 * uploadContacts, which starts ContactUploadThread under a 60-second timeout. contactMobiles and
 * contactNames are parallel lists filled from the address book. buildContactList merges them with
 * phoneContacts. contactAdapter shows contacts and inviteAdapter shows searchResults, and
 * markSelected updates both lists.
 */
package com.garrivik.app.activity;

import app.common.ui.adapter.InviteContactAdapter;
import app.util.NetworkUtils;
import app.util.ShareUtil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.bean.Contact;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactInvateActivity extends BaseActivity implements View.OnClickListener
{
	private EditText searchEdit;
	Button searchCancelButton;
	private Button backButton;
	PullToRefreshListview listView;
	InviteContactAdapter contactAdapter;
	View footerView;
	TextView footMoreText;
	ProgressBar footProgress;
	ProgressDialog progressDialog;
	private JSONArray mobileArray = new JSONArray();
	private String userId;
	private String titleText;
	InviteContactAdapter inviteAdapter;
	boolean loading = false;
	List<Contact> phoneContacts = new ArrayList<>();
	Context appContext = null;
	private ArrayList<String> contactNames = new ArrayList<>();
	private ArrayList<String> contactMobiles = new ArrayList<>();
	List<Contact> searchResults = new ArrayList<>();
	List<Contact> contacts = new ArrayList<>();
	List<Contact> mergedContacts = new ArrayList<>();
	private List<Contact> localContacts = new ArrayList<>();
	/**
	 * readPhoneContacts reads these columns by index: 0 is the name, 1 the number, and 3 the
	 * contact id.
	 */
	private static final String[] PHONE_PROJECTION = { "display_name", "data1", "photo_id", "contact_id" };

	public static void start(Activity activity, String title)
	{
		Intent intent = new Intent(activity, ContactInvateActivity.class);
		intent.putExtra("title", title);
		activity.startActivity(intent);
	}

	private void uploadContacts(JSONArray mobileArray)
	{
		// Without a network, message 1000 goes to timeoutHandler instead of starting the thread.
		if (NetworkUtils.isNetworkAvailable(getApplicationContext()))
		{
			loading = true;
			timeoutHandler.postDelayed(timeoutTask, 60000);
			new ContactUploadThread(this, mobileArray).start();
		} else
		{
			timeoutHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Returns "" when no number matches. readPhoneContacts never stores a number twice, so at most
	 * one index matches.
	 */
	private String findContactName(String contactMobile)
	{
		for (int i = contactMobiles.size() - 1; i >= 0; i--)
		{
			if (contactMobile.equals(contactMobiles.get(i)))
			{
				return contactNames.get(i);
			}
		}
		return "";
	}

	/**
	 * Entries from phoneContacts come first, keeping their id and taking their name from the
	 * address book. Address-book numbers missing from phoneContacts follow with an empty id. For
	 * example, phoneContacts [X: 139...1] and a book holding 139...1 and 139...2 give [X named
	 * from the book, new entry 139...2].
	 */
	final void buildContactList()
	{
		localContacts.clear();
		for (Contact contact : phoneContacts)
		{
			Contact c = new Contact();
			c.setId(contact.getId());
			c.setMobile(contact.getMobile());
			c.setName(findContactName(contact.getMobile()));
			localContacts.add(c);
		}

		for (int i = 0; i < contactMobiles.size(); i++)
		{
			if (!containsMobile(contactMobiles.get(i)))
			{
				Contact c = new Contact();
				c.setId("");
				c.setMobile(contactMobiles.get(i));
				c.setName(contactNames.get(i));
				mergedContacts.add(c);
			}
		}
		// Inserting at index 0 places the local entries ahead of the address-book-only entries
		// already appended.
		mergedContacts.addAll(0, localContacts);
	}

	private boolean containsMobile(String mobile)
	{
		for (Contact contact : phoneContacts)
		{
			if (mobile.equals(contact.getMobile()))
			{
				return true;
			}
		}
		return false;
	}

	final void readPhoneContacts()
	{
		contactMobiles.clear();
		contactNames.clear();
		try
		{
			// Needs the contacts read permission. Any exception is shown as a toast, and the
			// upload below still runs with whatever was collected.
			Cursor phone = appContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PHONE_PROJECTION, null, null, null);
			if (phone != null)
			{
				while (phone.moveToNext())
				{
					String phoneMobile = phone.getString(1);
					if (TextUtils.isEmpty(phoneMobile))
						continue;
					String contactName = phone.getString(0);
					Long contactMobileId = phone.getLong(3);
					// Removes spaces and the +86 prefix. For example, "+86 139 1234 5678" becomes
					// "13912345678", which is kept because it has exactly 11 digits.
					String contactMobile = phoneMobile.replace(" ", "").replace("+86", "");
					// keep each 11-digit mobile number once
					if (!contactMobiles.contains(contactMobile) && contactMobile.length() == 11)
					{
						contactMobiles.add(contactMobile);
						contactNames.add(contactName);

					}
				}
				phone.close();
			}
		} catch (Exception e)
		{
			showToast(e.getMessage());
		}
		uploadPhoneMobiles();

	}

	/**
	 * Flags every contact with a non-null mobile equal to this one in both lists, so the search
	 * view and the full view agree.
	 */
	private void markSelected(String mobile)
	{
		for (Contact contact : contacts)
		{
			if (contact.getMobile() != null && contact.getMobile().equals(mobile))
			{
				contact.setSelected(true);
			}
		}
		for (Contact contact : searchResults)
		{
			if (contact.getMobile() != null && contact.getMobile().equals(mobile))
			{
				contact.setSelected(true);
			}
		}
	}

	private void initViews()
	{
		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchCancelButton = (Button) findViewById(R.id.search_cancel_button);
		backButton = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		contactAdapter = new InviteContactAdapter(contacts, ContactInvateActivity.this);
		listView.setAdapter(contactAdapter);
		footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		footerView.setClickable(false);
		footerView.setEnabled(false);
		footMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		footProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footerView);
		inviteAdapter = new InviteContactAdapter(searchResults, ContactInvateActivity.this);
		// The title view is set only when the intent supplied a non-empty title.
		if (!TextUtils.isEmpty(titleText))
		{
			((TextView) findViewById(android.support.v4.R.id.title)).setText(titleText);
		}
	}

	final void showToast(String message)
	{
		Toast.makeText(ContactInvateActivity.this, message, Toast.LENGTH_LONG).show();
	}

	private void bindListeners()
	{
		searchCancelButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		listView.setOnRefreshListener(new ContactInviteRefreshListener(this));
		listView.setItemsCanFocus(true);
		searchEdit.addTextChangedListener(new ContactSearchWatcher(this));
		searchEdit.setOnFocusChangeListener(new ContactSearchFocusListener(this));
	}

	/**
	 * Each number becomes an object {"mobile": number} appended to the mobileArray field, which is
	 * then uploaded as a whole.
	 */
	private void uploadPhoneMobiles()
	{
		for (int i = 0; i < contactMobiles.size(); i++)
		{
			String mobile = contactMobiles.get(i);
			mobile = mobile.replaceAll(" ", "");
			JSONObject object = new JSONObject();
			try
			{
				object.put("mobile", mobile);

				mobileArray.put(object);
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		uploadContacts(mobileArray);
	}

	final Runnable timeoutTask = new ContactInviteTimeout(this);

	final Handler timeoutHandler = new ContactInviteHandler(this);

	/**
	 * Opens the SMS composer with the share text, then marks the number and refreshes the full
	 * list.
	 */
	public void inviteBySms(String mobile)
	{
		ShareUtil.sendSms(ContactInvateActivity.this, mobile, getString(R.string.share_sms_info));
		markSelected(mobile);
		contactAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.back_button:
			finish();
			break;
		case R.id.search_cancel_button:
			searchEdit.setText("");
			break;
		default:
			break;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_invate);
		// Must be set before readPhoneContacts, which queries the address book through appContext.
		appContext = getApplicationContext();
		userId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		titleText = getIntent().getStringExtra("title");
		initViews();
		bindListeners();
		readPhoneContacts();
	}

}
