/*
 * Shows a conversation's members as a grid whose last two entries are action tiles: the
 * second-last draws the add selector and the last the remove selector. Edit mode, switched through
 * setEditMode, hides both action tiles and shows a check icon on every member. The remove tile is
 * also hidden in one-to-one chats. The conversation passed to the constructor must not be null,
 * since getView reads its type for the last entry.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ResUtils;

import com.easemob.chat.EMConversation;
import com.garrivik.bean.Contact;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class PersonAdapter extends BaseAdapter {

	private Activity activity;
	private List<Contact> contacts;
	private boolean editMode = false;
	private ImageLoader imageLoader;
	private DisplayImageOptions displayOptions;
	private EMConversation conversation;

	public PersonAdapter(Activity activity, List<Contact> contacts,
			EMConversation conversation) {
		this.activity = activity;
		this.contacts = contacts;
		initImageOptions(activity);
		this.conversation = conversation;
	}

	private void initImageOptions(Context context) {
		imageLoader = ImageLoader.getInstance();
		displayOptions = new DisplayImageOptions.Builder()
				.displayer(
						new RoundedBitmapDisplayer(ResUtils.dp2px(context, 54.0F)))
				.showStubImage(R.drawable.ic_personal)
				.showImageForEmptyUri(R.drawable.ic_personal)
				.showImageOnFail(R.drawable.ic_personal).cacheInMemory()
				.cacheOnDisc().build();
	}

	public void setEditMode(boolean mode) {
		editMode = mode;
		// Redraws the visible tiles so the check icons and action tiles follow the new mode.
		notifyDataSetChanged();
	}

	public boolean isEditMode() {
		return editMode;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		Contact model = contacts.get(position);
		PersonViewHolder holder;

		if (convertView == null) {
			holder = new PersonViewHolder();
			LayoutInflater mInflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.item_person, null);
			holder.avatar = (ImageView) convertView
					.findViewById(R.id.imageView);
			holder.checkIcon = (ImageView) convertView
					.findViewById(R.id.imageView02);
			holder.badge = (ImageView) convertView
					.findViewById(R.id.imageView03);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.textView);
			convertView.setTag(holder);

		} else {
			holder = (PersonViewHolder) convertView.getTag();
		}
		holder.nameView.setText(model.getName());
		// Check icon and row visibility are reset on every bind because a recycled view may still
		// carry the state of a hidden action tile or an edit-mode member.
		holder.checkIcon.setVisibility(View.INVISIBLE);
		convertView.setVisibility(View.VISIBLE);
		// With 5 entries, positions 0 to 2 are members, 3 is the add tile and 4 is the remove
		// tile. Action tiles use only their fixed avatar, not the entry's image.
		if (position == contacts.size() - 1) {
			holder.avatar.setImageResource(R.drawable.person_remove_selector);
			if (EMConversation.EMConversationType.Chat == conversation.getType()
					|| editMode) {
				// INVISIBLE keeps the tile's space in the grid, unlike GONE.
				convertView.setVisibility(View.INVISIBLE);
			}
		} else {
			if (position == contacts.size() - 2) {
				holder.avatar.setImageResource(R.drawable.person_add_selector);
				if (editMode) {
					convertView.setVisibility(View.INVISIBLE);
				}
			} else {

				if (TextUtils.isEmpty(model.getImg())) {
					holder.avatar.setImageResource(R.drawable.ic_personal);
				} else {
					imageLoader.displayImage(
							"http://files.example" + model.getImg(),
							holder.avatar, displayOptions);
				}

				if (editMode) {
					holder.checkIcon.setVisibility(View.VISIBLE);
				}
			}
		}
		holder.badge.setVisibility(View.GONE);

		return convertView;
	}

	static final class PersonViewHolder {
		ImageView avatar;
		ImageView checkIcon;
		ImageView badge;
		TextView nameView;
	}

}
