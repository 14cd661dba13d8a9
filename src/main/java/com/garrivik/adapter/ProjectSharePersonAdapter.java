/*
 * Shows the people a project is shared with, one row per contact with an avatar, a name and a
 * cancel button. Rows are recycled through a ViewHolder tag, and avatars load through the shared
 * ImageLoader. A cancel tap is reported as the row position to an optional OnCancelShareListener
 * that the owner sets.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ProjectSharePersonAdapter extends BaseAdapter {

	private Context context;

	private List<Contact> list;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	public ProjectSharePersonAdapter(Context context, List<Contact> list) {
		super();
		this.context = context;
		this.list = list;

		initImageLoader(context);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// The contact is read before the recycle check because both branches then bind the same
		// item.
		final Contact contact = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			LayoutInflater infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalter.inflate(R.layout.item_project_share_person, null);
			viewHolder.img = (ImageView) convertView.findViewById(R.id.img);
			viewHolder.cancel = (Button) convertView.findViewById(R.id.cancel);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(contact.getName());
		if (TextUtils.isEmpty(contact.getImg())) {
			viewHolder.img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.vendor.example/" + contact.getImg(), viewHolder.img, options);
		}
		// A fresh listener is attached on every bind, so a recycled button reports the position it
		// now shows, not the one it was created for.
		viewHolder.cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Taps made before a listener is set are ignored.
				if (onCancelShareListener != null) {
					onCancelShareListener.onCancelShare(position);
				}
			}
		});

		return convertView;
	}

	final static class ViewHolder {
		ImageView img;
		TextView name;
		Button cancel;
	}

	// --------Image Loader
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Rounded 54 dp avatars use the default avatar as the stub, empty and failure image, and
		// are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 54))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory().cacheOnDisc().build();
	}
	
	
	/**
	 * This stays null until setOnCancelShareListener is called. The click handler reads it at tap
	 * time, so a listener set after the list is already showing still receives taps.
	 */
	private OnCancelShareListener onCancelShareListener = null;
	
	public OnCancelShareListener getOnCancelShareListener() {
		return onCancelShareListener;
	}

	public void setOnCancelShareListener(OnCancelShareListener onCancelShareListener) {
		this.onCancelShareListener = onCancelShareListener;
	}

	/**
	 * 取消派单 接口
	 *
	 */
	public interface OnCancelShareListener {
		
		/**
		 * Receives the adapter position of the tapped row, which the caller maps back to its own
		 * list.
		 */
		public void onCancelShare(int position);
		
	}

}
