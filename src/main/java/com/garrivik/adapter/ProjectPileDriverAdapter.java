/*
 * Shows PileDriver beans in item_project_pile_driver rows. Each row's three text views are looked
 * up once, kept in a ViewHolder on the row's tag, and refilled from the list entry at the same
 * position. The list is kept by reference and is never changed here.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.PileDriver;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * 项目桩机列表：名称、描述和绑定的工作站
 */
public class ProjectPileDriverAdapter extends BaseAdapter {
	private Activity activity;
	private List<PileDriver> list;

	public ProjectPileDriverAdapter(Activity activity, List<PileDriver> list) {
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
			// Inflated with a null parent, so layout parameters on the layout's root are not
			// applied and the ListView supplies its own.
			convertView = activity.getLayoutInflater().inflate(R.layout.item_project_pile_driver, null);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.tv_machine = (TextView) convertView.findViewById(R.id.tv_machine);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PileDriver data = list.get(position);
		holder.name.setText(data.getName());
		holder.tv_desc.setText(data.getDesc());
		// A null or empty machine name shows the unbound-station text. Either branch always sets
		// the text, so a recycled row never keeps the previous row's station.
		if (TextUtils.isEmpty(data.getMachineName())) {
			holder.tv_machine.setText(R.string.unbind_work_station);
		} else {
			holder.tv_machine.setText(data.getMachineName());
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView tv_desc;
		TextView tv_machine;
	}
}
