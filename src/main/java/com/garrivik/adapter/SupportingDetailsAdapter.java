/*
 * Shows SupportingDetails in the same item_supporting row layout as SupportingAdapter. It needs
 * only a Context rather than a particular activity. Rows are recycled through a ViewHolder in the
 * view tag, and the elevation is shown in Java's default text form for its number type.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.SupportingDetails;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * 持力层列表（托架片段）：层名和加权高程，行同 SupportingAdapter
 */
public class SupportingDetailsAdapter extends BaseAdapter {
	private Context context;
	private List<SupportingDetails> list;

	public SupportingDetailsAdapter(Context context, List<SupportingDetails> list) {
		this.context = context;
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_supporting, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.tv_height = (TextView) convertView.findViewById(R.id.tv_height);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		SupportingDetails data = list.get(position);
		holder.name.setText(data.getName());
		// Converted to text first, because setText given a bare int would look it up as a string
		// resource id instead of showing it.
		holder.tv_height.setText(String.valueOf(data.getElevation()));
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView tv_height;
	}
}
