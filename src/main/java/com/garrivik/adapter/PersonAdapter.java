/*
 * Shows the members of a chat with their avatars and names, where the last two list entries act as
 * the remove and add buttons. The canRemove flag, set through setCanRemove, switches to remove
 * mode. In remove mode ordinary members show a second icon and both button entries are hidden. The
 * remove entry is also hidden when the session type is 0.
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

import com.garrivik.bean.Contact;
import com.garrivik.bean.Session;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * 聊天联系人添加和移除适配器
 */
public class PersonAdapter extends BaseAdapter{
	private Activity activity;
	private List<Contact> list;
	private ImageLoader imageLoader;	
	private DisplayImageOptions options;
	/**
	 * Remove mode. setCanRemove redraws so that every row reflects it.
	 */
	private boolean canRemove = false;
	private Session session;
	
	public PersonAdapter(Activity activity, List<Contact> list, Session session) {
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

	/**
	 * ViewHolder内部持有类
	 */
	final static class ViewHolder{
		ImageView imageView;
		ImageView imageView02;
		ImageView imageView03;
		TextView textView;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder cHolder = null;
		final Contact data = list.get(position);
		// All rows share one layout, so any recycled view can be rebound through its holder.
		if (view == null) {
			cHolder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_person, null);
			cHolder.imageView = (ImageView) view.findViewById(R.id.imageView);
			cHolder.imageView02 = (ImageView) view.findViewById(R.id.imageView02);
			cHolder.imageView03 = (ImageView) view.findViewById(R.id.imageView03);
			cHolder.textView = (TextView) view.findViewById(R.id.textView);
			view.setTag(cHolder);
		} else {
			cHolder = (ViewHolder) view.getTag();
		}

		cHolder.textView.setText(data.getName());
		// Reset on every bind, because a recycled view may have been hidden or may show the remove
		// mark.
		cHolder.imageView02.setVisibility(View.INVISIBLE);
		view.setVisibility(View.VISIBLE);
		
		// With N entries, index N-1 is the remove button and N-2 the add button. For example, 5
		// entries give members 0 to 2, add at 3 and remove at 4.
		if(position ==list.size()-1){
			cHolder.imageView.setImageResource(R.drawable.person_remove_selector);
			// INVISIBLE keeps the cell's space, so the other cells do not move.
			if(session.getType() == 0 || canRemove){
				view.setVisibility(View.INVISIBLE);
			}
		}else if(position==list.size()-2){
			cHolder.imageView.setImageResource(R.drawable.person_add_selector);
			if(canRemove){
				view.setVisibility(View.INVISIBLE);
			}
		} else {
			if(TextUtils.isEmpty(data.getImg())){
				cHolder.imageView.setImageResource(R.drawable.ic_personal);
			}else{
				imageLoader.displayImage("http://files.example/"+data.getImg(), cHolder.imageView, options);
			}
			if(canRemove){
				cHolder.imageView02.setVisibility(View.VISIBLE);
			}
		}
		
		cHolder.imageView03.setVisibility(View.GONE);
		return view;
	}

	public boolean isCanRemove() {
		return canRemove;
	}

	public void setCanRemove(boolean canRemove) {
		this.canRemove = canRemove;
		notifyDataSetChanged();
	}
	
	private void initImageLoader(Context context){
		imageLoader = ImageLoader.getInstance();
		// Rounded avatars of 54 dp, with the personal icon for the loading, empty and failed
		// states.
		options = new DisplayImageOptions.Builder()
			.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 54)))   //设置图片圆角角度  
			.showStubImage(R.drawable.ic_personal)
			.showImageForEmptyUri(R.drawable.ic_personal)          
			.showImageOnFail(R.drawable.ic_personal)             
			.cacheInMemory()                        
			.cacheOnDisc() 
			.build();                           
	}

}
