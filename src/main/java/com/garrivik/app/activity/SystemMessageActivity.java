/*
 * Shows the "service_noti" conversation as a list of system notices and pages older ones in on
 * pull-to-refresh. Messages are first read from the chat SDK's local database, pageSize at a time.
 * Once the adapter shows as many messages as the conversation's stored count, a background task
 * fetches an older page from the server, imports it into the SDK and reloads from the database.
 * The flags hasMoreLocal, hasMoreRemote and isLoadingMore are shared by the refresh listener,
 * loadMore and that task, and they decide which path runs. Tapping a notice routes by its "type"
 * attribute to an auditing screen, an alarm view, a web page or a detail screen. Leaving by the
 * back button or the back key first sorts the conversation's messages.
 */
package com.garrivik.app.activity;

import app.adapter.MessageAdapter;
import app.util.JsonUtils;
import app.util.NetworkUtils;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.applib.utils.ChatUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.NormalFileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.BaseItem;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SystemMessageActivity extends BaseActivity implements View.OnClickListener {

	private static String TAG="SystemMessageActivity";
	
	/**
	 * Opens this screen from the given activity with a plain intent that carries no extras.
	 */
	public static void start(final Activity activity) {
		Intent systemMessage = new Intent(activity, SystemMessageActivity.class);
		activity.startActivity(systemMessage);
	}

	private EMConversation conversation;
	private boolean resumed = false;
	private int loadedCount = 0;
	private Button backButton;
	PullToRefreshListview listView;
	private MessageAdapter adapter;
	// 每页加载的消息数量
	private static int pageSize = 10;
	private List<BaseItem> items = new ArrayList<BaseItem>();
	private ContactService serviceManager;
	private TextView emptyView;
	/**
	 * Set in a LoadMessagesTask's onPreExecute and cleared in its onPostExecute. While it is true,
	 * a pull-to-refresh completes at once instead of starting another load.
	 */
	boolean isLoadingMore = false;
	private String userId;
	private TextView footerMoreText;

	private ProgressBar footerProgress;
	View footerView;
	
	/**
	 * Swaps the list and the empty-text view so that only one of them is visible.
	 */
	private void showEmptyState(boolean show) {
		if(show) {
			emptyView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			emptyView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * The footer row starts hidden and non-clickable. When the device is offline,
	 * loadRemoteMessages later reuses its text view to show a retry prompt.
	 */
	private void initViews() {
		backButton = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		footerView = (View) getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		footerView.setClickable(false);
		footerView.setEnabled(false);
		footerMoreText = (TextView) footerView
				.findViewById(R.id.listview_foot_more);
		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.listview_foot_progress);
		
		listView.addFooterView(footerView);
		emptyView = (TextView) findViewById(R.id.empty);
		
		footerProgress.setVisibility(View.GONE);
		footerMoreText.setVisibility(View.GONE);
		
	}

	private boolean pendingLoad = false;
	/**
	 * hasMoreLocal is cleared when a database page comes back short, or when onCreate sees fewer
	 * than pageSize messages. hasMoreRemote is cleared when a server fetch leaves nothing older in
	 * the database.
	 */
	private boolean hasMoreLocal = true;
	boolean hasMoreRemote = true;

	/**
	 * Performs one pull-to-refresh step. Example with pageSize 10: the adapter shows 10 of 25
	 * stored messages, so the 10 messages before the oldest shown id are read from the database
	 * into the conversation and refreshFooter redraws the list. A page of fewer than 10 marks
	 * local data as used up. Once the adapter shows all 25, the server is asked instead.
	 */
	private void loadMore() {
		// 如果内存里面的数量达到总数量，则更新服务器信息
		if (adapter.getCount() >= conversation.getAllMsgCount()) {
			loadRemoteMessages();
			// Returns without completing the refresh here. The offline branch of
			// loadRemoteMessages, or the task's onPostExecute, completes it.
			return;
		} else if (hasMoreLocal) {
			List<EMMessage> messages = null;
			// With an empty adapter nothing is read, so messages stays null and local paging is
			// marked finished.
			if (adapter.getCount() > 0) {
				// 从数据库加载pageSize条更早的消息
				if (conversation.getType() == EMConversationType.Chat) {
					messages = conversation.loadMoreMsgFromDB(adapter.getItem(0)
							.getMsgId(), pageSize);
				} else {
					messages = conversation.loadMoreGroupMsgFromDB(adapter
							.getItem(0).getMsgId(), pageSize);
				}
			}
			if (messages == null || messages.size() <= 0
					|| messages.size() != pageSize) {
				hasMoreLocal = false;
			}
			refreshFooter();
		} else {
			showNoMoreData();
		}
		listView.onRefreshComplete();
	}

	/**
	 * When offline, this shows a toast, stamps the refresh time and turns the footer text into a
	 * retry prompt without starting the task.
	 */
	private void loadRemoteMessages() {
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			showToast(getString(R.string.network_poor));
			listView.setLastUpdated(getString(R.string.pull_to_refresh_update)
					+ new Date().toLocaleString());
			footerProgress.setVisibility(View.GONE);
			footerMoreText.setText(getString(R.string.rerefresh));
			listView.onRefreshComplete();
		} else {
			LoadMessagesTask task = new LoadMessagesTask();
			task.execute();
		}
	}

	/**
	 * Sorts the conversation's in-memory message list in place with MessageTimeComparator. It is
	 * called just before the screen closes.
	 */
	private void sortMessages() {
		if (conversation != null) {
			Collections.sort(conversation.getAllMessages(),
					new MessageTimeComparator(this));
		}
	}

	/**
	 * Loads the first page into the conversation, then binds an adapter built from the
	 * conversation's user name and type.
	 */
	private void setupAdapter() {
		loadInitialMessages();
		adapter = new MessageAdapter(this, conversation.getUserName(),
				conversation.getType());
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The list position is shifted down by one before the adapter is indexed. A
				// shifted value outside 0 to count-1, such as -1 for position 0, is ignored.
				int p=position - 1;
				if(p>=0 && p<adapter.getCount()) {
					EMMessage message=adapter.getItem(p);
					// A message without a type attribute counts as "system". Types other than "1",
					// "2" and "system" match no case and do nothing. Text messages loaded from the
					// server get this attribute from the payload's ext in LoadMessagesTask.
					String  messageType=message.getStringAttribute("type", "system");
					Log.e(TAG,"type:" + messageType);
					switch(messageType) {
					case "1":
					case "2":
						// Types 1 and 2 open the auditing request named by the message's id
						// attribute, parsed as an integer.
						AuditingRequestActivity.start(SystemMessageActivity.this, 
								Integer.valueOf(message.getStringAttribute("id", "")));
						break;
					case "system":
						// A system notice either shows the alarm whose id it carries or opens its
						// link attribute in a web view. With no link, it shows the message digest
						// in a detail screen.
						boolean isAlarmMessage=message.getStringAttribute("isAlarmMessage", "").equals("true");
						if(isAlarmMessage) {
							String alarmid=message.getStringAttribute("alarmMessageId", "");
							ContactService.getInstance(context).showAlarmMessage(SystemMessageActivity.this, alarmid);
						} else {
							String subhref=message.getStringAttribute("link", "");
							if(TextUtils.isEmpty(subhref)) {
								MessageDetailActivity.start(SystemMessageActivity.this, 
										ChatUtils.getMessageDigest(getApplicationContext(),message));
							} else {
								WebviewActivity.start(SystemMessageActivity.this, "",subhref);
							}
						}
						
							
						break;
					}
					
					
					
					
				}
				
			}
		});

		listView.setOnScrollListener(new LoadMoreScrollListener(this));
		// A refresh is ignored while a server load is running. Otherwise it pages further unless
		// both the local and the remote sources are used up.
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
					public void onRefresh() {
						if (isLoadingMore) {
							listView.onRefreshComplete();
							return;
						}
						if (hasMoreLocal || hasMoreRemote) {
							loadMore();
						} else {
							showNoMoreData();
						}
					}
				});
		listView.setItemsCanFocus(true);
	}

	/**
	 * Stamps the update time first. It then shows the empty view when neither the adapter nor the
	 * conversation has messages. It refreshes the adapter when the conversation holds more
	 * messages than the adapter shows, for example 20 versus 10 after a load. Otherwise it shows a
	 * no-more-messages toast.
	 */
	private void refreshFooter() {
		listView.setLastUpdated(getString(R.string.pull_to_refresh_update)
				+ new Date().toLocaleString());
		if (adapter.getCount() == 0
				&& conversation.getAllMessages().size() == 0) {
			showEmptyState(true);
		} else if (conversation.getAllMessages().size() > adapter.getCount()) {
			adapter.refresh();
		} else {
			showToast("无更多消息");
		}
	}

	private void showNoMoreData() {
		showToastRes(R.string.no_more_data);
		listView.onRefreshComplete();
	}

	/**
	 * 加载消息
	 */
	protected void loadInitialMessages() {
		// Marks every message read on open, then tops up from the database. Example: with 3
		// messages in memory and 30 stored, up to pageSize earlier ones before the first in-memory
		// id are loaded. With 10 or more in memory, nothing more is read. An empty conversation
		// shows the empty view and returns early, but the adapter is still built afterwards.
		conversation.markAllMessagesAsRead();
		List<EMMessage> messages = conversation.getAllMessages();
		
		if(messages.size() == 0) {
			showEmptyState(true);
			return;
		}
		int count = messages != null ? messages.size() : 0;
		if (count < conversation.getAllMsgCount() && count < pageSize) {
			// 获取更多messges，调用此方法的时候从db获取的messages
			// sdk会自动存入到此conversation中
			String msgId = null;
			if (messages != null && messages.size() > 0) {
				msgId = messages.get(0).getMsgId();
			}
			if (conversation.getType() == EMConversationType.Chat) {
				conversation.loadMoreMsgFromDB(msgId, pageSize);
			} else {
				conversation.loadMoreGroupMsgFromDB(msgId,pageSize);
			}
		

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back_button) {
			sortMessages();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		CommonApp.getInstance().addActivity(this);
		// The screen always shows the one-to-one conversation with the fixed id "service_noti".
		conversation = EMChatManager.getInstance().getConversationByType(
				"service_noti", EMConversationType.Chat);
		serviceManager = ContactService.getInstance(getApplicationContext());
		SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
		userId = sp.getString("userid", "");

		initViews();
		bindListeners();
		setupAdapter();

		// Fewer than pageSize messages after the first load means no older local page will be
		// tried.
		if (adapter.getCount() < pageSize) {
			hasMoreLocal = false;
		}

		// Scrolls to the adapter's last row.
		listView.setSelection(adapter.getCount() - 1);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press, with repeat count 0, sorts and finishes. The event is still
		// passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			// 这里重写返回键
			sortMessages();
			finish();
		} 
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}

	/**
	 * Fetches one older page from the server and imports it into the chat SDK off the UI thread.
	 * Back on the UI thread, it reloads that page from the local database.
	 */
	class LoadMessagesTask extends AsyncTask<Void, Integer, Integer> {

		@Override
		protected Integer doInBackground(Void... args) {
			long from = System.currentTimeMillis();
			// Paging starts from the time of the oldest shown message, or from now when nothing is
			// shown.
			if (adapter.getCount() != 0) {
				from = adapter.getItem(0).getMsgTime();
			}
			try {
				// An empty file in the app's files directory is given to every voice and video
				// body as its local file. Their local URLs are set to null afterwards.
				File tempFile = new File(getFilesDir(), "temp");
				tempFile.createNewFile();
				List<EMMessage> list = new ArrayList<EMMessage>();
				String myId=AppPreferences.getUserId(context);
				// The request passes the user id, the token, the conversation's user name, the
				// conversation type's ordinal, the start time and pageSize.
				String response = com.garrivik.app.service.api.ServiceApi
						.getMyChatMessage(AppPreferences
								.getUserId(context),
								AppPreferences
										.getToken(context),
								conversation.getUserName(), conversation
										.getType().ordinal(), from, pageSize);
				JSONObject json = new JSONObject(response);
				int code = json.getInt("code");
				// Only code 2 is parsed. Any other code leaves the list empty and the result 0.
				if (code == 2) {
					JSONObject result = json.getJSONObject("result");
					JSONArray histories = result.getJSONArray("list");

					for (int i = 0; i < histories.length(); i++) {
						// 一条记录解析出错时跳过该记录剩余的消息
						try {
							JSONArray message = histories.getJSONObject(i)
									.getJSONArray("entities");
							for (int j = 0; j < message.length(); j++) {
								JSONObject m = message.getJSONObject(j);
								String chatType = m.getString("chat_type");
								String timestamp = m.getString("timestamp");
								String from1 = m.getString("from");
								String to = m.getString("to");
								String msgid = m.getString("msg_id");
								JSONObject payload = m.getJSONObject("payload");
								JSONArray bodies = payload.getJSONArray("bodies");
								JSONObject ext = payload.getJSONObject("ext");
								if (bodies.length() > 0) {
									JSONObject body = bodies.getJSONObject(0);
									// Server type names are uppercased to match EMMessage.Type,
									// with "audio" mapped to VOICE and "img" to IMAGE. A name with
									// no matching constant makes valueOf throw, and the per-record
									// catch handles that.
									String bodyType = body.getString("type").toUpperCase();
									if ("audio".equalsIgnoreCase(bodyType))
										bodyType = "VOICE";
									else if ("img".equalsIgnoreCase(bodyType))
										bodyType = "IMAGE";

									EMMessage.Type bodyTypeEnum = EMMessage.Type
											.valueOf(bodyType);
									EMMessage msg = null;
									// Messages sent by the current user become send messages. All
									// others become receive messages.
									if (myId.equals(from1)) {
										msg = EMMessage
												.createSendMessage(bodyTypeEnum);
									}else {
										msg = EMMessage
												.createReceiveMessage(bodyTypeEnum);
									}
									if (bodyTypeEnum == EMMessage.Type.TXT) {
										String content = body.getString("msg");
										TextMessageBody b = new TextMessageBody(
												content);
										msg.addBody(b);
										// The ext type and extra are copied onto text messages.
										// The type attribute is what item clicks route on.
										msg.setAttribute("type", JsonUtils.optString(ext, "type"));
										msg.setAttribute("extra", JsonUtils.optString(ext, "extra"));
									} else if (bodyTypeEnum == EMMessage.Type.FILE) {
										NormalFileMessageBody nfmb = new NormalFileMessageBody();
										nfmb.setFileName(body
												.getString("filename"));
										nfmb.setRemoteUrl(body
												.getString("url"));
										nfmb.setSecret(body
												.getString("secret"));
										msg.addBody(nfmb);
									} else if (bodyTypeEnum == EMMessage.Type.VOICE) {
										int voiceLen = body.getInt("length");
										VoiceMessageBody vfmb = new VoiceMessageBody(
												tempFile, voiceLen);
										vfmb.setFileName(body
												.getString("filename"));
										vfmb.setRemoteUrl(body
												.getString("url"));
										vfmb.setSecret(body.getString("secret"));
										vfmb.setLocalUrl(null);
										msg.addBody(vfmb);

									} else if (bodyTypeEnum == EMMessage.Type.VIDEO) {

										int videoLen = body.getInt("length");
										long videoFileLen = body
												.getLong("file_length");
										VideoMessageBody vmb = new VideoMessageBody(
												tempFile, null, videoLen,
												videoFileLen);
										vmb.setFileName(body
												.getString("filename"));
										vmb.setRemoteUrl(body
												.getString("url"));
										vmb.setSecret(body.getString("secret"));
										vmb.setThumbnailUrl(body
												.getString("thumb"));
										vmb.setThumbnailSecret(body
												.getString("thumb_secret"));
										vmb.setVideoFileLength(body
												.getLong("file_length"));
										vmb.setLocalUrl(null);
										msg.addBody(vmb);
									} else if (bodyTypeEnum == EMMessage.Type.LOCATION) {
										String address = body
												.getString("address");
										double lat = body.getDouble("lat");
										double lng = body.getDouble("lng");
										LocationMessageBody lmb = new LocationMessageBody(
												address, lat, lng);
										msg.addBody(lmb);
									} else if (bodyTypeEnum == EMMessage.Type.IMAGE) {
										ImageMessageBody image = new ImageMessageBody();
										image.setFileName(body
												.getString("filename"));
										image.setRemoteUrl(body
												.getString("url"));
										image.setSecret(body
												.getString("secret"));
										image.setThumbnailUrl(body
												.getString("thumb"));
										image.setThumbnailSecret(body
												.getString("thumb_secret"));
										msg.addBody(image);
									} else {
										// A body of any type other than those handled above is
										// skipped before its id, addresses and time are set, so it
										// is never imported.
										continue;
									}
									msg.setMsgId(msgid);
									// The chat type is GroupChat only when chat_type is
									// "groupchat", compared case-insensitively. The timestamp
									// string must parse as a long, or the rest of that record's
									// entities are skipped.
									msg.setChatType(chatType
											.equalsIgnoreCase("groupchat") ? EMMessage.ChatType.GroupChat
											: EMMessage.ChatType.Chat);
									msg.setTo(to);
									msg.setFrom(from1);
									msg.setMsgTime(Long.parseLong(timestamp));
									list.add(msg);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Messages are sorted with OldestFirstComparator before import. The returned value
				// is the number imported, or 0 on any outer failure such as a null or malformed
				// response.
				if (list.size() > 0) {
					Collections.sort(list, new OldestFirstComparator(this));
					EMChatManager.getInstance().importMessages(list);
				}
				return list.size();

			} catch (Exception e) {
				e.printStackTrace();
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			// Proceeds only if isLoadingMore is still set from onPreExecute. The flag is cleared
			// here before the reload.
			if (!isLoadingMore) {
				return;
			}
			isLoadingMore = false;
			String from =null;

			// Reads the pageSize messages before the oldest shown id from the database, which now
			// holds the imported ones. If none are found, the server has nothing older and remote
			// paging stops.
			if (adapter.getCount() != 0) {
				from = adapter.getItem(0).getMsgId();
			}
			List<EMMessage> messages = null;
			if (conversation.getType() == EMConversationType.Chat) {
				messages = conversation.loadMoreMsgFromDB(from, pageSize);
			} else {
				messages = conversation.loadMoreGroupMsgFromDB(from,
						pageSize);
			}
			if (messages!=null && messages.size() > 0) {
				adapter.refresh();
			}else {
				hasMoreRemote = false;
			}
			refreshFooter();
			listView.onRefreshComplete();
			
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isLoadingMore = true;
		}

	
	}
	

}
