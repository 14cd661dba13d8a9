/*
 * Shows each group Session as a row with a rounded group picture and the name. It reuses the
 * contact row layout, with the type, letter header and checkbox hidden. Pictures come from the
 * file host through the ImageLoader singleton, and a group without one shows the group icon.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Session;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Rows of the user's groups: picture and name.
 */
public class MyGroupAdapter extends BaseAdapter {

	private Activity activity;
	private List<Session> list;
	/**
	 * One set of options serves all rows: a 26dp corner radius, the group icon while loading, for
	 * an empty address and on failure, and caching in memory and on disc.
	 */
	private DisplayImageOptions options;

	public MyGroupAdapter(Activity activity, List<Session> list) {
		this.activity = activity;
		this.list = list;
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 26)))
				.showStubImage(R.drawable.ic_group).showImageForEmptyUri(R.drawable.ic_group)
				.showImageOnFail(R.drawable.ic_group).cacheInMemory().cacheOnDisc().build();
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_contact, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			// These extra views belong to the contact layout and are hidden once, when the row is
			// inflated; nothing here shows them again.
			convertView.findViewById(R.id.type).setVisibility(View.GONE);
			convertView.findViewById(R.id.letter_layout).setVisibility(View.GONE);
			convertView.findViewById(R.id.letter).setVisibility(View.GONE);
			convertView.findViewById(R.id.select).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Session data = list.get(position);
		holder.name.setText(data.getName());
		if (TextUtils.isEmpty(data.getImg())) {
			// A recycled row may still be loading another group's picture; cancelling keeps that
			// load from replacing the default icon set next.
			ImageLoader.getInstance().cancelDisplayTask(holder.img);
			holder.img.setImageResource(R.drawable.ic_group);
		} else {
			// The image path is appended to the file-host prefix.
			ImageLoader.getInstance().displayImage("http://files.example/" + data.getImg(), holder.img, options);
		}
		return convertView;
	}

	static class ViewHolder {
		ImageView img;
		TextView name;
	}
}
