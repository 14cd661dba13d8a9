/*
 * Shows device picture paths as a grid and loads each one into its cell through ImageUtils with a
 * callback. A cell is marked checked when its path is in the selects list. Clicks are not handled
 * here: each cell hands its view, position and checkbox to the OnItemClickClass given by the
 * caller, so selection changes happen in the caller's code.
 */
package com.garrivik.adapter;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.garrivik.utils.ImageTool;
import com.garrivik.utils.ImageUtils;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.ImageSelectActivity;

import java.util.ArrayList;

/**
 * Grid of the pictures on the device, with a check on the selected ones. Position 0 is the camera
 * tile, given as the drawable id in string form.
 */
public class ImageSelectAdapter extends BaseAdapter {

	/**
	 * Receives the clicked cell, its position and its checkbox, so the caller can toggle the box
	 * and the selects list together.
	 */
	public interface OnItemClickClass {
		void OnItemClick(View v, int Position, CheckBox checkBox);
	}

	private ImageSelectActivity activity;
	private ArrayList<String> list;
	/**
	 * Shared with the caller; contains() here decides each checkbox's state on every bind.
	 */
	private ArrayList<String> selects;
	private OnItemClickClass onItemClickClass;
	private ImageUtils util;

	public ImageSelectAdapter(ImageSelectActivity activity, ArrayList<String> list,
			ArrayList<String> selects, OnItemClickClass onItemClickClass) {
		this.activity = activity;
		this.list = list;
		this.selects = selects;
		this.onItemClickClass = onItemClickClass;
		util = new ImageUtils(activity);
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_image_select, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.select = (CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final String path = list.get(position);
		// The path is stored on the image view so the load callback can check that the view still
		// stands for this path.
		holder.img.setTag(path);
		if (position == 0) {
			// The first entry holds a drawable id as a string; any text that is not a number would
			// make parseInt throw NumberFormatException.
			holder.img.setImageResource(Integer.parseInt(path));
			holder.select.setVisibility(View.GONE);
		} else {
			// A placeholder is set at once, so a reused cell does not keep the previous picture
			// until the load finishes.
			holder.img.setImageResource(R.drawable.imgbg);
			util.imgExcute(holder.img, new ImageTool.ImgCallBack() {
				@Override
				public void resultImgCall(ImageView imageView, Bitmap bitmap) {
					// the row may have been reused for another picture meanwhile
					if (path.equals(imageView.getTag())) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}, path);
			holder.select.setVisibility(View.VISIBLE);
			holder.select.setChecked(selects.contains(path));
		}
		// A new listener replaces the old one on every bind, so a reused cell reports its current
		// position, not the one it was built for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onItemClickClass.OnItemClick(v, position, holder.select);
			}
		});
		return convertView;
	}

	static class ViewHolder {
		ImageView img;
		CheckBox select;
	}
}
