/*
 * Lists chat conversations, each with an avatar, title, last-message preview, time and unread
 * badge. For ordinary sessions, ProfileManager.displayProfile fills the title and avatar from the
 * user name and the ordinal of the conversation type. One fixed user name is shown as the
 * system-message entry instead. One shared click listener reads the row position from the
 * R.id.tag_first tag and dispatches by view id; long clicks go through a second listener. Both
 * forward to the AdapterView listeners set by the caller, passing a null parent and id 0.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.db.ProfileDB;
import com.easemob.chat.service.ProfileManager;
import com.garrivik.bean.Contact;
import com.garrivik.service.Controller;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * 环信会话Adapter
 */
public class EMSessionAdapter extends BaseAdapter {
	
	private List<EMConversation> list;
	private Activity activity;
	/**
	 * Both item listeners stay null until set, and clicks are ignored while they are null.
	 */
	private AdapterView.OnItemLongClickListener onItemLongClickListener = null;
	private AdapterView.OnItemClickListener onItemClickListener = null;
	private DisplayImageOptions options;
	private DisplayImageOptions groupOptions;
	private ProfileManager profileManager;
	private ProfileDB profileDB;
	
	public EMSessionAdapter(Activity activity, List<EMConversation> list) {
		this.activity = activity;
		this.list = list;
		initImageLoader();
		profileManager = ProfileManager.getInstance(activity);
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}
	
	@Override  
    public long getItemId(int id) {  
        return 0;
    } 

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(convertView == null){
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_session, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.unread = (TextView) convertView.findViewById(R.id.unread);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.line = (View) convertView.findViewById(R.id.line);
			holder.relative = (RelativeLayout) convertView.findViewById(R.id.relative);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final EMConversation data = list.get(position);
		String userName = data.getUserName();
		// The fixed system user name shows a string resource and icon, and ProfileManager is not
		// called.
		if ("service_noti".equals(userName)) {
			holder.title.setText(activity.getString(R.string.system_msg));
			holder.img.setImageResource(R.drawable.ic_system_message);
		} else {
			if (data.getType() == EMConversation.EMConversationType.GroupChat) {
				// The title is cleared and a default icon set before the profile call, so a
				// recycled row does not keep the previous session's title or avatar.
				holder.title.setText("");
				holder.img.setImageResource(R.drawable.ic_group);
				profileManager.displayProfile(holder.title, holder.img, groupOptions, userName, data.getType().ordinal());
			} else {
				holder.title.setText("");
				holder.img.setImageResource(R.drawable.ic_personal);
				profileManager.displayProfile(holder.title, holder.img, options, userName, data.getType().ordinal());
			}
		}
		// With unread messages, the badge shows the count and the row shows the last message's
		// time and digest. A message time of 0 leaves the time blank.
		if (data.getUnreadMsgCount() != 0){
			holder.unread.setText(String.valueOf(data.getUnreadMsgCount()));
			holder.unread.setVisibility(View.VISIBLE);
			EMMessage message = data.getLastMessage();
			if (message.getMsgTime() == 0) 
				holder.time.setText("");
			else 
				holder.time.setText(TimeUtils.getChatTime(message.getMsgTime()));
			holder.content.setText(getMessageDigest(activity, message));
		} else {
			// With no unread messages but some history, the same preview is shown without the
			// badge. An empty conversation clears both the preview and the time.
			if(data.getMsgCount() != 0){
				EMMessage message = data.getLastMessage();
				holder.content.setText(getMessageDigest(activity, message));
				if(message.getMsgTime() == 0){
					holder.time.setText("");
				}else{
					holder.time.setText(TimeUtils.getChatTime(message.getMsgTime()));
				}
			}else{
				holder.time.setText("");
				holder.content.setText("");
			}
			holder.unread.setVisibility(View.INVISIBLE);
		}
		// The position is stored in the tags on every bind because views are recycled. The
		// listeners read it back at click time instead of capturing a position.
		holder.img.setTag(R.id.tag_first, position);
		holder.img.setOnClickListener(onClickListener);
		convertView.setTag(R.id.tag_first, position);
		convertView.setOnClickListener(onClickListener);
		convertView.setOnLongClickListener(onLongClickListener);
		return convertView;
	}
	
	private android.view.View.OnClickListener onClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int position = (Integer)v.getTag(R.id.tag_first);
			final EMConversation data = list.get(position);
			switch (v.getId()) {
			// Tapping the avatar opens user details only for one-to-one chats, passing a Contact
			// whose only field set is the id, taken from the user name. Group avatars do nothing.
			case R.id.img:
				if (data.getType() == EMConversation.EMConversationType.Chat) {
					Contact contact = new Contact();
					contact.setId(data.getUserName());
					Controller.getController(activity).goUserDetailActivity(activity, contact);
				}
				break;
			// Only views with the session_layout id are forwarded as item clicks.
			case R.id.session_layout:
				if (onItemClickListener != null) {
					onItemClickListener.onItemClick(null, v, position, 0);
				}
				break;
			default:
				break;
			}
		}
	};
	
	private android.view.View.OnLongClickListener onLongClickListener = new android.view.View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			int position = (Integer)v.getTag(R.id.tag_first);
			if(onItemLongClickListener != null){
				onItemLongClickListener.onItemLongClick(null, v, position, 0);
			}
			// Returns true even when no listener is set, so the long press is always consumed.
			return true;
		}
	};
	
	public void setOnItemLongClickListener(
			AdapterView.OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}
	
	private void initImageLoader() {
		// Both option sets use a 48dp corner radius and differ only in their placeholder icon,
		// personal or group.
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 48)))
				.showStubImage(R.drawable.ic_personal).showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
		groupOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 48)))
				.showStubImage(R.drawable.ic_group).showImageForEmptyUri(R.drawable.ic_group).showImageOnFail(R.drawable.ic_group)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}

	static final class ViewHolder {
		ImageView img;
		TextView unread;
		TextView title;
		TextView content;
		TextView time;
		View line;
		RelativeLayout relative;
	}
	
	/**
	 * Text messages yield their body text, and the other listed types yield a localized label. Any
	 * type not listed yields an empty string.
	 */
	private String getMessageDigest(Context context, EMMessage message) {
		String digest = "";
		switch (message.getType()) {
		case TXT:
			TextMessageBody txtBody = (TextMessageBody) message.getBody();
			digest = txtBody.getMessage();
			break;
		case IMAGE:
			digest = context.getString(R.string.digest_picture);
			break;
		case VIDEO:
			digest = context.getString(R.string.digest_video);
			break;
		case LOCATION:
			digest = context.getString(R.string.digest_location);
			break;
		case VOICE:
			digest = context.getString(R.string.digest_voice);
			break;
		case FILE:
			digest = context.getString(R.string.digest_file);
			break;
		}
		return digest;
	}
	
}
