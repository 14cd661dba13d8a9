/*
 * Shows one conversation's messages in a list, picking one of eleven row layouts by system flag,
 * direction and message type, and filling each row's time header, sender, send status and body.
 * Drawing never reads the conversation itself. A Handler copies its messages into the messages
 * array before each redraw, and the same Handler loads older history 20 messages at a time, with
 * the loadingHistory flag keeping loads from piling up. getView binds through bindItem, which
 * hands each row to a binder for its type, and asks for more history when the last row is drawn.
 * Clicks, long presses and resend taps are reported by adapter position to the hosting activity
 * when it implements OnMessageActionListener, and voice rows animate while their id matches
 * playingMessageId.
 */
package app.adapter;

import app.core.chat.ChatConfig;
import app.core.chat.transfer.FileTransferTask;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AudioPlayer;
import app.util.BitmapCache;
import app.util.FileUtils;
import app.util.Logger;
import app.util.ResUtils;
import app.util.TimeFormatter;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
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
import com.easemob.util.TextFormater;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.GifImageView;
import com.garrivik.widget.MyTextView;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements MediaPlayer.OnCompletionListener so the AudioPlayer created in the constructor
 * reports the end of playback back to this adapter, which then clears the playing id and redraws.
 */
public class ChatAdapter extends BaseAdapter implements MediaPlayer.OnCompletionListener {
    static final String TAG = "ca";
    /**
     * Matches a '[' followed by the shortest run of one or more non-whitespace characters up to
     * the next ']'. For example "[a][b]" yields the two matches "[a]" and "[b]", while "[a b]"
     * yields none. The whole match, brackets included, is the key looked up in the emoji map.
     */
    public static final Pattern EMOJI_PATTERN = Pattern.compile("\\[(\\S+?)\\]");
    /**
     * Options for message images and, on the next line, round avatars. initDisplayOptions builds
     * both in the constructor.
     */
    private DisplayImageOptions imageOptions;
    private DisplayImageOptions avatarOptions;
    private LayoutInflater inflater;
    private ImageLoader imageLoader = ImageLoader.getInstance();
    private ContactService emojiManager;
    /**
     * Holds at most one running transfer. startTransfer cancels the previous task through
     * cancelTransfer before replacing it, and cancelTransfer resets this field to null.
     */
    private FileTransferTask fileTask = null;

    Activity activity;
    AudioPlayer chatObserver;
    EMConversation conversation;
    /**
     * Id of the voice message whose animation bindVoiceMessage keeps running. onCompletion sets it
     * back to null.
     */
    String playingMessageId = null;
    /**
     * Snapshot of the conversation's messages, read by every count, item and view-type lookup. It
     * stays null, and the list empty, until the handler takes a snapshot for what 0 or 2. Only the
     * handler reads the conversation's own list.
     */
    EMMessage[] messages = null;
    private ProfileManager profileManager;
    private String myAvatarUrl;
    private Map<String,Integer> emojiMap;
    /**
     * Cleared each time a plain text row is bound. The handler's what 3 removes msg.obj from it
     * and schedules a refresh once it is empty.
     */
    private List<Object> pendingItems = new ArrayList<Object>();
    /**
     * Shared by every row. It reads the adapter position that bindClickListeners stored as an
     * Integer tag on the view. A tap on the error button asks for a resend and a tap on any other
     * view reports a message click. Nothing happens when the activity does not implement
     * OnMessageActionListener.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int tag = (Integer) v.getTag();
            if (activity instanceof OnMessageActionListener) {
                if (v.getId() == R.id.error) {
                    ((OnMessageActionListener) activity).onResend(tag);
                } else
                    ((OnMessageActionListener) activity).onMessageClick(tag);
            }
        }
    };
    /**
     * Routes long presses the same way clicks are routed. Returning true consumes the press, so no
     * click follows it.
     */
    private View.OnLongClickListener itemLongClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            int tag = (Integer) v.getTag();
            if (activity instanceof OnMessageActionListener) {
                if (v.getId() == R.id.error) {
                    ((OnMessageActionListener) activity).onResend(tag);
                } else
                    ((OnMessageActionListener) activity).onMessageClick(tag);
            }
            return true;
        }
    };

    /**
     * The order matters. activity is assigned first because initDisplayOptions reads it for the
     * avatar corner radius, and emojiManager must exist before its emoji store is read on the last
     * line. No messages are loaded here; the list stays empty until a refresh is handled.
     */
    public ChatAdapter(Activity activity, String username, EMConversation.EMConversationType type) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        emojiManager = ContactService.getInstance((Context) activity);
        // Completion events from this player arrive at onCompletion, which stops the voice
        // animation on the next redraw.
        chatObserver = new AudioPlayer(activity);
        chatObserver.setOnCompletionListener(this);
        initDisplayOptions();
        profileManager = ProfileManager.getInstance(activity);
        myAvatarUrl = AppPreferences.getAvatarPath(activity);
        // Found by peer name and conversation type. The handler later takes every snapshot and
        // history load from this object.
        conversation = EMChatManager.getInstance().getConversationByType(username, type);
        emojiMap = emojiManager.getEmojiStore().getEmojiMap();
    }

    /**
     * Inflates the layout for the row's view type and caches its child views in holder. Type 0 is
     * the centered system row; odd types 1 to 9 are the receive side and even types 2 to 10 the
     * send side, each side in the order text, image, voice, video, file. Only the fields that
     * exist in the chosen layout are set and the rest stay null, which the null checks in
     * bindClickListeners rely on. The layout is inflated without a parent.
     */
    private View createItemView(int position, ViewHolder holder) {
        int viewType = getItemViewType(position);
        View convertView = null;
        switch (viewType) {
            case 0:
                // The system row only has the root and message views besides the time header.
                // bindItem touches nothing else for it.
                convertView = inflater.inflate(R.layout.item_chat_center, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.messageText = (TextView) convertView.findViewById(R.id.message);
                break;
            case 1:
                convertView = inflater.inflate(R.layout.item_chat_left, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.messageText = (TextView) convertView.findViewById(R.id.message);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                holder.extraText = (TextView) convertView.findViewById(R.id.extra);
                holder.gifText = (MyTextView) convertView.findViewById(R.id.gif_iamge);
                holder.gifText.setTag(position);
                break;
            case 2:
                convertView = inflater.inflate(R.layout.item_chat_right, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.messageText = (TextView) convertView.findViewById(R.id.message);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                holder.extraText = (TextView) convertView.findViewById(R.id.extra);
                holder.gifText = (MyTextView) convertView.findViewById(R.id.gif_iamge);
                holder.gifText.setTag(position);
                break;
            case 3:
                convertView = inflater.inflate(R.layout.item_chat_left_image, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.gifImageView = (GifImageView) convertView.findViewById(R.id.gif_image_view);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                break;
            case 4:
                convertView = inflater.inflate(R.layout.item_chat_right_image, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.imageView = (ImageView) convertView.findViewById(R.id.image);
                holder.gifImageView = (GifImageView) convertView.findViewById(R.id.gif_image_view);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                break;
            case 5:
                convertView = inflater.inflate(R.layout.item_chat_left_voice, null);
                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.messageText = (TextView) convertView.findViewById(R.id.message);
                holder.voiceImage = (ImageView) convertView.findViewById(R.id.voice);
                holder.voiceLength = (TextView) convertView.findViewById(R.id.length);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                break;
            case 6:
                convertView = inflater.inflate(R.layout.item_chat_right_voice, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.messageText = (TextView) convertView.findViewById(R.id.message);
                holder.voiceImage = (ImageView) convertView.findViewById(R.id.voice);
                holder.voiceLength = (TextView) convertView.findViewById(R.id.length);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                break;
            case 7:
                convertView = inflater.inflate(R.layout.item_chat_left_video, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.videoLayout = (FrameLayout) convertView.findViewById(R.id.videoLayout);
                holder.videoImage = (ImageView) convertView.findViewById(R.id.video_image);
                holder.videoState = (ImageView) convertView.findViewById(R.id.video_state);
                holder.videoSize = (TextView) convertView.findViewById(R.id.video_size);
                holder.videoLength = (TextView) convertView.findViewById(R.id.video_length);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                break;
            case 8:
                convertView = inflater.inflate(R.layout.item_chat_right_video, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.videoLayout = (FrameLayout) convertView.findViewById(R.id.videoLayout);
                holder.videoImage = (ImageView) convertView.findViewById(R.id.video_image);
                holder.videoState = (ImageView) convertView.findViewById(R.id.video_state);
                holder.videoSize = (TextView) convertView.findViewById(R.id.video_size);
                holder.videoLength = (TextView) convertView.findViewById(R.id.video_length);

                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                break;
            case 9:
                convertView = inflater.inflate(R.layout.item_chat_left_file, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                // File rows take their icon, title and time ids from the support library's R class
                // instead of the app's.
                holder.fileIcon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
                holder.fileName = (TextView) convertView.findViewById(android.support.v4.R.id.title);
                holder.fileSize = (TextView) convertView.findViewById(R.id.content);
                holder.stateText = (TextView) convertView.findViewById(R.id.state);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                break;
            case 10:
                convertView = inflater.inflate(R.layout.item_chat_right_file, null);

                holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLayout1);
                holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
                holder.nameText = (TextView) convertView.findViewById(R.id.name);
                holder.fileIcon = (ImageView) convertView.findViewById(android.support.v4.R.id.icon);
                holder.fileName = (TextView) convertView.findViewById(android.support.v4.R.id.title);
                holder.fileSize = (TextView) convertView.findViewById(R.id.content);
                holder.stateText = (TextView) convertView.findViewById(R.id.state);
                holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                holder.errorButton = (ImageButton) convertView.findViewById(R.id.error);
                break;
        }
        return convertView;
    }

    /**
     * Replaces short [key] emoji codes in the text with image spans.
     */
    private CharSequence buildEmojiText(String inStr) {
        // Null yields an empty string. Each bracketed match shorter than 8 characters whose text,
        // brackets included, is a key of the emoji map is covered by an ImageSpan of the mapped
        // drawable. For example "[smile]" has length 7 and can be replaced, while "[laughing]" has
        // length 10 and stays as text. Matches with no key, or whose resource decodes to null, are
        // left as they are.
        if (inStr == null) {
            return "";
        }
        String currentText = inStr;
        // A text that is entirely bracketed gets one trailing space before spans are set, so the
        // last span never reaches the end of the text. For example "[ok]" becomes "[ok] ".
        if (currentText.startsWith("[") && currentText.endsWith("]")) {
            currentText = currentText + " ";
        }

        SpannableString spannableString = SpannableString.valueOf(currentText);

        Matcher matcher = EMOJI_PATTERN.matcher(spannableString);

        while (matcher.find()) {
            String key = (String) matcher.group(0);
            int start = matcher.start();
            int end = matcher.end();
            // end - start counts both brackets, so at most 5 characters fit between them.
            if (end - start < 8 && emojiManager.getEmojiStore().getEmojiMap().containsKey(key)) {
                int resId = emojiManager.getEmojiStore().getEmojiMap().get(key);
                // Each match decodes a new bitmap from resources; nothing is cached between
                // matches or calls.
                Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), resId);
                if (bitmap != null) {
                    ImageSpan imageSpan = new ImageSpan(activity, bitmap, ImageSpan.ALIGN_BASELINE);
                    spannableString.setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannableString;
    }

    /**
     * Fills a holder for the message at position. The time header and click tags are set for every
     * row. Sender name, avatar and send status apply to all rows except system ones, and then a
     * binder for the message type fills the body. When the position has no message, nothing is
     * bound, click tags included.
     */
    private void bindItem(ViewHolder holder, int position) {
        EMMessage message = getItem(position);
        if (message == null) {
            return;
        }

        EMMessage.ChatType chatType = message.getChatType();
        long timestamp = message.getMsgTime();
        holder.timeText.setText(TimeFormatter.format(activity.getApplicationContext(), timestamp));
        // The time header shows on the first row and wherever this message lies more than 10
        // minutes (600000 ms) from the previous one in either direction. A gap of 600000 ms hides
        // it, 600001 ms shows it, and so does -600001 ms when the row above is newer.
        if (position == 0) {
            holder.timeLayout.setVisibility(View.VISIBLE);
        } else {
            if (timestamp - getItem(position - 1).getMsgTime() <= 10 * 60 * 1000
                    && timestamp - getItem(position - 1).getMsgTime() >= -10 * 60 * 1000) {
                holder.timeLayout.setVisibility(View.GONE);
            } else {
                holder.timeLayout.setVisibility(View.VISIBLE);
            }
        }
        // System notices are text messages whose "type" attribute is "system"; they use the
        // centered layout and black text on the system background.
        if (message.getType() == EMMessage.Type.TXT && "system".equals(message.getStringAttribute("type", "txt"))) {
            TextMessageBody textMessageBody = (TextMessageBody) message.getBody();
            holder.messageText.setText(textMessageBody.getMessage());
            holder.messageText.setTextColor(Color.BLACK);
            holder.messageText.setBackgroundResource(R.drawable.system_message_bg2);
        } else {
            if (message.direct == EMMessage.Direct.RECEIVE) {
                // The profile manager fills name and avatar from the sender's id, always passing
                // the one-to-one chat type ordinal.
                profileManager.displayProfile(holder.nameText, holder.avatar, avatarOptions, message.getFrom(),
                        EMConversation.EMConversationType.Chat.ordinal());
            } else {
                // Rows for sent messages hide the name and show the saved avatar path, resolved
                // against the file host, or the default personal icon when no path is saved.
                holder.nameText.setVisibility(View.GONE);
                if (TextUtils.isEmpty(myAvatarUrl)) {
                    holder.avatar.setImageResource(R.drawable.ic_personal);
                } else {
                    imageLoader.displayImage("http://files.app.example" + myAvatarUrl, holder.avatar, avatarOptions);
                }

                // FAIL shows only the warning button, INPROGRESS shows only the spinner, and
                // SUCCESS hides both. Any other status leaves both views as they were.
                if (message.status == EMMessage.Status.FAIL) {
                    holder.errorButton.setImageResource(R.drawable.ic_warn);
                    holder.errorButton.setVisibility(View.VISIBLE);
                    holder.progressBar.setVisibility(View.GONE);
                } else if (message.status == EMMessage.Status.INPROGRESS) {
                    holder.errorButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.VISIBLE);
                } else if (message.status == EMMessage.Status.SUCCESS) {
                    holder.errorButton.setVisibility(View.GONE);
                    holder.progressBar.setVisibility(View.GONE);
                }
            }
            // Received rows skip the status block above, so their error button and spinner change
            // only where a binder sets them, as bindVoiceMessage and showDownloadImageProgress do.
            if (message.getType() == EMMessage.Type.TXT) {
                bindTextMessage(message, holder);
            } else if (message.getType() == EMMessage.Type.IMAGE) {
                bindImageMessage(message, holder);
            } else if (message.getType() == EMMessage.Type.VOICE) {
                bindVoiceMessage(message, holder);
            } else if (message.getType() == EMMessage.Type.VIDEO) {
                bindVideoMessage(message, holder);
            } else if (message.getType() == EMMessage.Type.FILE) {
                bindFileMessage(message, holder);
            } else {
                // Location and command rows use the text layout; a recycled row keeps no old text.
                holder.messageText.setText("");
            }
        }
        // Tags are written again on every bind because a recycled view still carries the position
        // of the row it showed before.
        bindClickListeners(holder, position);
    }

    /**
     * Sets the file name, its size formatted by FileUtils and an icon chosen from the name. The
     * state text is blanked so a recycled row does not keep an old value.
     */
    private void bindFileMessage(EMMessage message, ViewHolder holder) {
        NormalFileMessageBody nmb = (NormalFileMessageBody) message.getBody();
        String filePath = nmb.getLocalUrl();
        holder.fileName.setText(nmb.getFileName());
        holder.fileSize.setText(FileUtils.formatFileSize(nmb.getFileSize()));
        holder.fileIcon.setImageResource(ResUtils.getFileIconRes(nmb.getFileName()));
        holder.stateText.setText("");
    }

    /**
     * A cache hit keyed by the local thumbnail path is shown at once. Otherwise a
     * LoadVideoImageTask gets the path, the remote thumbnail URL, the view, the activity, the
     * message and this adapter, and fills the view later.
     */
    private void loadVideoThumbnail(String imagePath, ImageView iv, String thumbernailPath,
                                    EMMessage message) {
        Bitmap image = BitmapCache.getInstance().get(imagePath);
        if (image != null) {
            iv.setImageBitmap(image);
        } else {
            new LoadVideoImageTask().execute(imagePath, thumbernailPath, iv, activity, message,
                    this);
        }
    }

    /**
     * Downloads url into ChatConfig.DOWNLOAD_DIR under fileName. Any earlier transfer is cancelled
     * first, so fileTask only ever holds the newest task. The start, progress and resume callbacks
     * do nothing. Finish, cancel and failure each show a short toast with the file path, the max
     * value or the error text.
     */
    final void startTransfer(final String statePrefix, final String url,
                             String fileName) {

        cancelTransfer();

        fileTask = new FileTransferTask(activity, url, ChatConfig.DOWNLOAD_DIR,
                fileName, false, new FileTransferTask.FileTransferListener() {

            @Override
            public void onStart(long count) {
            }

            @Override
            public void onProgress(long totalSize,
                                   long finishedSize) {
            }

            @Override
            public void onFinish(long fileSize, String filePath) {
                Toast.makeText(activity, "finished " + (filePath != null ? filePath : ""),
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancel(long max) {
                Toast.makeText(activity, "cancelled (" + max + ")", Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onException(long max, String exception) {
                Toast.makeText(activity, "exception:" + exception + "(" + max + ")",
                        Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAskForResume(long max) {
            }

        });
        fileTask.start();
    }

    /**
     * 图片消息缩略图
     *
     * @return 如果本地有缩略图则直接加载，否则开始下载缩略图
     */
    private boolean loadImageMessage(String thumbernailPath, ImageView iv, String localFullSizePath,
                                     String remoteDir, EMMessage message) {
        // first check if the thumbnail image already loaded into cache
        Logger.logError("###", "local = " + localFullSizePath + ", remote: " + remoteDir + ", thumbernailPath:" + thumbernailPath);
        // The bitmap cache is keyed by thumbnail path. On a miss, LoadImageTask receives the
        // thumbnail path, the full-size local path, the remote location, the chat type, the view,
        // the activity and the message, and fills the view when it is done. Both paths return
        // true.
        Bitmap bitmap = BitmapCache.getInstance().get(thumbernailPath);

        if (bitmap != null) {
            iv.setImageBitmap(bitmap);
            return true;
        } else {
            new LoadImageTask().execute(thumbernailPath, localFullSizePath, remoteDir,
                    message.getChatType(), iv, activity, message);
        }

        return true;
    }

    /**
     * Tags each interactive view with position so the shared listeners can report it. The null
     * checks are needed because a layout only has the views createItemView looked up; the system
     * row, for example, has no error button or avatar.
     */
    private void bindClickListeners(ViewHolder holder, final int position) {
        if (holder.rootLayout != null) {
            holder.rootLayout.setTag(position);
            holder.rootLayout.setOnClickListener(itemClickListener);
            holder.rootLayout.setOnLongClickListener(itemLongClickListener);
        }

        if (holder.imageView != null) {
            GifImageView img =  holder.gifImageView;
        }

        if (holder.errorButton != null) {
            holder.errorButton.setTag(position);
            holder.errorButton.setOnClickListener(itemClickListener);
        }

        if (holder.avatar != null) {
            holder.avatar.setTag(position);
            holder.avatar.setOnClickListener(itemClickListener);
            // A new listener is made on each bind so it captures this row's position.
            // Long-pressing the avatar calls onAvatarLongClick instead of the shared long-click
            // routing.
            holder.avatar.setOnLongClickListener(new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View v) {
                    if (activity instanceof OnMessageActionListener) {
                        ((OnMessageActionListener) activity).onAvatarLongClick(position);
                    }
                    return true;
                }
            });
        }
    }

    /**
     * 图片消息体
     */
    private void bindImageMessage(EMMessage message, ViewHolder holder) {
        // Received images use the GIF view when the "is_gif" attribute is true. Otherwise they
        // show a placeholder while downloading, a thumbnail when the local file exists, or else
        // the remote URL through the image loader. Sent images use the local file: paths
        // containing ".gif" animate in the GIF view and other paths show a thumbnail. Without a
        // local file, the thumbnail is loaded with "chat/image/" as the remote location.
        holder.imageView.setVisibility(View.VISIBLE);

        ImageMessageBody body = (ImageMessageBody) message.getBody();
        // 接收方向的消息
        if (message.direct == EMMessage.Direct.RECEIVE) {
            boolean isGif = message.getBooleanAttribute("is_gif", false);
            if (!isGif) {
                holder.gifImageView.setVisibility(View.GONE);
                // While the download is in progress, the small default picture stays up and the
                // spinner runs until the download callback hides it.
                if (message.status == EMMessage.Status.INPROGRESS) {
                    holder.imageView.setImageResource(R.drawable.ic_default_small);
                    showDownloadImageProgress(message, holder);
                } else {
                    if (body.getLocalUrl() != null && new File(body.getLocalUrl()).exists()) {
                        String remoteUrl = body.getRemoteUrl();
                        String fileFullPath = ImageUtils.getImagePath(remoteUrl);
                        String thumbnailUrl = body.getThumbnailUrl();
                        String thumbnailPath = "";
                        // When the body has no thumbnail URL, the thumbnail path is derived from
                        // the remote URL instead.
                        if (TextUtils.isEmpty(thumbnailUrl) && !TextUtils.isEmpty(remoteUrl)) {
                            thumbnailUrl = remoteUrl;
                        }
                        thumbnailPath = ImageUtils.getThumbnailImagePath(thumbnailUrl);
                        loadImageMessage(thumbnailPath, holder.imageView, fileFullPath, body.getRemoteUrl(), message);
                    } else {// 消息体的local
                        // 有可能丢了
                        // 去服务器端下载图片
                        Logger.logInfo(TAG, "The remote URL that receives the picture is " + body.getRemoteUrl());
                        holder.imageView.setVisibility(View.VISIBLE);
                        holder.gifImageView.setVisibility(View.GONE);
                        imageLoader.displayImage(body.getRemoteUrl(), holder.imageView, imageOptions);
                    }
                }
            } else {
                holder.imageView.setVisibility(View.GONE);
                holder.gifImageView.setVisibility(View.VISIBLE);
                imageLoader.displayImage(body.getRemoteUrl(), holder.gifImageView, imageOptions);
                Thread thread = new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                thread.start();
            }
        } else {
            // 发送方向的消息
            String filePath = body.getLocalUrl();
            // Both visibilities are set on every path because a recycled row may have shown the
            // other of the two image views.
            if (filePath != null && new File(filePath).exists()) {
                holder.imageView.setVisibility(View.GONE);
                holder.gifImageView.setVisibility(View.VISIBLE);
                if (filePath.contains(".gif")) {
                    holder.imageView.setVisibility(View.GONE);
                    holder.gifImageView.setVisibility(View.VISIBLE);
                    holder.gifImageView.showGif(messageHandler, filePath, true);
                } else {
                    holder.imageView.setVisibility(View.VISIBLE);
                    holder.gifImageView.setVisibility(View.GONE);
                    String thumbernailPath = ImageUtils.getThumbnailImagePath(filePath);
                    loadImageMessage(thumbernailPath, holder.imageView, filePath, null, message);
                }
            } else {
                String thumbernailPath = ImageUtils.getThumbnailImagePath(filePath);
                loadImageMessage(thumbernailPath, holder.imageView, filePath, "chat/image/", message);
            }
        }
    }

    /**
     * 文本消息
     */

    private void bindTextMessage(EMMessage message, ViewHolder holder) {
        // Messages whose "type" attribute is "recommend" or "checkPile" show emoji-spanned text
        // plus a "view detail" hint line. Any other text containing both '[' and ']' goes to the
        // GIF-capable text view, and plain text goes through buildEmojiText into messageText.
        // extraText and gifText are hidden first so a recycled row never keeps them.
        TextMessageBody txtBody = (TextMessageBody) message.getBody();
        String type = message.getStringAttribute("type", "txt");
        holder.extraText.setVisibility(View.GONE);
        holder.gifText.setVisibility(View.GONE);
        if ("recommend".equals(type) || "checkPile".equals(type)) {
            holder.messageText.setText(buildEmojiText(txtBody.getMessage()), TextView.BufferType.SPANNABLE);
            holder.gifText.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.VISIBLE);
            holder.extraText.setVisibility(View.VISIBLE);
            holder.extraText.setText(activity.getString(R.string.click_view_detail));
        } else {
            pendingItems.clear();
            // Taken from the body without a null check, unlike buildEmojiText.
            String txt = txtBody.getMessage();
            if (txt.contains("[") && txt.contains("]")) {
                // Splitting on ']' counts the bracketed pieces. "[a][b]x" gives ["[a", "[b", "x"],
                // which has length 3. Up to 9 pieces pass true to setEmojiText; more pass false.
                String[] strProblems = txt.split("]");
                if (strProblems.length <= 9) {
                    holder.gifText.setVisibility(View.VISIBLE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.gifText.setEmojiText(messageHandler, txt, true);
                } else {
                    holder.gifText.setVisibility(View.VISIBLE);
                    holder.messageText.setVisibility(View.GONE);
                    holder.gifText.setEmojiText(messageHandler, txt, false);
                }
            } else {
                holder.gifText.setVisibility(View.GONE);
                holder.messageText.setVisibility(View.VISIBLE);
                holder.messageText.setText(buildEmojiText(txt), TextView.BufferType.SPANNABLE);

            }
        }
    }

    /**
     * Both option sets cache in memory and on disc. Message images fall back to the small default
     * picture, and avatars fall back to the personal icon.
     */
    private void initDisplayOptions() {
        imageOptions = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_default_small)
                .showImageForEmptyUri(R.drawable.ic_default_small)
                .showImageOnFail(R.drawable.ic_default_small)
                .cacheInMemory()
                .cacheOnDisc().build();
        avatarOptions = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(ResUtils.dp2px(activity, 40F)))
                .showStubImage(R.drawable.ic_personal)
                .showImageForEmptyUri(R.drawable.ic_personal)
                .showImageOnFail(R.drawable.ic_personal)
                .cacheInMemory()
                .cacheOnDisc().build();
    }

    /**
     * Shows the thumbnail when a local one exists and the duration when it is positive. The size
     * shown is the body's recorded file length for received videos and the local file's length for
     * sent ones. Received videos are then reset to the default picture and, unless still
     * downloading, their thumbnail is loaded again.
     */
    private void bindVideoMessage(EMMessage message, ViewHolder holder) {
        holder.videoLayout.setVisibility(View.VISIBLE);
        VideoMessageBody videoBody = (VideoMessageBody) message.getBody();
        String localThumb = videoBody.getLocalThumb();
        if (localThumb != null) {
            loadVideoThumbnail(localThumb, holder.videoImage, videoBody.getThumbnailUrl(), message);
        }
        if (videoBody.getLength() > 0) {

            String time = DateUtils.toTimeBySecond(videoBody.getLength());
            holder.videoLength.setText(time);
        }

        // The state icon is always the download button, whatever the direction or status.
        holder.videoState.setImageResource(R.drawable.video_download_btn_nor);
        if (message.direct == EMMessage.Direct.RECEIVE) {
            if (videoBody.getVideoFileLength() > 0) {
                String size = TextFormater.getDataSize(videoBody.getVideoFileLength());
                holder.videoSize.setText(size);
            }

        } else {
            if (videoBody.getLocalUrl() != null && new File(videoBody.getLocalUrl()).exists()) {
                String size = TextFormater.getDataSize(new File(videoBody.getLocalUrl()).length());
                holder.videoSize.setText(size);
            }

        }
        // For received videos the default picture replaces the thumbnail set above, and outside
        // INPROGRESS the thumbnail is requested again on top of it.
        if (message.direct == EMMessage.Direct.RECEIVE) {
            if (message.status == EMMessage.Status.INPROGRESS) {
                holder.videoImage.setImageResource(R.drawable.ic_default);
            } else {
                holder.videoImage.setImageResource(R.drawable.ic_default);
                if (localThumb != null) {
                    loadVideoThumbnail(localThumb, holder.videoImage, videoBody.getThumbnailUrl(),
                            message);
                }
            }
        }
    }

    /**
     * Cancels the current transfer, if any, and drops the reference, so a second call does
     * nothing.
     */
    final void cancelTransfer() {
        if (fileTask != null) {
            fileTask.cancel();
            fileTask = null;
        }
    }

    /**
     * Shows the play icon for the message's side and the duration, and marks received messages not
     * yet listened to. messageText is padded with spaces so the bubble widens for longer
     * recordings.
     */
    private void bindVoiceMessage(EMMessage message, ViewHolder holder) {
        holder.voiceLength.setVisibility(View.VISIBLE);
        holder.voiceImage.setVisibility(View.VISIBLE);
        VoiceMessageBody voiceBody = (VoiceMessageBody) message.getBody();
        if (message.direct == EMMessage.Direct.RECEIVE) {
            // Received voice rows reuse the error button as the unread badge by swapping its icon.
            if (message.isListened()) {
                holder.errorButton.setVisibility(View.GONE);
            } else {
                holder.errorButton.setImageResource(R.drawable.unread);
                holder.errorButton.setVisibility(View.VISIBLE);
            }
            holder.voiceImage.setImageResource(R.drawable.voice_left_play_selector);
        } else {
            holder.voiceImage.setImageResource(R.drawable.voice_right_play_selector);
        }
        int len = voiceBody.getLength();
        // len is in milliseconds and m in whole seconds. Above 60 s the text is minutes and
        // seconds: 75500 ms gives m = 75 and "1′15″". Otherwise it shows m + 1 seconds: 4300 ms
        // gives "5″", and 60999 ms gives m = 60 and "61″".
        int m = len / 1000;
        if (m > 60) {
            holder.voiceLength.setText((m / 60) + "′" + (m % 60) + "″");
        } else {
            holder.voiceLength.setText((m + 1) + "″");
        }

        // The cast requires the play drawable to be an AnimationDrawable. Only the row whose id
        // equals playingMessageId animates. Every other row is stopped and reset to frame 0, so a
        // recycled view does not keep animating.
        AnimationDrawable anim = (AnimationDrawable) holder.voiceImage.getDrawable();
        if (message.getMsgId().equals(playingMessageId)) {
            anim.start();
        } else {
            anim.stop();
            anim.selectDrawable(0);
        }
        String space = activity.getString(R.string.space);
        // Recordings under 20 s get 4 spaces, under 40 s get 5, and longer ones get 6. For example
        // 25000 ms gives 5.
        if (len < 20 * 1000) {
            holder.messageText.setText(space + space + space + space);
        } else if (len < 40 * 1000) {
            holder.messageText.setText(space + space + space + space + space);
        } else {
            holder.messageText.setText(space + space + space + space + space + space);
        }
    }

    /**
     * Shows the spinner and registers a download callback on the message body. Success hides the
     * spinner again and redraws the list; progress and error callbacks do nothing.
     */
    private void showDownloadImageProgress(EMMessage message, final ViewHolder holder) {
        FileMessageBody fileMessageBody = (FileMessageBody) message.getBody();
        holder.progressBar.setVisibility(View.VISIBLE);
        fileMessageBody.setDownloadCallback(new EMCallBack() {

            @Override
            public void onSuccess() {
                // Posted to the UI thread because views may only be changed there.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        holder.progressBar.setVisibility(View.GONE);
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onProgress(int arg0, String arg1) {
            }

            @Override
            public void onError(int error, String msg) {
            }
        });
    }


    /**
     * A no-argument Handler binds to the Looper of the thread that creates the adapter, so every
     * case below runs there, one message at a time and in the order queued. what 0 takes a
     * snapshot, 1 loads history, 2 takes a snapshot and redraws, and 3 clears a pending item.
     */
    @SuppressLint("HandlerLeak")
    Handler messageHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            if (msg.what == 0) {
                // With a message id in obj, this chains into what 1 to load older messages from
                // that id instead of redrawing now; otherwise the list is redrawn at once.
                messages = conversation.getAllMessages().toArray(new EMMessage[0]);
                String itemToScroll = (String) msg.obj;
                if (itemToScroll != null) {
                    messages = conversation.getAllMessages().toArray(new EMMessage[0]);
                    android.os.Message handlerMsg = messageHandler.obtainMessage(1);
                    handlerMsg.obj = itemToScroll;
                    messageHandler.sendMessage(handlerMsg);
                } else {
                    notifyDataSetChanged();
                }
            } else if (msg.what == 1) {
                // Set before loading so getView and scheduleLoadMore do not queue another load
                // meanwhile.
                loadingHistory = true;
                Logger.logDebug(TAG, "load more message");
                int countBefore = conversation.getAllMessages().size();
                // Loads up to 20 more messages from the database, anchored at the id in obj, or at
                // an empty string when obj is null.
                conversation.loadMoreMsgFromDB(msg.obj == null ? "" : (String) msg.obj, 20);
                // The flag clears only when the load added messages. Once the database returns
                // nothing new, loads from getView and scheduleLoadMore stop.
                if (conversation.getAllMessages().size() > countBefore) {
                    loadingHistory = false;
                }
                // Every history load ends with what 2, which takes a snapshot and redraws so the
                // new rows appear.
                android.os.Message handlerMsg = messageHandler.obtainMessage(2);
                handlerMsg.obj = msg.obj;
                messageHandler.sendMessage(handlerMsg);

            } else if (msg.what == 2) {
                messages = conversation.getAllMessages().toArray(new EMMessage[0]);
                notifyDataSetChanged();

            } else if (msg.what == 3) {
                try {
                    // Removing an object that is absent just leaves the list unchanged.
                    pendingItems.remove(msg.obj);
                } catch (Exception e) {
                }
                if (pendingItems.isEmpty()) {
                    scheduleRefresh();
                }
            }
        }
    };
    /**
     * Blocks new history loads while true. It is set when a load starts and by refreshAt, and
     * cleared only when a load adds messages.
     */
    boolean loadingHistory = false;

    /**
     * Sets loadingHistory so the last-row trigger in getView starts no load. It then queues what
     * 0, which redraws because obj is null, followed by what 2 with the position in arg1.
     */
    public void refreshAt(int position) {
        loadingHistory = true;
        messageHandler.sendMessage(messageHandler.obtainMessage(0));
        android.os.Message msg = messageHandler.obtainMessage(2);
        msg.arg1 = position;
        messageHandler.sendMessage(msg);
    }

    /**
     * Coalesces refreshes: when a what 0 is already queued, it will take the newest snapshot
     * anyway, so none is added.
     */
    public void scheduleRefresh() {
        if (messageHandler.hasMessages(0)) {
            return;
        }
        android.os.Message msg = messageHandler.obtainMessage(0);
        messageHandler.sendMessage(msg);
    }

    /**
     * Queues a snapshot and, unless a load is running or the last one found nothing, a history
     * load. Since the Handler runs messages in order, the snapshot always comes first.
     */
    public void scheduleLoadMore() {
        messageHandler.sendMessage(messageHandler.obtainMessage(0));
        if (!loadingHistory)
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
    }

    @Override
    public int getCount() {
        // Zero until the handler has taken its first snapshot.
        return messages == null ? 0 : messages.length;
    }

    @Override
    public EMMessage getItem(int position) {
        // Positions at or past the end, and any position before the first snapshot, give null.
        if (messages == null || messages.length <= position) {
            return null;
        } else {
            return messages[position];
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // -1 is AdapterView.ITEM_VIEW_TYPE_IGNORE, which the list does not recycle.
        EMMessage message = getItem(position);
        // -1 is returned for rows with no message. Other message types (location, command) get
        // the text layout of their side, as EMMessageAdapter gives every message its side's row.
        if (message == null) {
            return -1;
        }
        if (message.getType() == EMMessage.Type.TXT && "system".equals(message.getStringAttribute("type", "txt"))) {
            return 0;
        }

        if (message.direct == EMMessage.Direct.RECEIVE) {
            if (message.getType() == EMMessage.Type.TXT) {
                return 1;
            } else if (message.getType() == EMMessage.Type.IMAGE) {
                return 3;
            } else if (message.getType() == EMMessage.Type.VOICE) {
                return 5;
            } else if (message.getType() == EMMessage.Type.VIDEO) {
                return 7;
            } else if (message.getType() == EMMessage.Type.FILE) {
                return 9;
            }
        } else {
            if (message.getType() == EMMessage.Type.TXT) {
                return 2;
            } else if (message.getType() == EMMessage.Type.IMAGE) {
                return 4;
            } else if (message.getType() == EMMessage.Type.VOICE) {
                return 6;
            } else if (message.getType() == EMMessage.Type.VIDEO) {
                return 8;
            } else if (message.getType() == EMMessage.Type.FILE) {
                return 10;
            }
        }
        return message.direct == EMMessage.Direct.RECEIVE ? 1 : 2;
    }

    /**
     * New rows get a fresh ViewHolder from createItemView, stored as the view's tag; recycled rows
     * reuse the holder from the tag, which has the same type because the list only offers views of
     * the matching type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = createItemView(position, holder);

            // Every layout has the same time header ids, so bindItem can set the time on any row.
            holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.time_layout);
            holder.timeText = (TextView) convertView.findViewById(android.support.v4.R.id.time);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        bindItem(holder, position);

        // Drawing the last row queues a history load with no anchor id, unless one is running or
        // the previous attempt found nothing.
        if (position == getCount() - 1 && !loadingHistory) {
            messageHandler.sendMessage(messageHandler.obtainMessage(1));
        }

        return convertView;
    }

    @Override
    public int getViewTypeCount() {
        // Android requires every type from getItemViewType other than the ignore value to be below
        // this count; the types used are 0 to 10.
        return 17;
    }

    /**
     * Cached child views of one row. A holder is created per inflated view and keeps only the
     * fields its layout provides; the others stay null.
     */
    static class ViewHolder {
        RelativeLayout rootLayout;
        RelativeLayout timeLayout;
        TextView timeText;
        ImageView avatar;
        TextView nameText;
        ImageButton errorButton;
        ProgressBar progressBar;
        // 文本信息
        TextView messageText;

        // 文件
        TextView stateText;

        TextView extraText;

        MyTextView gifText;

        // 图片信息
        ImageView imageView;
        GifImageView gifImageView;

        // 音频
        ImageView voiceImage;
        TextView voiceLength;

        // 视频
        FrameLayout videoLayout;
        ImageView videoImage;
        ImageView videoState;
        TextView videoSize;
        TextView videoLength;

        ImageView fileIcon;
        TextView fileName;
        TextView fileSize;
    }

    /**
     * Clears the playing id and redraws so bindVoiceMessage stops and rewinds the animation on
     * that row.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Logger.logDebug(TAG, "player complation");
        playingMessageId = null;
        notifyDataSetChanged();
    }

    /**
     * Implemented by the hosting activity to receive row events. Each position is the adapter
     * position stored when the row was last bound.
     */
    public interface OnMessageActionListener {
        /**
         * Called when single chat item clicked
         */
        void onMessageClick(int position);

        /**
         * Called when item's avatar long clicked
         */
        void onAvatarLongClick(int position);

        /**
         * Called when clicked the error item
         */
        void onResend(int position);
    }
}
