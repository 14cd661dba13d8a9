/*
 * Binds each Collection in the caller's list to a reused row view. The row shows the title and the
 * update time. When the adapter was built with canSelect, it also shows a checkbox whose state
 * comes from the bean's selected flag. The list is held by reference, so changes the caller makes
 * show after the list is rebound.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrivik.bean.Collection;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Collection rows: title and date; in select mode a checkbox showing the row's selected flag.
 */
public class CollectionAdapter extends BaseAdapter {

	private Context context;

	private List<Collection> list;

	/**
	 * Fixed at construction; decides for every row whether the checkbox is shown.
	 */
	private boolean canSelect;

	public CollectionAdapter(Context context, List<Collection> list, boolean canSelect) {
		this.context = context;
		this.list = list;
		this.canSelect = canSelect;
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
		Collection data = list.get(position);
		// A new row is inflated only when no recycled one is offered; its child views are looked
		// up once and kept in the tag.
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_collection, null);
			viewHolder.title = (TextView) convertView.findViewById(R.id.name);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.select = (CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.title.setText(data.getData_title());
		viewHolder.date.setText(data.getUpdate_time());
		// Set on every bind, together with the checked state below, because a recycled row keeps
		// whatever the previous item left.
		viewHolder.select.setVisibility(canSelect ? View.VISIBLE : View.GONE);
		viewHolder.select.setChecked(data.isSelected());
		return convertView;
	}

	private static class ViewHolder {
		TextView title;
		TextView date;
		CheckBox select;
	}
}
