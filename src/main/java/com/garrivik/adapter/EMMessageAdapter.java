/*
 * Binds the messages of one chat conversation to list rows, choosing a left or right layout by
 * message direction and filling text (with emoticon image spans), voice, image, file and video
 * bodies into a shared ViewHolder. Rows are read from a snapshot array that the inner Handler
 * rebuilds from the conversation. The refresh methods only queue Handler messages, so the rebuild
 * and any later list selection run in queue order. One click listener and one long-click listener
 * serve every row by reading the position stored in each view's tag. Voice playback is tracked
 * through playVoiceMsgId and downloadThread, which the click handler, the download callback and
 * onCompletion all read and reset.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMConversation.EMConversationType;
import com.easemob.chat.EMMessage;
import com.easemob.chat.FileMessageBody;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.NormalFileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.chat.service.ProfileManager;
import com.easemob.chat.task.LoadImageTask;
import com.easemob.chat.task.LoadVideoImageTask;
import com.easemob.chat.utils.ImageUtils;
import com.easemob.util.DateUtils;
import com.easemob.util.EMLog;
import com.easemob.util.TextFormater;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.ImagePreview;
import com.garrivik.service.Controller;
import com.garrivik.thread.DownloadThread;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.utils.ImageCache;
import com.garrivik.utils.LogUtils;
import com.garrivik.utils.Player;
import com.garrivik.utils.TimeUtils;
import com.garrivik.yantuyun.Globals;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.EMChatActivity;
import com.garrivik.yantuyun.activity.PilePositionAuditActivity;
import com.garrivik.yantuyun.activity.ShowVideoActivity;
import com.garrivik.yantuyun.activity.WebviewActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements MediaPlayer.OnCompletionListener so that when the Player finishes a voice clip the
 * adapter can clear the playing id and rebind the rows, stopping the playing animation.
 */
public class EMMessageAdapter extends BaseAdapter implements
		MediaPlayer.OnCompletionListener {
	

	/**
	 * Callbacks the hosting activity may implement. Each event checks instanceof at the moment it
	 * fires, so an activity that does not implement this interface simply receives no callback.
	 */
	public interface OnEMChatMessageItemListener {
		void onLongClickMessage(int pos);

		void onLongClickHeadimg(int pos);

		void onClickError(int pos);
	}

	/**
	 * Passed as the remote directory to showImageView for a sent image whose local file is
	 * missing.
	 */
	public static final String IMAGE_DIR = "chat/image/";
	public static final String VOICE_DIR = "chat/audio/";
	public static final String VIDEO_DIR = "chat/video";
	private static final String TAG = "EMMessageAdapter";
	/**
	 * Handler message codes. REFRESH_LIST rebuilds the snapshot, SELECT_LAST scrolls to the final
	 * row, and SEEK_TO scrolls to the row index in arg1.
	 */
	private static final int HANDLER_MESSAGE_REFRESH_LIST = 0;
	private static final int HANDLER_MESSAGE_SELECT_LAST = 1;
	private static final int HANDLER_MESSAGE_SEEK_TO = 2;
	/**
	 * The two row layouts. getViewTypeCount must return the number of distinct types, and types 0
	 * and 1 give a count of 2.
	 */
	private static final int VIEW_TYPE_RECV_DEFAULT = 0;
	private static final int VIEW_TYPE_SENT_DEFAULT = 1;
	private static final int VIEW_TYPE_MAX_COUNT = 2;
	private Activity activity;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Matches the shortest bracketed run of non-whitespace characters, for example "[smile]"
	 * inside "hi [smile] there". convertSpannable uses each match as a lookup key in the face map.
	 */
	public static final Pattern EMOTION_URL = Pattern.compile("\\[(\\S+?)\\]");
	private LayoutInflater mInflater;
	private DisplayImageOptions options;
	private DisplayImageOptions headimgOptions;
	private Controller controller;
	private Player player;

	private String headimg;
	private ProfileManager profileManager;
	private DownloadThread downloadThread = null;
	/**
	 * Msg id of the voice message that is playing or being downloaded for playback, or null when
	 * none is. getView animates only the row with this id, and the download callback plays nothing
	 * once it is null.
	 */
	private String playVoiceMsgId = null;
	/**
	 * Snapshot of the conversation's messages. It stays null until the first REFRESH_LIST runs, so
	 * getCount is 0 and getItem returns null before then.
	 */
	EMMessage[] messages = null;
	private EMConversation conversation;

	public EMMessageAdapter(Activity activity, String userId,
			EMConversationType chatType) {
		this.activity = activity;
		this.mInflater = LayoutInflater.from(activity);
		controller = Controller.getController(activity);
		player = new Player(activity);
		player.setOnCompletionListener(this);
		initImageLoader();
		this.profileManager = ProfileManager.getInstance(activity);
		this.headimg = Config.getHeadimg(activity);
		// The conversation is resolved once from the user id and chat type, and every later
		// refreshList reads from it.
		this.conversation = EMChatManager.getInstance().getConversationByType(
				userId, chatType);
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_MAX_COUNT;
	}

	/**
	 * Receive messages map to type 0 and every other direction to type 1. A position with no
	 * message yields -1.
	 */
	@Override
	public int getItemViewType(int position) {
		EMMessage message = getItem(position);
		if (message == null) {
			return -1;
		}
		if (message.direct == EMMessage.Direct.RECEIVE) {
			return VIEW_TYPE_RECV_DEFAULT;
		} else {
			return VIEW_TYPE_SENT_DEFAULT;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final EMMessage message = getItem(position);
		ViewHolder holder = null;

		// The layout is inflated only for a new row. Reusing convertView is consistent with the
		// direction because getItemViewType separates received from sent rows, so a recycled view
		// always comes from the same layout.
		if (convertView == null) {
			holder = new ViewHolder();

			if (message.direct == EMMessage.Direct.RECEIVE) {
				convertView = mInflater.inflate(R.layout.em_chat_item_left,
						null);
			} else {
				convertView = mInflater.inflate(R.layout.em_chat_item_right,
						null);
			}
			holder.head = (ImageView) convertView.findViewById(R.id.headimg);
			holder.time = (TextView) convertView.findViewById(R.id.datetime);
			holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.time_layout);
			holder.msg = (TextView) convertView.findViewById(R.id.msg);
			holder.from = (TextView) convertView.findViewById(R.id.name);

			holder.state = (TextView) convertView.findViewById(R.id.state);
			holder.error = (ImageButton) convertView.findViewById(R.id.error);
			holder.voice = (ImageView) convertView.findViewById(R.id.voice);
			holder.image = (ImageView) convertView.findViewById(R.id.image);
			holder.relativeLayout1 = (RelativeLayout) convertView
					.findViewById(R.id.relativeLayout1);
			holder.fileIcon = (ImageView) convertView
					.findViewById(R.id.fileIcon);
			holder.fileName = (TextView) convertView.findViewById(R.id.fileName);
			holder.fileSize = (TextView) convertView.findViewById(R.id.fileSize);
			holder.fileState = (TextView) convertView
					.findViewById(R.id.fileState);
			holder.sysLayout = (RelativeLayout) convertView
					.findViewById(R.id.sys_layout);
			holder.systemmsg = (TextView) convertView
					.findViewById(R.id.systemmsg);
			holder.msgLayout = (LinearLayout) convertView
					.findViewById(R.id.msg_layout);
			holder.extra = (TextView) convertView.findViewById(R.id.extra);
			holder.videoLayout = (FrameLayout) convertView.findViewById(R.id.videoLayout);
			holder.videoShow = (ImageView) convertView.findViewById(R.id.videoShow);
			holder.videoState = (ImageView) convertView.findViewById(R.id.videoState);
			holder.videoSize = (TextView) convertView.findViewById(R.id.videoSize);
			holder.videoLength = (TextView) convertView.findViewById(R.id.videoLength);
			holder.progress = (ProgressBar) convertView
					.findViewById(R.id.progress);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		message.getChatType();
		long msgTime = message.getMsgTime();
		holder.time.setText(TimeUtils.getChatTime(msgTime));
		// The time header shows on the first row and whenever this message is more than ten
		// minutes (600000 ms) away from the previous one in either direction. For example, a
		// previous message at 12:00:00 and this one at 12:10:01 differ by 601000 ms, so the header
		// shows; 12:09:00 would hide it.
		if(position==0){
			holder.timeLayout.setVisibility(View.VISIBLE);
		}else{
			if(msgTime-getItem(position-1).getMsgTime()>10*60*1000 || msgTime-getItem(position-1).getMsgTime()<-10*60*1000){
				holder.timeLayout.setVisibility(View.VISIBLE);
			}else{
				holder.timeLayout.setVisibility(View.GONE);
			}
		}
		

		// A TXT message whose "type" attribute is "system" is drawn only as a centered system
		// line. A missing attribute defaults to "txt", so ordinary text never takes this branch.
		if (message.getType() == EMMessage.Type.TXT
				&& "system".equals(message.getStringAttribute("type", "txt"))) {
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			holder.msgLayout.setVisibility(View.GONE);
			holder.sysLayout.setVisibility(View.VISIBLE);
			holder.systemmsg.setText(txtBody.getMessage());
		} else {
			holder.msgLayout.setVisibility(View.VISIBLE);
			holder.sysLayout.setVisibility(View.GONE);

			// Recycled rows keep the previous message's state, so the avatar, error button, name
			// and progress bar are reset here before this message sets them.
			holder.head.setImageResource(R.drawable.ic_personal);
			holder.error.setVisibility(View.GONE);
			holder.from.setText("");
			holder.progress.setVisibility(View.GONE);

			if (message.direct == EMMessage.Direct.RECEIVE) {
				// For received messages, ProfileManager fills the sender's name and avatar from
				// the sender id, using the rounded avatar options.
				profileManager.displayProfile(holder.from, holder.head,
						headimgOptions, message.getFrom(),
						EMConversationType.Chat.ordinal());

				holder.from.setVisibility(View.VISIBLE);
			} else {
				holder.from.setVisibility(View.VISIBLE);

				// Sent messages use the current user's avatar from Config, with a placeholder when
				// none is stored.
				if (TextUtils.isEmpty(headimg)) {
					holder.head.setImageResource(R.drawable.ic_personal);
				} else {
					imageLoader.displayImage("http://files.example/" + headimg,
							holder.head, headimgOptions);
				}
				// Only sent messages show send state: FAIL shows the warning button, whose click
				// reaches onClickError, and INPROGRESS shows the spinner.
				if (message.status == EMMessage.Status.FAIL) {
					holder.error.setImageResource(R.drawable.ic_warn);
					holder.error.setVisibility(View.VISIBLE);
				} else if (message.status == EMMessage.Status.INPROGRESS) {
					holder.progress.setVisibility(View.VISIBLE);
				}
			}

			// Each body-specific view is hidden first, and the branch below re-enables only what
			// its message type uses, so a recycled row shows no leftovers.
			holder.msg.setVisibility(View.VISIBLE);
			holder.state.setVisibility(View.GONE);
			holder.voice.setVisibility(View.GONE);
			holder.image.setVisibility(View.GONE);
			holder.fileIcon.setVisibility(View.GONE);
			holder.fileName.setVisibility(View.GONE);
			holder.fileSize.setVisibility(View.GONE);
			holder.fileState.setVisibility(View.GONE);
			holder.extra.setVisibility(View.GONE);
			holder.videoLayout.setVisibility(View.GONE);
			if (message.getType() == EMMessage.Type.VOICE) {
				holder.state.setVisibility(View.VISIBLE);
				holder.voice.setVisibility(View.VISIBLE);

				VoiceMessageBody voiceBody = (VoiceMessageBody) message
						.getBody();
				if (message.direct == EMMessage.Direct.RECEIVE) {

					// An unheard received voice message reuses the error button to show the unread
					// drawable. The button keeps the error click listener, so tapping it also
					// reaches onClickError.
					if (!message.isListened()) {
						holder.error.setImageResource(R.drawable.unread);
						holder.error.setVisibility(View.VISIBLE);
					}
					holder.voice
							.setImageResource(R.drawable.voice_left_play_selector);
				} else {
					holder.voice
							.setImageResource(R.drawable.voice_right_play_selector);
				}
				// The length is in milliseconds. Over 60 s it prints minutes and seconds, so 75000
				// gives "1′15″"; 45000 gives "45″"; exactly 60000 still gives "60″", because the
				// test is strictly greater than 60.
				int timeLength = voiceBody.getLength();

				if (timeLength / 1000 > 60) {
					holder.state.setText(timeLength / 1000 / 60 + "′"
							+ timeLength / 1000 % 60 + "″");
				} else {
					holder.state.setText(timeLength / 1000 + "″");
				}

				// 播放
				AnimationDrawable animDrawable = (AnimationDrawable) holder.voice
						.getDrawable();
				// Only the row whose id equals playVoiceMsgId animates. Every other row is stopped
				// and reset to frame 0, because a recycled view could otherwise keep animating for
				// another message.
				if (message.getMsgId().equals(playVoiceMsgId)) {
					animDrawable.start();
				} else {
					animDrawable.stop();
					animDrawable.selectDrawable(0);
				}

				String text_space;

				// The bubble is widened with space characters according to duration: under 20 s
				// gets four spaces, under 40 s gets five, and longer clips get six.
				text_space = activity.getString(R.string.space);
				if (timeLength < 20000) {
					holder.msg.setText(text_space + text_space + text_space
							+ text_space);
				} else if (timeLength < 40000) {
					holder.msg.setText(text_space + text_space + text_space
							+ text_space + text_space);
				} else {
					holder.msg.setText(text_space + text_space + text_space
							+ text_space + text_space + text_space);
				}

			} else if (message.getType() == EMMessage.Type.IMAGE) {
				holder.msg.setVisibility(View.GONE);
				holder.image.setVisibility(View.VISIBLE);
				ImageMessageBody imgBody = (ImageMessageBody) message.getBody();
				// For a received image still downloading, a placeholder and the progress hook are
				// shown. Once the download is done, a present local file leads to a
				// cached-thumbnail load, with the remote URL standing in when the thumbnail URL is
				// empty. With no local file, the remote URL goes straight to the ImageLoader.
				if (message.direct == EMMessage.Direct.RECEIVE) {
					if (message.status == EMMessage.Status.INPROGRESS) {
						holder.image.setImageResource(R.drawable.ic_default_small);
						showDownloadImageProgress(message, holder);
					} else {
						if (imgBody.getLocalUrl() != null
								&& new File(imgBody.getLocalUrl()).exists()) {
							String remotePath = imgBody.getRemoteUrl();
							String filePath = ImageUtils
									.getImagePath(remotePath);
							String thumbRemoteUrl = imgBody.getThumbnailUrl();
							if (TextUtils.isEmpty(thumbRemoteUrl)
									&& !TextUtils.isEmpty(remotePath)) {
								thumbRemoteUrl = remotePath;
							}
							String thumbnailPath = ImageUtils
									.getThumbnailImagePath(thumbRemoteUrl);
							showImageView(thumbnailPath, holder.image, filePath,
									imgBody.getRemoteUrl(), message);
						} else {
							imageLoader.displayImage(imgBody.getRemoteUrl(),
									holder.image, options);
						}
					}
				} else {
					// For a sent image, both branches derive the thumbnail path from the local
					// path. The only difference is that IMAGE_DIR is passed as the remote
					// directory when the local file does not exist.
					String filePath = imgBody.getLocalUrl();
					if(filePath != null && new File(filePath).exists()) {
						showImageView(ImageUtils.getThumbnailImagePath(filePath),holder.image,filePath,null,message);
					}else {
						showImageView(ImageUtils.getThumbnailImagePath(filePath),holder.image,filePath,IMAGE_DIR,message);
					}
				}
				
			} else if (message.getType() == EMMessage.Type.FILE) {
				// A file row shows its name, formatted size and an icon chosen from the file name.
				// The state text is always set to an empty string here.
				holder.msg.setVisibility(View.GONE);
				NormalFileMessageBody fileMessageBody = (NormalFileMessageBody) message
						.getBody();
				fileMessageBody.getLocalUrl();
				String stateStr = "";
				holder.msg.setVisibility(View.GONE);
				holder.fileIcon.setVisibility(View.VISIBLE);
				holder.fileName.setVisibility(View.VISIBLE);
				holder.fileSize.setVisibility(View.VISIBLE);
				holder.fileState.setVisibility(View.VISIBLE);
				holder.fileName.setText(fileMessageBody.getFileName());
				holder.fileSize.setText(FileUtils
						.getFileSizeString(fileMessageBody.getFileSize()));
				holder.fileIcon.setImageResource(CommonUtils
						.getFileIconId(fileMessageBody.getFileName()));
				holder.fileState.setText(stateStr);
			} else if (message.getType() == EMMessage.Type.TXT) {
				// The "recommend" and "checkPile" subtypes add the "view detail" hint under the
				// text. All text subtypes pass through convertSpannable so that emoticon codes
				// render as images.
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				String type = message.getStringAttribute("type", "txt");
				if("recommend".equals(type)){
					holder.msg.setText(convertSpannable(txtBody.getMessage()),TextView.BufferType.SPANNABLE);
					holder.extra.setVisibility(View.VISIBLE);
					holder.extra.setText(activity.getString(R.string.click_view_detail));
				}else if("checkPile".equals(type)){
					holder.msg.setText(convertSpannable(txtBody.getMessage()),TextView.BufferType.SPANNABLE);
					holder.extra.setVisibility(View.VISIBLE);
					holder.extra.setText(activity.getString(R.string.click_view_detail));
				}else{
					// 过滤表情
					holder.msg.setText(convertSpannable(txtBody.getMessage()),TextView.BufferType.SPANNABLE);
				}
			}else if(message.getType() == EMMessage.Type.VIDEO){
				holder.msg.setVisibility(View.GONE);
				holder.videoLayout.setVisibility(View.VISIBLE);
				holder.msg.setVisibility(View.GONE);
				
				VideoMessageBody videoBody = (VideoMessageBody) message.getBody();
				
				// The video thumbnail is requested only when a local thumbnail path is known, and
				// the remote thumbnail URL goes along with it.
				String localThumb = videoBody.getLocalThumb();
				
				if (localThumb != null) {
					showVideoThumbView(localThumb,holder.videoShow,videoBody.getThumbnailUrl(), message);
				}
				
				if(videoBody.getLength()>0){
					String time = DateUtils.toTimeBySecond(videoBody.getLength());
					holder.videoLength.setText(time);
				}
				
				holder.videoState.setImageResource(R.drawable.video_download_btn_nor);
				
				// A received video shows the file length declared in the body, while a sent video
				// shows the size of its local file when that file exists.
				if(message.direct==EMMessage.Direct.RECEIVE){
					if(videoBody.getVideoFileLength()>0){
						String size = TextFormater.getDataSize(videoBody.getVideoFileLength());
						holder.videoSize.setText(size);
					}
				}else{
					if(videoBody.getLocalUrl()!=null && new File(videoBody.getLocalUrl()).exists()){
						String size = TextFormater.getDataSize(new File(videoBody.getLocalUrl()).length());
						holder.videoSize.setText(size);
					}
				}
				
				// For received videos the default image is set first, and the thumbnail is
				// requested again only when the message is no longer in progress.
				if (message.direct == EMMessage.Direct.RECEIVE) {
					if (message.status == EMMessage.Status.INPROGRESS) {
						holder.videoShow.setImageResource(R.drawable.ic_default);

					} else {
						holder.videoShow.setImageResource(R.drawable.ic_default);
						if (localThumb != null) {
							showVideoThumbView(localThumb,holder.videoShow,videoBody.getThumbnailUrl(), message);
						}
					}

				}
			}

			// The shared listeners recover the row from the view tag, so each clickable view is
			// tagged with the current position on every bind, including when the view is recycled.
			holder.relativeLayout1.setTag(position);
			holder.relativeLayout1.setOnClickListener(onClickListener);
			holder.relativeLayout1.setOnLongClickListener(onLongClickListener);
			holder.error.setTag(position);
			holder.error.setOnClickListener(onClickListener);
			holder.head.setTag(position);
			holder.head.setOnClickListener(onClickListener);
			holder.systemmsg.setTag(position);
			holder.systemmsg.setOnClickListener(onClickListener);
			// A new long-click listener is created on each bind so that it captures this row's
			// final position.
			holder.head.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {
					if (EMMessageAdapter.this.activity instanceof OnEMChatMessageItemListener) {
						((OnEMChatMessageItemListener) EMMessageAdapter.this.activity)
								.onLongClickHeadimg(position);
					}
					return true;
				}
			});
		}

		return convertView;
	}

	/**
	 * One listener serves the avatar, bubble, error button and system line, dispatching on the
	 * clicked view's id and the position stored in its tag.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			int pos = (Integer) v.getTag();// 获取当前位置
			EMMessage message = getItem(pos);
			message.getChatType();
			switch (v.getId()) {
			// The avatar opens the detail page of the message sender, whichever side of the chat
			// the row is on.
			case R.id.headimg:
				Contact contact = new Contact();
				contact.setId(message.getFrom());

				controller.goUserDetailActivity(activity, contact);
				break;
			case R.id.extra:
				break;
			case R.id.relativeLayout1:
				// 点击语音文件进行播放
				if (message.getType() == EMMessage.Type.VOICE) {
					VoiceMessageBody voiceBody = (VoiceMessageBody) message
							.getBody();

					ImageView iv = ((ImageView) v.findViewById(R.id.voice));

					// A second tap on the playing voice stops it and clears the id. Otherwise any
					// current playback and pending voice download are stopped, and the tapped
					// message becomes current.
					if (playVoiceMsgId == null || !playVoiceMsgId.equals(message.getMsgId())) {
						player.stopPlay();
						stopDownloadVoice();
					} else if (playVoiceMsgId.equals(message.getMsgId())) {
						player.stopPlay();
						playVoiceMsgId = null;
						notifyDataSetChanged();
						break;
					}

					// Tapping an unheard received voice message marks it listened through the SDK
					// before playback starts.
					if (message.direct == EMMessage.Direct.RECEIVE) {
						if (!message.isListened()) {
							EMChatManager.getInstance().setMessageListened(
									message);
						}
					}

					// The id is set before playback or download so that getView, onCompletion and
					// the download callback all see this message as the current one.
					playVoiceMsgId = message.getMsgId();

					AnimationDrawable anim = (AnimationDrawable) iv
							.getDrawable();
					anim.start();

					// The clip plays directly when its local file exists. Otherwise it is
					// downloaded first, and playback starts from the download callback.
					String filePath = voiceBody.getLocalUrl();

					if(filePath != null && new File(filePath).exists()){
						player.startPlay(filePath);
					}else{
						startDownloadVoice(message.getMsgId(),
								voiceBody.getRemoteUrl(), voiceBody.getFileName());
					}
				} else if (message.getType() == EMMessage.Type.FILE) {
					controller.goFileDetailActivity(activity, message.getMsgId());
				} else if(message.getType() == EMMessage.Type.IMAGE){
					// 查看大图
					ArrayList<ImagePreview> imgs = new ArrayList<ImagePreview>();
					// Gathers every image message in list order for the preview screen, and imgPos
					// records where the tapped one falls. For rows [text, image, voice, image] and
					// a tap at position 3, imgs has two entries and imgPos is 1.
					int imgPos = 0;
					for(int i=0;i<getCount();i++){
						EMMessage temp = getItem(i);
						if(temp.getType() == EMMessage.Type.IMAGE){
							ImagePreview preview = new ImagePreview();
							
							ImageMessageBody imgBody = (ImageMessageBody) temp.getBody();
							String filePath = imgBody.getLocalUrl();
							// An image whose local file exists previews from that file. Any other
							// image previews its thumbnail URL and carries the remote URL as the
							// original.
							if(filePath != null && new File(filePath).exists()){
								preview.setExistLocal(true);
								preview.setUrl(imgBody.getLocalUrl());
							}else{
								preview.setUrl(imgBody.getThumbnailUrl());
								preview.setOriginalUrl(imgBody.getRemoteUrl());
							}
							
							
							imgs.add(preview);
							if(i==pos){
								imgPos = imgs.size()-1;
							}
						}
					}
					
					controller.goImageMulPreviewActivity2(activity, imgs, imgPos);
				} else if (message.getType() == EMMessage.Type.TXT) {
					String type = message.getStringAttribute("type", "txt");
					if("recommend".equals(type)){
						String extra = message.getStringAttribute("extra", null);
						contact = new Contact();
						contact.setId(extra);
						controller.goUserDetailActivity(activity,contact);
					}else if("checkPile".equals(type)){
						String id = message.getStringAttribute("id", null);
						PilePositionAuditActivity.jump(activity, id, false);
					}else{
						TextMessageBody txtBody = (TextMessageBody) message.getBody();
						if (!TextUtils.isEmpty(txtBody.getMessage())) {
							// The pattern is case-insensitive and each link ends at whitespace or
							// at the first character in the CJK ideograph range. Every match
							// launches its own WebviewActivity.
							Pattern p = Pattern.compile("(?i)http://[^一-龥\\s]+");
							Matcher m = p.matcher(txtBody.getMessage());
							while (m.find()) {
								WebviewActivity.jump(activity, "", m.group());
							}
						}
					}
				}else if (message.getType() == EMMessage.Type.VIDEO) {
					// The player receives the local path, secret and remote path as extras. A read
					// ack is sent only for unacked received messages outside group chats and chat
					// rooms, and isAcked is set before the SDK call so that repeat taps send no
					// second ack.
					VideoMessageBody videoBody = (VideoMessageBody) message.getBody();
					Intent intent = new Intent(activity, ShowVideoActivity.class);
					intent.putExtra("localpath", videoBody.getLocalUrl());
					intent.putExtra("secret", videoBody.getSecret());
					intent.putExtra("remotepath", videoBody.getRemoteUrl());
					if (message != null && message.direct == EMMessage.Direct.RECEIVE && !message.isAcked 
							&& message.getChatType() != EMMessage.ChatType.GroupChat
					        && message.getChatType() != EMMessage.ChatType.ChatRoom) {
                        message.isAcked = true;
                        try {
                       	  EMChatManager.getInstance().ackMessageRead(message.getFrom(), message.getMsgId());
                        } catch (Exception e) {
                             e.printStackTrace();
                        }
                    }
					activity.startActivity(intent);

				} 
				break;
			case R.id.systemmsg:
				break;
			// The error button forwards the row position to the activity, if the activity
			// implements the callback interface.
			case R.id.error:
				 if(activity instanceof OnEMChatMessageItemListener){
					 ((OnEMChatMessageItemListener)activity).onClickError(pos);
				 }
				break;
			}
		}
	};
	
	/**
	 * A long press on a bubble forwards its position to the activity, if the activity implements
	 * the callback interface.
	 */
	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			// 获取到当前位置
			int pos = (Integer) v.getTag();

			if(activity instanceof OnEMChatMessageItemListener){
				((OnEMChatMessageItemListener)activity).onLongClickMessage(pos);
			}
			// Returns true, so the long click is consumed.
			return true;
		}
	};

	/**
	 * Clearing the id and rebinding stops the animation on the row that was playing.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		LogUtils.d(TAG, "player complation");
		playVoiceMsgId = null;
		notifyDataSetChanged();
	}

	/**
	 * Only one voice download runs at a time: any earlier one is cancelled first. The file is
	 * saved under Globals.VOICE_SAVEPATH with the message's file name.
	 */
	private void startDownloadVoice(final String msgId, String fileUrl,
			String fileName) {
		// 停止之前的下载
		stopDownloadVoice();

		downloadThread = new DownloadThread(activity, fileUrl,
				Globals.VOICE_SAVEPATH, fileName, false,
				new DownloadThread.OnDownloadListener() {

					@Override
					public void onDownloadProgress(int totalSize, int dowloadSize) {

					}

					@Override
					public void onDownloadFinish(File file) {
						// If the user stopped playback while the file was downloading,
						// playVoiceMsgId is null and nothing is played. Otherwise the new local
						// path is stored on the message and persisted before playback.
						if (file != null && file.exists()
								&& playVoiceMsgId != null) {

							EMMessage message = EMChatManager.getInstance()
									.getMessage(msgId);
							VoiceMessageBody voiceBody = (VoiceMessageBody) message
									.getBody();
							voiceBody.setLocalUrl(file.getAbsolutePath());
							EMChatManager.getInstance().saveMessage(message);

							// When playback fails to start, a list refresh redraws the row.
							if (!player.startPlay(file.getAbsolutePath())) {
								refresh();
							}
						}
					}

				});
		downloadThread.start();
	}

	/**
	 * Cancels and forgets the current voice download thread. A later call with no download running
	 * does nothing.
	 */
	private void stopDownloadVoice() {
		if (downloadThread != null) {
			downloadThread.cancel();
			downloadThread = null;
		}
	}

	/**
	 * Returns "" for null input. Each emotion match shorter than 8 characters, brackets included,
	 * that exists in the face map is covered by an ImageSpan of its drawable. For example,
	 * "[smile]" is 7 characters and can be replaced, while "[laughing]" is 10 characters and stays
	 * as text.
	 */
	private CharSequence convertSpannable(String message) {
		if (message == null)
			return "";
		SpannableString spannableString;

		String hackTxt;
		// 以"["开头并以"]"结尾的消息末尾补一个空格
		if (message.startsWith("[") && message.endsWith("]")) {
			hackTxt = message + " ";
		} else {
			hackTxt = message;
		}

		spannableString = SpannableString.valueOf(hackTxt);
		Matcher localMatcher = EMOTION_URL.matcher(spannableString);

		while (localMatcher.find()) {
			String str2 = localMatcher.group(0);

			int k = localMatcher.start();
			int m = localMatcher.end();

			if (m - k < 8) {
				if (controller.getClientContext().getFaceMap()
						.containsKey(str2)) {
					int face = (Integer) controller.getClientContext().getFaceMap()
							.get(str2);
					Bitmap bitmap = BitmapFactory.decodeResource(
							activity.getResources(), face);
					if (bitmap != null) {
						ImageSpan localImageSpan = new ImageSpan(activity,
								bitmap, ImageSpan.ALIGN_BASELINE);
						spannableString.setSpan(localImageSpan, k, m,
								Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return spannableString;
	}

	/**
	 * Builds two option sets. Message images use the small default image as stub, empty and
	 * failure placeholder; avatars use the personal icon with a 40 dp rounded displayer. Both sets
	 * cache in memory and on disc.
	 */
	private void initImageLoader() {
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default_small)
				.showImageForEmptyUri(R.drawable.ic_default_small)
				.showImageOnFail(R.drawable.ic_default_small).cacheInMemory()
				.cacheOnDisc().build();
		
		headimgOptions = new DisplayImageOptions.Builder()
		.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 40)))
		.showStubImage(R.drawable.ic_personal).showImageForEmptyUri(R.drawable.ic_personal)
		.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
		.cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.length;
	}
	
	/**
	 * Created with the no-argument Handler constructor, so it posts to the looper of the thread
	 * that constructs the adapter. Every snapshot rebuild and list selection therefore runs on
	 * that thread, in the order the messages were queued.
	 */
	Handler handler = new Handler() {
		// Replaces the snapshot with the conversation's current messages and then notifies the
		// list, so the next getView calls read the new array.
		private void refreshList() {
			messages = conversation.getAllMessages().toArray(
					new EMMessage[conversation.getAllMessages().size()]);
			for (int i = 0; i < messages.length; i++) {
				conversation.getMessage(i);
			}
			notifyDataSetChanged();
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {
			case HANDLER_MESSAGE_REFRESH_LIST:
				refreshList();
				break;
			// Selection happens only when the host is an EMChatActivity and the snapshot is not
			// empty.
			case HANDLER_MESSAGE_SELECT_LAST:
				if (activity instanceof EMChatActivity) {
					ListView listView = ((EMChatActivity) activity)
							.getListView();
					if (messages.length > 0) {
						listView.setSelection(messages.length - 1);
					}
				}
				break;
			case HANDLER_MESSAGE_SEEK_TO:
				int position = message.arg1;
				if (activity instanceof EMChatActivity) {
					ListView listView = ((EMChatActivity) activity)
							.getListView();
					listView.setSelection(position);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Coalesces repeated calls: if a rebuild is already queued, a second one is not added.
	 */
	public void refresh() {
		if (handler.hasMessages(HANDLER_MESSAGE_REFRESH_LIST)) {
			return;
		}
		Message msg = handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST);
		handler.sendMessage(msg);
	}

	/**
	 * Queues a rebuild and then a scroll to the last row. Because the queue keeps order, the
	 * scroll sees the rebuilt array. This path does not coalesce rebuilds the way refresh does.
	 */
	public void refreshSelectLast() {
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_SELECT_LAST));
	}

	/**
	 * Queues a rebuild followed by a scroll to the given position, which is passed in arg1.
	 */
	public void refreshSeekTo(int position) {
		handler.sendMessage(handler.obtainMessage(HANDLER_MESSAGE_REFRESH_LIST));
		Message msg = handler.obtainMessage(HANDLER_MESSAGE_SEEK_TO);
		msg.arg1 = position;
		handler.sendMessage(msg);
	}

	@Override
	public EMMessage getItem(int position) {
		return messages == null || position >= messages.length ? null : messages[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 展示视频缩略图
	 * 
	 * @param localThumb
	 *            本地缩略图路径
	 * @param iv
	 * @param thumbnailUrl
	 *            远程缩略图路径
	 * @param message
	 */
	private void showVideoThumbView(String localThumb, ImageView iv, String thumbnailUrl, EMMessage message) {
		// first check if the thumbnail image already loaded into cache
		Bitmap bitmap = ImageCache.getInstance().get(localThumb);
		// The thumbnail cache is keyed by the local thumbnail path. On a miss, LoadVideoImageTask
		// receives both paths, the view, the activity, the message and this adapter.
		if (bitmap != null) {
			// thumbnail image is already loaded, reuse the drawable
			iv.setImageBitmap(bitmap);
		} else {
			new LoadVideoImageTask().execute(localThumb, thumbnailUrl, iv, activity, message, this);
		}
	}
	
	/**
	 * Holds the views found in a row once, when it is inflated; the holder is stored as the row's
	 * tag and reused on every later bind.
	 */
	static class ViewHolder {
		ImageView head;
		TextView time;
		TextView msg;
		TextView from;
		TextView systemmsg;
		TextView extra;

		TextView state;
		ImageButton error;
		ImageView voice;
		ImageView image;
		RelativeLayout relativeLayout1;
		ImageView fileIcon;
		TextView fileName;
		TextView fileSize;
		TextView fileState;
		ProgressBar progress;
		LinearLayout msgLayout;

		RelativeLayout timeLayout;
		RelativeLayout sysLayout;
		
		FrameLayout videoLayout;
		ImageView videoShow;
		ImageView videoState;
		TextView videoSize;
		TextView videoLength;
	}
	
	/**
	 * Hides the state view and hands the message to the SDK's asynchronous sendMessage. The
	 * callback passed with it has empty bodies, so no row changes follow from the result.
	 */
	public void sendMsgInBackground(final EMMessage message, final ViewHolder holder) {
		holder.state.setVisibility(View.GONE);

		final long start = System.currentTimeMillis();
		// 调用sdk发送异步发送方法
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {

			@Override
			public void onSuccess() {

			}

			@Override
			public void onError(int code, String error) {
				
			}

			@Override
			public void onProgress(int progress, String status) {
				
			}

		});
	}
	
	/**
	 * The thumbnail cache is keyed by the thumbnail path, and a miss hands both paths, the remote
	 * directory and the message's chat type to LoadImageTask. The method returns true on both
	 * paths.
	 */
	private boolean showImageView(final String thumbernailPath, final ImageView iv, final String localFullSizePath,
			String remoteDir, final EMMessage message) {
		final String remote = remoteDir;
		EMLog.d("###", "local = " + localFullSizePath + " remote: " + remote);
		// first check if the thumbnail image already loaded into cache
		Bitmap bitmap = ImageCache.getInstance().get(thumbernailPath);
		if (bitmap != null) {
			// thumbnail image is already loaded, reuse the drawable
			iv.setImageBitmap(bitmap);
			return true;
		} else {
			new LoadImageTask().execute(thumbernailPath, localFullSizePath, remote,
					message.getChatType(), iv, activity, message);
			return true;
		}

	}
	
	/**
	 * Shows the row spinner and installs a download callback on the message body. On success the
	 * spinner of an image row is hidden and the list rebinds; both steps are posted with
	 * runOnUiThread so the view changes run on the UI thread whichever thread calls back.
	 */
	private void showDownloadImageProgress(final EMMessage message, final ViewHolder holder) {
		FileMessageBody msgbody = (FileMessageBody) message.getBody();
		holder.progress.setVisibility(View.VISIBLE);

		msgbody.setDownloadCallback(new EMCallBack() {
			@Override
			public void onSuccess() {
				
				activity.runOnUiThread(new Runnable() {
					public void run() {
						if (message.getType() == EMMessage.Type.IMAGE) {
							holder.progress.setVisibility(View.GONE);
						}
						
						notifyDataSetChanged();
					}
				});
			}

			@Override
			public void onError(int error, String msg) {
			}

			@Override
			public void onProgress(final int progress,final String status) {
				if (message.getType() == EMMessage.Type.IMAGE) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {

						}
					});
				}
				
			}
		});

	}
}
