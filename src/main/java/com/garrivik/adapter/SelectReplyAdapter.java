/*
 * Binds contacts to simple rows with a rounded avatar and a name. Rows are recycled through a
 * ViewHolder tag. Each avatar with a non-empty path is loaded from a fixed host prefix through the
 * shared ImageLoader, and an empty path shows the default avatar directly.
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
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class SelectReplyAdapter extends BaseAdapter {

	private Activity activity;

	private List<Contact> list;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	public SelectReplyAdapter(Activity activity, List<Contact> list) {
		super();
		this.activity = activity;
		this.list = list;

		// The display options are built once so that every bind reuses them.
		initImageLoader(activity);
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
		// Ids equal positions, so they are not stable across changes to the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		Contact contact = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			LayoutInflater infalter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalter.inflate(R.layout.item_select_reply, null);
			viewHolder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Both branches set the image, so a recycled row whose new contact has no path shows the
		// default avatar and not the previous contact's picture.
		if (TextUtils.isEmpty(contact.getImg())) {
			viewHolder.iv_img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.vendor.example/" + contact.getImg(), viewHolder.iv_img, options);
		}
		viewHolder.tv_name.setText(contact.getName());

		return convertView;
	}

	final static class ViewHolder {

		ImageView iv_img;
		TextView tv_name;

	}

	// --------Image Loader
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Corners are rounded at 26 dp converted to pixels. The default avatar stands in while
		// loading, for an empty URI and on failure, and images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 26))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory().cacheOnDisc().build();
	}
}
