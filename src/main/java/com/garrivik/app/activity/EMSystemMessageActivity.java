/*
 * Shows the system user's chat history in a pull-to-refresh list, paging older messages in first
 * from the local message store and then from the server. Each pull calls loadMore, which reads
 * pageSize rows from the store at offset messages.size() and prepends them. Once a local page
 * comes back short, loading switches to a background MessageLoadTask that requests history from
 * the earliest stored message's time, saves the results locally and prepends them. The flags
 * localExhausted, remoteExhausted and loading are shared between the UI callbacks and the task and
 * decide whether another load may start. Tapping a row opens a link, an alarm or an auditing
 * request, long-pressing offers copy or delete, and leaving resets the conversation's unread
 * count.
 */
package com.garrivik.app.activity;

import framework.core.app.adapter.MessageAdapter;
import framework.core.app.error.ErrorMessages;
import framework.core.util.NetworkUtils;
import framework.core.util.TimeUtils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import messaging.chat.model.ChatHelper;
import messaging.chat.model.ChatMessage;
import messaging.chat.model.Conversation;
import messaging.chat.model.LinkContent;
import messaging.chat.model.TextContent;
import messaging.chat.db.ConversationDao;
import messaging.chat.db.MessageDao;
import messaging.chat.http.HttpClient;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AccountUtils;
import com.garrivik.app.bean.TaskResult;
import com.garrivik.app.service.AlarmMessageHandler;
import com.garrivik.widget.ActionSheetDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 系统消息界面
 * 
 */
public class EMSystemMessageActivity extends BaseActivity implements
		View.OnClickListener {
	private PullToRefreshListview listView;
	private TextView emptyView;
	private MessageAdapter adapter;
	private MessageDao messageDao;
	private ConversationDao conversationDao;
	/**
	 * The same list object is handed to the adapter, so changing it and then calling
	 * notifyDataSetChanged updates the screen; older pages are inserted at index 0.
	 */
	private List<ChatMessage> messages = new ArrayList<ChatMessage>();
	/**
	 * Set when a local page returns fewer than pageSize rows; remoteExhausted is set when a server
	 * page's length differs from pageSize.
	 */
	private boolean localExhausted = false;
	private boolean remoteExhausted = false;
	private Conversation conversation;
	/**
	 * True only between the task's onPreExecute and onPostExecute; the refresh and scroll handlers
	 * return early while it is set.
	 */
	private boolean loading = false;
	/**
	 * One page size shared by local reads and server requests.
	 */
	private static int pageSize = 10;
	private Button backButton;
	private Handler handler = new Handler();
	private View footerView;
	/**
	 * Only the first refreshList with a non-empty list scrolls to the bottom.
	 */
	private boolean firstLoad = true;
	private TextView footerMoreText;
	private ProgressBar footerProgress;

	public static void start(Activity activity) {
		Intent intent;
		intent = new Intent(activity, EMSystemMessageActivity.class);
		activity.startActivity(intent);
	}

	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private void copyToClipboard(String str) {
		// On Honeycomb and later the content ClipboardManager is used; older versions fall back to
		// the text ClipboardManager.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text", str);
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(str);
		}
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		footerView = getLayoutInflater()
				.inflate(R.layout.listview_footer, null);
		// The footer ignores taps and only shows loading progress and text.
		footerView.setClickable(false);
		footerView.setEnabled(false);
		footerMoreText = (TextView) footerView
				.findViewById(R.id.listview_foot_more);
		footerProgress = (ProgressBar) footerView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footerView);
		emptyView = (TextView) findViewById(R.id.empty);
		listView.setPullLoadMore(true);
	}

	private void showMessageOptions(final ChatMessage msg) {
		ActionSheetDialog.ActionSheetBuilder builder = new ActionSheetDialog.ActionSheetBuilder(
				EMSystemMessageActivity.this);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.copy));
		builder.addItem(getString(R.string.delete));
		builder.setOnItemClickListener(new DialogInterface.OnClickListener() {
			@SuppressLint("NewApi")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Index 0 is Copy, the first item added; any other index deletes. Copy does
				// nothing, and shows no toast, for bodies that are neither text nor link.
				if (which == 0) {
					if (msg.getBody() instanceof TextContent) {
						copyToClipboard(((TextContent) msg.getBody()).getText());
						showToast(getString(R.string.copy_tip));
					} else if (msg.getBody() instanceof LinkContent) {
						copyToClipboard(((LinkContent) msg.getBody()).getUrl());
						showToast(getString(R.string.copy_tip));
					}
				} else {
					// The message is removed from the store and from the in-memory list before the
					// view is refreshed.
					messageDao.delete(msg.getOwner(), msg.getChatUserId(), msg.getMsgId());
					messages.remove(msg);
					refreshList();
				}
			}
		});
		builder.show();
	}

	private void onLoadFinished() {
		adapter.notifyDataSetChanged();
		listView.onRefreshComplete();
		footerProgress.setVisibility(View.GONE);
		footerMoreText.setText("");
	}

	/**
	 * Both branches end the pull refresh and clear the footer; they differ only in showing the
	 * empty view and in the one-time scroll to the bottom.
	 */
	private void refreshList() {
		adapter.notifyDataSetChanged();
		listView.setLastUpdated(getString(R.string.pull_to_refresh_update)
				+ new Date().toLocaleString());
		if (messages.size() == 0) {
			emptyView.setVisibility(View.VISIBLE);
			listView.onRefreshComplete();
			footerProgress.setVisibility(View.GONE);
			footerMoreText.setText("");
		} else {
			emptyView.setVisibility(View.GONE);
			listView.onRefreshComplete();
			footerProgress.setVisibility(View.GONE);
			footerMoreText.setText("");
			if (firstLoad) {
				firstLoad = false;
				scrollToBottom();
			}
		}
	}

	private void loadMore() {
		if (!localExhausted) {
			// Using messages.size() as the offset skips rows already shown; with 20 messages
			// loaded and pageSize 10, this reads rows 20 to 29.
			List<ChatMessage> list = messageDao
					.getMessages(AccountUtils.getUserId(context),
							ChatHelper.SYSTEM_USER_ID,
							Conversation.ConversationType.chat.name(),
							messages.size(), pageSize);
			// A short page ends local paging and re-arms remote paging, so the next pull goes to
			// the server.
			if (list.size() < pageSize) {
				localExhausted = true;
				remoteExhausted = false;
			}
			messages.addAll(0, list);
		} else if (!remoteExhausted) {
			// Returning here skips refreshList because the task's onPostExecute refreshes the
			// list; when both sources are exhausted the code falls through and only ends the
			// refresh.
			new MessageLoadTask().execute();
			return;
		}
		refreshList();
	}

	private void scrollToBottom() {
		// The selection runs 200 ms later on the main thread, after the list has handled the
		// pending data change.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				listView.setSelection(messages.size() - 1);
			}
		}, 200);
	}

	private void initAdapter() {
		adapter = new MessageAdapter(this, messages);
		listView.setAdapter(adapter);
	}

	private void bindListeners() {
		backButton.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions are offset by one row before the first message; the bounds check
				// rejects that row and the footer, whose position maps to adapter.getCount().
				int poi = position - 1;
				if (poi >= 0 && poi < adapter.getCount()) {
					showMessageOptions(messages.get(poi));
				}
				// Returning true consumes the long press, so the item click listener does not also
				// fire.
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				int poi = position - 1;
				if (poi >= 0 && poi < adapter.getCount()) {
					ChatMessage msg = messages.get(poi);
					if (msg.getType() == ChatMessage.MessageType.LINK) {
						LinkContent link = (LinkContent) msg.getBody();
						WebviewActivity.start(EMSystemMessageActivity.this,
								link.getUrl(), link.getTitle());
					} else if (msg.getType() == ChatMessage.MessageType.TXT) {
						String type = msg.getStringAttribute("type");
						// An alarm opens only for a message from the system user whose
						// isAlarmMessage attribute is the string "true".
						if (ChatHelper.SYSTEM_USER_ID.equals(msg.getFrom())
								&& "true".equals(msg.getStringAttribute("isAlarmMessage"))) {
							String messageId = msg.getStringAttribute("alarmMessageId");
							AlarmMessageHandler.getInstance(context).showAlarm(
									EMSystemMessageActivity.this, messageId);
						}
						// This check is independent of the alarm check, so one message can trigger
						// both screens.
						if ("1".equals(type) || "2".equals(type)) {
							String messageId = msg.getStringAttribute("id");
							AuditingRequestActivity.start(
									EMSystemMessageActivity.this,
									Integer.parseInt(messageId));
						}
					}
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Forwarding the scroll state lets the pull-to-refresh list track scrolling.
				listView.onScrollStateChanged(absListView, scrollState);
				if (loading) {
					return;
				}
				try {
					// footer position lookup; the results are not used
					absListView.getPositionForView(footerView);
					absListView.getLastVisiblePosition();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(absListView, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (loading) {
					return;
				}
				// With both sources exhausted, the spinner is stopped and a no-more-data toast is
				// shown instead of loading.
				if (localExhausted && remoteExhausted) {
					listView.onRefreshComplete();
					showToast(R.string.no_more_data);
					return;
				}
				loadMore();
			}
		});
		listView.setItemsCanFocus(true);

	}

	/**
	 * After the clear the offset is 0, so this reads the first local page; a short page
	 * immediately starts a server fetch.
	 */
	private void loadInitialMessages() {
		messages.clear();
		List<ChatMessage> list = messageDao.getMessages(AccountUtils.getUserId(context),
				ChatHelper.SYSTEM_USER_ID, Conversation.ConversationType.chat.name(),
				messages.size(), pageSize);
		messages.addAll(list);
		if (list.size() < pageSize) {
			// Local rows are displayed before the network fetch; the task's onPostExecute does the
			// final refresh.
			adapter.notifyDataSetChanged();
			localExhausted = true;
			remoteExhausted = false;
			new MessageLoadTask().execute();
			return;
		}
		refreshList();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.back_button) {
			// The unread count is reset and saved before leaving.
			if (conversation != null) {
				conversation.setUnreadCount(0);
				conversationDao.save(conversation);
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_system_message);
		messageDao = new MessageDao(context);
		conversationDao = new ConversationDao(context);
		// Looks up the current user's conversation with chat user "0"; if none exists, an unsaved
		// one is built and saved only when the screen is left.
		conversation = conversationDao.find(AccountUtils.getUserId(context), "0",
				Conversation.ConversationType.chat.name());
		if (conversation == null) {
			conversation = new Conversation();
			conversation.setOwner(AccountUtils.getUserId(context));
			conversation.setChatUserId("0");
			conversation.setType(Conversation.ConversationType.chat);
		}
		// Views must exist before listeners and the adapter are bound, and the adapter must be set
		// before loading because loading calls notifyDataSetChanged.
		initViews();
		bindListeners();
		initAdapter();
		loadInitialMessages();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The repeat count is checked so that only the first back press, not an auto-repeat,
		// resets the unread count.
		int action = event.getRepeatCount();
		if ((keyCode == KeyEvent.KEYCODE_BACK) && action == 0) {
			conversation.setUnreadCount(0);
			conversationDao.save(conversation);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private class MessageLoadTask extends AsyncTask<String, Integer, TaskResult> {
		/**
		 * Filled on the background thread and merged into messages only in onPostExecute on the
		 * main thread.
		 */
		private final List<ChatMessage> fetched = new ArrayList<ChatMessage>();

		@Override
		protected TaskResult doInBackground(String... params) {
			TaskResult result = new TaskResult();
			result.setSuccess(false);
			String err = null;
			if (NetworkUtils.isNetworkAvailable(context)) {
				try {
					String chatType = ChatHelper.SYSTEM_USER_ID;
					String userId = AccountUtils.getUserId(context);
					// The earliest locally stored message time is sent as the starting point for
					// the history request.
					long beginTime = messageDao.getFirstMessageTime(AccountUtils.getUserId(context), chatType,
							Conversation.ConversationType.chat.name());
					String content = HttpClient.getHistoryMessages(
							AccountUtils.getToken(context), AccountUtils.getUserId(context),
							chatType, Conversation.ConversationType.chat.name(),
							TimeUtils.format(beginTime), pageSize);
					if (!TextUtils.isEmpty(content)) {
						JSONObject jObj = new JSONObject(content);
						int code = jObj.getInt("code");
						// Code 2 is the only success; for any other code the "result" string
						// becomes the error message.
						if (code == 2) {
							JSONArray array = jObj.getJSONObject("result")
									.getJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject recordObj = array.getJSONObject(i);
								JSONObject messageObj = recordObj
										.getJSONObject("message");
								ChatMessage message = ChatHelper
										.parseMessage(messageObj.toString());
								// The server id is reused as the local message id before saving.
								message.setMsgId(message.getServerId());
								message.setOwner(AccountUtils.getUserId(context));
								message.setChatUserId(chatType);
								// The sender decides direction; received voice messages are marked
								// LISTENED and other received messages READ.
								if (userId.equals(message.getFrom())) { // 发的消息
									message.setStatus(ChatMessage.MessageStatus.SENDED);
									message.setDirection(ChatMessage.MessageDirection.SEND);
								} else {
									if (message.getType() == ChatMessage.MessageType.VOICE) {
										message.setStatus(ChatMessage.MessageStatus.LISTENED);
									} else {
										message.setStatus(ChatMessage.MessageStatus.READ);
									}
									message.setDirection(ChatMessage.MessageDirection.RECEIVE);
								}
								messageDao.save(message);
								// Inserting at index 0 reverses the server order; a page a, b, c
								// becomes c, b, a before it is prepended to messages.
								fetched.add(0, message);
							}
							// A page that is not exactly pageSize long ends remote paging.
							if (array.length() != pageSize) {
								remoteExhausted = true;
							}
							result.setSuccess(true);
							return result;
						} else {
							err = jObj.getString("result");
						}
					} else {
						// An empty response body is reported as being unable to reach the server.
						err = context.getString(R.string.cannot_connection_server);
					}
				} catch (Exception e) {
					e.printStackTrace();
					err = ErrorMessages.getMessage(context, e);
				}
			} else {
				err = context.getString(R.string.network_poor);
			}
			// Every failure path reaches here with success still false and err holding the reason.
			result.setMessage(err);
			return result;
		}

		@Override
		protected void onPostExecute(TaskResult result) {
			super.onPostExecute(result);
			loading = false;
			if (result.isSuccess()) {
				messages.addAll(0, fetched);
				refreshList();
			} else {
				// On failure the spinner and footer are reset without changing the empty view, and
				// the error is shown as a toast.
				onLoadFinished();
				showToast(result.getMessage());
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loading = true;
		}
	}
}
