/*
 * Shows chat sessions with an avatar, a title, the last message, a time and an unread badge, and
 * routes taps back to the owner. Each row and its avatar carry their position under the tag_first
 * key, so one shared click listener and one long-click listener can look up the session. Avatar
 * taps open the user detail screen for personal sessions, while row taps and long presses go to
 * listeners the owner sets. The Controller obtained in the constructor is used to open the user
 * detail screen.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.service.Controller;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class SessionAdapter extends BaseAdapter {

	private Activity activity;

	private List<Session> list;

	/**
	 * The shared ImageLoader instance. displayImage needs it to have been initialized with a
	 * configuration before the first row binds.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();

	private DisplayImageOptions options;
	
	private Controller controller;
	
	public SessionAdapter(Activity activity, List<Session> list) {
		super();
		this.activity = activity;
		this.list = list;

		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 48))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory().cacheOnDisc().build();
		
		controller = Controller.getController(activity);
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
		ViewHolder viewHolder = null;
		final Session session = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_session, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.unread = (TextView) convertView.findViewById(R.id.unread);
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.content = (TextView) convertView
					.findViewById(R.id.content);
			viewHolder.time = (TextView) convertView.findViewById(R.id.time);
			viewHolder.line = convertView.findViewById(R.id.line);
			viewHolder.relative = (RelativeLayout) convertView
					.findViewById(R.id.relative);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.title.setText(session.getName());
		viewHolder.content.setText(session.getMsg());
		// A zero time clears the field instead of formatting it, so a recycled row never keeps the
		// previous session's time.
		if (session.getTime()==0) {
			viewHolder.time.setText("");
		} else {
			viewHolder.time.setText(TimeUtils.getChatTime(session.getTime()));
		}
		if (session.getUnread() == 0) {
			// INVISIBLE keeps the badge's space reserved, unlike GONE.
			viewHolder.unread.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.unread.setText(String.valueOf(session.getUnread()));
			viewHolder.unread.setVisibility(View.VISIBLE);
		}
		// Without an image path, the fallback icon depends on the type. Type 1 uses the group icon
		// and type 0 the personal icon. Type 2 uses the system message icon only when the sid is
		// "0", and the personal icon otherwise. Any other type uses the personal icon.
		if (TextUtils.isEmpty(session.getImg())) {
			if (session.getType() == 1) {
				viewHolder.img.setImageResource(R.drawable.ic_group);
			} else if (session.getType() == 0) {
				viewHolder.img.setImageResource(R.drawable.ic_personal);
			} else if (session.getType() == 2) {
				if ("0".equals(session.getSid())) {
					viewHolder.img.setImageResource(R.drawable.ic_system_message);
				} else {
					viewHolder.img.setImageResource(R.drawable.ic_personal);
				}
			} else {
				viewHolder.img.setImageResource(R.drawable.ic_personal);
			}
		} else {
			imageLoader.displayImage("http://files.vendor.example/"
					+ session.getImg(), viewHolder.img, options);
		}
		viewHolder.img.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Contact contact = new Contact();
				contact.setId(session.getSid());
				controller.goUserDetailActivity(activity, contact);
			}
		});
		// The keyed tag is separate from the plain tag that holds the ViewHolder, so storing the
		// position here leaves the holder lookup intact. It is rewritten on every bind, so a
		// recycled view reports its current position.
		viewHolder.img.setTag(R.id.tag_first, position);
		viewHolder.img.setOnClickListener(onClickListener);
		convertView.setTag(R.id.tag_first, position);
		convertView.setOnClickListener(onClickListener);
		convertView.setOnLongClickListener(onLongClickListener);
		
		return convertView;
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {

			// The position comes from the view's keyed tag. The switch then picks the behavior by
			// view id, so only views with the img or session_layout id do anything.
			int pos = (Integer) v.getTag(R.id.tag_first);
			Session session = list.get(pos);
			switch (v.getId()) {
				case R.id.img:
					
					// only personal sessions open the user detail page
					if (session.getType() == 0) {

						Contact contact = new Contact();
						contact.setId(session.getSid());
						controller.goUserDetailActivity(activity, contact);
						
					}
					break;
				case R.id.session_layout:
					
					if(onItemClickListener!=null){
						// The AdapterView argument is null and the id is 0, so the listener can
						// rely only on the position and the view.
						onItemClickListener.onItemClick(null, v, pos, 0);
					}
					
					break;
			}
		}
	};

	private View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View v) {

			int pos = (Integer) v.getTag(R.id.tag_first);
			
			if(onItemLongClickListener != null) {
				onItemLongClickListener.onItemLongClick(null, v, pos, 0);
			}
			
			// Returning true consumes the long press, so no click follows it, even when no
			// listener is set.
			return true;
		}
	};
	
	private AdapterView.OnItemLongClickListener onItemLongClickListener = null;
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = null;
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
		this.onItemClickListener = onItemClickListener;
	}

	final static class ViewHolder {
		ImageView img;
		TextView unread;
		TextView title;
		TextView content;
		TextView time;
		RelativeLayout relative;
		View line;
	}

}
