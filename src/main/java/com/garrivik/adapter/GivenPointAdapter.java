/*
 * Shows adjustment result rows, each with a point number, X0, Y0, Z0 and a deviation, plus a
 * givenBack control that hands the row to a listener. Rows are never enabled, so the list reports
 * no item clicks; the only interaction is the givenBack click, which passes the row's position and
 * its four value TextViews to the SureButtonListener set through setSureButtonOnclik.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.GivenPointObject;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * 平差成果查看详单
 * 
 */
public class GivenPointAdapter extends BaseAdapter {
	Context context;
	List<GivenPointObject> list;

	public GivenPointAdapter(List<GivenPointObject> list, Context context) {
		this.list = list;
		this.context = context;
	}

	public int getCount() {
		return list.size();
	}

	public Object getItem(int position) {
		return position;

	}

	public long getItemId(int position) {
		return position;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	public boolean isEnabled(int position) {
		return false;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewholder;
		if (convertView == null) {
			viewholder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_given_point, null);
			viewholder.givenPoint = (TextView) convertView.findViewById(R.id.given_point);
			viewholder.point_x = (TextView) convertView.findViewById(R.id.point_x);
			viewholder.point_y = (TextView) convertView.findViewById(R.id.point_y);
			viewholder.point_z = (TextView) convertView.findViewById(R.id.point_z);
			viewholder.givenBack = (TextView) convertView.findViewById(R.id.given_back);
			viewholder.deviation = (TextView) convertView.findViewById(R.id.deviation);
			// The click listener is created once per inflated row, so it reads the position from
			// the holder at click time rather than keeping the position of the first bind.
			final ViewHolder holder = viewholder;
			viewholder.givenBack.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// mSureButton is called without a null check, so setSureButtonOnclik must be
					// called before any givenBack click.
					mSureButton.buttonGruop(holder.position, holder.point_x, holder.point_y, holder.point_z, holder.deviation);

				}
			});
			convertView.setTag(viewholder);
		} else {
			viewholder = (ViewHolder) convertView.getTag();
		}
		// recycled rows must report the row they currently show
		viewholder.position = position;

		viewholder.givenPoint.setText(String.valueOf(list.get(position).getNo()));
		// Values are shown only for points whose given test is set, each parsed with
		// Double.valueOf and rounded to three decimals, e.g. 12.34567 shows as 12.346.
		if (list.get(position).isGivenTest()) {
			viewholder.point_x.setText(String.format("%.3f", Double.valueOf(list.get(position).getX0())));
			viewholder.point_y.setText(String.format("%.3f", Double.valueOf(list.get(position).getY0())));
			viewholder.point_z.setText(String.format("%.3f", Double.valueOf(list.get(position).getZ0())));
			viewholder.deviation.setText(String.format("%.3f", Double.valueOf(list.get(position).getDeviation())));
		} else {
			// Cleared explicitly so a recycled row does not keep the previous point's numbers.
			viewholder.point_x.setText("");
			viewholder.point_y.setText("");
			viewholder.point_z.setText("");
			viewholder.deviation.setText("");
		}

		return convertView;
	}

	public void setSureButtonOnclik(SureButtonListener sureButton) {
		mSureButton = sureButton;
	}

	SureButtonListener mSureButton;

	class ViewHolder {
		Button button;
		TextView givenPoint, point_x, point_y, point_z, deviation, givenBack;
		LinearLayout linear, lin;
		int position;

	}

	public interface SureButtonListener {
		void buttonGruop(int positon, TextView point_x, TextView point_y, TextView point_z, TextView deviation);
	}

}
