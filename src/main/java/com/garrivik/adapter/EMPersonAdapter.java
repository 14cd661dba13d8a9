/*
 * Shows chat members as avatars with names. The list's last two entries are action slots rather
 * than members: the second-to-last is the add button and the last is the remove button. The
 * canRemove flag switches the adapter into removal mode, where member rows show the imageView02
 * marker and both action slots are hidden. In a one-to-one chat the remove slot is always hidden.
 * setCanRemove redraws all rows so the mode change applies at once.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.easemob.chat.EMConversation;
import com.garrivik.bean.Contact;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * 聊天成员Adapter
 */
public class EMPersonAdapter extends BaseAdapter {
	
	private List<Contact> list;
	private Activity activity;
	/**
	 * The conversation's type decides whether the remove slot can appear.
	 */
	private EMConversation session;
	private boolean canRemove = false;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public EMPersonAdapter(Activity activity, List<Contact> list, EMConversation session) {
		this.activity = activity;
		this.list = list;
		initImageLoader(activity);
		this.session = session;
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
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact data = list.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_person, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.imageView02 = (ImageView) convertView.findViewById(R.id.imageView02);
			holder.imageView03 = (ImageView) convertView.findViewById(R.id.imageView03);
			holder.textView = (TextView) convertView.findViewById(R.id.textView);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		holder.textView.setText(data.getName());	
		// The marker and row visibility are reset on every bind, because a recycled view may still
		// be INVISIBLE or carry a marker from an action slot.
		holder.imageView02.setVisibility(View.INVISIBLE);
		convertView.setVisibility(View.VISIBLE);
		// The list needs at least two entries for the slots. For example, with three entries,
		// position 0 is a member, 1 is add and 2 is remove.
		if(position==list.size()-1){
			holder.imageView.setImageResource(R.drawable.person_remove_selector);
			// In a one-to-one chat the remove slot is always hidden. In a group it is hidden only
			// while removal mode is on.
			if(EMConversation.EMConversationType.Chat == session.getType()){
				convertView.setVisibility(View.INVISIBLE);
			} else {
				if(canRemove){
					convertView.setVisibility(View.INVISIBLE);
				}
			}
			
		}else if(position==list.size()-2){
			// The add slot is hidden while members are being removed.
			holder.imageView.setImageResource(R.drawable.person_add_selector);
			if(canRemove){
				convertView.setVisibility(View.INVISIBLE);
			}
		}else{
			// Members with no image path get ic_personal; otherwise the path is appended to a
			// fixed base address.
			if (TextUtils.isEmpty(data.getImg())) {
				holder.imageView.setImageResource(R.drawable.ic_personal);
			} else {
				imageLoader.displayImage("http://files.example/" + data.getImg(), holder.imageView, options);
			}
			if(canRemove){
				holder.imageView02.setVisibility(View.VISIBLE);
			}
		}
		// imageView03 is hidden on every row.
		holder.imageView03.setVisibility(View.GONE);
		
		return convertView;
	}
	
	public boolean isCanRemove(){
		return canRemove;
	}
	
	public void setCanRemove(boolean canRemove){
		this.canRemove=canRemove;
		// Redraws all rows so the slots and markers follow the new mode.
		notifyDataSetChanged();
	}
	
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Member avatars use a 54dp corner radius, with ic_personal for the loading, empty and
		// failure states.
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 54)))
				.showStubImage(R.drawable.ic_personal).showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}
	
	static final class ViewHolder {
		ImageView imageView;
		ImageView imageView02;
		ImageView imageView03;
		TextView textView;
	}
}
