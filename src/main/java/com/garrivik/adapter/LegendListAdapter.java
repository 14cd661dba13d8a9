/*
 * Shows each LegendObject as a row with a legend picture, its name and its scale. The picture
 * address is the small-image form that AppUtils builds from the object's image url. It loads
 * through the shared ImageLoader, with a default drawable while loading, on failure or for an
 * empty address. Results are cached in memory and on disc.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.LegendObject;
import com.garrivik.utils.AppUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 图例列表Adapter
 */
public class LegendListAdapter extends BaseAdapter {
	private List<LegendObject> list;
	private Activity activity;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public LegendListAdapter(Activity activity, List<LegendObject> list) {
		this.activity = activity;
		this.list = list;
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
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
		ViewHolder vh;
		// The item is read before the view is prepared, so both branches fill the same item.
		LegendObject data = list.get(position);
		if (convertView == null) {
			vh = new ViewHolder();
			// View.inflate with a null root gives a detached row; its children are found once and
			// kept in the tag.
			convertView = View.inflate(activity, R.layout.item_legend, null);
			vh.legendImg = (ImageView) convertView.findViewById(R.id.legend_img);
			vh.legendName = (TextView) convertView.findViewById(R.id.legend_name);
			vh.legendScale = (TextView) convertView.findViewById(R.id.legend_scale);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		imageLoader.displayImage(AppUtils.getSmallImageUrl(data.getImageUrl()), vh.legendImg, options);
		vh.legendName.setText(data.getLegendName());
		vh.legendScale.setText(data.getScale());
		return convertView;
	}

	/**
	 * The class is non-static, so each holder keeps a reference to the adapter; it only caches the
	 * three row views.
	 */
	class ViewHolder {
		ImageView legendImg;
		TextView legendName;
		TextView legendScale;
	}
}
