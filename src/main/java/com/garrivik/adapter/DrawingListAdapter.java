/*
 * Shows DrawingObject items as rows, each with a thumbnail and a name. Each thumbnail URL comes
 * from AppUtils.getSmallImageUrl applied to the item's image URL, and is loaded through the shared
 * ImageLoader with ic_default as the placeholder.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.DrawingObject;
import com.garrivik.utils.AppUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 图纸列表Adapter
 */
public class DrawingListAdapter extends BaseAdapter{
	private List<DrawingObject> list;
	private Context context;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public DrawingListAdapter(Context context,List<DrawingObject> list) {
		this.list = list;
		this.context = context;
		initImageLoader(context); 
	}

	@Override
	public int getCount() {
		// A null list counts as zero rows, so the list view shows nothing; getItem and getView
		// still index the list directly.
		return list==null?0:list.size();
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
		String imgUrl = list.get(position).getImageUrl();
		if(convertView==null){
			vh = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_drawing, null);
			vh.drawingImg = (ImageView) convertView.findViewById(R.id.drawing_img);
			vh.drawingText = (TextView) convertView.findViewById(R.id.drawing_text);
			
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder) convertView.getTag();
		}
		// The image is requested on every bind, including for recycled views, so each row shows
		// the thumbnail of its current item.
		imageLoader.displayImage(AppUtils.getSmallImageUrl(imgUrl), vh.drawingImg, options);
		
		vh.drawingText.setText(list.get(position).getName());
		return convertView;
	}

	class ViewHolder{
		ImageView drawingImg;
		TextView drawingText;
	}
	
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Unlike the avatar adapters, this uses no rounded displayer. ic_default covers the
		// loading, empty-URI and failure states.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.ic_default)
				.showImageForEmptyUri(R.drawable.ic_default)
				.showImageOnFail(R.drawable.ic_default)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}

}
