/*
 * Shows the details screen for one chat conversation, either a one-to-one chat or a group, and
 * lets the user manage its members and notification settings. onCreate resolves the conversation
 * from the intent, builds the member grid and loads the members: a local pair for one-to-one
 * chats, or the group roster from the HTTP service on a worker thread. Network actions (create
 * group, add member, remove member, exit or delete) each run on a worker thread. Each posts a
 * result code to a main-thread Handler, which updates the grid or navigates away. The isRequesting
 * flag and a 20-second timeout runnable decide whether a late worker result is still shown. The
 * shared list always ends with two placeholder entries that stand for the add and remove cells.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.bean.Profile;
import com.easemob.chat.service.DemoHXSDKHelper;
import com.easemob.chat.service.ProfileManager;
import com.garrivik.adapter.EMPersonAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.db.SessionDB;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.Switch;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EMChatDetailActivity extends BaseActivity implements OnClickListener
{
	/**
	 * Result codes for defaultHandler; the worker threads send the first four on success.
	 */
	private final static int MSG_CREATE_SUCCESS = 1;
	private final static int MSG_ADD_SUCCESS = 2;
	private final static int MSG_REMOVE_SUCCESS = 3;
	private final static int MSG_EXIT_SUCCESS = 4;
	private final static int MSG_INVITE_SUCCESS = 5;
	
	protected static final String TAG = EMChatDetailActivity.class.getSimpleName();
	private GridView				gridView;
	private Button				bottomBtn;
	private Button				backBtn;
	private Button				rightBtn;
	private LinearLayout		layout01, layout02, layout03;
	private View					loadingLayout;
	private TextView			loadingTextView;
	private ProgressBar		loadingProgressBar;
	private View					contentLayout;
	private ImageView			img;
	private TextView			name;
	private TextView			count;
	private Switch				switch03, switch04;
	
	private EMConversation	session;
	/**
	 * Members shown in the grid, followed by two trailing placeholder Contacts for the "add" and
	 * "remove" cells. Position size-2 is "add" and size-1 is "remove", so the member count is
	 * size-2.
	 */
	private List<Contact>	list			= new ArrayList<Contact>();
	private EMPersonAdapter	adapter;
	/**
	 * True while a worker request is outstanding. Workers post their result only if it is still
	 * set, and a timeout clears it so that a late result is dropped.
	 */
	private boolean			isRequesting	= false;
	private ImageLoader		imageLoader		= ImageLoader.getInstance();
	private Controller		controller;
	
	/**
	 * Set whenever a setting or the group profile changes, so that leaving the screen returns
	 * RESULT_OK to the caller.
	 */
	private boolean			isModify			= false;
	
	private ProgressDialog	dialog;
	
	private String				userId, userName, userImg;
	
	SessionDB					recentDB;
	
	ProfileManager profileManager;
	
	private DisplayImageOptions options;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat_detail);
		CommonApp.getInstance().addActivity(this);
		profileManager = ProfileManager.getInstance(this);;
		// The caller passes the conversation id and the enum name of its type (see jump), which
		// valueOf turns back into the enum.
		String id = getIntent().getStringExtra("id");
		EMConversationType type = EMConversationType.valueOf(getIntent().getStringExtra("type"));
		session = EMChatManager.getInstance().getConversationByType(id, type);
		
		controller = Controller.getController(this);
		userId = getSharedPreferences("config", 0).getString("userid", "");
		userName = getSharedPreferences("config", 0).getString("nickname", "");
		userImg = getSharedPreferences("config", 0).getString("headimg", "");
		recentDB = new SessionDB(getApplicationContext());
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_group).displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(this, 48)))
				.showImageForEmptyUri(R.drawable.ic_group).showImageOnFail(R.drawable.ic_group).cacheInMemory().cacheOnDisc().build();
		
		// Must run before initViews, which reads notNotifyIds to set the initial state of
		// switch04.
		loadNofityIds();
		initViews();
		setAdapter();
		setListener();
		// setAdapter needs the grid view from initViews. The listeners are attached after
		// initViews sets the switches, so those initial setChecked calls do not fire the listeners
		// or mark the screen as modified.
		getData();
	}
	
	private void setAdapter()
	{
		adapter = new EMPersonAdapter(this, list, session);
		gridView.setAdapter(adapter);
	}
	
	private void initViews()
	{
		contentLayout = findViewById(R.id.scrollView);
		loadingLayout = findViewById(R.id.loading_layout);
		loadingTextView = (TextView) loadingLayout.findViewById(R.id.listview_foot_more);
		loadingProgressBar = (ProgressBar) loadingLayout.findViewById(R.id.listview_foot_progress);
		contentLayout.setVisibility(View.GONE);
		
		gridView = (GridView) findViewById(R.id.gridView);
		bottomBtn = (Button) findViewById(R.id.bottom_button);
		backBtn = (Button) findViewById(R.id.back_button);
		
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		layout03 = (LinearLayout) findViewById(R.id.layout03);
		rightBtn = (Button) findViewById(R.id.right_button);
		img = (ImageView) findViewById(R.id.img);
		name = (TextView) findViewById(R.id.name);
		count = (TextView) findViewById(R.id.count);
		
		switch03 = (Switch) findViewById(R.id.switch03);
		switch04 = (Switch) findViewById(R.id.switch04);
		
		// Switch04 is on when this conversation's name is in the list of conversations with
		// notifications turned off.
		if (notNotifyIds.contains(session.getUserName()))
		{
			switch04.setChecked(true);
		}
		else
		{
			switch04.setChecked(false);
		}
		
		// Switch03 keeps its state in the conversation's ext field as the strings "true" and
		// "false". Any other value, including null, shows as off.
		String ext = session.getExtField();
		if ("true".equals(ext))
		{
			switch03.setChecked(true);
		}
		else
		{
			switch03.setChecked(false);
		}
	}
	
	private void setListener()
	{
		rightBtn.setOnClickListener(this);
		layout01.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		bottomBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		
		gridView.setOnItemClickListener(new OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In remove mode, a tap on a member tries to remove them. The user cannot remove
				// themselves. A non-admin may remove only members they invited. A member flagged
				// as admin cannot be removed by anyone.
				if (adapter.isCanRemove())
				{
					if (userId.equals(list.get(position).getId()))
					{
						toast(getString(R.string.cannot_remove_self));
					}
					else if (!(isAdmin()) && !(userId.equals(list.get(position).getInviter())))
					{
						toast(getString(R.string.not_allow_remove));
					}
					else if (list.get(position).getAdmin() == 1)
					{
						toast(getString(R.string.not_allow_remove));
					}
					else
					{
						doRemove(list.get(position));
					}
				}
				else
				{
					// In normal mode, the last cell turns on remove mode, the one before it opens
					// contact selection, and any other cell opens that member's detail screen.
					if (position == list.size() - 1)
					{
						adapter.setCanRemove(true);
					}
					else if (position == list.size() - 2)
					{
						ArrayList<Contact> selects = new ArrayList<Contact>();
						ContactSelectActivity.jump(EMChatDetailActivity.this, selects, EMChatDetailActivity.this.getString(R.string.adding_group_member), 2);
					}
					else
					{
						controller.goUserDetailActivity(EMChatDetailActivity.this, list.get(position));
					}
				}
			}
		});
		
		gridView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean flag = false;
				// Lifting a finger over empty grid space, where no cell is under the point, leaves
				// remove mode and consumes the event.
				if (event.getActionMasked() == MotionEvent.ACTION_UP)
				{
					int position = gridView.pointToPosition((int) event.getX(), (int) event.getY());
					if (position == GridView.INVALID_POSITION)
					{
						adapter.setCanRemove(false);
						flag = true;
					}
				}
				return flag;
			}
		});
		
		layout02.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				adapter.setCanRemove(false);
			}
		});
		
		switch03.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					session.setExtField("true");
				}
				else
				{
					session.setExtField("false");
				}
				isModify = true;
			}
		});
		
		switch04.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				if (isChecked)
				{
					// Adds or removes this conversation's name in the disabled list and saves it
					// through the SDK model only when membership actually changes, so repeated
					// toggles add no duplicates.
					if (!(notNotifyIds.contains(session.getUserName())))
					{
						notNotifyIds.add(session.getUserName());
						saveNofityIds();
					}
				}
				else
				{
					if (notNotifyIds.contains(session.getUserName()))
					{
						notNotifyIds.remove(session.getUserName());
						saveNofityIds();
					}
				}
				isModify = true;
			}
		});
	}
	
	/**
	 * Scans the loaded members for the current user's entry and reports whether it is flagged as
	 * admin. Before the members load, or if the user is not listed, this returns false.
	 */
	private boolean isAdmin()
	{
		boolean isAdmin = false;
		for (Contact temp : list)
		{
			if (userId.equals(temp.getId()))
			{
				if (temp.getAdmin() == 1)
				{
					isAdmin = true;
					break;
				}
			}
		}
		return isAdmin;
	}
	
	private void dataToView()
	{
		
		name.setText(session.getUserName());
		// A one-to-one chat has no group info to edit, so that row is hidden and the bottom button
		// deletes the session instead of exiting a group.
		if (session.getType() == EMConversationType.Chat)
		{
			layout01.setVisibility(View.GONE);
			bottomBtn.setText(getString(R.string.delete_session));
		}
		// Subtracts the two placeholder cells; for example, three members plus add and remove give
		// a list of 5, which shows 3.
		count.setText((list.size() - 2) + getString(R.string.ren));
		// Fills in the name and avatar from the stored profile, overwriting the conversation id
		// set just above when a profile is found.
		profileManager.displayProfile(name, img, options, session.getUserName(), session.getType().ordinal());
	}
	
	private void showCount()
	{
		count.setText((list.size() - 2) + getString(R.string.ren));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Handles only the first BACK press event (repeat count 0) and returns RESULT_OK if
		// anything changed, matching the back button in onClick.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			if (isModify)
			{
				setResult(RESULT_OK);
			}
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.back_button:
				if (isModify)
				{
					setResult(RESULT_OK);
				}
				finish();
				break;
			case R.id.layout01:
				EMModifyGroupInfoActivity.jump(this, session.getUserName(), session.getType());
				break;
			case R.id.bottom_button:
				showExitGroupChatDialog();
				break;
			// The "click to reload" footer reloads only when no request is already running, so
			// that taps cannot start parallel loads.
			case R.id.listview_foot_more:
				if (!isRequesting)
				{
					loadingTextView.setText(R.string.loading);
					loadingProgressBar.setVisibility(View.VISIBLE);
					getData();
				}
				break;
		}
	}
	
	private void getData()
	{
		// A one-to-one chat needs no server call: the list is the current user at index 0, the
		// peer from the stored profile at index 1, then the add and remove placeholders.
		// onActivityResult relies on the peer being at index 1.
		if (session.getType() == EMConversationType.Chat)
		{
			Contact self = new Contact();
			self.setName(userName);
			self.setId(userId);
			self.setImg(userImg);
			list.add(self);
			Profile profile = profileManager.loadProfile(session.getUserName(),session.getType().ordinal());
			Contact other = new Contact();
			other.setName(profile.getName());
			other.setId(profile.getId());
			other.setImg(profile.getHeadimg());
			list.add(other);
			
			Contact add3 = new Contact();
			add3.setName(getString(R.string.add));
			list.add(add3);
			
			Contact remove = new Contact();
			remove.setName(getString(R.string.remove));
			list.add(remove);
			
			myHandler.obtainMessage(1003).sendToTarget();
		}
		else
		{
			if (NetworkUtils.isNetworkConnected(this))
			{
				// Arms the 20-second timeout before starting the worker. myHandler removes it when
				// any result message arrives.
				isRequesting = true;
				myHandler.postDelayed(timeout, 20 * 1000);
				new Thread()
				{
					@Override
					public void run()
					{
						super.run();
						// The message defaults to a failure with the "cannot connect" text. A null
						// HTTP result, or a response without a success code, is reported as a
						// failure.
						Message msg = new Message();
						msg.what = 1004;
						msg.obj = getString(R.string.cannot_connection_server);
						try
						{
							Thread.sleep(100);
							String result = HttpMessageService.getGroupUser(Config.getUserId(context), Config.getToken(context), session.getUserName());
							if (result != null)
							{
								JSONObject obj = new JSONObject(result);
								// A code of 2 marks success. When group_detail is present, its
								// first entry updates the stored group profile's name and image,
								// and the screen is marked modified.
								if (obj.getInt("code") == 2)
								{
									JSONArray group_detail = obj.getJSONObject("result").getJSONArray("group_detail");
									if(group_detail.length()>0){
										JSONObject resObj = group_detail.getJSONObject(0);
										Profile profile = profileManager.loadProfile(session.getUserName(), session.getType().ordinal());
										profile.setName(resObj.getString("group_name"));
										profile.setHeadimg(resObj.getString("img_url"));
										profileManager.saveProfile(profile);
										isModify = true;
									}
									JSONArray resArray = obj.getJSONObject("result").getJSONArray("data");
									ArrayList<Contact> members = new ArrayList<Contact>();
									for (int i = 0; i < resArray.length(); i++)
									{
										JSONObject resObj = resArray.getJSONObject(i);
										Contact data = new Contact();
										data.setId(resObj.getString("id"));
										data.setInviter(resObj.getString("inviteId"));
										data.setName(resObj.getString("name"));
										data.setImg(resObj.getString("imgurl"));
										// Members whose isHarmast is 1 are flagged as admin and
										// inserted at the front, so admins appear before the other
										// members in server order.
										if (resObj.getInt("isHarmast") == 1)
										{
											data.setAdmin(1);
											members.add(0, data);
										}
										else
										{
											data.setAdmin(0);
											members.add(data);
										}
									}
									// The add and remove placeholders are appended after the
									// members so that the cell positions checked in the click
									// listener stay valid.
									Contact add = new Contact();
									add.setName(EMChatDetailActivity.this.getString(R.string.add));
									members.add(add);
									Contact remove = new Contact();
									remove.setName(EMChatDetailActivity.this.getString(R.string.remove));
									members.add(remove);
									msg.obj = members;
									msg.what = 1003;
								}
								else
								{
									msg.obj = obj.getString("desc");
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
							msg.obj = e;
							msg.what = 1002;
						}
						// If the timeout has already fired and cleared isRequesting, this result
						// is dropped.
						if (isRequesting)
						{
							myHandler.sendMessage(msg);
						}
					}
				}.start();
			}
			else
			{
				myHandler.sendEmptyMessage(1000);
			}
		}
	}
	
	private void showToast(String str)
	{
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			// Request 12 returns from the group info editor. The header is refreshed from the
			// stored profile, and the change is passed on when this screen closes.
			case 12:
				if (resultCode == RESULT_OK)
				{
					dataToView();
					isModify = true;
				}
				break;
			case 6:
				if (resultCode == RESULT_OK)
				{
					// Request 6 carries the contacts picked in the selector. The current user is
					// removed from the picks first.
					ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");
					//去除自己
					for (Contact temp : tempList)
					{
						if (temp.getId().equals(userId))
						{
							tempList.remove(temp);
							break;
						}
					}
					
					// When creating a new group, at least two other members must be picked before
					// the name dialog appears.
					if (isCreateGroup)
					{
						if (tempList.size() > 1)
						{
							showInputGroupNameDialog(tempList);
						}
						else
						{
							showToast(getString(R.string.not_create_group));
						}
					}
					else
					{
						// 该次选择的建群成员去除已经存在群里的
						for (int i = tempList.size() - 1; i >= 0; i--)
						{
							for (Contact item : list)
							{
								if (tempList.get(i).getId().equals(item.getId()))
								{
									tempList.remove(i);
									break;
								}
							}
						}
						// For a one-to-one chat, adding people turns the chat into a new group:
						// the peer at index 1 joins the new picks. For example, one new pick plus
						// the peer makes 2, which opens the name dialog.
						if (session.getType() == EMConversationType.Chat)
						{
							tempList.add(list.get(1));
							if (tempList.size() > 1)
							{
								showInputGroupNameDialog(tempList);
							}
							else
							{
								showToast(getString(R.string.not_create_group));
							}
						}
						else if (session.getType() == EMConversationType.GroupChat)
						{
							// For an existing group, only picks not already in the group are sent
							// to the server. If none remain, the user is told they are all members
							// already.
							if (tempList.size() > 0)
							{
								doAddMember(tempList);
							}
							else
							{
								showToast(getString(R.string.added_group));
							}
						}
					}
					
				}
				break;
		}
		// Reset after every result, so the create-group mode lasts for one selection only.
		isCreateGroup = false;
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void doCreateGroup(final ArrayList<Contact> tempList, final String name)
	{
		// Shows a non-cancelable progress dialog and arms defaultTimeout. defaultHandler clears
		// both when a result or the timeout message arrives.
		if (NetworkUtils.isNetworkConnected(this))
		{
			getDefaultProgressDialog(getString(R.string.creating_group), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
			new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try
					{
						Thread.sleep(1000);
						ArrayList<String> ids = new ArrayList<String>();
						for (Contact temp : tempList)
						{
							// The current user is left out of the member ids sent to the server.
							if (!userId.equals(temp.getId()))
							{
								ids.add(temp.getId());
							}
						}
						String result = HttpMessageService.createGroup(Config.getUserId(context), Config.getToken(context), ids, name);
						if (result != null)
						{
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2)
							{
								// Success needs both the outer code 2 and createGroup equal to 1.
								// The new group id is then stored as a group profile with the
								// chosen name and an empty image, and is passed on to open the
								// chat.
								if (obj.getJSONObject("result").getInt("createGroup") == 1)
								{
									String groupId = obj.getJSONObject("result").getString("groupId");
									profileManager.saveProfile(groupId, name, "", EMConversationType.GroupChat.ordinal());
									msg.obj = groupId;
									msg.what = MSG_CREATE_SUCCESS;
								}
								else
								{
									msg.obj = getString(R.string.create_failure);
								}
							}
							else
							{
								msg.obj = obj.getString("desc");
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
					{
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}
		else
		{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	private void doAddMember(final ArrayList<Contact> tempList)
	{
		if (NetworkUtils.isNetworkConnected(this))
		{
			getDefaultProgressDialog(getString(R.string.adding_members), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
			new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try
					{
						Thread.sleep(1000);
						ArrayList<String> ids = new ArrayList<String>();
						for (Contact temp : tempList)
						{
							ids.add(temp.getId());
						}
						String result = HttpMessageService.addUserToGroup(Config.getUserId(context), Config.getToken(context), session.getUserName(), ids);
						if (result != null)
						{
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2)
							{
								if (obj.getJSONObject("result").getInt("groupAddToUser") == 1)
								{
									msg.what = MSG_ADD_SUCCESS;
									// Inserts the new members just before the two placeholders,
									// keeping them last. For example, a list of 5 with 2 added
									// gets them at indexes 3 and 4, and the placeholders move to 5
									// and 6.
									list.addAll(list.size() - 2, tempList);
								}
								else
								{
									msg.obj = getString(R.string.add_failure);
								}
							}
							else
							{
								msg.obj = obj.getString("desc");
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
					{
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}
		else
		{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	private void doRemove(final Contact contact)
	{
		if (NetworkUtils.isNetworkConnected(this))
		{
			getDefaultProgressDialog(getString(R.string.removing), false);
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
			new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try
					{
						Thread.sleep(1000);
						// Removing another member uses the exitGroup call with the target's id and
						// the mode value 2; other exit cases use different mode values.
						String result = HttpMessageService.exitGroup(Config.getUserId(context), Config.getToken(context), session.getUserName(), contact.getId(), 2);
						if (result != null)
						{
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2)
							{
								if (obj.getJSONObject("result").getInt("exitConsult") == 1)
								{
									msg.what = MSG_REMOVE_SUCCESS;
									// The list is changed on the worker thread, and the grid is
									// refreshed only when MSG_REMOVE_SUCCESS reaches
									// defaultHandler.
									list.remove(contact);
								}
								else
								{
									msg.obj = getString(R.string.remove_failure);
								}
							}
							else
							{
								msg.obj = obj.getString("desc");
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
					{
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}
		else
		{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	private void doExitGroupChat()
	{
		if (NetworkUtils.isNetworkConnected(this))
		{
			// The progress text depends on the case: deleting a one-to-one session, an admin
			// deleting the group, or a member leaving it.
			if (session.getType() == EMConversationType.Chat)
			{
				getDefaultProgressDialog(getString(R.string.deleting_session), false);
			}
			else
			{
				if (isAdmin())
				{
					getDefaultProgressDialog(getString(R.string.delete_grouping), false);
				}
				else
				{
					getDefaultProgressDialog(getString(R.string.exiting_group_chat), false);
				}
			}
			isRequesting = true;
			defaultHandler.postDelayed(defaultTimeout, 20 * 1000);
			new Thread()
			{
				@Override
				public void run()
				{
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try
					{
						Thread.sleep(1000);
						String result = null;
						if (session.getType() == EMConversationType.Chat)
						{
							// A one-to-one chat has nothing to tell the server, so a fixed success
							// response goes through the same parsing path and ends in deleting the
							// local conversation.
							result = "{\"code\":2,\"result\":{\"exitConsult\":\"1\"}}";
						}
						else
						{
							if (isAdmin())
							{
								// An admin can delete the group only once no other members remain.
								// A size over 3 means at least one member besides the admin and
								// the two placeholders. In that case result stays null and the
								// message tells them to remove members first.
								if (list.size() > 3)
								{
									msg.obj = getString(R.string.please_removew_group_member);
								}
								else
								{
									result = HttpMessageService.exitGroup(Config.getUserId(context), Config.getToken(context), session.getUserName(), userId, 3);
								}
							}
							else
							{
								result = HttpMessageService.exitGroup(Config.getUserId(context), Config.getToken(context), session.getUserName(), userId, 1);
							}
						}
						
						if (result != null)
						{
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2)
							{
								if (obj.getJSONObject("result").getInt("exitConsult") == 1)
								{
									// After the server confirms, the local conversation is deleted
									// before the success code takes the user back to the main
									// screen.
									EMChatManager.getInstance().deleteConversation(session.getUserName());
									msg.what = MSG_EXIT_SUCCESS;
								}
								else
								{
									msg.obj = getString(R.string.exit_group_chat_failue);
								}
							}
							else
							{
								msg.obj = obj.getString("desc");
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
					{
						defaultHandler.sendMessage(msg);
					}
				}
			}.start();
		}
		else
		{
			defaultHandler.sendEmptyMessage(1000);
		}
	}
	
	/**
	 * Creates and shows a new progress dialog and stores it in the dialog field. Cancelling it
	 * also cancels the pending timeout.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable)
	{
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				defaultHandler.removeCallbacks(defaultTimeout);
			}
		});
		dialog.show();
	}
	
	/**
	 * Dismisses and clears the current progress dialog, returning whether one was showing.
	 */
	private boolean dismissProgressDialog()
	{
		boolean flag = false;
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
			flag = true;
		}
		return flag;
	}
	
	private void showInputGroupNameDialog(final ArrayList<Contact> tempList)
	{
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.create_group);
		builder.setHitMessage(R.string.please_input_group_name);
		builder.setNegativeButton(R.string.cancel, new android.content.DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// An empty group name keeps the dialog open with a warning. Otherwise the dialog
				// closes and the group is created with the picked members.
				String name = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(name))
				{
					toast(getString(R.string.group_name_cannot_is_null));
				}
				else
				{
					dialog.dismiss();
					doCreateGroup(tempList, name);
				}
			}
		});
		builder.show();
	}
	
	private void showExitGroupChatDialog()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		// The confirmation text matches the action doExitGroupChat will take for this conversation
		// type and the user's admin status.
		if (session.getType() == EMConversationType.Chat)
		{
			builder.setMessage(R.string.determine_delete_session);
		}
		else
		{
			if (isAdmin())
			{
				builder.setMessage(R.string.delete_group);
			}
			else
			{
				builder.setMessage(R.string.determine_exit_group_chat);
			}
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				doExitGroupChat();
			}
		});
		builder.show();
	}
	
	/**
	 * Handles results of the member load on the main thread. It runs both posted runnables and
	 * plain messages, removes any pending timeout, then updates the loading footer or the content
	 * by message code.
	 */
	private final Handler	myHandler	= new Handler()
											{
												@Override
												public void dispatchMessage(Message msg)
												{
													super.dispatchMessage(msg);
													removeCallbacks(timeout);
													switch (msg.what)
													{
														// Code 1003 carries the member list from the worker,
														// or null for a one-to-one chat whose list getData
														// already filled. The content replaces the loading
														// footer.
														case 1003: // members loaded
															if (msg.obj != null)
															{
																list.clear();
																list.addAll((List<Contact>) msg.obj);
															}
															dataToView();
															adapter.notifyDataSetChanged();
															loadingLayout.setVisibility(View.GONE);
															contentLayout.setVisibility(View.VISIBLE);
															break;
														case 1000: // no connection
															loadingTextView.setText(R.string.click_reload);
															loadingProgressBar.setVisibility(View.GONE);
															showToast(getString(R.string.no_connection));
															break;
														case 1004: // failure
															loadingTextView.setText(R.string.click_reload);
															loadingProgressBar.setVisibility(View.GONE);
															if (msg.obj != null)
															{
																showToast((String) msg.obj);
															}
															break;
														case 1001: // timeout
															loadingTextView.setText(R.string.click_reload);
															loadingProgressBar.setVisibility(View.GONE);
															// The timeout toast shows only if the request was
															// still pending. This message then clears
															// isRequesting, so a worker that finishes later is
															// ignored.
															if (isRequesting)
															{
																showToast(getString(R.string.connection_timeout));
															}
															break;
														case 1002: // exception
															loadingTextView.setText(R.string.click_reload);
															loadingProgressBar.setVisibility(View.GONE);
															showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
															break;
													}
													// The posted timeout runnable also passes through
													// here with a callback set. Skipping the reset for
													// it keeps isRequesting true until its 1001 message
													// arrives.
													if (msg.getCallback() == null)
														isRequesting = false;
												};
											};
	
	/**
	 * Posted 20 seconds after a load starts. It sends a 1001 message to myHandler unless a result
	 * has already removed it.
	 */
	private final Runnable	timeout		= new Runnable()
											{
												@Override
												public void run()
												{
													Message msg = new Message();
													msg.what = 1001;
													myHandler.sendMessage(msg);
												}
											};
											
	/**
	 * Handles results of the create, add, remove and exit actions. It always cancels the pending
	 * timeout and dismisses the progress dialog before acting on the code.
	 */
	private final Handler	defaultHandler	= new Handler()
												{
													@Override
													public void dispatchMessage(Message msg)
													{
														super.dispatchMessage(msg);
														removeCallbacks(defaultTimeout);
														dismissProgressDialog();
														switch (msg.what)
														{
															case MSG_CREATE_SUCCESS:
																// After a group is created, the main screen is
																// opened first and the new group's chat is then
																// opened on top of it.
																controller.goMainActivity(EMChatDetailActivity.this);
																String id = (String) msg.obj;
																EMChatActivity.jump(EMChatDetailActivity.this, id, EMConversationType.GroupChat);
																break;
															case MSG_ADD_SUCCESS:
																adapter.notifyDataSetChanged();
																showCount();
																break;
															case MSG_REMOVE_SUCCESS:
																adapter.notifyDataSetChanged();
																showCount();
																break;
															case MSG_EXIT_SUCCESS:
																controller.goMainActivity(EMChatDetailActivity.this);
																break;
															case MSG_INVITE_SUCCESS:
																EMChatDetailActivity.this.toast(EMChatDetailActivity.this.getString(R.string.invate_send_success));
																break;
															case 1001: // timeout
																if (isRequesting)
																{
																	showToast(getString(R.string.connection_timeout));
																}
																break;
															case 1000: // no connection
																showToast(getString(R.string.no_connection));
																break;
															case 1002: // exception
																showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
																break;
															case 1004: // failure
																if (msg.obj != null)
																{
																	showToast((String) msg.obj);
																}
																break;
														}
														
														// As in myHandler, only plain result messages clear
														// isRequesting, not the posted timeout runnable.
														if (msg.getCallback() == null)
															isRequesting = false;
													};
												};
												
	/**
	 * Works like timeout but for the action requests, sending 1001 to defaultHandler.
	 */
	private final Runnable	defaultTimeout	= new Runnable()
												{
													@Override
													public void run()
													{
														Message msg = new Message();
														msg.what = 1001;
														defaultHandler.sendMessage(msg);
													}
												};
	
	DemoHXSDKHelper				sdkHelper;
	
	/**
	 * Names of conversations with notifications turned off, shared with the SDK model. It holds
	 * user ids for one-to-one chats and group ids for groups.
	 */
	List<String>					notNotifyIds	= null;
	
	private void loadNofityIds()
	{
		sdkHelper = (DemoHXSDKHelper) DemoHXSDKHelper.getInstance();
		if (session.getType() == EMConversationType.Chat)
		{
			notNotifyIds = sdkHelper.getModel().getDisabledIds();
		}
		else
		{
			notNotifyIds = sdkHelper.getModel().getDisabledGroups();
		}
		// Falls back to an empty list so the contains, add and remove calls never meet null.
		if (notNotifyIds == null)
		{
			notNotifyIds = new ArrayList<String>();
		}
	}
	
	private void saveNofityIds()
	{
		// Saves to the same model list that loadNofityIds chose for this conversation type.
		if (session.getType() == EMConversationType.Chat)
		{
			sdkHelper.getModel().setDisabledIds(notNotifyIds);
		}
		else
		{
			sdkHelper.getModel().setDisabledGroups(notNotifyIds);
		}
	}
	
	/**
	 * Chooses the create-new-group branch for the next selection result in onActivityResult.
	 */
	boolean	isCreateGroup	= false;
	
	/**
	 * Opens this screen for a conversation. The type is passed by enum name and parsed back with
	 * valueOf in onCreate.
	 */
	public static void jump(Activity activity, String id, EMConversationType type)
	{
		Intent it = new Intent(activity, EMChatDetailActivity.class);
		it.putExtra("id", id);
		it.putExtra("type", type.name());
		activity.startActivity(it);
	}
}
