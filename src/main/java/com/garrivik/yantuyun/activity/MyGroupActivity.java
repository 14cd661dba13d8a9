/*
 * Shows the signed-in user's chat groups in a pull-to-refresh list and opens a group chat when a
 * row is tapped. getData runs the request on a worker thread, turns each group into a Session for
 * the list and a Profile saved through ProfileManager, and sends the outcome to myHandler as a
 * message code. myHandler updates the list, footer and toasts on the main thread and clears
 * isRequesting. A 30-second timeout runnable reports a stalled request. The isRequesting flag
 * stops a second load from starting while one is running.
 */
package com.garrivik.yantuyun.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMConversation;
import com.easemob.chat.bean.Profile;
import com.easemob.chat.service.ProfileManager;
import com.garrivik.adapter.MyGroupAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.Session;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpMessageService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyGroupActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Tag string for this class; it is not read in the code shown.
	 */
	private static String TAG=MyGroupActivity.class.getSimpleName();
	private Controller controller;
	/**
	 * True only between onResume and onPause, so toasts appear only while the screen is in front.
	 */
	private boolean isResume=false;
	private Button back_button;


	/**
	 * Total rows the server reports; loading more continues only while this exceeds start.
	 */
	private int totalCount = 0;
	private MyGroupAdapter adapter;

	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private List<Session> list;

	ProfileManager profileManager;

	private TextView empty;
	private final int ROW_COUNT = 10;
	/**
	 * Row window for paging, ten rows wide: start 0 and end 9 for the first page, moved forward
	 * after each successful load.
	 */
	private int start = 0, end = ROW_COUNT-1;
	/**
	 * Set when a load begins and cleared by myHandler, which blocks overlapping loads and drops
	 * late results.
	 */
	private boolean isRequesting = false;
	private String userId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_group);
		CommonApp.getInstance().addActivity(this);
		controller=Controller.getController(getApplicationContext());
		SharedPreferences prefs = getSharedPreferences("config",MODE_PRIVATE);
		// Falls back to an empty id when none is stored; this id becomes the uid of every Session
		// built in getData.
		userId = prefs.getString("userid", "");

		profileManager=ProfileManager.getInstance(getApplicationContext());

		// The order matters: views must exist before listeners are attached, and list and adapter
		// must exist before getData's result reaches myHandler.
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews(){
		back_button= (Button) findViewById(R.id.back_button);

		listView = (PullToRefreshListview) findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		// The footer is added here, before setAdapter runs, because older Android releases reject
		// a footer added after the adapter is set.
		listView.addFooterView(loadMoreView);
		empty=(TextView)findViewById(R.id.empty);

	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes the screen on the first back press only, ignoring key repeats; the event still
		// goes on to the superclass.
		if(keyCode==KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:
				finish();
				break;

			default:
				break;
		}
	}

	private void showToast(String msg) {
		if (isResume == true) {
			Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	protected void onResume() {
		isResume=true;
		super.onResume();
	}

	@Override
	protected void onPause() {
		isResume=false;
		super.onPause();
	}


	private void setListener() {
		back_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {
				// position 0 is the pull-to-refresh header
				int index = arg2-1;
				if (index >= 0 && index < list.size()) {
					EMChatActivity.jump(MyGroupActivity.this,list.get(index)
							.getSid(),EMConversation.EMConversationType.GroupChat);
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);

				// Loads the next page only when no request is running, more rows remain, and the
				// footer is the last visible row.
				if (!isRequesting && totalCount > start) {
					boolean isLastScroll = false;
					try {
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition()) {
							isLastScroll = true;
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					if (isLastScroll) {
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});

		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh clears the list and moves the window back to 0–9 before loading again;
				// with no network it only sends code 1000, so the list is kept.
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT-1;
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});

		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		list = new ArrayList<Session>();
		adapter=new MyGroupAdapter(this,list);
		listView.setAdapter(adapter);
	}

	private void getData(){
		if (NetworkUtils.isNetworkConnected(this)) {
			isRequesting = true;
			// Arms the 30-second timeout, which myHandler cancels as soon as any message arrives.
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {

				@Override
				public void run() {
					super.run();
					// The message starts as code 1004 with the cannot-connect text, so a null
					// response is reported that way.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String res = HttpMessageService
								.getGroupList(Config.getUserId(context), Config.getUserId(context));
						if(res!=null){
							JSONObject json = new JSONObject(res);
							int code = json.getInt("code");
							// Code 2 is handled as success; any other code sends the server's desc
							// text as a 1004 message.
							if (code == 2) {
								JSONObject jresult = json
										.getJSONObject("result");
								JSONArray gournList=jresult.getJSONArray("groupList");

								Session session;
								List<Session> fetched=new ArrayList<Session>();
								for(int i=0;i<gournList.length();i++){
									JSONObject jsonGroup=gournList.getJSONObject(i);
									session=new Session();
									session.setUid(userId);
									session.setType(1);
									session.setSid(jsonGroup.getString("group_id"));
									session.setName(jsonGroup.getString("group_name"));
									session.setImg(jsonGroup.getString("img_url"));

									Profile profile=new Profile();
									// Saves each group as a GroupChat profile so chat screens can
									// find its name and image by group id.
									profile.setType(EMConversation.EMConversationType.GroupChat.ordinal());
									profile.setId(session.getSid());
									profile.setName(session.getName());
									profile.setHeadimg(session.getImg());
									profileManager.saveProfile(profile);
									fetched.add(session);
								}

								// Moves the window forward one page: after the first load start
								// goes from 0 to 10 and end from 9 to 19.
								start = end+1;
								end += ROW_COUNT;


								msg.obj = fetched;
								msg.what = 1003;
							} else {
								String err = json
										.getString("desc");
								msg.obj = err;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Any parse or network exception is sent as code 1002 so ExceptionManager
						// can turn it into readable text.
						msg.obj = e;
						msg.what = 1002;
					}
					// Once a timeout has cleared isRequesting, a late result is dropped instead of
					// shown.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();

		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// The default dispatch runs first, so a posted Runnable such as timeout runs before
			// the switch.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
				case 1002: {
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// Code 1002 carries an Exception in obj, which ExceptionManager turns into the
					// toast text.
					showToast(ExceptionManager.getErrorDesc(context, (Exception) msg.obj));
					break;
				}
				case 1003: {
					// Appends the page instead of replacing it, because a refresh has already
					// cleared the list.
					list.addAll((List<Session>) msg.obj);
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					// Hides the footer spinner when no rows remain past start, and keeps it
					// showing otherwise.
					if (totalCount <= start) {
						foot_progress.setVisibility(View.GONE);
						foot_more.setText("");
					} else {
						foot_progress.setVisibility(View.VISIBLE);
						foot_more.setText(R.string.loading);
					}

					// With no groups at all, the list is hidden and the empty-state text is shown
					// instead.
					if(list.size()==0){
						listView.setVisibility(View.GONE);
						empty.setVisibility(View.VISIBLE);
					}
					break;
				}
				case 1000: {
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					loadMoreView.setVisibility(View.VISIBLE);
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					showToast(getString(R.string.no_connection));
					break;
				}
				case 1001: {
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					// Timeout sequence: the timeout message carries a callback, so it leaves
					// isRequesting set; its run() then sends 1001, which finds the flag still
					// true, shows the toast, and then clears it.
					if (isRequesting) {
						showToast(getString(R.string.connection_timeout));
					}
					break;
				}
				case 1004: {

					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);

					if(msg.obj!=null){
						showToast((String) msg.obj);
					}

					break;
				}
			}
			// Messages that only run a callback leave the flag alone, so just the result or
			// timeout message ends a request.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * Sent through myHandler after 30 seconds unless an earlier message has cancelled it.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

}
