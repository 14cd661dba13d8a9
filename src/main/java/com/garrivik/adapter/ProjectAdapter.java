/*
 * Binds a list of Project beans to item_project rows. getView inflates a row only when no recycled
 * view is offered, keeps its three views in a ViewHolder stored as the row's tag, and refills them
 * from the entry at the same position on every bind. The list is held by reference, so caller
 * changes show after notifyDataSetChanged. In select mode the checkbox writes straight back into
 * each Project's checked flag.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garrivik.app.bean.Project;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Project rows: name and description; in select mode a checkbox bound to the project's checked
 * flag.
 */
public class ProjectAdapter extends BaseAdapter {

	private Context context;

	private List<Project> list;

	private boolean canSelect;

	public ProjectAdapter(Context context, List<Project> list, boolean canSelect) {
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
		// The position doubles as the id, so an id follows the row's place rather than the project
		// and changes when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final Project project = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			LayoutInflater infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalter.inflate(R.layout.item_project, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.desc = (TextView) convertView.findViewById(R.id.tv_desc);
			viewHolder.select = (CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Part rows show the part name instead of the project name.
		viewHolder.name.setText(project.isPart() ? project.getPartName() : project.getName());
		viewHolder.desc.setText(project.getDescription());
		if (canSelect) {
			viewHolder.select.setVisibility(View.VISIBLE);
			// The old listener is removed before setChecked because a recycled row still holds the
			// listener for the project it showed last. Without this, setChecked would write this
			// row's state into that other project.
			viewHolder.select.setOnCheckedChangeListener(null);
			viewHolder.select.setChecked(project.isChecked());
			viewHolder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					project.setChecked(isChecked);
				}
			});
		} else {
			// GONE rather than INVISIBLE, so outside select mode the row leaves no space for the
			// checkbox.
			viewHolder.select.setVisibility(View.GONE);
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView desc;
		CheckBox select;
	}
}
