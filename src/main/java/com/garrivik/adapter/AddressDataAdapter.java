/*
 * Feeds a list view from a list of AddressData, one item_address_data row each, with the name in
 * one text view and the three coordinates in the other. getView reuses recycled rows through a
 * ViewHolder stored as the view's tag, so views are looked up only on first inflation. Both texts
 * are rewritten every time so no previous item's values remain.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.AddressData;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Borehole rows: name and x, y, z.
 */
public class AddressDataAdapter extends BaseAdapter {

	private Context context;

	private List<AddressData> list;

	public AddressDataAdapter(Context context, List<AddressData> list) {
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
		ViewHolder viewHolder = null;
		AddressData data = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_address_data, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.xyz = (TextView) convertView.findViewById(R.id.xyz);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getName());
		// x 1, y 2 and z 3 give "X:1  Y:2  Z:3", with two spaces between values.
		viewHolder.xyz.setText("X:" + data.getX() + "  Y:" + data.getY() + "  Z:" + data.getZ());
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView xyz;
	}
}
