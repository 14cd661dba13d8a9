/*
 * Shows each PilePosition as a selectable row: the pile number, the coordinates joined into one
 * line, and a checkbox whose state is the bean's selected flag. The list is the caller's, so a
 * change to a flag shows once the list rebinds.
 */
package com.garrivik.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garrivik.bean.PilePosition;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.PilePositionSelectActivity;

import java.util.List;

/**
 * 桩位选择列表：桩号、坐标和勾选状态
 */
public class PilePositionSelectAdapter extends BaseAdapter {
	private PilePositionSelectActivity activity;
	private List<PilePosition> list;

	public PilePositionSelectAdapter(PilePositionSelectActivity activity, List<PilePosition> list) {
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
			convertView = activity.getLayoutInflater().inflate(R.layout.item_pile_position_select, null);
			holder.tv_pile_no = (TextView) convertView.findViewById(R.id.tv_pile_no);
			holder.tv_xyz = (TextView) convertView.findViewById(R.id.tv_xyz);
			holder.select = (CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PilePosition data = list.get(position);
		holder.tv_pile_no.setText(data.getPile_no());
		// Joins the three values into one label; for example x 10, y 20, z 3 gives "X:10 Y:20
		// Z:3".
		holder.tv_xyz.setText("X:" + data.getX() + " Y:" + data.getY() + " Z:" + data.getZ());
		// Set on every bind, since a recycled row keeps the previous item's check.
		holder.select.setChecked(data.isSelected());
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_pile_no;
		TextView tv_xyz;
		CheckBox select;
	}
}
