/*
 * Shows the messages of one conversation, looked up through EMChatManager by user name and type,
 * as system-notice rows with the newest first. A snapshot array of the messages is taken at
 * construction, and refresh retakes it and redraws. New messages therefore appear only after
 * refresh is called.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.applib.utils.ChatUtils;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.garrivik.utils.TimeUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 环信服务消息Adapter
 */
public class EMSystemMessageAdapter extends BaseAdapter {
	
    EMMessage[] messages = null;
	Context context;
	private EMConversation conversation;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
    
    public EMSystemMessageAdapter(Context context, String usernamer, EMConversation.EMConversationType type) {
    	this.context = context;
    	conversation = EMChatManager.getInstance().getConversationByType(usernamer, type);
    	// The array is a snapshot sized from the current message count. Later changes to the
    	// conversation are not seen until refresh.
    	messages = conversation.getAllMessages().toArray(new EMMessage[conversation.getAllMessages().size()]);
    }   

	@Override
	public int getCount() {
		return messages == null ? 0 : messages.length;
	}

	@Override
	public EMMessage getItem(int position) {
		// The index is reversed so the newest message is on top. For example, with 5 messages,
		// position 0 reads index 4 and position 4 reads index 0. Out-of-range positions return
		// null.
		if(messages != null && position < messages.length){
			return messages[messages.length - 1 - position];
		}else{
			return null;
		}
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_system_message, null);
			vh.textView01 = (TextView) convertView.findViewById(R.id.textView01);
			vh.textView02 = (TextView) convertView.findViewById(R.id.textView02);
			vh.textView03 = (TextView) convertView.findViewById(R.id.textView03);
			vh.textView04 = (TextView) convertView.findViewById(R.id.textView04);
			vh.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		
		EMMessage noti = getItem(position);
		// Every row shows the same title and icon and an empty fourth text; only the digest and
		// the time vary per message.
		String notification = ChatUtils.getMessageDigest(context, noti);
		vh.textView01.setText(context.getString(R.string.system_msg));
		vh.textView03.setText(TimeUtils.getChatTime(noti.getMsgTime()));
		vh.img.setImageResource(R.drawable.ic_personal);
		vh.textView04.setText("");
		vh.textView02.setText(notification);
		return convertView;
	}
	
	public static class ViewHolder{
		ImageView img;
		TextView textView01;
		TextView textView02;
		TextView textView03;
		TextView textView04;
	}
	
	/**
	 * Call after the conversation gains or loses messages, so the snapshot and the displayed rows
	 * match it again.
	 */
	public void refresh() {
		messages = conversation.getAllMessages().toArray(new EMMessage[conversation.getAllMessages().size()]);
		notifyDataSetChanged();
	}

}
