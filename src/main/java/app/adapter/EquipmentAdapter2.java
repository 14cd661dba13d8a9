/*
 * Feeds a list view from a list of DeviceInfo, one item_equipment row each, writing device name,
 * serial and description into the name, tv_desc and status text views. getView reuses recycled
 * rows through a ViewHolder kept as the view's tag, so the three lookups happen only when a row is
 * first inflated. The list is held, not copied, so changes to it show after notifyDataSetChanged.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Shared devices: name, IMEI and the user on the other side of the share.
 */
public class EquipmentAdapter2 extends BaseAdapter {
	private Context context;
	private List<DeviceInfo> equipments;

	public EquipmentAdapter2(Context context, List<DeviceInfo> equipments) {
		this.context = context;
		this.equipments = equipments;
	}

	public int getCount() {
		return equipments.size();
	}

	public Object getItem(int position) {
		return equipments.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceInfo model = equipments.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_equipment, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.statusView = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// All three texts are set every time because a recycled row still shows the previous
		// item's values.
		holder.nameView.setText(model.getDeviceName());
		holder.descView.setText(model.getSerial());
		holder.statusView.setText(model.getDescription());
		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView descView;
		TextView statusView;
	}
}
