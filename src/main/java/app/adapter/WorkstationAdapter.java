/*
 * Lists devices in a ListView, recycling rows through a WorkstationViewHolder kept in the view's
 * tag. Each row shows the brand, with the scene in parentheses when one is set, plus the
 * description in the equipment text colour and a status text.
 */
package app.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.core.ui.ColorUtils;

import com.garrivik.app.bean.DetailedDevice;
import com.garrivik.yantuyun.R;

import java.util.List;

public class WorkstationAdapter extends BaseAdapter {
	private Activity activity;
	private List<DetailedDevice> workstations;

	public WorkstationAdapter(Activity activity,
			List<DetailedDevice> workstations) {
		this.activity = activity;
		this.workstations = workstations;
	}

	public int getCount() {
		return workstations.size();
	}

	public Object getItem(int position) {
		return workstations.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DetailedDevice model = workstations.get(position);
		WorkstationViewHolder holder;
		if (convertView == null) {
			holder = new WorkstationViewHolder();
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_workstation, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.stateIcon = (ImageView) convertView
					.findViewById(R.id.iv_equ_state);
			holder.statusView = (TextView) convertView
					.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder = (WorkstationViewHolder) convertView.getTag();
		}

		// For example, brand "X" with scene "Lab" reads "X(Lab)", while a null or empty scene
		// leaves just "X".
		if (TextUtils.isEmpty(model.getScene()))
			holder.nameView.setText(model.getBrand());
		else
			holder.nameView.setText(model.getBrand() + "(" + model.getScene()
					+ ")");

		holder.descView.setText(model.getDescription());
		holder.descView.setTextColor(ColorUtils.getColor(activity,
				R.color.equ_text_color));
		// The status label comes from the device itself, which is given the activity to resolve
		// its text.
		holder.statusView.setText(model.getStatusText(activity));

		return convertView;
	}

	public static class WorkstationViewHolder {
		TextView statusView;
		TextView nameView;
		TextView descView;
		ImageView stateIcon;
	}

}
