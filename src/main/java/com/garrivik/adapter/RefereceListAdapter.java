/*
 * Lists reference stations, each row showing a name, an IMEI, a distance in kilometres and a
 * colored status label. getView recycles rows through a ViewHolder tag and reads each station from
 * the caller's list by position.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.ReferenceStation;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * 基准站 列表 适配器
 *
 */
public class RefereceListAdapter extends BaseAdapter {

	private Activity activity;
	
	private List<ReferenceStation> list;

	public RefereceListAdapter(Activity activity, List<ReferenceStation> list) {
		super();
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
		ViewHolder vh = null;
		if (null == convertView) {
			vh = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_reference_list, null);
			vh.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			vh.tv_imei = (TextView) convertView.findViewById(R.id.tv_imei);
			vh.tv_dis = (TextView) convertView.findViewById(R.id.tv_dis);
			vh.tv_statue = (TextView) convertView.findViewById(R.id.tv_statue);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		ReferenceStation referenceStation = list.get(position);
		vh.tv_name.setText(referenceStation.getReferenceName());
		vh.tv_imei.setText(referenceStation.getImei());
		// The status text comes from the station using the activity's resources. Its color is
		// chosen by comparing it with the localized online string, so any text other than that
		// exact string gets the offline color.
		String statues = referenceStation.getEquStatusName(activity);
		if(statues.equals(activity.getString(R.string.online))){
			vh.tv_statue.setTextColor(activity.getResources().getColor(R.color.reference_online_statues_color));
		} else {
			vh.tv_statue.setTextColor(activity.getResources().getColor(R.color.reference_offline_statues_color));
		}
		vh.tv_statue.setText(statues);
		// The distance is concatenated in its default string form with a KM suffix; no rounding or
		// unit conversion is applied here.
		vh.tv_dis.setText(referenceStation.getDis()+"KM");
		return convertView;
	}
	
	public static class ViewHolder {
		
		TextView tv_name;
		TextView tv_imei;
		TextView tv_dis;
		TextView tv_statue;
		
	}

}
