/*
 * Builds each activity row from a NewsActivityObject: the writer's rounded head image, the writer
 * name, title, place and time. A logo picture is shown only when the object has one. Both pictures
 * load through the shared ImageLoader from the file host. The round head image and the plain logo
 * use separate option sets.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.NewsActivityObject;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

/**
 * Activity rows: the writer's head image and name, the title, place and time, and the first
 * picture of the activity (logo) when it has one.
 */
public class NewsActivityFragmentAdapter extends BaseAdapter {
	private Activity activity;
	private List<NewsActivityObject> list;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * headOptions rounds the head image with a 32dp radius and falls back to the personal icon;
	 * options uses the default drawable for the logo. Both cache in memory and on disc.
	 */
	private DisplayImageOptions headOptions, options;

	public NewsActivityFragmentAdapter(Activity activity, List<NewsActivityObject> list) {
		this.activity = activity;
		this.list = list;
		headOptions = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 32)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_news_activity, null);
			holder.headimage = (ImageView) convertView.findViewById(R.id.headimage);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.address = (TextView) convertView.findViewById(R.id.address);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NewsActivityObject data = list.get(position);
		// An empty image path passes null, which the loader treats as an empty address: it shows
		// the personal icon from headOptions and drops any load still bound to the reused view.
		imageLoader.displayImage(TextUtils.isEmpty(data.getImageUrl()) ? null
				: "http://files.example/" + data.getImageUrl(), holder.headimage, headOptions);
		holder.name.setText(data.getWriter());
		holder.title.setText(data.getTitle());
		holder.address.setText(data.getPlace());
		// The time string is shown as the bean gives it, with no formatting here.
		holder.time.setText(data.getD_time());
		// Visibility is set in both branches because a recycled row may come from an item in the
		// other state.
		if (TextUtils.isEmpty(data.getLogo())) {
			holder.img.setVisibility(View.GONE);
		} else {
			holder.img.setVisibility(View.VISIBLE);
			imageLoader.displayImage("http://files.example/" + data.getLogo(), holder.img, options);
		}
		return convertView;
	}

	static final class ViewHolder {
		ImageView headimage, img;
		TextView name, title, address, time;
	}
}
