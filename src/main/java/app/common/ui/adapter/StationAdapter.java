/*
 * Feeds a list view from a list of Station in the same item_equipment row the equipment list uses,
 * and recycles rows through a ViewHolder stored as the view's tag. The name view shows the
 * station's phone value. The second line shows its location followed by its code in brackets. The
 * status view shows the description with a km suffix.
 */
package app.common.ui.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.app.bean.Station;
import com.garrivik.yantuyun.R;

import java.util.List;

/**
 * Reference station rows: name, the device (name and IMEI), and the distance in km once known.
 */
public class StationAdapter extends BaseAdapter {
	private Activity activity;
	private List<Station> stations;

	public StationAdapter(Activity activity, List<Station> stations) {
		this.activity = activity;
		this.stations = stations;
	}

	public int getCount() {
		return stations.size();
	}

	public Object getItem(int position) {
		return stations.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		Station station = stations.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(activity).inflate(R.layout.item_equipment, null);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.descView = (TextView) convertView.findViewById(R.id.tv_desc);
			holder.statusView = (TextView) convertView.findViewById(R.id.status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameView.setText(station.getPhone());
		// Location "A" and code "7" give "A(7)".
		holder.descView.setText(station.getLocation() + "(" + station.getCode() + ")");
		// An empty or null description clears the status rather than leaving a recycled row's
		// text; "3.2" gives "3.2km".
		holder.statusView.setText(TextUtils.isEmpty(station.getDescription()) ? "" : station.getDescription() + "km");
		return convertView;
	}

	static class ViewHolder {
		TextView nameView;
		TextView descView;
		TextView statusView;
	}
}
