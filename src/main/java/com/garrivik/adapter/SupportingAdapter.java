/*
 * Shows Suppporting beans in item_supporting rows with a name and a height, for
 * SupportingDetailsActivity. Rows are recycled through a ViewHolder kept in the view tag and
 * refilled from the list entry at the same position. The list is kept by reference.
 */
package com.garrivik.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Suppporting;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.SupportingDetailsActivity;

import java.util.List;

/**
 * 持力层列表：层名和高程
 */
public class SupportingAdapter extends BaseAdapter {
	private SupportingDetailsActivity activity;
	private List<Suppporting> list;

	public SupportingAdapter(SupportingDetailsActivity activity, List<Suppporting> list) {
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
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			// Uses the activity's own inflater, so rows take the activity's theme; the null parent
			// leaves sizing to the ListView.
			convertView = activity.getLayoutInflater().inflate(R.layout.item_supporting, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.tv_height = (TextView) convertView.findViewById(R.id.tv_height);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Suppporting data = list.get(position);
		holder.name.setText(data.getName());
		holder.tv_height.setText(data.getHeight());
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView tv_height;
	}
}
