/*
 * Lists local picture paths as grid cells and appends one extra cell that shows the add icon.
 * getCount and getItem both count that extra cell, which has no item, so getItem returns null for
 * it.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * The pictures picked for a new activity (local paths), followed by one cell that adds more: the
 * cell at position list.size().
 */
public class ImagesAdapter extends BaseAdapter {
	private Activity activity;
	private List<String> list;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;

	public ImagesAdapter(Activity activity, List<String> list) {
		this.activity = activity;
		this.list = list;
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default).cacheInMemory().build();
	}

	@Override
	public int getCount() {
		// One more than the number of pictures: with 3 paths the grid has 4 cells, where positions
		// 0 to 2 are pictures and 3 is the add cell.
		return list.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < list.size() ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = activity.getLayoutInflater().inflate(R.layout.item_image, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.img);
		if (position < list.size()) {
			imageLoader.displayImage("file://" + list.get(position), img, options);
		} else {
			// A recycled cell may still be loading a picture; cancelling keeps that load from
			// replacing the add icon.
			imageLoader.cancelDisplayTask(img);
			img.setImageResource(R.drawable.add_click);
		}
		return convertView;
	}
}
