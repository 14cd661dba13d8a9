/*
 * Shows the messages of the "service_noti" chat conversation as a paged list, ten at a time. Pages
 * come from the local chat store first. When the store runs out, a LoadingTask asks the server for
 * older history from before the last shown message. It imports what it gets into the store and
 * then reads the next page back from there. The flags isRequesting, haveMoreData and
 * haveNetworkData decide which source loadMore uses and stop overlapping requests. Scrolling the
 * footer into view calls loadMore, and tapping a row opens that message's text digest through
 * Controller.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.applib.utils.ChatUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.NormalFileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.garrivik.adapter.EMSystemMessageAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Config;
import com.garrivik.bean.MessageItem;
import com.garrivik.db.MessageDB;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessageActivity extends BaseActivity implements
		OnClickListener {

	private Controller controller;

	private static String TAG = SystemMessageActivity.class.getSimpleName();

	private Button back_button;

	private boolean isResume = false;

	private PullToRefreshListview listView;

	private EMSystemMessageAdapter adapter;
	
	private static int MsgPagerNum = 0;

	/**
	 * Page size used both for local store loads and for the server request.
	 */
	private static int MsgPagerSize = 10;

	private int totalCount = 0;

	private int pos;

	private EMConversation session;
	
	private MessageDB mMsgDB;
	
	private List<MessageItem> list = new ArrayList<MessageItem>();
	
	private String userId;
	
	// 是否正在请求网络数据
	private boolean isRequesting = false;

	// 停止加载
	private boolean isLoadingFinish = false;

	// 是否有更多数据
	private boolean haveMoreData = true;

	// 是否有网络数据
	private boolean haveNetworkData = true;
	
	// 加载更多
	private View loadMoreView;

	/**
	 * Footer label; it reads "loading", is blank, or asks the user to retry.
	 */
	private TextView foot_more;

	// 消息加载进度条
	private ProgressBar foot_progress;
	
	/**
	 * Shown in place of the list when the adapter has no messages.
	 */
	private TextView empty;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_system_message);
		
		CommonApp.getInstance().addActivity(this);
		
		// The conversation is looked up by the fixed name "service_noti" and treated as a
		// one-to-one chat.
		session = EMChatManager.getInstance().getConversationByType("service_noti", EMConversation.EMConversationType.Chat);
		controller = Controller.getController(getApplicationContext());
		userId = getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");

		initViews();
		setListener();
		setAdapter();
		
		// A first page shorter than MsgPagerSize means the local store is already used up. For
		// example, with 4 stored messages haveMoreData is cleared, and loadMore goes straight to
		// the network fetch.
		if(adapter.getCount() < MsgPagerSize){
			haveMoreData = false;
			loadMore();
		}
		
	}
	
	private void setAdapter() {
		// Must run before the adapter is built, so that the adapter sees the messages preloaded
		// into the conversation.
		onConversationInit();
		adapter = new EMSystemMessageAdapter(this,session.getUserName(),session.getType());
		listView.setAdapter(adapter);
	}
	
	protected void onConversationInit() {
		session.markAllMessagesAsRead();

		int msgCount = 0;

		List<EMMessage> msgs = session.getAllMessages();

		if (msgs != null) {
			msgCount = msgs.size();
		}

		// Loads from the store only when memory holds fewer messages than the store and less than
		// one page. For example, 3 in memory and 25 stored loads up to 10 more older than the
		// first in-memory message; msgId stays null when memory is empty.
		if (msgCount < session.getAllMsgCount()
				&& msgCount < MsgPagerSize) {
			String msgId = null;
			if (msgs != null && msgs.size() > 0) {
				msgId = msgs.get(0).getMsgId();
			}
			if (session.getType() == EMConversation.EMConversationType.Chat) {
				session.loadMoreMsgFromDB(msgId, MsgPagerSize);
			} else {
				session.loadMoreGroupMsgFromDB(msgId, MsgPagerSize);
			}
		}

	}

	private void initViews() {
		back_button = (Button) findViewById(R.id.back_button);

		listView = (PullToRefreshListview) findViewById(R.id.listView);
		
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		// The footer only shows progress; loading is started by scrolling, not by tapping it.
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		
		empty = (TextView) findViewById(R.id.empty);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A first back press finishes the activity, and the key is still passed on to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.back_button:
			finish();
			break;
		default:
			break;
		}
	}

	private void showToast(String toast) {
		// Toasts are shown only while the activity is between onResume and onPause.
		if (isResume) {
			Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG)
					.show();
		}
	}

	protected void onResume() {
		isResume = true;
		super.onResume();
	}

	protected void onPause() {
		isResume = false;
		super.onPause();
	}

	private void setListener() {
		
		back_button.setOnClickListener(this);
		
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// 打开聊天详情
				
				int index = position-1;
				// Positions are shifted down by one before indexing the adapter, and the bounds
				// check ignores taps outside the adapter's range, such as the footer.
				if (index >= 0 && index < adapter.getCount()) {
					EMMessage message = adapter.getItem(index);
					controller.goTextContentActivity(SystemMessageActivity.this, ChatUtils.getMessageDigest(getApplicationContext(), message));
				}
			}
		});

		listView.setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {
					if (haveNetworkData) {
						boolean loadMore = false;
						try {
							// Counts as "reached the bottom" only when the footer is the last
							// visible position; any exception from the lookup counts as not at the
							// bottom.
							loadMore = view
									.getPositionForView(loadMoreView) == view
									.getLastVisiblePosition() ? true : false;
						} catch (Exception e) {
							e.printStackTrace();
							loadMore = false;
						}
						if (loadMore) {
							foot_more.setText(R.string.loading);
							foot_progress.setVisibility(View.VISIBLE);
							loadMore();
						}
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
				// Pulling down only closes the refresh header when no request is running; it loads
				// nothing.
				if (!isRequesting) {
					listView.onRefreshComplete();
				}
			}
		});
		listView.setItemsCanFocus(true);
	}
	
	private void loadMore() {

		// While the local store may still hold older messages, a page is read from it; otherwise
		// the server is asked.
		if (haveMoreData) {
			int count = 0;
			List<EMMessage> messages = null;
			// With an empty adapter no local read happens, so messages stays null and the local
			// source is marked as used up.
			if (adapter.getCount() > 0) {
				if (session.getType() == EMConversation.EMConversationType.Chat) {
					messages = session.loadMoreMsgFromDB(
							adapter.getItem(adapter.getCount() - 1).getMsgId(),
							MsgPagerSize);
				} else {
					messages = session.loadMoreGroupMsgFromDB(
							adapter.getItem(adapter.getCount() - 1).getMsgId(),
							MsgPagerSize);
				}
			}
			if (messages != null && messages.size() > 0) {
				count = messages.size();
				// A short page, such as 7 of 10, means the store has nothing older left.
				if (count != MsgPagerSize) {
					haveMoreData = false;
				}
			} else {
				haveMoreData = false;
			}
			
			showData();

		} else {
			// A fetch starts only if none is running and the last fetch returned data.
			if (!isRequesting) {
				if (haveNetworkData) {
					// 更新数据
					loadNetworkData();
				}
			}
		}
	}
	
	private void loadNetworkData() {
		
		// When offline, the refresh header is stopped and the footer shows retry text.
		// haveNetworkData is left as is, so a later scroll tries again.
		if (!NetworkUtils.isNetworkConnected(getApplicationContext())) {
			toast(getString(R.string.network_poor));
			listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
			foot_progress.setVisibility(View.GONE);
			foot_more.setText(getString(R.string.rerefresh));
		} else {
			new LoadingTask().execute();
		}
	}
	
	// -------------------------------------处理加载内容-------------------------------------

	class LoadingTask extends AsyncTask<Void, Integer, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Set on the UI thread before the background work starts, so scroll events arriving
			// meanwhile cannot start a second task.
			isRequesting = true;
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			
			long startTimestamp = 0;
			
			// The server is asked for messages from before this time: now when nothing is shown,
			// otherwise the time of the last message in the adapter.
			if(adapter.getCount() == 0){
				startTimestamp = System.currentTimeMillis();
			}else{
				startTimestamp = adapter.getItem(adapter.getCount() - 1).getMsgTime();
			}
			
			try {
				File directory = getFilesDir();
				// An empty "temp" file in the app's files directory is passed to voice and video
				// bodies as their local file. Their local URL is then set to null.
				File tempFile = new File(directory, "temp");
				tempFile.createNewFile();
			
				List<EMMessage> tempList = new ArrayList<EMMessage>();
				String userid = Config.getUserId(context);
				
				// Sends the user id, token, conversation name, conversation type ordinal, start
				// time and page size.
				String rs = HttpUserService
						.getMyChatMessage(Config.getUserId(context), Config.getToken(context), session.getUserName(), session.getType().ordinal(), startTimestamp, MsgPagerSize);
					JSONObject obj = new JSONObject(rs);
					
					// Only a response code of 2 is read as a result; any other code leaves
					// tempList empty, so 0 is returned.
					if(obj.getInt("code") == 2){
						
						JSONObject resultObj = obj.getJSONObject("result");
						JSONArray arrayObj = resultObj.getJSONArray("list");
						
						//从服务器取得聊天记录
						for(int i=0; i < arrayObj.length(); i++){
							// Each server list element is parsed on its own. A bad entity skips
							// the rest of that element's entities but keeps earlier elements and
							// later ones.
							try{
								JSONObject resObj = arrayObj.getJSONObject(i);
								
								JSONArray entities = resObj.getJSONArray("entities");
							
								for(int j=0; j < entities.length(); j++){
									JSONObject msgObj = entities.getJSONObject(j);
									String chat_type = msgObj.getString("chat_type");
									String timestamp = msgObj.getString("timestamp");
									String from = msgObj.getString("from");
									String to = msgObj.getString("to");
									String msg_id = msgObj.getString("msg_id");
									
									JSONObject payload = msgObj.getJSONObject("payload");
									
									JSONArray bodies = payload.getJSONArray("bodies");
									JSONObject ext = payload.getJSONObject("ext");
									//一条消息只有一个文件
									if(bodies.length() > 0){
										JSONObject body = bodies.getJSONObject(0);
										
										// Maps server type names to EMMessage types: "audio"
										// becomes VOICE, "img" becomes IMAGE, and "txt" becomes
										// TXT by upper-casing. A name with no matching enum makes
										// valueOf throw, which the per-element catch handles.
										String typeName = body.getString("type").toUpperCase();
										if("audio".equalsIgnoreCase(typeName)){
											typeName = "VOICE";
										}else if("img".equalsIgnoreCase(typeName)){
											typeName = "IMAGE";
										}
										EMMessage.Type type = EMMessage.Type.valueOf(typeName);
										
										EMMessage msg = null;
										// Messages whose sender is the current user are built as
										// sent messages; all others are built as received.
										if(userid.equals(from)){
											msg = EMMessage.createSendMessage(type);
										}else{
											msg = EMMessage.createReceiveMessage(type);
										}
										
										if(type == EMMessage.Type.TXT){
											TextMessageBody textBody = new TextMessageBody(body.getString("msg"));
											msg.addBody(textBody);
											// Copies the "type" and "extra" fields of the
											// payload's ext object onto text messages as
											// attributes.
											msg.setAttribute("type", JsonUtils.getJSONString(ext,"type"));
											msg.setAttribute("extra", JsonUtils.getJSONString(ext,"extra"));
										}else if(type == EMMessage.Type.FILE){
											NormalFileMessageBody fileBody = new NormalFileMessageBody();
											fileBody.setFileName(body.getString("filename"));
											fileBody.setRemoteUrl(body.getString("url"));
											fileBody.setSecret(body.getString("secret"));
											
											msg.addBody(fileBody);
										}else if(type == EMMessage.Type.VOICE){
											VoiceMessageBody voiceBody = new VoiceMessageBody(tempFile,body.getInt("length"));
											
											voiceBody.setFileName(body.getString("filename"));
											voiceBody.setRemoteUrl(body.getString("url"));
											voiceBody.setSecret(body.getString("secret"));
											voiceBody.setLocalUrl(null);
											msg.addBody(voiceBody);
										}else if(type == EMMessage.Type.VIDEO){
											VideoMessageBody videoBody = new VideoMessageBody(tempFile,null,body.getInt("length"),body.getLong("file_length"));
											videoBody.setFileName(body.getString("filename"));
											videoBody.setRemoteUrl(body.getString("url"));
											videoBody.setSecret(body.getString("secret"));
											videoBody.setThumbnailUrl(body.getString("thumb"));
											videoBody.setThumbnailSecret(body.getString("thumb_secret"));
											videoBody.setVideoFileLength(body.getLong("file_length"));
											videoBody.setLocalUrl(null);
											msg.addBody(videoBody);
										}else if(type == EMMessage.Type.LOCATION){
											LocationMessageBody loactionBody = new LocationMessageBody(body.getString("address"), body.getDouble("lat"), body.getDouble("lng"));
											msg.addBody(loactionBody);
										}else if(type == EMMessage.Type.IMAGE){
											ImageMessageBody imageBody = new ImageMessageBody();
											imageBody.setFileName(body.getString("filename"));
											imageBody.setRemoteUrl(body.getString("url"));
											imageBody.setSecret(body.getString("secret"));
											imageBody.setThumbnailUrl(body.getString("thumb"));
											imageBody.setThumbnailSecret(body.getString("thumb_secret"));
											msg.addBody(imageBody);
										}else{
											// A message of any other type is dropped without being
											// added to tempList.
											continue;
										}
								
										msg.setMsgId(msg_id);
										if("groupchat".equalsIgnoreCase(chat_type)){
					        				msg.setChatType(ChatType.GroupChat);
					        			}else{
					        				msg.setChatType(ChatType.Chat);
					        			}
										msg.setTo(to);
										msg.setFrom(from);
										// The server timestamp is parsed as a long and used as the
										// message time.
										msg.setMsgTime(Long.parseLong(timestamp));
										tempList.add(msg);
									}
								}
							}catch(Exception e){
								e.printStackTrace();
							}
						}
					}
					
					// Importing into the local store is what lets the loadMore*FromDB call in
					// onPostExecute page through the new messages.
					if(tempList.size() > 0){
						//把聊天信息保存在DB中
						EMChatManager.getInstance().importMessages(tempList);
					}
					
					// Returns the number of messages parsed; any error outside the per-element
					// catch returns 0 instead.
					return tempList.size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Clears the request flag, then reads the next page older than the last shown message
			// from the store. An empty page clears haveNetworkData, which stops any further server
			// fetches.
			if (isRequesting) {
				isRequesting = false;

				String msgId = null;
				
				if(adapter.getCount() > 0){
					msgId = adapter.getItem(adapter.getCount() - 1).getMsgId();
				}
				
				List<EMMessage> messages = null;
				
				if(session.getType() == EMConversation.EMConversationType.Chat){
					messages = session.loadMoreMsgFromDB(msgId, MsgPagerSize);
				}else{
					messages = session.loadMoreGroupMsgFromDB(msgId, MsgPagerSize);
				}
				
				if (messages != null && messages.size() > 0) {
					adapter.refresh();
				} else {
					haveNetworkData = false;
				}
				showData();

			}
		}
	}
	
	private void showData() {
		// Always ends the pull-to-refresh state, with an "updated" label plus the current local
		// time.
		listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
		if (adapter.getCount() == 0) {
			empty.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			// The footer spinner stays visible while more server data may exist, and turns blank
			// once it does not.
			if (haveNetworkData) {
				foot_progress.setVisibility(View.VISIBLE);
				foot_more.setText(R.string.loading);
			} else {
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
			}
			adapter.refresh();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	/**
	 * Starts this activity from the given activity with no extras.
	 */
	public static void jump(Activity activity){
		Intent it = new Intent(activity,SystemMessageActivity.class);
		activity.startActivity(it);
	}
}
