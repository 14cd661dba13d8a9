/*
 * Shows the picture paths of an activity as grid cells. Each path is turned into its small-image
 * address by AppUtils and loaded through the shared ImageLoader. A default picture shows while
 * loading, on failure or for an empty address.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrivik.utils.AppUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * Small pictures of an activity, from their upload paths on the file host.
 */
public class GridImagesAdapter extends BaseAdapter {
	private Activity activity;
	private List<String> list;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public GridImagesAdapter(Activity activity, List<String> list) {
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
		// No holder is used; the image view is looked up on every bind.
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_image, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		// The loader binds each request to this view, so a recycled cell ends up showing the new
		// path's picture.
		imageLoader.displayImage(AppUtils.getSmallImageUrl(list.get(position)), img, options);
		return convertView;
	}
}
