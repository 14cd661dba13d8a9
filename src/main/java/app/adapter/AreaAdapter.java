/*
 * Shows a list of strings as ListView rows, one per entry. Each row is inflated from the area item
 * layout, and its text view is kept in an AreaViewHolder stored as the row's tag. The constructor
 * stores the list itself, so later changes to it show once the adapter is notified.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.yantuyun.R;

import java.util.List;

public class AreaAdapter extends BaseAdapter {
	Context context;
	List<String> items;
	
	public AreaAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AreaViewHolder holder;

		// A recycled row already carries its holder in the tag, so only new rows are inflated and
		// have their text view looked up.
		if (convertView == null) {
			holder = new AreaViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_select_area, null);
			holder.text = (TextView) convertView.findViewById(R.id.textView01);
			convertView.setTag(holder);
		} else {
			holder = (AreaViewHolder) convertView.getTag();
		}
		holder.text.setText(items.get(position));
		
		return convertView;
	}
	
	public static class AreaViewHolder {
		TextView text;
	}

}
