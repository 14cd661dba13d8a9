/*
 * Shows contacts in a ListView grouped under letter headers and lets a side index jump to a
 * letter. getView picks each row's look from the contact's type. Type 2 rows show a company icon
 * with no header or checkbox. Other rows show a checkbox bound to the selected flag and an avatar
 * loaded through the shared ImageLoader. A header appears when a row's sort letter differs from
 * the row above, so the list must already be ordered by sort key for each letter to appear once.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.util.ResUtils;

import com.garrivik.bean.Contact;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;
import java.util.regex.Pattern;

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
	
	/**
	 * Marks that there is no previous letter. getSortLetter only returns an upper-case letter or
	 * "#", so this value never matches and the header is shown.
	 */
	private static final String EXCLUDE_LETTER = " ";
	private Activity activity;
	private List<Contact> contacts;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	

	public ContactAdapter(Activity activity, List<Contact> contacts) {
		this.activity = activity;
		this.contacts = contacts;
		initImageLoader(activity);
	}
	
	/**
	 * Takes the first non-blank character of the key and upper-cases it if it is an ASCII letter;
	 * anything else, including null or blank keys, gives "#". For example, "  bob" gives "B" and
	 * "7up" gives "#".
	 */
	private String getSortLetter(String key){
		if (null == key)
			return "#";
		
		if (key.trim().length() == 0) {
			return "#";
		}

		char c = key.trim().substring(0, 1).charAt(0);
		Pattern pattern = Pattern.compile("^[A-Za-z]+$");
		if (pattern.matcher(c + "").matches()) {
			return (c + "").toUpperCase();
		} else {
			return "#";
		}
	}
	
	/**
	 * Avatars are drawn with 36dp rounded corners. The personal icon stands in while loading, for
	 * an empty URI and on failure, and loaded images are cached in memory and on disc.
	 */
	private void initImageLoader(Context context) {
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(ResUtils.dp2px(context, 36.0F)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	@Override
	public int getCount() {
		return contacts.size();
	}

	@Override
	public Object getItem(int position) {
		return contacts.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	// 根据选择的字符获取ListView的位置进行跳跃
	@Override
	public int getPositionForSection(int section) {
		// Section 35 is the char code of '#', which maps to the top of the list.
		if(35 == section){
			return 0;
		}
		
		// Returns one past the index of the first contact whose upper-cased sort key starts with
		// the section's character, or -1 when none does. For example, section 'B' with the first
		// "b…" key at index 3 gives 4.
		for (int i = 0; i < getCount(); i++) {
			String sortStr = contacts.get(i).getSortKey();
			if (null != sortStr && sortStr.length() > 0 && sortStr.toUpperCase().charAt(0) == section) {
				return i+1;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return null;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Contact model = contacts.get(position);
		ContactViewHolder holder;
		
		if (convertView == null) {
			holder = new ContactViewHolder();
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_contact, null);

			holder.typeIcon = (ImageView) convertView.findViewById(R.id.type);
			holder.avatar = (ImageView) convertView.findViewById(R.id.img);
			holder.nameView = (TextView) convertView.findViewById(R.id.name);
			holder.letterView = (TextView) convertView
					.findViewById(R.id.letter);
			holder.letterLayout = (RelativeLayout) convertView
					.findViewById(R.id.letter_layout);
			holder.selectBox = (CheckBox) convertView.findViewById(R.id.select);
					
			convertView.setTag(holder);
		} else {
			holder = (ContactViewHolder) convertView.getTag();
		}
		
		if(2 == model.getType()){
			holder.letterLayout.setVisibility(View.GONE);
			// Cancelling any pending load stops an image requested for this recycled view's
			// earlier contact from replacing the company icon.
			imageLoader.cancelDisplayTask(holder.avatar);
			holder.avatar.setImageResource(R.drawable.company);
			holder.typeIcon.setVisibility(View.GONE);
			holder.nameView.setText(model.getName());
			holder.selectBox.setVisibility(View.GONE);
		}else{
			
			String letter = getSortLetter(model.getSortKey());
			Log.e(model.getName(), model.getSortKey() + position);
			String preLetter = EXCLUDE_LETTER;
			// The first row, and any row following a company row, compare against the sentinel, so
			// they always show their header.
			if(position - 1 >=0 && contacts.get(position-1) .getType() != 2 && position-1 >=0){
				preLetter = getSortLetter(contacts.get(position - 1).getSortKey());
			}
			
			if (!preLetter.equals(letter)) {
				holder.letterLayout.setVisibility(View.VISIBLE);
				holder.letterView.setText(letter);
			} else {
				holder.letterLayout.setVisibility(View.GONE);
			}
			
			holder.nameView.setText(model.getName());
			holder.typeIcon.setVisibility(View.GONE);
			holder.selectBox.setVisibility(View.VISIBLE);
			if(model.isSelected()){
				holder.selectBox.setChecked(true);
			}else{
				holder.selectBox.setChecked(false);
			}
			 
			if(!TextUtils.isEmpty(model.getImg())){
				imageLoader.displayImage("http://files.example" + model.getImg(), holder.avatar, displayOptions);
			}else{
				// The pending load is cancelled for the same reason as in company rows. Type 0
				// gets the personal icon and any other type the group icon.
				imageLoader.cancelDisplayTask(holder.avatar);
				if( model.getType() == 0 ){
					holder.avatar.setImageResource(R.drawable.ic_personal);
				}else{
					holder.avatar.setImageResource(R.drawable.ic_group2);
				}
			}
		}
		
		return convertView;
	}

	
	final static class ContactViewHolder {
		ImageView typeIcon;
		ImageView avatar;// img;头像
		TextView nameView;// name;名字
		TextView letterView;
		RelativeLayout letterLayout;
		CheckBox selectBox;
	}

}
