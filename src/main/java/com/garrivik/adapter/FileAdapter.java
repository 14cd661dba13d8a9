/*
 * Shows each Attachment as a row with an icon chosen from the file name, the name itself and a
 * size string. CommonUtils picks the icon and FileUtils formats the size. Recycled rows keep their
 * views in a holder.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Attachment;
import com.garrivik.utils.CommonUtils;
import com.garrivik.utils.FileUtils;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Attachment rows: an icon for the file type, the name and the size.
 */
public class FileAdapter extends BaseAdapter {
	private Activity activity;
	private List<Attachment> list;

	public FileAdapter(Activity activity, List<Attachment> list) {
		this.activity = activity;
		this.list = list;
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
			convertView = activity.getLayoutInflater().inflate(R.layout.item_file, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.size = (TextView) convertView.findViewById(R.id.size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Attachment data = list.get(position);
		// The icon depends only on the attachment's name, not on anything else about the file.
		holder.icon.setImageResource(CommonUtils.getFileIconId(data.getName()));
		holder.name.setText(data.getName());
		// The raw size goes to FileUtils for its text, so units and rounding are decided there.
		holder.size.setText(FileUtils.getFileSizeString(data.getSize()));
		return convertView;
	}

	/**
	 * Holds the three child views of one row, so findViewById runs once per inflated row.
	 */
	static final class ViewHolder {
		ImageView icon;
		TextView name, size;
	}
}
