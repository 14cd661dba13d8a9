/*
 * Feeds a list view with one row per earth point, showing its number, X, Y and Z coordinates,
 * type, edge flag and note. Rows are inflated once and then reused: the first call for a row
 * caches its seven TextViews in a ViewHolder stored as the view's tag, and later calls only rebind
 * text. The list is held by reference, so the caller's changes show after notifyDataSetChanged.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.EarthPointObject;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * 土点列表
 * 
 */
public class EarthPointAdapter extends BaseAdapter {
	Context context;

	private List<EarthPointObject> list;

	public EarthPointAdapter(List<EarthPointObject> list, Context context) {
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
		ViewHolder viewholder;
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_earth_piont,null);
			viewholder.pointNo = (TextView) convertView.findViewById(R.id.point_no);
			viewholder.pointX = (TextView) convertView.findViewById(R.id.point_x);
			viewholder.pointY = (TextView) convertView.findViewById(R.id.point_y);
			viewholder.pointZ = (TextView) convertView.findViewById(R.id.point_z);
			viewholder.pointType = (TextView) convertView.findViewById(R.id.point_type);
			viewholder.pointIsEdge = (TextView) convertView.findViewById(R.id.point_isEdge);
			viewholder.pointNote = (TextView) convertView.findViewById(R.id.point_note);
			convertView.setTag(viewholder);

		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		String pointType,pointIsEdge;
		
		// Only the exact string "0" selects type_top; any other value selects type_buttom, and a
		// null type throws NullPointerException from equals.
		if(list.get(position).getPointType().equals("0")){
			pointType = context.getString(R.string.type_top);
		}else{
			pointType = context.getString(R.string.type_buttom);
		}
		
		// Edge flag "0" maps to isedge_yes and every other value to isedge_no, with the same null
		// rule as the type.
		if(list.get(position).getPointIsEdge().equals("0")){
			pointIsEdge = context.getString(R.string.isedge_yes);
		}else{
			pointIsEdge = context.getString(R.string.isedge_no);
		}
		
		viewholder.pointNo.setText(list.get(position).getPointNo());
		viewholder.pointX.setText(list.get(position).getPointX());
		viewholder.pointY.setText(list.get(position).getPointY());
		viewholder.pointZ.setText(list.get(position).getPointZ());
		viewholder.pointType.setText(pointType);
		viewholder.pointIsEdge.setText(pointIsEdge);
		viewholder.pointNote.setText(list.get(position).getPointNote());
		return convertView;
	}

	class ViewHolder {

		TextView pointNo,pointX,pointY,pointZ,pointType,pointIsEdge,pointNote;

	}
}
