/*
 * Shows another user's profile. onCreate takes a Contact from the launching intent, getData
 * fetches its full detail on a worker thread, and myHandler either renders it through dataToView
 * or turns a failure into a tap-to-reload prompt. The more menu and the buttons let the user share
 * the profile to chosen contacts, remove or add the user as a contact, open a chat, dial or email.
 * Each network action runs on its own thread and reports to a main-thread Handler through
 * 1000-range codes or the MSG_ constants, with a delayed Runnable as its timeout. One isRequesting
 * flag is shared by every request: a worker posts its result only while the flag is still true, so
 * a timeout or a cancel drops late results.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMConversation;
import com.easemob.chat.bean.Profile;
import com.easemob.chat.service.ProfileManager;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.MessageItem;
import com.garrivik.bean.Session;
import com.garrivik.db.MessageDB;
import com.garrivik.db.SessionDB;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.ChatUtils;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import org.json.JSONObject;

public class UserDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Success codes read only by defaultHandler; they sit below the 1000-range codes both handlers
	 * share, so the two sets never collide.
	 */
	private static final int MSG_SHARE_SUCCESS = 3;
	private static final int MSG_ADD_ADDRESS_BOOK_SUCCESS = 4;
	private static final int MSG_DELETE_FRIEND_SUCCESS = 2;

	private Controller controller;
	/**
	 * Logged-in user's id from the "config" preferences, or empty if missing; used as session
	 * owner and sender when sharing.
	 */
	private String userId;

	/**
	 * Set on the main thread before a worker starts and read by the worker before it posts.
	 * Cleared by either handler after a real result, or by cancelling the progress dialog. It also
	 * blocks the reload tap while a load is running.
	 */
	private boolean isRequesting = false;

	private Button backBtn, moreBtn, msg_button, join_button;

	private LinearLayout layout01, layout02, layout03, layout04, layout05;
	private TextView name;
	private TextView textView01;
	private TextView textView02;
	private TextView textView03;
	private TextView textView04;
	private TextView textView05;
	private ImageView gender;
	private ImageView img;
	private DisplayImageOptions options;

	/**
	 * The profile on screen; getData overwrites its fields on the worker thread, and every request
	 * uses its id.
	 */
	private Contact contact;
	/**
	 * Progress dialog of the current action request, or null when none is showing.
	 */
	private ProgressDialog dialog;
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private View contentLayout;
	private View loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_detail);
		controller = Controller.getController(this);

		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		userId = sp.getString("userid", "");

		// The caller must pass a Contact under "contact", since every request reads its id.
		contact = (Contact) getIntent().getSerializableExtra("contact");
		// Image options are built before any image can be shown, views are found before listeners
		// are attached, and getData runs last because its handler touches those views.
		initImageLoader();
		initViews();
		setListener();
		getData();
	}

	private void initViews() {
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);

		// Content stays hidden behind the loading footer until myHandler receives 1003.
		contentLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);

		moreBtn = (Button) findViewById(R.id.more_button);
		join_button = (Button) findViewById(R.id.join_button);
		msg_button = (Button) findViewById(R.id.msg_button);
		backBtn = (Button) findViewById(R.id.back_button);
		name = (TextView) findViewById(R.id.name);
		img = (ImageView) findViewById(R.id.img);
		gender = (ImageView) findViewById(R.id.gender);

		textView01 = (TextView) findViewById(R.id.textView01);
		textView02 = (TextView) findViewById(R.id.textView02);
		textView03 = (TextView) findViewById(R.id.textView03);
		textView04 = (TextView) findViewById(R.id.textView04);
		textView05 = (TextView) findViewById(R.id.textView05);

		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		layout04 = (LinearLayout) findViewById(R.id.layout04);
		layout05 = (LinearLayout) findViewById(R.id.layout05);
	}

	/**
	 * Copies contact into the views. It runs after the detail loads and again after an add
	 * succeeds, so the button choice is recomputed from the friend flag each time. It first caches
	 * id, name and head image in ProfileManager for the chat module.
	 */
	private void dataToView() {

		// Cache the contact's profile for the chat module
		ProfileManager profileManager = ProfileManager.getInstance(getApplicationContext());

		Profile profile = new Profile();
		// The conversation type is stored as its enum ordinal, matching the single chats that
		// msg_button opens.
		profile.setType(EMConversation.EMConversationType.Chat.ordinal());

		profile.setId(contact.getId());
		profile.setName(contact.getName());
		profile.setHeadimg(contact.getImg());
		profileManager.saveProfile(profile);

		name.setText(contact.getName());
		// The server's sex value is compared with the localized male and female strings, so it must match
		// one of them exactly.
		if (getString(R.string.male).equals(contact.getGender())) {
			gender.setImageResource(R.drawable.male);
		} else if (getString(R.string.female).equals(contact.getGender())) {
			gender.setImageResource(R.drawable.female);
		} else {
			gender.setBackgroundResource(0);
		}

		if (!TextUtils.isEmpty(contact.getImg())) {
			// contact holds only a relative path, which is appended to the fixed file host; an
			// empty path keeps the stub image from options.
			imageLoader.displayImage("http://files.example/" + contact.getImg(), img, options);
		}

		textView01.setText(contact.getAge());
		textView02.setText(contact.getAddress());
		textView03.setText(contact.getMobile());
		textView04.setText(contact.getEmail());
		// The introduction is prefixed with the detail_head_blank string.
		textView05.setText(getString(R.string.detail_head_blank) + contact.getIntroduce());

		// A flag of 1 shows the message button; any other value, including getData's default of 0,
		// shows the add button.
		if (contact.getFriend() == 1) {
			join_button.setVisibility(View.GONE);
			msg_button.setVisibility(View.VISIBLE);
		} else {
			join_button.setVisibility(View.VISIBLE);
			msg_button.setVisibility(View.GONE);
		}
		// No add/message actions on the user's own profile
		if (Config.getUserId(context).equals(contact.getId())) {
			join_button.setVisibility(View.GONE);
			msg_button.setVisibility(View.GONE);
		}
	}

	private void initImageLoader() {
		// Stub, empty-URI and failed loads all fall back to the same default head image. The
		// bitmap is drawn rounded with an 80dp radius converted to pixels and is cached in memory
		// and on disk.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_personal)
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 80))).showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory().cacheOnDisc().build();
	}

	private void setListener() {
		// The loading footer's text doubles as the reload button after a failed load.
		loadingTextView.setOnClickListener(this);
		msg_button.setOnClickListener(this);
		join_button.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		moreBtn.setOnClickListener(this);
		layout05.setOnClickListener(this);
		layout03.setOnClickListener(this);
		layout04.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// The on-screen back button reports RESULT_OK, unlike the hardware back key in
			// onKeyDown.
			setResult(RESULT_OK);
			finish();
			break;
		case R.id.more_button:
			showMoreMenu();
			break;
		case R.id.layout03:
			// An empty phone number or email leaves its row inert.
			if (!TextUtils.isEmpty(contact.getMobile())) {
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + contact.getMobile()));
				startActivity(intent);
			}
			break;
		case R.id.layout04:
			if (!TextUtils.isEmpty(contact.getEmail())) {
				Uri emailUri = Uri.parse("mailto:" + contact.getEmail());
				Intent emailintent = new Intent(Intent.ACTION_SENDTO, emailUri);
				startActivity(emailintent);
			}
			break;

		case R.id.join_button:
			doAddAddressBook();
			break;
		case R.id.msg_button:
			EMChatActivity.jump(this, contact.getId(), EMConversation.EMConversationType.Chat);
			break;
		case R.id.listview_foot_more:
			// Taps are ignored while a load is in flight, so this path never starts a second
			// getData thread.
			if (!isRequesting) {
				loadingTextView.setText(R.string.loading);
				loadingProgressBar.setVisibility(View.VISIBLE);
				getData();
			}
			break;
		}
	}

	/**
	 * Without network it posts 1000 at once and never sets isRequesting. Otherwise it arms a
	 * 20-second timeout, then starts a worker. The worker's message defaults to 1004 with the
	 * cannot-connect text, so a null response needs no branch of its own.
	 */
	private void getData() {
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			myHandler.postDelayed(timeout, 20000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpUserService.getUserDetail(Config.getUserId(UserDetailActivity.this.context),
								Config.getToken(UserDetailActivity.this.context), contact.getId());
						Log.e("用户信息result", result);
						if (result != null) {
							JSONObject jo = new JSONObject(result);
							// Code 2 counts as success, and the profile sits two levels down under
							// result.result. Any other code sends the server's desc text through
							// 1004.
							if (jo.getInt("code") == 2) {
								JSONObject resObj = jo.getJSONObject("result").getJSONObject("result");
								contact.setId(JsonUtils.getJSONString(resObj, "id"));
								contact.setName(resObj.getString("name"));
								contact.setGender(JsonUtils.getJSONString(resObj, "sex"));
								contact.setImg(JsonUtils.getJSONString(resObj, "imgurl"));
								contact.setMobile(JsonUtils.getJSONString(resObj, "mobile"));
								contact.setUsername(JsonUtils.getJSONString(resObj, "username"));
								contact.setIntroduce(JsonUtils.getJSONString(resObj, "information"));

								contact.setEmail(JsonUtils.getJSONString(resObj, "email"));
								// Province and city are joined with no separator, e.g. "Zhejiang"
								// and "Hangzhou" give "ZhejiangHangzhou".
								contact.setAddress(JsonUtils.getJSONString(resObj, "province") + JsonUtils.getJSONString(resObj, "city"));
								contact.setAge(JsonUtils.getJSONString(resObj, "birthday"));
								// isFriend defaults to 0 when absent, which dataToView treats as
								// not a friend.
								contact.setFriend(JsonUtils.getJSONInt(resObj, "isFriend", 0));
								msg.what = 1003;
							} else {
								msg.obj = jo.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// 1002 carries the exception itself, and the handler appends its message
						// to the error text.
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout's 1001 already cleared isRequesting, this result is dropped
					// and the reload prompt stays.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	// Handles the results of loading the user detail
	private final Handler myHandler = new Handler() {
		// super.dispatchMessage runs first, so a posted Runnable executes before the checks below.
		// When the timeout Runnable is delivered it queues 1001. Its own callback message has what
		// 0, matches no case, and keeps isRequesting because getCallback is non-null. The 1001
		// that follows still sees true, shows the timeout toast, then clears the flag.
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			// Any result cancels the pending timeout so it cannot fire after a success.
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				// No toast if the request was already abandoned.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// Views are filled before the content is revealed.
				dataToView();
				loadingLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			case 1004:
				loadingTextView.setText(R.string.click_reload);
				loadingProgressBar.setVisibility(View.GONE);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * getData posts this with postDelayed; it turns expiry into an ordinary 1001 message.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void showToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	/**
	 * Shows a fresh progress dialog for an action request. Cancelling it removes the timeout and
	 * clears isRequesting, so the worker's result is never delivered. The callers here pass false
	 * for cancelable.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				defaultHandler.removeCallbacks(defaultTimeout);
				isRequesting = false;
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only if a dialog was showing; clearing the field makes a second call a no-op
	 * that returns false.
	 */
	private boolean dismissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}

	/**
	 * Follows the getData pattern but reports to defaultHandler behind a progress dialog. Success
	 * needs code 2 and result.delLinkMan equal to 1. Otherwise the delete_failure text or the
	 * server's desc goes out as 1004.
	 */
	private void doDeleteFriend() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.deleting), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpUserService.delLinkMan(Config.getUserId(UserDetailActivity.this.context),
								Config.getToken(UserDetailActivity.this.context), contact.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONObject jsonObject = obj.getJSONObject("result");
								if (jsonObject.getInt("delLinkMan") == 1) {
									msg.what = MSG_DELETE_FRIEND_SUCCESS;
								} else {
									msg.obj = getString(R.string.delete_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 6 is the one showMoreMenu passes to ContactSelectActivity, and the
		// "selects" extra holds the chosen recipients.
		if (requestCode == 6 && resultCode == RESULT_OK) {
			doShare((ArrayList<Contact>) data.getSerializableExtra("selects"));
		}
	}

	/**
	 * Recommends this profile to each selected contact by storing an outgoing message locally and
	 * sending it. The 30-second timeout covers the whole loop. The first exception stops the loop
	 * and reports 1002, with earlier recipients already stored and sent. An empty list reports
	 * success at once.
	 */
	private void doShare(final ArrayList<Contact> tempList) {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.sending), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 30000L);
			new Thread() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
						String userName = sp.getString("nickname", "");
						String headImg = sp.getString("headimg", "");
						MessageItem item;
						Session session;
						MessageDB messageDB = new MessageDB(getApplicationContext());
						SessionDB sessionDB = new SessionDB(getApplicationContext());
						for (Contact temp : tempList) {
							// Reuses the stored one-to-one session (type 0) with this recipient,
							// or builds a new one that sessionDB.save stores below.
							session = sessionDB.get(userId, temp.getId(), 0);
							if (session == null) {
								session = new Session();
								session.setUid(userId);
								session.setSid(temp.getId());
								session.setName(temp.getName());
								session.setImg(temp.getImg());
								// Timestamps add the controller's error-time offset to the device
								// clock.
								session.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
								session.setType(0);
							}

							item = new MessageItem();
							item.setUid(session.getUid());
							item.setSid(session.getSid());
							// Type 10, with extra holding the recommended user's id and text from
							// recommend_format filled with the sender's nickname and this
							// contact's name.
							item.setType(10);
							item.setTime(System.currentTimeMillis() + controller.getClientContext().getErrorTime());
							item.setIncome(false);
							item.setMid(ChatUtils.getMessageId());
							item.setState(1);
							item.setSender(userId);
							item.setName(userName);
							item.setImg(headImg);

							item.setMsg(String.format(getString(R.string.recommend_format), userName, contact.getName()));
							item.setExtra(contact.getId());
							messageDB.insert(item);

							session.setMsg(item.getMsg());
							// The session time uses the raw device clock, without the offset.
							session.setTime(System.currentTimeMillis());
							sessionDB.save(session);

							HttpMessageService.sendMessage(Config.getUserId(UserDetailActivity.this.context),
									Config.getUserId(UserDetailActivity.this.context), getApplicationContext(), session,
									item);
						}
						// Reached only after every recipient was processed; sendMessage's return
						// value is not checked.
						msg.what = MSG_SHARE_SUCCESS;
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * On code 2 with result.addLinkMan equal to 1, it sets the friend flag before posting
	 * MSG_ADD_ADDRESS_BOOK_SUCCESS. The handler's dataToView call then swaps the add button for
	 * the message button.
	 */
	private void doAddAddressBook() {
		if (NetworkUtils.isNetworkConnected(this)) {
			getDefaultProgressDialog(getString(R.string.adding_address_book), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String result = HttpUserService.addLinkMan(Config.getUserId(UserDetailActivity.this.context),
								Config.getToken(UserDetailActivity.this.context), contact.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONObject jsonObject = obj.getJSONObject("result");
								if (jsonObject.getInt("addLinkMan") == 1) {
									contact.setFriend(1);
									msg.what = MSG_ADD_ADDRESS_BOOK_SUCCESS;
								} else {
									msg.obj = getString(R.string.add_address_book_failure);
								}
							} else {
								msg.obj = obj.getString("desc");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting) {
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			defaultHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Share (action id 0) is always offered, and removal (id 1) only for a friend. Share opens
	 * ContactSelectActivity with an empty selection under request code 6, and the picked list
	 * returns through onActivityResult to doShare.
	 */
	private void showMoreMenu() {
		ActionItem item0 = new ActionItem(0, getString(R.string.share_friend), getResources().getDrawable(R.drawable.ic_share2));
		final QuickAction quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(item0);

		if (contact.getFriend() == 1) {
			ActionItem item1 = new ActionItem(1, getString(R.string.from_contact_removew), getResources()
					.getDrawable(R.drawable.ic_delete));
			quickAction.addActionItem(item1);
		}
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 0) {
					ArrayList<Contact> selects = new ArrayList<Contact>();
					ContactSelectActivity.jump(UserDetailActivity.this, selects, getString(R.string.share_friend), 6);
				} else if (actionId == 1) {
					doDeleteFriend();
				}
			}
		});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {

			}
		});
		quickAction.show(moreBtn);

	}

	// Handles the results of the delete, share and add-contact requests
	private final Handler defaultHandler = new Handler() {
		// Every dispatch dismisses the progress dialog, including the timeout's own callback
		// message. So the dialog closes as soon as the timeout Runnable runs, and the queued 1001
		// then shows its toast while isRequesting is still true.
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(defaultTimeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1000:
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case MSG_DELETE_FRIEND_SUCCESS:
				// On delete success it resets the friend flag and sends a broadcast of type 2 on
				// the app's event action, then the screen closes.
				contact.setFriend(0);
				toast(getString(R.string.delete_success));

				Intent it = new Intent();
				it.setAction("com.garrivik.yantuyun.action.event");
				it.putExtra("type", 2);
				sendBroadcast(it);
				finish();
				break;
			case MSG_SHARE_SUCCESS:
				toast(getString(R.string.recommend_success));
				break;
			case MSG_ADD_ADDRESS_BOOK_SUCCESS:
				toast(getString(R.string.add_address_book_success));
				dataToView();
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * Posted by the three action requests; like timeout, it turns expiry into a 1001 message.
	 */
	private final Runnable defaultTimeout = new Runnable() {
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			defaultHandler.sendMessage(msg);
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hardware back finishes without setting a result, and only the first press counts, not
		// auto-repeats.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
