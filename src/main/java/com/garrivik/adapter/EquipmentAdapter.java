/*
 * Turns each Equipment in the caller's list into a row with its name, a project name or the idle
 * text, and a status label that the bean builds from the context. Recycled rows are reused through
 * a holder in the tag.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Equipment;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Rows of the user's equipment list: name, the project it works in (or idle) and its status.
 */
public class EquipmentAdapter extends BaseAdapter {

	private Context context;

	private List<Equipment> list;

	public EquipmentAdapter(Context context, List<Equipment> list) {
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
		// The item is read before the view is prepared, so both branches below fill the same
		// holder.
		Equipment equipment = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_equipment, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
			viewHolder.status = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(equipment.getName());
		// 无项目或项目id为0时显示空闲
		if (TextUtils.isEmpty(equipment.getProjectId()) || "0".equals(equipment.getProjectId())) {
			viewHolder.tv_desc.setText(context.getString(R.string.idle));
		} else {
			viewHolder.tv_desc.setText(equipment.getProjectName());
		}
		// The label text comes from the bean itself, which is given the context for resources.
		viewHolder.status.setText(equipment.getEquStatusName(context));
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		/** 项目名 或 空闲 */
		TextView tv_desc;
		/** 在线 断线 */
		TextView status;
	}
}
