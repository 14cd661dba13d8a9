/*
 * Shows each NewsObject as a row with a picture, title, summary and time. The picture path is
 * prefixed with the file-host address and loaded through the shared ImageLoader. Items without a
 * path show the default drawable directly. Recycled rows keep their views in a holder.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.NewsObject;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * News rows: picture, title, summary and time. The picture is a path on the file host.
 */
public class NewsListAdapter extends BaseAdapter {
	private Activity activity;
	private List<NewsObject> list;
	private ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * The default drawable shows while loading, for an empty address and on failure; results are
	 * cached in memory and on disc.
	 */
	private DisplayImageOptions options;

	public NewsListAdapter(Activity activity, List<NewsObject> list) {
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
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_news, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.content = (TextView) convertView.findViewById(R.id.content);
			holder.time = (TextView) convertView.findViewById(R.id.time);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		NewsObject data = list.get(position);
		if (TextUtils.isEmpty(data.getImageUrl())) {
			// Stops any load still running for the item this recycled row showed before, which
			// would otherwise replace the default picture set next.
			imageLoader.cancelDisplayTask(holder.img);
			holder.img.setImageResource(R.drawable.ic_default);
		} else {
			imageLoader.displayImage("http://files.example/" + data.getImageUrl(), holder.img, options);
		}
		holder.title.setText(data.getNewsTitle());
		// The content text is set in full; this adapter does not shorten it.
		holder.content.setText(data.getNewsContent());
		holder.time.setText(data.getTime());
		return convertView;
	}

	static final class ViewHolder {
		ImageView img;
		TextView title, content, time;
	}
}
