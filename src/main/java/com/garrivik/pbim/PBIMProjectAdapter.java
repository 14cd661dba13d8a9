/*
 * Supplies one row per PBIMProject in the list given to the constructor, showing only the project
 * name. Each new row inflates item_pbim_project once and keeps its name TextView as the view tag.
 * Recycled rows reuse that TextView without looking it up again.
 */
package com.garrivik.pbim;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * P-BIM project rows: the project's name.
 */
public class PBIMProjectAdapter extends BaseAdapter {

	private Context context;

	/**
	 * The caller's list is held as is, so later changes to it show up after notifyDataSetChanged.
	 */
	private List<PBIMProject> list;

	public PBIMProjectAdapter(Context context, List<PBIMProject> list) {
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
		// Ids are positions, so they change when the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView name;
		if (null == convertView) {
			LayoutInflater infalter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalter.inflate(R.layout.item_pbim_project, null);
			name = (TextView) convertView.findViewById(R.id.name);
			// The tag is what the else branch reads back for a recycled row.
			convertView.setTag(name);
		} else {
			name = (TextView) convertView.getTag();
		}
		name.setText(list.get(position).getName());
		return convertView;
	}
}
