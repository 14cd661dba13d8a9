/*
 * Binds a list of project members to list rows, each with an avatar, a name and a role label.
 * getView reuses recycled rows through a ViewHolder stored as the row tag. Remote avatars load
 * through the shared ImageLoader with options built once in the constructor. The numeric role is
 * mapped to text from string resources. The adapter reads the caller's list directly, so changes
 * to it show only after the caller notifies the adapter.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garrivik.bean.Members;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class ProjectMembersAdapter extends BaseAdapter {

	private Activity activity;

	private List<Members> list;

	private ImageLoader imageLoader;

	private DisplayImageOptions options;

	public ProjectMembersAdapter(Activity activity, List<Members> list) {
		super();
		this.activity = activity;
		this.list = list;

		// The options must exist before the first getView, because every row with an avatar path
		// passes them to displayImage.
		initImageLoader(activity);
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
		ViewHolder viewHolder = null;
		if (null == convertView) {
			viewHolder = new ViewHolder();
			convertView = activity.getLayoutInflater().inflate(R.layout.item_project_members, null);
			viewHolder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
			viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tv_pos = (TextView) convertView.findViewById(R.id.tv_pos);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Members contact = list.get(position);
		viewHolder.tv_name.setText(contact.getName());
		// A null or empty path shows the default avatar at once and starts no load; any other path
		// is appended to a fixed host prefix and loaded asynchronously.
		if (TextUtils.isEmpty(contact.getUrl())) {
			viewHolder.iv_img.setImageResource(R.drawable.ic_personal);
		} else {
			imageLoader.displayImage("http://files.vendor.example/" + contact.getUrl(), viewHolder.iv_img, options);
		}

		// Role labels: 0 uses the proejct_create_person string, 1 to 7 index this array at role
		// minus one (role 3 reads members[2]), and 8 uses the builder_operator string. Any other
		// role leaves tv_pos as it was. The array needs at least seven entries for role 7.
		String[] members = activity.getResources().getStringArray(R.array.project_member_0);

		if (contact.getRole() == 0) {
			viewHolder.tv_pos.setText(activity.getString(R.string.proejct_create_person));
		} else if (contact.getRole() == 1) {
			viewHolder.tv_pos.setText(members[0]);
		} else if (contact.getRole() == 2) {
			viewHolder.tv_pos.setText(members[1]);
		} else if (contact.getRole() == 3) {
			viewHolder.tv_pos.setText(members[2]);
		} else if (contact.getRole() == 4) {
			viewHolder.tv_pos.setText(members[3]);
		} else if (contact.getRole() == 5) {
			viewHolder.tv_pos.setText(members[4]);
		} else if (contact.getRole() == 6) {
			viewHolder.tv_pos.setText(members[5]);
		} else if (contact.getRole() == 7) {
			viewHolder.tv_pos.setText(members[6]);
		} else if (contact.getRole() == 8) {
			viewHolder.tv_pos.setText(activity.getString(R.string.builder_operator));
		}
		return convertView;
	}

	public static class ViewHolder {

		ImageView iv_img;
		TextView tv_name;
		TextView tv_pos;
	}

	// --------Image Loader
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Avatars are drawn with rounded corners of 54 dp converted to pixels. The default avatar
		// shows while loading, for an empty URI and on failure, and images are cached in memory
		// and on disk.
		options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 54))).showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal).cacheInMemory().cacheOnDisc().build();
	}

}
