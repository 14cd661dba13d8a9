/*
 * Binds a list of Contact objects to selectable rows, each with a check box mirroring the
 * contact's selected flag and a rounded avatar loaded through the shared ImageLoader. A letter
 * header is shown above the first contact of each initial group. getView and getPositionForSection
 * both walk the same list in order, so the grouping and the jump positions are only consistent
 * when the caller passes a list already sorted by sort key. getPositionForSection lets an alphabet
 * index bar jump to a letter, and adds HEADER_VIEW_COUNT for the single header view above the
 * first row.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Pattern;

/**
 * 通讯好友Adapter
 */
public class ContactSelectAdapter extends BaseAdapter implements SectionIndexer {
	
	/**
	 * ListView的顶部位数
	 */
	public static final int HEADER_VIEW_COUNT = 1;
	/**
	 * Holds the caller's list reference as passed to the constructor, so the caller must call
	 * notifyDataSetChanged after changing it.
	 */
	private List<Contact> list;
	private Activity activity;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	
	public ContactSelectAdapter(Activity activity, List<Contact> list) {
		this.activity = activity;
		this.list = list;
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
		Contact data = list.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_contact, null);
			holder.type = (ImageView) convertView.findViewById(R.id.type);
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.letter = (TextView) convertView.findViewById(R.id.letter);
			holder.letter_layout = (RelativeLayout) convertView.findViewById(R.id.letter_layout);
			holder.select = (CheckBox) convertView.findViewById(R.id.select);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A header is shown when this row's initial differs from the previous row's. Row 0 is
		// compared with " ", which getAlpha never returns, so the first row always gets a header.
		// For example, keys "anna", "amy", "bob" give "A", "A", "B": rows 0 and 2 show headers and
		// row 1 hides its header.
		String currentStr = getAlpha(data.getSortKey());
		String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getSortKey()) : " ";
		if (!previewStr.equals(currentStr)) {
			holder.letter_layout.setVisibility(View.VISIBLE);
			holder.letter.setText(currentStr);
		} else {
			holder.letter_layout.setVisibility(View.GONE);
		}
		holder.name.setText(data.getName());
		// The type icon is hidden on every row of this selection list.
		holder.type.setVisibility(View.GONE);
		holder.select.setVisibility(View.VISIBLE);
		// Both branches set the check state because a recycled view keeps the checked state of the
		// row it showed before.
		if(data.isSelected()){
			holder.select.setChecked(true);
		}else{
			holder.select.setChecked(false);
		}
		if (TextUtils.isEmpty(data.getImg())) {
			// Cancels any image load still pending for the row this recycled view showed before,
			// so a late download cannot overwrite the placeholder set below.
			imageLoader.cancelDisplayTask(holder.img);
			// Type 0 gets the personal icon; any other type value gets the group icon.
			if(data.getType() == 0){
				holder.img.setImageResource(R.drawable.ic_personal);
			}else{
				holder.img.setImageResource(R.drawable.ic_group);
			}
		} else {
			// A non-empty image path is appended to a fixed base address and loaded with the
			// rounded options.
			imageLoader.displayImage("http://files.example/" + data.getImg(), holder.img, options);
		}
		return convertView;
	}
	
	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		// '#' always maps to position 0, the very top of the list.
		if (sectionIndex == '#') {
			return 0;
		}
		// This is a linear scan that returns the first contact whose upper-cased first character
		// equals the section letter. For example, with "anna" at index 0 and "bob" at index 1,
		// section 'B' returns 2. Empty keys are skipped, unlike getAlpha the key is not trimmed,
		// and -1 is returned when no contact matches.
		for (int i = 0; i < getCount(); i++) {
			Contact data = list.get(i);
			String l = data.getSortKey();
			if (TextUtils.isEmpty(l)) {
				continue;
			}
			char firstChar = l.toUpperCase().charAt(0);
			if (firstChar == sectionIndex) {
				return i + HEADER_VIEW_COUNT;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	
	/**
	 * Returns the upper-case first letter of the sort key, or "#" if it is not a letter.
	 */
	private String getAlpha(String str) {
		if (str == null) {
			return "#";
		}

		if (str.trim().length() == 0) {
			return "#";
		}

		// Only a single ASCII letter passes the pattern: "  zoe" gives "Z", while "1abc" or a key
		// starting with a non-Latin character gives "#".
		char c = str.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return "#";
		}
	}
	
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		// Avatars get a 36dp corner radius and show ic_personal while loading, for an empty URI
		// and on failure; images are cached in memory and on disc.
		options = new DisplayImageOptions.Builder()
				.displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(context, 36)))
				.showStubImage(R.drawable.ic_personal).showImageForEmptyUri(R.drawable.ic_personal).showImageOnFail(R.drawable.ic_personal)
				.cacheInMemory()
				.cacheOnDisc()
				.build();
	}

	static final class ViewHolder {
		ImageView type;
		ImageView img;
		TextView name;
		TextView letter;
		RelativeLayout letter_layout;
		CheckBox select;
	}
	
}
