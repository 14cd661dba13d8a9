/*
 * Chat screen for one conversation, opened through jump() with the peer or group id and the
 * conversation type's enum name. onCreate marks the conversation read, tops up the first page from
 * the local store, binds the adapter and registers a group listener. onResume and onPause add and
 * remove the new-message listener, so incoming messages refresh the list only while the screen is
 * visible. Every kind of outgoing message is built by createMessage and goes through send(). Older
 * pages load from the local store when the list is scrolled to its top.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMGroupChangeListener;
import com.easemob.EMNotifierEvent;
import com.easemob.applib.controller.HXSDKHelper;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.NormalFileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.chat.service.ProfileManager;
import com.garrivik.adapter.EMMessageAdapter;
import com.garrivik.app.activity.SelectVideoActivity;
import com.garrivik.base.BaseActivity;
import com.garrivik.fragment.FaceFragment;
import com.garrivik.service.Controller;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.Recorder;
import com.garrivik.widget.ListDialog;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天界面：单聊或群聊，文字、表情、语音、图片、视频、文件，群聊中可 @ 成员。
 */
public class EMChatActivity extends BaseActivity implements View.OnClickListener,
		EMMessageAdapter.OnEMChatMessageItemListener, EMEventListener {

	/**
	 * Number of messages asked of the local store per load, for the first fill and for each scroll
	 * to the top.
	 */
	private static final int PAGE_SIZE = 20;

	private Controller controller;
	private ListView listView;
	private EditText chatEdit;
	private Button sendButton;
	private Button voiceButton;
	private Button speakButton;
	private View moreLayout;
	private FaceFragment fragment_face;
	private TextView title;

	private String toChatUsername;
	private EMConversationType chatType;
	private EMConversation conversation;
	private EMMessageAdapter adapter;
	private Recorder recorder;
	private boolean isLoading = false;
	/**
	 * After a load returns nothing, this turns false and stops all further top-of-list loads for
	 * this screen; isLoading guards a load already in progress.
	 */
	private boolean haveMoreData = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_em_chat);
		CommonApp.getInstance().addActivity(this);
		controller = Controller.getController(getApplicationContext());
		toChatUsername = getIntent().getStringExtra("id");
		// valueOf fails on an unknown or missing name, so the type must be sent by enum name, as
		// jump() does.
		chatType = EMConversationType.valueOf(getIntent().getStringExtra("type"));
		conversation = EMChatManager.getInstance().getConversationByType(toChatUsername, chatType);
		// 打开会话即视为已读
		conversation.markAllMessagesAsRead();
		recorder = new Recorder(this);

		initViews();
		setListener();

		// 不足一页时从本地记录补足
		List<EMMessage> msgs = conversation.getAllMessages();
		// Loads only when the store holds more than memory does and memory has less than a page.
		// For example, 5 of 40 in memory asks for 15 more, making 20; an empty list passes a null
		// start id.
		if (msgs.size() < conversation.getAllMsgCount() && msgs.size() < PAGE_SIZE) {
			String msgId = msgs.size() > 0 ? msgs.get(0).getMsgId() : null;
			loadMore(msgId, PAGE_SIZE - msgs.size());
		}
		adapter = new EMMessageAdapter(this, toChatUsername, chatType);
		listView.setAdapter(adapter);
		adapter.refreshSelectLast();
		// Removed in onDestroy. The listener closes this screen when the open group goes away.
		EMGroupManager.getInstance().addGroupChangeListener(groupChangeListener);
	}

	private void initViews() {
		title = (TextView) findViewById(R.id.title);
		listView = (ListView) findViewById(R.id.listView);
		chatEdit = (EditText) findViewById(R.id.chat_edit);
		sendButton = (Button) findViewById(R.id.send_button);
		voiceButton = (Button) findViewById(R.id.voice_button);
		speakButton = (Button) findViewById(R.id.speak_button);
		moreLayout = findViewById(R.id.more_layout);
		fragment_face = (FaceFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_face);
		fragment_face.getView().setVisibility(View.GONE);
		fragment_face.setMsgEt(chatEdit);
		moreLayout.setVisibility(View.GONE);
		// The face panel, the more panel and the hold-to-speak button start hidden, so the screen
		// opens on the text input.
		speakButton.setVisibility(View.GONE);

		// The "service_noti" conversation gets the fixed system_msg title. Others show the profile
		// name for the id and type ordinal, or the id itself when that name is empty.
		if ("service_noti".equals(toChatUsername)) {
			title.setText(R.string.system_msg);
		} else {
			String name = ProfileManager.getInstance(this).loadProfile(toChatUsername, chatType.ordinal()).getName();
			title.setText(TextUtils.isEmpty(name) ? toChatUsername : name);
		}
	}

	private void setListener() {
		findViewById(R.id.back_button).setOnClickListener(this);
		findViewById(R.id.detail_button).setOnClickListener(this);
		findViewById(R.id.face_button).setOnClickListener(this);
		findViewById(R.id.more_button).setOnClickListener(this);
		findViewById(R.id.image_button).setOnClickListener(this);
		findViewById(R.id.video_button).setOnClickListener(this);
		findViewById(R.id.file_button).setOnClickListener(this);
		sendButton.setOnClickListener(this);
		voiceButton.setOnClickListener(this);
		// Hold to record: DOWN starts, UP stops and sends, and CANCEL stops and discards.
		// Returning true keeps the later events of the gesture coming here.
		speakButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					speakButton.setText(R.string.release_to_send);
					recorder.startRecord();
					break;
				case MotionEvent.ACTION_UP:
					speakButton.setText(R.string.press_to_speak);
					recorder.stopRecord();
					File file = recorder.getFile();
					// 太短的录音不发送
					if (recorder.getRecorderTime() < 1000 || file == null || !file.exists()) {
						// A short or missing recording is never sent, and any file it left is
						// deleted.
						if (file != null) {
							file.delete();
						}
						toast(R.string.record_too_short);
					} else {
						// The recorder time goes out unchanged as the voice length. For example,
						// 1500 sends length 1500, while 800 is discarded above.
						sendVoice(file, (int) recorder.getRecorderTime());
					}
					break;
				case MotionEvent.ACTION_CANCEL:
					speakButton.setText(R.string.press_to_speak);
					recorder.stopRecord();
					// A cancelled gesture deletes the recording without sending a message.
					if (recorder.getFile() != null) {
						recorder.getFile().delete();
					}
					break;
				}
				return true;
			}
		});
		chatEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 群聊中输入 @ 时选择要回复的成员
				if (chatType == EMConversationType.GroupChat && count == 1
						&& s.charAt(start) == '@') {
					// count == 1 limits this to a single typed character, so pasted text that
					// contains @ opens nothing. The chosen name comes back under
					// REQUEST_SELECT_REPLY in onActivityResult.
					controller.goSelectReplyActivity(EMChatActivity.this, toChatUsername);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// 滑到顶部时加载更早的消息
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0
						&& !isLoading && haveMoreData && adapter.getCount() > 0) {
					isLoading = true;
					// Loads a page starting from the first message shown. For example, 12 loaded
					// passes 11 to refreshSeekTo; 0 loaded sets haveMoreData to false and shows
					// no_more_data once.
					int size = loadMore(adapter.getItem(0).getMsgId(), PAGE_SIZE);
					if (size > 0) {
						adapter.refreshSeekTo(size - 1);
					} else {
						haveMoreData = false;
						toast(R.string.no_more_data);
					}
					isLoading = false;
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	/**
	 * Chooses the group or single-chat load by conversation type and returns only how many
	 * messages came back.
	 */
	private int loadMore(String msgId, int size) {
		List<EMMessage> more;
		if (chatType == EMConversationType.GroupChat) {
			more = conversation.loadMoreGroupMsgFromDB(msgId, size);
		} else {
			more = conversation.loadMoreMsgFromDB(msgId, size);
		}
		return more.size();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.detail_button:
			EMChatDetailActivity.jump(this, toChatUsername, chatType);
			break;
		case R.id.send_button:
			String content = chatEdit.getText().toString();
			// Whitespace-only text is not sent and stays in the box. Other text is sent untrimmed,
			// and the box is then cleared.
			if (!TextUtils.isEmpty(content.trim())) {
				sendText(content);
				chatEdit.setText("");
			}
			break;
		case R.id.voice_button:
			hideKeyboard();
			fragment_face.getView().setVisibility(View.GONE);
			moreLayout.setVisibility(View.GONE);
			// Switches between hold-to-speak and typing, so exactly one of speakButton and the
			// edit box with its send button is visible.
			if (speakButton.getVisibility() == View.VISIBLE) {
				speakButton.setVisibility(View.GONE);
				chatEdit.setVisibility(View.VISIBLE);
				sendButton.setVisibility(View.VISIBLE);
			} else {
				speakButton.setVisibility(View.VISIBLE);
				chatEdit.setVisibility(View.GONE);
				sendButton.setVisibility(View.GONE);
			}
			break;
		case R.id.face_button:
			// Each panel button closes the keyboard and the other panel, so at most one of the
			// face panel and the more panel is open.
			hideKeyboard();
			moreLayout.setVisibility(View.GONE);
			toggle(fragment_face.getView());
			break;
		case R.id.more_button:
			hideKeyboard();
			fragment_face.getView().setVisibility(View.GONE);
			toggle(moreLayout);
			break;
		case R.id.image_button:
			controller.goImageMulSelectActivity(this, new ArrayList<String>());
			break;
		case R.id.video_button:
			SelectVideoActivity.start(this);
			break;
		case R.id.file_button:
			controller.goFileSelect(this);
			break;
		default:
			break;
		}
	}

	private void toggle(View view) {
		view.setVisibility(view.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(chatEdit.getWindowToken(), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers and empty results return here, so the cases below can read data
		// without a null check.
		if (resultCode != RESULT_OK || data == null) {
			return;
		}
		switch (requestCode) {
		case Controller.REQUEST_IMAGE_MULSELECT:
			ArrayList<String> files = data.getStringArrayListExtra("files");
			if (files != null) {
				// Each selected path is sent as its own image message, in list order.
				for (String path : files) {
					sendImage(new File(path));
				}
			}
			break;
		case Controller.REQUEST_FILE:
			Uri uri = data.getData();
			// A null Uri, no resolvable path, or a path to a missing file shows
			// get_file_path_failure instead of sending.
			String path = uri == null ? null : FileUtils.getPath(this, uri);
			if (path == null || !new File(path).exists()) {
				toast(R.string.get_file_path_failure);
			} else {
				sendFile(new File(path));
			}
			break;
		case Controller.REQUEST_VIDEO:
			String videoPath = data.getStringExtra("path");
			// A missing dur extra sends duration 0. A missing path or file sends nothing and shows
			// nothing.
			int duration = data.getIntExtra("dur", 0);
			if (videoPath != null && new File(videoPath).exists()) {
				sendVideo(new File(videoPath), duration);
			}
			break;
		case Controller.REQUEST_SELECT_REPLY:
			String name = data.getStringExtra("name");
			if (!TextUtils.isEmpty(name)) {
				// The picked name is inserted at the cursor, followed by a space.
				chatEdit.getText().insert(chatEdit.getSelectionStart(), name + " ");
			}
			break;
		default:
			break;
		}
	}

	private EMMessage createMessage(EMMessage.Type type) {
		EMMessage message = EMMessage.createSendMessage(type);
		// Group messages are marked GroupChat; for other messages the chat type is left unset
		// here. The recipient is always the open id.
		if (chatType == EMConversationType.GroupChat) {
			message.setChatType(EMMessage.ChatType.GroupChat);
		}
		message.setReceipt(toChatUsername);
		return message;
	}

	private void sendText(String content) {
		EMMessage message = createMessage(EMMessage.Type.TXT);
		message.addBody(new TextMessageBody(content));
		send(message);
	}

	private void sendVoice(File file, int length) {
		EMMessage message = createMessage(EMMessage.Type.VOICE);
		message.addBody(new VoiceMessageBody(file, length));
		send(message);
	}

	private void sendImage(File file) {
		EMMessage message = createMessage(EMMessage.Type.IMAGE);
		message.addBody(new ImageMessageBody(file));
		send(message);
	}

	private void sendFile(File file) {
		EMMessage message = createMessage(EMMessage.Type.FILE);
		NormalFileMessageBody body = new NormalFileMessageBody();
		body.setLocalUrl(file.getAbsolutePath());
		body.setFileName(file.getName());
		message.addBody(body);
		send(message);
	}

	private void sendVideo(File file, int duration) {
		// If the thumbnail cannot be made or saved, thumbPath stays null and the video is still
		// sent.
		String thumbPath = null;
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(),
				MediaStore.Images.Thumbnails.MINI_KIND);
		if (bitmap != null) {
			try {
				File dir = new File(Globals.IMAGE_SAVEPATH);
				dir.mkdirs();
				// The current time goes into the name so each video gets its own thumbnail file.
				File thumb = new File(dir, "thvideo" + System.currentTimeMillis() + ".jpg");
				FileOutputStream out = new FileOutputStream(thumb);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.close();
				thumbPath = thumb.getAbsolutePath();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		EMMessage message = createMessage(EMMessage.Type.VIDEO);
		message.addBody(new VideoMessageBody(file, thumbPath, duration, file.length()));
		send(message);
	}

	private void send(final EMMessage message) {
		// The message is added and shown before sending, so it appears at once. Both callbacks
		// only refresh the list, to redraw it after success or failure.
		conversation.addMessage(message);
		adapter.refreshSelectLast();
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				adapter.refresh();
			}

			@Override
			public void onError(int code, String error) {
				adapter.refresh();
			}

			@Override
			public void onProgress(int progress, String status) {
			}
		});
	}

	public ListView getListView() {
		return listView;
	}

	@Override
	public void onLongClickMessage(int pos) {
		final EMMessage message = adapter.getItem(pos);
		// Only text messages offer copying; long presses on other kinds do nothing.
		if (message.getType() != EMMessage.Type.TXT) {
			return;
		}
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.copy));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clipboard.setPrimaryClip(android.content.ClipData.newPlainText(null,
							((TextMessageBody) message.getBody()).getMessage()));
					toast(R.string.copy_tip);
				}
			}
		});
		builder.show();
	}

	@Override
	public void onLongClickHeadimg(int pos) {
		EMMessage message = adapter.getItem(pos);
		// 群聊中长按头像 @ 该成员
		if (chatType == EMConversationType.GroupChat && message.direct == EMMessage.Direct.RECEIVE) {
			// Looks up the sender's profile as a single-chat contact, falls back to the sender id
			// when the name is empty, and appends "@name " at the end of the text, not at the
			// cursor.
			String name = ProfileManager.getInstance(this).loadProfile(message.getFrom(),
					EMConversationType.Chat.ordinal()).getName();
			chatEdit.append("@" + (TextUtils.isEmpty(name) ? message.getFrom() : name) + " ");
		}
	}

	@Override
	public void onClickError(int pos) {
		final EMMessage message = adapter.getItem(pos);
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.resend));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				if (which == 0) {
					// The failed message object itself is resent, not a copy, after its status is
					// set back to CREATE.
					message.status = EMMessage.Status.CREATE;
					send(message);
				}
			}
		});
		builder.show();
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		if (event.getEvent() == EMNotifierEvent.Event.EventNewMessage) {
			EMMessage message = (EMMessage) event.getData();
			// A single-chat message belongs to its sender's conversation, and a group message to
			// its recipient's, the group id. For example, a group message to g1 refreshes only the
			// screen open on g1.
			String id = message.getChatType() == EMMessage.ChatType.Chat ? message.getFrom() : message.getTo();
			if (toChatUsername.equals(id)) {
				adapter.refreshSelectLast();
			} else {
				// 其他会话的消息交给通知栏
				HXSDKHelper.getInstance().getNotifier().onNewMsg(message);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes to show messages that arrived while paused, since the listener below is
		// registered only between onResume and onPause.
		adapter.refresh();
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
	}

	@Override
	protected void onPause() {
		EMChatManager.getInstance().unregisterEventListener(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EMGroupManager.getInstance().removeGroupChangeListener(groupChangeListener);
		super.onDestroy();
	}

	/**
	 * 被移出群或群被解散时关闭当前群聊
	 */
	private final EMGroupChangeListener groupChangeListener = new EMGroupChangeListener() {

		private void leave(final String groupId) {
			// Runs the check and the close on the UI thread; events about other groups do nothing.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (toChatUsername.equals(groupId)) {
						Toast.makeText(getApplicationContext(), R.string.the_current_group, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});
		}

		@Override
		public void onUserRemoved(String groupId, String groupName) {
			leave(groupId);
		}

		@Override
		public void onGroupDestroy(String groupId, String groupName) {
			leave(groupId);
		}

		@Override
		public void onInvitationReceived(String groupId, String groupName, String inviter, String reason) {
		}

		@Override
		public void onInvitationAccpted(String groupId, String inviter, String reason) {
		}

		@Override
		public void onInvitationDeclined(String groupId, String invitee, String reason) {
		}

		@Override
		public void onApplicationReceived(String groupId, String groupName, String applyer, String reason) {
		}

		@Override
		public void onApplicationAccept(String groupId, String groupName, String accepter) {
		}

		@Override
		public void onApplicationDeclined(String groupId, String groupName, String decliner, String reason) {
		}
	};

	/**
	 * The type is passed by enum name, which onCreate turns back with valueOf.
	 */
	public static void jump(Activity activity, String id, EMConversationType type) {
		Intent it = new Intent(activity, EMChatActivity.class);
		it.putExtra("id", id);
		it.putExtra("type", type.name());
		activity.startActivity(it);
	}
}
