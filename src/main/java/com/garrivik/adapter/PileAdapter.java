/*
 * Shows each PilePosition as a row of pile number and the x, y and z values, set as text straight
 * from the bean. Recycled rows are reused through a holder in the tag.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.PilePosition;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Pile-position rows: pile number and x, y, z.
 */
public class PileAdapter extends BaseAdapter {

	private Context context;

	private List<PilePosition> list;

	public PileAdapter(Context context, List<PilePosition> list) {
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
		// The item is read before the view is prepared, so both branches below fill the same item.
		PilePosition data = list.get(position);
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_pile, null);
			viewHolder.no = (TextView) convertView.findViewById(R.id.pile_no);
			viewHolder.x = (TextView) convertView.findViewById(R.id.x);
			viewHolder.y = (TextView) convertView.findViewById(R.id.y);
			viewHolder.z = (TextView) convertView.findViewById(R.id.z);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.no.setText(data.getPile_no());
		// Coordinates are shown without formatting, each in its own view.
		viewHolder.x.setText(data.getX());
		viewHolder.y.setText(data.getY());
		viewHolder.z.setText(data.getZ());
		return convertView;
	}

	/**
	 * Caches the four text views of a row, so they are found once per inflated row.
	 */
	private static class ViewHolder {
		TextView no;
		TextView x;
		TextView y;
		TextView z;
	}
}
