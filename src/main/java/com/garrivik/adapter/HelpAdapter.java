/*
 * Fills one row per Help item with its title and category, reusing recycled rows. The text views
 * are looked up on each bind, since no holder is kept.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Help;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Help rows: title and category.
 */
public class HelpAdapter extends BaseAdapter {
	private Activity activity;
	private List<Help> list;

	public HelpAdapter(Activity activity, List<Help> list) {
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
		if (convertView == null) {
			// A row is inflated only when no recycled one is given; the item's text below always
			// overwrites whatever the reused row showed.
			convertView = activity.getLayoutInflater().inflate(R.layout.item_help, null);
		}
		Help data = list.get(position);
		((TextView) convertView.findViewById(R.id.title)).setText(data.getTitle());
		((TextView) convertView.findViewById(R.id.category)).setText(data.getCategory());
		return convertView;
	}
}
