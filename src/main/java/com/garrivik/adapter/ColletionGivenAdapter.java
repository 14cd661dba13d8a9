/*
 * Binds a list of given control points to read-only rows of the item_collection_given layout, one
 * row per point showing its number, its X0/Y0/Z0 coordinates and its B, H and L values. Each row
 * is inflated once. Its text views are cached in a ViewHolder kept as the row's tag and refilled
 * from the list on every bind.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.GivenPointObject;
import com.garrivik.yantuyun.R;

import java.util.List;

public class ColletionGivenAdapter extends BaseAdapter {

	private Context context;
	private List<GivenPointObject> list;

	public ColletionGivenAdapter(Context context, List<GivenPointObject> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list view shows no rows instead of failing.
		return list == null ? 0 : list.size();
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
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Every position reports itself disabled, so the list view treats no row as clickable or
	 * selectable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return false;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A recycled row already carries its holder, so views are looked up only when a new row is
		// inflated.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_collection_given,
					null);
			viewHolder.givenPoint = (TextView) convertView
					.findViewById(R.id.given_point);
			viewHolder.point_x = (TextView) convertView
					.findViewById(R.id.point_x);
			viewHolder.point_y = (TextView) convertView
					.findViewById(R.id.point_y);
			viewHolder.point_z = (TextView) convertView
					.findViewById(R.id.point_z);
			viewHolder.point_b = (TextView) convertView
					.findViewById(R.id.point_B);
			viewHolder.point_h = (TextView) convertView
					.findViewById(R.id.point_H);
			viewHolder.point_l = (TextView) convertView
					.findViewById(R.id.point_L);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.givenPoint.setText(list.get(position).getNo()+"");
		// Coordinates are rounded to three decimals, so 12.34567 becomes "12.346". B, H and L
		// below use plain string conversion with no rounding.
		viewHolder.point_x.setText(String.format("%.3f", list.get(position)
				.getX0()));
		viewHolder.point_y.setText(String.format("%.3f", list.get(position)
				.getY0()));
		viewHolder.point_z.setText(String.format("%.3f", list.get(position)
				.getZ0()));
		viewHolder.point_b.setText(list.get(position).getB()+"");
		viewHolder.point_h.setText(list.get(position).getH()+"");
		viewHolder.point_l.setText(list.get(position).getL()+"");
		
		return convertView;
	}

	class ViewHolder {
		TextView givenPoint, point_x, point_y, point_z, point_b, point_h, point_l;
	}
}
