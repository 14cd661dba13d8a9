/*
 * Lets the user pick one or more contacts and keeps the picks in selectedContacts, which is kept
 * ending with a placeholder contact whose id is "0": new picks go in before it, the count button
 * shows the size minus one, and the returned list leaves it out. onCreate reads the launch extras,
 * builds the list, the letter overlay and the selection strip, binds listeners, and starts loading
 * contacts on a task guarded by a 30-second timeout. When a nested pick returns under request code
 * 6 and this screen was opened by a send or send-multiple share, the shared text or images go to
 * the chosen contacts. Each send runs on a background task with a progress dialog and its own
 * 30-second timeout.
 */
package com.garrivik.app.activity;

import app.adapter.ContactAdapter;
import app.adapter.SelectedContactAdapter;
import app.util.NetworkUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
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

/**
 * @description 选择单个或多个联系人
 */
public class SelectProjectMemberActivity extends BaseActivity implements View.OnClickListener
{
	int pageCount = 0;
	/**
	 * Static, so every instance of this screen shares one value.
	 */
	public static int startPage = 1;

	LinearLayoutForListView horizontalListView;

	PullToRefreshListview listView;
	View footerView;
	TextView footerMoreText;
	ProgressBar footerProgress;

	private EditText searchEdit;
	Button searchCancelButton;

	SelectedContactAdapter selectedAdapter;
	ContactAdapter contactAdapter;
	ContactAdapter otherContactAdapter;
	private ContactService service;
	private SideBar sideBar;
	private TextView indexOverlay;
	WindowManager windowManager;

	ProgressDialog progressDialog;

	/**
	 * Message code sent to sendHandler in place of starting a send when no network is available.
	 */
	private final int errorWhat = 1000;
	int offset = 0;
	int maxCount = 999;

	List<Contact> contacts = new ArrayList<Contact>();
	List<Contact> otherContacts = new ArrayList<Contact>();
	/**
	 * Set true here whenever a contact load or a send starts; nothing in this class sets it back
	 * to false.
	 */
	boolean sending = false;
	/**
	 * True only between onResume and onPause; showToast checks it so that no toast appears while
	 * the screen is not in front.
	 */
	private boolean resumed = false;

	/**
	 * Picked contacts followed by a placeholder with id "0", so the real number of picks is size
	 * minus one.
	 */
	ArrayList<Contact> selectedContacts = new ArrayList<Contact>();
	String projectId;
	int type;
	private Button countButton;
	private Button backButton;
	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_contact_select);
		service = ContactService.getInstance(this);
		projectId = getIntent().getStringExtra("projectId");
		// Falls back to 2 when the launcher put no type extra.
		type = getIntent().getIntExtra("type", 2);
		title = getIntent().getStringExtra("title");
		// Null when the launch intent has no selects extra, so a new empty list takes its place
		// below.
		selectedContacts = (ArrayList<Contact>) getIntent().getSerializableExtra("selects");

		if (selectedContacts == null)
			selectedContacts = new ArrayList<Contact>();

		listView = (PullToRefreshListview) findViewById(R.id.listView);
		footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		footerView.setClickable(false);
		footerView.setEnabled(false);
		footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footerView);

		sideBar = (SideBar) findViewById(R.id.sideBar);
		// The letter overlay is added straight to the window manager as a translucent window that
		// neither takes touches nor takes focus. It floats over the screen without catching input,
		// and onDestroy has to remove it again.
		indexOverlay = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
		indexOverlay.setVisibility(View.INVISIBLE);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		WindowManager.LayoutParams param = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
		windowManager.addView(indexOverlay, param);
		sideBar.setTextView(indexOverlay);

		contactAdapter = new ContactAdapter(this, contacts);
		otherContactAdapter = new ContactAdapter(this, otherContacts);

		// The main list starts on contactAdapter; otherContactAdapter is built over otherContacts
		// but is not attached here.
		listView.setAdapter(contactAdapter);
		sideBar.setListView(listView);

		searchEdit = (EditText) findViewById(R.id.search_edit);
		searchCancelButton = (Button) findViewById(R.id.search_cancel_button);
		backButton = (Button) findViewById(R.id.back_button);
		countButton = (Button) findViewById(R.id.count_button);
		horizontalListView = (LinearLayoutForListView) findViewById(R.id.hListView);

		if (!TextUtils.isEmpty(title))
		{
			((TextView) findViewById(android.support.v4.R.id.title)).setText(title);
		}

		// Appends the placeholder after any passed-in picks; addSelected, updateCountButton and
		// the count button all depend on it being last.
		Contact phoneContact = new Contact();
		phoneContact.setId("0");
		selectedContacts.add(phoneContact);
		selectedAdapter = new SelectedContactAdapter(this, selectedContacts);
		horizontalListView.setAdapter(selectedAdapter);
		updateCountButton();
		bindListeners();
		loadContacts();
	}

	/**
	 * Passes the current picks, title, type and project id, and starts this screen for a result
	 * with request code 6, the code onActivityResult checks for.
	 */
	public static void launch(Activity activity, String projectId, ArrayList<Contact> selects, String title, int type)
	{
		Intent intent = new Intent(activity, SelectProjectMemberActivity.class);
		intent.putExtra("selects", selects);
		intent.putExtra("title", title);
		intent.putExtra("type", type);
		intent.putExtra("projectId", projectId);
		activity.startActivityForResult(intent, 6);
	}

	/**
	 * Field initializers run when the instance is built, so these handlers and runnables exist
	 * before onCreate starts loading. sendTimeoutRunnable is posted 30 seconds ahead of each send.
	 */
	final Handler timeoutHandler = new TimeoutHandler(this);
	final Runnable timeoutRunnable = new TimeoutRunnable(this);

	Handler sendHandler = new SendHandler(this);

	Runnable sendTimeoutRunnable = new SendTimeoutRunnable(this);

	/**
	 * Reads the action and MIME type from this screen's own launch intent. A single send routes
	 * plain text or one image, and a multiple send routes only image types; anything else does
	 * nothing. The local type hides the int field of the same name.
	 */
	private void handleShareIntent(ArrayList<Contact> selects)
	{
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();

		if (Intent.ACTION_SEND.equals(action) && type != null)
		{
			if ("text/plain".equals(type))
			{
				handleTextShare(intent, selects);
			}
			else if (type.startsWith("image/"))
			{
				sendImageFromIntent(intent, selects);
			}
		}
		else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null)
		{
			if (type.startsWith("image/"))
			{
				handleMultipleImages(intent, selects);
			}
		}
	}

	private void handleTextShare(Intent intent, ArrayList<Contact> selects)
	{
		String text = intent.getStringExtra(Intent.EXTRA_TEXT); // 获取分享的文本内容
		if (text != null)
		{
			sendTextMessage(selects, text);
		}
	}

	private void sendTextMessage(ArrayList<Contact> selects, String text)
	{
		// With a network it shows a dialog that cannot be cancelled, marks sending, arms the
		// 30-second timeout and starts the task. Without one, it sends the error message to
		// sendHandler.
		if (NetworkUtils.isNetworkAvailable(this))
		{
			showProgressDialog(getString(R.string.sending), false);
			sending = true;
			sendHandler.postDelayed(sendTimeoutRunnable, 30000);
			SendTextTask task = new SendTextTask(this, selects, text);
			task.start();
		}
		else
		{
			sendHandler.sendEmptyMessage(errorWhat);
		}
	}

	private void sendImageFromIntent(Intent intent, ArrayList<Contact> selects)
	{
		// A missing stream, or a URI that getPathFromUri cannot turn into a path, is dropped
		// without any message to the user.
		Uri imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (imageUri != null)
		{
			String imagePath = getPathFromUri(this, imageUri); // 获取真实路径
			if (imagePath != null)
			{
				sendImageMessage(selects, imagePath);
			}
		}
	}

	private void sendImageMessage(ArrayList<Contact> selects, String imagePath)
	{
		// Same network guard, dialog and timeout as sendTextMessage.
		if (NetworkUtils.isNetworkAvailable(this))
		{
			showProgressDialog(getString(R.string.sending), false);
			sending = true;
			sendHandler.postDelayed(sendTimeoutRunnable, 30000);
			SendImageTask task = new SendImageTask(this, selects, imagePath);
			task.start();
		}
		else
		{
			sendHandler.sendEmptyMessage(errorWhat);
		}
	}

	private void handleMultipleImages(Intent intent, ArrayList<Contact> selects)
	{
		// A null URI list sends nothing.
		ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		if (imageUris != null)
		{
			sendImageMessages(selects, imageUris);
		}
	}

	private void sendImageMessages(ArrayList<Contact> selects, ArrayList<Uri> imageUris)
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			showProgressDialog(getString(R.string.sending), false);
			sending = true;
			sendHandler.postDelayed(sendTimeoutRunnable, 30000);
			SendImagesTask task = new SendImagesTask(this, imageUris, selects);
			task.start();
		}
		else
		{
			sendHandler.sendEmptyMessage(errorWhat);
		}
	}

	private void showToast(String str)
	{
		if (resumed)
			Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Each call builds a new dialog and overwrites progressDialog, so dismissProgressDialog can
	 * only reach the latest one.
	 */
	private void showProgressDialog(String message, boolean cancelable)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new ProgressCancelListener2(this));
		progressDialog.show();
	}

	/**
	 * Two contacts match only when both id and type are equal; the same id with a different type
	 * counts as another contact.
	 */
	private boolean isSelected(Contact contact)
	{
		for (Contact item : selectedContacts)
		{
			if (item.getId().equals(contact.getId()) && item.getType() == contact.getType())
			{
				return true;
			}
		}
		return false;
	}

	private void addSelected(Contact targetContact)
	{
		for (Contact contact : selectedContacts)
		{
			if (contact.getId().equals(targetContact.getId()) && contact.getType() == targetContact.getType())
			{
				return;
			}
		}
		// Inserting at size minus one keeps the placeholder last, so [A, placeholder] becomes [A,
		// B, placeholder]. A contact already present with the same id and type is ignored.
		selectedContacts.add(selectedContacts.size() - 1, targetContact);

	}

	final void removeSelected(Contact targetContact)
	{
		// Stops right after the first removal, because going on to iterate a list that was just
		// changed would throw ConcurrentModificationException.
		for (Contact contact : selectedContacts)
		{
			if (contact.getId().equals(targetContact.getId()) && contact.getType() == targetContact.getType())
			{
				selectedContacts.remove(contact);
				break;
			}
		}

	}

	/**
	 * 根据id标记以选中的联系人
	 * 
	 * @param selectedCand
	 */
	private void markSelected(Contact selectedCand)
	{
		// Scans only contacts and marks every match, not just the first.
		for (Contact contact : contacts)
		{
			if (contact.getId().equals(selectedCand.getId()) && contact.getType() == selectedCand.getType())
			{
				contact.setSelected(true);

			}
		}
	}

	/**
	 * 根据id取消标记以选中的联系人
	 * 
	 * @param selectedCand
	 */
	private void unmarkSelected(Contact selectedCand)
	{
		// Unlike markSelected, this also scans otherContacts and stops at the first match in each
		// list.
		for (Contact contact : contacts)
		{
			if (contact.getId().equals(selectedCand.getId()) && contact.getType() == selectedCand.getType())
			{
				contact.setSelected(false);
				break;
			}
		}
		for (Contact contact : otherContacts)
		{
			if (contact.getId().equals(selectedCand.getId()) && contact.getType() == selectedCand.getType())
			{
				contact.setSelected(false);
				break;
			}
		}
	}

	/**
	 * Returns true if a dialog was open and has now been dismissed, and false if none was open.
	 */
	final boolean dismissProgressDialog()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Arms the 30-second timeout before the task starts; unlike the send paths, it does not check
	 * the network first.
	 */
	final void loadContacts()
	{
		sending = true;
		timeoutHandler.postDelayed(timeoutRunnable, 30000);
		LoadContactsTask task = new LoadContactsTask(this);
		task.start();
	}

	private void bindListeners()
	{

		selectedAdapter.setListener(new AdapterListener(this));
		countButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		searchCancelButton.setOnClickListener(this);
		searchEdit.addTextChangedListener(new SearchTextWatcher2(this));
		searchEdit.setOnFocusChangeListener(new SearchFocusListener2(this));
		listView.setOnItemLongClickListener(new ItemLongClickListener(this));
		listView.setOnItemClickListener(new ItemClickListener(this));
		listView.setOnScrollListener(new ScrollListener(this));
		listView.setOnRefreshListener(new RefreshListener(this));
		listView.setItemsCanFocus(true);
	}

	/**
	 * Clears every mark in both lists and rebuilds the selection as the placeholder alone.
	 */
	final void resetSelection()
	{
		for (Contact contact : contacts)
		{
			contact.setSelected(false);
		}
		for (Contact contact : otherContacts)
		{
			contact.setSelected(false);
		}
		selectedContacts.clear();
		Contact phoneContact = new Contact();
		phoneContact.setId("0");
		selectedContacts.add(phoneContact);
	}

	/**
	 * Asks the content resolver for the MediaStore DATA column of the first row. Any exception,
	 * such as a null cursor or an empty result, is printed and null is returned.
	 */
	public String getPathFromUri(Activity context, Uri uri)
	{
		try
		{
			String[] projection =
			{ MediaStore.Images.Media.DATA };
			Cursor cursor = SelectProjectMemberActivity.this.getContentResolver().query(uri, projection, null, null, null);
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			return cursor.getString(columnIndex);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	public void updateCountButton()
	{
		// Two picks plus the placeholder give size 3, so the label is the ok string followed by
		// (2).
		countButton.setText(getString(R.string.ok) + "(" + (selectedContacts.size() - 1) + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{

		// Request code 6 matches the code that launch passes.
		if (requestCode == 6)
		{
			if (resultCode == RESULT_OK)
			{

				// When this screen was opened by a share, an OK result is not passed back. The
				// returned contacts replace the current selection, the lists are refreshed, and
				// the shared content is sent to them. In every other case the result goes straight
				// back to this screen's caller.
				if (Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction()))
				{
					// An OK result here must carry data with a selects list; otherwise the loop
					// below throws.
					ArrayList<Contact> selects = (ArrayList<Contact>) data.getSerializableExtra("selects");
					resetSelection();
					for (Contact item : selects)
					{
						addSelected(item);
						markSelected(item);
					}
					contactAdapter.notifyDataSetChanged();
					otherContactAdapter.notifyDataSetChanged();
					horizontalListView.setAdapter(selectedAdapter);
					updateCountButton();
					handleShareIntent(selects);
				}
				else
				{
					setResult(RESULT_OK, data);
					finish();
				}

			}
			else if (data != null)
			{
				// A result other than OK that carries data holds the nested screen's selection. It is
				// copied back so the two screens agree.
				ArrayList<Contact> selects = (ArrayList<Contact>) data.getSerializableExtra("selects");
				resetSelection();
				for (Contact item : selects)
				{
					addSelected(item);
					markSelected(item);
				}
				contactAdapter.notifyDataSetChanged();
				otherContactAdapter.notifyDataSetChanged();
				horizontalListView.setAdapter(selectedAdapter);
				updateCountButton();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.search_cancel_button:
			searchEdit.setText("");
			break;
		case R.id.count_button:
			// Size 1 means only the placeholder is left, so nothing has been picked yet.
			if (selectedContacts.size() == 1)
				showToast(getString(R.string.please_select));
			else
			{
				// Builds a copy and removes the placeholder from it, so selectedContacts itself
				// keeps its placeholder.
				ArrayList<Contact> selects = new ArrayList<Contact>();
				selects.addAll(selectedContacts);
				selects.remove(selects.size() - 1);
				Intent data = new Intent();
				data.putExtra("selects", selects);
				setResult(RESULT_OK, data);
				finish();
			}
			break;
		case R.id.back_button:
			finish();
			break;

		default:
			break;
		}

	}

	@Override
	protected void onDestroy()
	{
		// The overlay was added to the window manager directly, so it is removed here; otherwise
		// its window would stay attached after the activity ends.
		if (indexOverlay != null && windowManager != null)
		{
			windowManager.removeView(indexOverlay);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press finishes the screen, and it sets no result, unlike the count
		// button. The key event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();

		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause()
	{
		resumed = false;
		super.onPause();
	}

	@Override
	public void onResume()
	{
		resumed = true;
		super.onResume();
	}
}
