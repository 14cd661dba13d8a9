/*
 * Lists LegendObject rows with a thumbnail, a name and an optional checkbox. Thumbnails load
 * through Universal Image Loader, with ic_default as the stub, empty and failure image, cached in
 * memory and on disk. The SectionIndexer part treats the section index as a character.
 * getPositionForSection returns the first row whose sortKey starts with that letter, shifted by
 * the activity's header count so it matches the ListView's own positions.
 */
package com.garrivik.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrivik.bean.LegendObject;
import com.garrivik.utils.AppUtils;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.SelectOffsetMeasureLegendListActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 选择图例Adapter: rows sorted by sortKey (pinyin initials); the side bar finds a letter through
 * the SectionIndexer.
 */
public class SelectLegendListAdapter extends BaseAdapter implements SectionIndexer {
	private SelectOffsetMeasureLegendListActivity activity;
	private List<LegendObject> list;
	/** 是否显示选择框 */
	private boolean canSelect;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;

	public SelectLegendListAdapter(SelectOffsetMeasureLegendListActivity activity, List<LegendObject> list, boolean canSelect) {
		this.activity = activity;
		this.list = list;
		this.canSelect = canSelect;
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
		LegendObject data = list.get(position);
		if (convertView == null) {
			vh = new ViewHolder();
			convertView = View.inflate(activity, R.layout.item_select_legend, null);
			vh.img = (ImageView) convertView.findViewById(R.id.img);
			vh.name = (TextView) convertView.findViewById(R.id.name);
			vh.select = (CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		// The small-image url is requested on every bind. The loader shows ic_default in the
		// recycled ImageView until this row's picture arrives, so the old picture does not linger.
		imageLoader.displayImage(AppUtils.getSmallImageUrl(data.getImageUrl()), vh.img, options);
		vh.name.setText(data.getLegendName());
		vh.select.setVisibility(canSelect ? View.VISIBLE : View.GONE);
		vh.select.setChecked(data.isSelected());
		return convertView;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// Linear scan from the top, relying on the list being sorted. Example: sectionIndex 'B'
		// (66) with rows keyed a, A, b returns 2 plus HEADER_COUNT. Null or empty keys are
		// skipped, and no match returns -1.
		for (int i = 0; i < list.size(); i++) {
			String key = list.get(i).getSortKey();
			// Upper-casing the key lets a lower-case sortKey match the upper-case letter the side
			// bar passes.
			if (key != null && key.length() > 0 && key.toUpperCase().charAt(0) == sectionIndex) {
				return i + SelectOffsetMeasureLegendListActivity.HEADER_COUNT;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	static final class ViewHolder {
		ImageView img;
		TextView name;
		CheckBox select;
	}
}
