/*
 * Shows Goods rows in item_goods: a picture loaded through Universal Image Loader from a fixed
 * base url plus the goods' image path, the name and the price. Unlike the other adapters here, it
 * keeps no ViewHolder and looks the three views up again on each bind.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Goods;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Goods rows: picture, name and price.
 */
public class StoreAdapter extends BaseAdapter {
	private Activity activity;
	private List<Goods> list;
	/**
	 * One shared loader instance. The options built in the constructor use ic_default as the stub,
	 * empty and failure image, and cache in memory and on disk.
	 */
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public StoreAdapter(Activity activity, List<Goods> list) {
		this.activity = activity;
		this.list = list;
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory()
				.cacheOnDisc().build();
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
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_goods, null);
		}
		Goods data = list.get(position);
		// The stub image shows while this url loads, so a recycled row does not keep the previous
		// goods' picture.
		imageLoader.displayImage("http://files.example/" + data.getImg(), (ImageView) convertView.findViewById(R.id.img), options);
		((TextView) convertView.findViewById(R.id.name)).setText(data.getName());
		((TextView) convertView.findViewById(R.id.price)).setText(data.getPrice());
		return convertView;
	}
}
