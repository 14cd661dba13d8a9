/*
 * Fills item_project_work_station rows from Equipment beans, reusing recycled rows through a
 * ViewHolder kept in the view tag. The checkbox only shows each Equipment's selected flag; nothing
 * here writes back. Whatever toggles selection must change the bean and then refresh the adapter.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrivik.bean.Equipment;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Workstations of a project: name, imei and status; in select mode a checkbox showing the row's
 * selected flag.
 */
public class ProjectWorkStationAdapter extends BaseAdapter {

	private Activity activity;

	private List<Equipment> list;

	private boolean canSelect;

	public ProjectWorkStationAdapter(Activity activity, List<Equipment> list, boolean canSelect) {
		this.activity = activity;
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
		Equipment equipment = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_project_work_station, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			// The imei is shown in the view whose id is tv_desc.
			viewHolder.imei = (TextView) convertView.findViewById(R.id.tv_desc);
			viewHolder.status = (TextView) convertView.findViewById(R.id.status);
			viewHolder.select = (CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(equipment.getName());
		viewHolder.imei.setText(equipment.getImei());
		// The status text comes from the Equipment, which gets the activity as its argument.
		viewHolder.status.setText(equipment.getEquStatusName(activity));
		viewHolder.select.setVisibility(canSelect ? View.VISIBLE : View.GONE);
		// The checked state is set on every bind, even while the box is hidden. That way a
		// recycled row never carries the previous row's tick into select mode.
		viewHolder.select.setChecked(equipment.isSelected());
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView imei;
		TextView status;
		CheckBox select;
	}
}
