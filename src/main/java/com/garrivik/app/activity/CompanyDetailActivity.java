/*
 * Shows one contact's detail card and lets the user add, remove, message, call, email or share
 * that contact. onCreate reads the target id, department and post from the intent, sets up views
 * and listeners, and starts a background load guarded by contactTask on contactHandler.
 * bindContact fills the views and the chat profile from the loaded contact. Add, delete and invite
 * all follow one pattern: check the network, show a non-cancelable progress dialog, set loading,
 * post sendTask on sendHandler as a timeout, and start a worker thread. Without a network, message
 * 1000 goes straight to the matching handler. The loading flag keeps the retry footer from
 * starting a second load.
 */
package com.garrivik.app.activity;

import app.util.NetworkUtils;
import app.util.ResUtils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.bean.Profile;
import com.easemob.chat.service.ProfileManager;
import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.bean.Contact;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.popup.MenuItem;
import com.garrivik.widget.popup.PopupMenu;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class CompanyDetailActivity extends BaseActivity implements View.OnClickListener
{
	private DisplayImageOptions imageOptions;
	private TextView nameView;
	private ImageView avatarView;
	private ImageView genderView;
	private TextView departmentView;
	private TextView postView;
	private TextView mobileView;
	private TextView emailView;
	private TextView introView;
	View loadingLayout;
	View scrollView;
	private Button moreButton;
	private Button joinButton;
	private Button msgButton;
	private Button backButton;
	TextView footMoreText;
	ProgressBar footProgress;
	boolean loading = false;
	private ContactService contactService;
	private ProgressDialog progressDialog;
	private LinearLayout firstLayout;
	private LinearLayout secondLayout;
	private LinearLayout mobileLayout;
	private LinearLayout emailLayout;
	private LinearLayout introLayout;
	Contact contact;
	private String currentUserId;
	private String post;
	private String department;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * The three extras are the only inputs onCreate reads, and accountId becomes the contact id
	 * that every load, add and delete works on.
	 */
	public static void start(Activity activity, String accountId, String department, String post)
	{
		Intent intent = new Intent(activity, CompanyDetailActivity.class);
		intent.putExtra("targetId", accountId);
		intent.putExtra("department", department);
		intent.putExtra("post", post);
		activity.startActivity(intent);
	}

	/**
	 * Takes the contacts returned through request 6 in onActivityResult. This uses a 30-second
	 * timeout, where add, delete and load use 20 seconds.
	 */
	private void sendInvites(ArrayList<Contact> contacts)
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			showProgress(getString(R.string.sending), false);
			loading = true;
			sendHandler.postDelayed(sendTask, 30000);
			new RecommendSender(this, contacts).start();
		} else
		{
			sendHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Each call builds a new dialog and stores it in progressDialog, where dismissProgress closes
	 * and clears it. Taps outside never close it, and all callers here pass false, so the back key
	 * cannot cancel it either.
	 */
	private void showProgress(String msg, boolean cancelable)
	{
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(msg);
		progressDialog.setCancelable(cancelable);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setOnCancelListener(new CompanyDetailCancelListener(this));
		progressDialog.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only request 6 with RESULT_OK is handled, and its data must carry the "selects" list.
		// Every other result goes only to super.
		if (requestCode == 6)
		{
			if (resultCode == Activity.RESULT_OK)
			{
				@SuppressWarnings("unchecked")
				ArrayList<Contact> selectContacts = (ArrayList<Contact>) data.getSerializableExtra("selects");
				sendInvites(selectContacts);
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company_detail);
		contactService = ContactService.getInstance(this);
		// Falls back to an empty string when no user id has been saved.
		currentUserId = getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		// The contact holds only its id at this point. bindContact later reads the remaining
		// fields.
		contact = new Contact();
		contact.setId(getIntent().getStringExtra("targetId"));
		department = getIntent().getStringExtra("department");
		post = getIntent().getStringExtra("post");
		// The image options must exist before any avatar is shown. initViews must run before
		// bindListeners, which registers clicks on the views it found. loadContact runs last, once
		// the loading layout is visible.
		initImageOptions();
		initViews();
		bindListeners();
		loadContact();
	}

	/**
	 * These are field initializers, so the handlers and runnables exist before onCreate calls
	 * loadContact.
	 */
	final Handler sendHandler = new CompanyDetailSendHandler(this);

	final Handler contactHandler = new CompanyDetailLoadHandler(this);

	final Runnable sendTask = new CompanyDetailSendTimeout(this);

	final Runnable contactTask = new CompanyDetailLoadTimeout(this);

	/**
	 * Saves a chat Profile keyed by the contact id, with the Chat type's ordinal, name and image,
	 * then fills the views. For gender, the male string shows the male icon, the female string
	 * shows the female icon, and any other value clears the background.
	 */
	final void bindContact()
	{
		ProfileManager profileManager = ProfileManager.getInstance(getApplicationContext());
		Profile p = new Profile();
		p.setType(EMConversation.EMConversationType.Chat.ordinal());
		p.setId(contact.getId());
		p.setName(contact.getName());
		p.setHeadimg(contact.getImg());
		profileManager.saveProfile(p);
		nameView.setText(contact.getName());
		if (getString(R.string.male).equals(contact.getGender()))
		{
			genderView.setImageResource(R.drawable.male);
		} else if (!getString(R.string.female).equals(contact.getGender()))
		{
			genderView.setBackgroundResource(0);
		} else
		{
			genderView.setImageResource(R.drawable.female);
		}
		// The avatar is requested only for a non-empty image path. Otherwise the view keeps its
		// layout image.
		if (!TextUtils.isEmpty(contact.getImg()))
		{
			imageLoader.displayImage("http://files.example" + contact.getImg(), avatarView, imageOptions);
		}
		departmentView.setText(department);
		postView.setText(post);
		mobileView.setText(contact.getMobile());
		emailView.setText(contact.getEmail());
		introView.setText(getString(R.string.detail_head_blank2) + contact.getIntroduce());

		// friend == 1 shows the message button and hides the add button. Any other value does the
		// reverse.
		if (contact.getFriend() == 1)
		{
			joinButton.setVisibility(View.GONE);
			msgButton.setVisibility(View.VISIBLE);
		} else
		{
			joinButton.setVisibility(View.VISIBLE);
			msgButton.setVisibility(View.GONE);
		}
		
		// no add or chat buttons on the user's own card
		if(AppPreferences.getUserId(context).equals(contact.getId())){
			joinButton.setVisibility(View.GONE);
			msgButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true only when a dialog was open and has now been dismissed. Clearing the field
	 * makes a second call return false.
	 */
	final boolean dismissProgress()
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
			return true;
		}
		return false;
	}

	private void initImageOptions()
	{
		// The stub, empty-URI and failure cases all show the same placeholder. Corners are rounded
		// with an 80dp radius converted to pixels, and images are cached in memory and on disk.
		imageOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_personal)
				.displayer(new RoundedBitmapDisplayer(ResUtils.dp2px(this, 80.0F))).showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory().cacheOnDisc().build();
	}

	/**
	 * Same guard-and-timeout pattern as sendInvites, with a 20-second limit.
	 */
	private void addToContacts()
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			showProgress(getString(R.string.adding_address_book), false);
			loading = true;
			sendHandler.postDelayed(sendTask, 20000);
			new AddContactThread(this).start();
		} else
		{
			sendHandler.sendEmptyMessage(1000);
		}
	}

	final void deleteContact()
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			showProgress(getString(R.string.deleting), false);
			loading = true;
			sendHandler.postDelayed(sendTask, 20000);
			new DeleteContactThread(this).start();
		} else
		{
			sendHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * No progress dialog is shown here, because the loading layout serves as the indicator. It
	 * uses contactHandler and contactTask rather than the send pair.
	 */
	private void loadContact()
	{
		if (NetworkUtils.isNetworkAvailable(this))
		{
			loading = true;
			contactHandler.postDelayed(contactTask, 20000);
			new LoadContactThread(this).start();
		} else
		{
			contactHandler.sendEmptyMessage(1000);
		}

	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.back_button:
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.listview_foot_more:
			// A retry only starts when no load is running, which prevents overlapping threads and
			// duplicate timeout posts.
			if (!loading)
			{
				footMoreText.setText(R.string.loading);
				footProgress.setVisibility(View.VISIBLE);
				loadContact();
			}
			break;

		case R.id.more_button:
			showShareMenu();
			break;

		case R.id.join_button:
			addToContacts();
			break;

		case R.id.msg_button:
			EMChatActivity.startChat(this, contact.getId(), EMConversation.EMConversationType.Chat, 0);
			break;

		case R.id.layout03:
			// ACTION_DIAL opens the dialer with the number filled in, and only for a non-empty
			// mobile.
			if (!TextUtils.isEmpty(contact.getMobile()))
			{
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getMobile())));
			}
			break;

		case R.id.layout04:
			if (!TextUtils.isEmpty(contact.getEmail()))
			{
				// ACTION_SENDTO with a mailto URI limits the chooser to email apps.
				Uri uri = Uri.parse("mailto:" + contact.getEmail());
				startActivity(new Intent(Intent.ACTION_SENDTO, uri));
			}
			break;

		default:
			break;
		}
	}

	private void initViews()
	{
		scrollView = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		// The footer views are looked up inside loadingLayout, not across the whole window.
		footMoreText = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		footProgress = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		// The detail content stays hidden and the loading layout shows until the load result
		// arrives.
		scrollView.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		moreButton = (Button) findViewById(R.id.more_button);
		joinButton = (Button) findViewById(R.id.join_button);
		msgButton = (Button) findViewById(R.id.msg_button);
		backButton = (Button) findViewById(R.id.back_button);
		nameView = (TextView) findViewById(R.id.name);
		avatarView = (ImageView) findViewById(R.id.img);
		genderView = (ImageView) findViewById(R.id.gender);
		departmentView = (TextView) findViewById(R.id.textView01);
		postView = (TextView) findViewById(R.id.textView02);
		mobileView = (TextView) findViewById(R.id.textView03);
		emailView = (TextView) findViewById(R.id.textView04);
		introView = (TextView) findViewById(R.id.textView05);
		firstLayout = (LinearLayout) findViewById(R.id.layout01);
		secondLayout = (LinearLayout) findViewById(R.id.layout02);
		mobileLayout = (LinearLayout) findViewById(R.id.layout03);
		emailLayout = (LinearLayout) findViewById(R.id.layout04);
		introLayout = (LinearLayout) findViewById(R.id.layout05);
	}

	private void bindListeners()
	{
		footMoreText.setOnClickListener(this);
		msgButton.setOnClickListener(this);
		joinButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		introLayout.setOnClickListener(this);
		mobileLayout.setOnClickListener(this);
		emailLayout.setOnClickListener(this);
	}

	private void showShareMenu()
	{
		// The share item (id 0) is always present. The remove item (id 1) is added only for a
		// friend, so the click listener sees id 1 only in that case.
		MenuItem shareItem = new MenuItem(0, getString(R.string.share_friend), ContextCompat.getDrawable(context, R.drawable.ic_share2));
		PopupMenu menu = new PopupMenu(this, 1);
		menu.addItem(shareItem);
		if (contact.getFriend() == 1)
		{
			menu.addItem(new MenuItem(1, getString(R.string.from_contact_removew), ContextCompat.getDrawable(context, R.drawable.ic_delete)));
		}
		menu.setOnItemClickListener(new CompanyDetailMenuClickListener(this));
		menu.setOnDismissListener(new CompanyDetailMenuDismissListener(this));
		menu.show(moreButton);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The first back press finishes the activity, and the event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
