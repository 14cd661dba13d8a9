/*
 * Fills one grid cell per Construction with its pile number and pile deviation. Rows are recycled
 * through a holder kept in the view's tag, and the list is read live from the caller.
 */
package com.garrivik.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.Construction;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.DeviationPositionActivity;

import java.util.List;

/**
 * 位置偏差网格：每格一个桩号和它的偏差（mm）
 */
public class DeviationAdapter extends BaseAdapter {
	private DeviationPositionActivity activity;
	private List<Construction> list;

	public DeviationAdapter(DeviationPositionActivity activity, List<Construction> list) {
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
			// The activity's own inflater is used, so cells take its theme.
			convertView = activity.getLayoutInflater().inflate(R.layout.item_deviation, null);
			holder.tv_pile_no = (TextView) convertView.findViewById(R.id.tv_pile_no);
			holder.tv_deviation = (TextView) convertView.findViewById(R.id.tv_deviation);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Construction data = list.get(position);
		holder.tv_pile_no.setText(data.getPile_no());
		// %.0f rounds to a whole number before the unit is added, so a deviation of 12.6 shows as
		// "13mm". The value must be a float or a double, or the format call throws.
		holder.tv_deviation.setText(String.format("%.0fmm", data.getPile_deviation()));
		return convertView;
	}

	private static class ViewHolder {
		TextView tv_pile_no;
		TextView tv_deviation;
	}
}
