/*
 * Feeds a list view from a list of CheckRecordObject, one item_check_record row each, showing
 * project name, date and a status text picked from string resources. Rows are recycled through a
 * ViewHolder kept as the view's tag. The constructor takes the list before the context, unlike the
 * other adapters.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.CheckRecordObject;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Check-record rows: project name, date and the status (0 waiting, 1 rejected, 2 accepted, 3
 * finished).
 */
public class CheckRecordAdapter extends BaseAdapter {

	private List<CheckRecordObject> list;

	private Context context;

	public CheckRecordAdapter(List<CheckRecordObject> list, Context context) {
		this.list = list;
		this.context = context;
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
		CheckRecordObject data = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_check_record, null);
			viewHolder.name = (TextView) convertView.findViewById(R.id.name);
			viewHolder.date = (TextView) convertView.findViewById(R.id.date);
			viewHolder.status = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.name.setText(data.getProjectName());
		viewHolder.date.setText(data.getDate());
		// Status codes are compared as text with the constant first, so a null status falls
		// through to the last branch instead of throwing.
		if ("0".equals(data.getStatus())) {
			viewHolder.status.setText(R.string.auditing);
		} else if ("1".equals(data.getStatus())) {
			viewHolder.status.setText(R.string.audit_not_through);
		} else if ("2".equals(data.getStatus())) {
			viewHolder.status.setText(R.string.audit_through);
		} else if ("3".equals(data.getStatus())) {
			viewHolder.status.setText(R.string.completed);
		} else {
			// Any other code, e.g. "4" or null, clears the text, which a recycled row would
			// otherwise keep from its previous item.
			viewHolder.status.setText("");
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView name;
		TextView date;
		TextView status;
	}
}
