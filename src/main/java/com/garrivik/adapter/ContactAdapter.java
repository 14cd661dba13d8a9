/*
 * Shows contacts grouped by initial: each row has an avatar, a name and a letter bar that appears
 * only where the row's initial differs from the previous row's. The initial comes from getAlpha
 * applied to the sort key. getPositionForSection lets a caller jump to the first contact whose
 * sort key starts with a given letter, with positions offset by the header count. Avatars load
 * through the shared image loader, using rounded options set up in the constructor.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class ContactAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Offset added to a list index to give a list view position, so with 2 the contact at index 0
     * sits at position 2.
     */
    public static final int HEADER_VIEW_COUNT = 2;
    private Activity activity;
    private List<Contact> list;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    public ContactAdapter(Activity activity, List<Contact> list) {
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        Contact data = list.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_contact, null);
            holder.type = (ImageView) convertView.findViewById(R.id.type);
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.letter = (TextView) convertView.findViewById(R.id.letter);
            holder.letter_layout = (RelativeLayout) convertView.findViewById(R.id.letter_layout);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        String currentStr = getAlpha(data.getSortKey());
        // The first row is compared against a single space, which getAlpha never returns, so row 0
        // always shows its letter bar.
        String previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getSortKey()) : " ";
        if (!previewStr.equals(currentStr)) {
            holder.letter_layout.setVisibility(View.VISIBLE);
            holder.letter.setText(currentStr);
        } else {
            holder.letter_layout.setVisibility(View.GONE);
        }
        holder.name.setText(data.getName());
        // The type icon is hidden for every contact.
        holder.type.setVisibility(View.GONE);
        if (TextUtils.isEmpty(data.getImg())) {
            holder.img.setImageResource(R.drawable.ic_personal);
        } else {
            imageLoader.displayImage("http://files.example/" + data.getImg(), holder.img, options);
        }

        return convertView;
    }

    static final class ViewHolder {
        ImageView type, img;
        TextView name, letter;
        RelativeLayout letter_layout;
    }

    @Override
    public Object[] getSections() {
        // No section array is offered and every position maps to section 0; only the lookup from
        // section to position does real work.
        return null;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    @Override
    public int getPositionForSection(int section) {
        // '#' always jumps to position 0, without the header offset.
        if (section == '#') {
            return 0;
        }
        for (int i = 0; i < getCount(); i++) {
            Contact contact = list.get(i);
            String l = contact.getSortKey();
            // Contacts with a null or empty sort key are never matched.
            if (l == null || l.length() == 0) continue;
            // The key is upper-cased but not trimmed here, unlike in getAlpha, so a key with a
            // leading space does not match its letter.
            char firstChar = l.toUpperCase().charAt(0);
            if (firstChar == section) {
                return i + HEADER_VIEW_COUNT;
            }
        }
        // -1 means no contact's sort key starts with that letter.
        return -1;
    }

    private String getAlpha(String str) {
        String sortStr;
        if (str == null) {
            sortStr = "#";
        } else if (str.trim().length() == 0) {
            sortStr = "#";
        } else {
            // Only the first non-blank character counts, and only an ASCII letter becomes its
            // upper-case form. So " wang" gives "W", while a key starting with a digit or any
            // other character gives "#".
            char c = str.trim().substring(0, 1).charAt(0);
            Pattern pattern = Pattern.compile("^[A-Za-z]+$");
            if (pattern.matcher(c + "").matches()) {
                sortStr = (c + "").toUpperCase();
            } else {
                sortStr = "#";
            }
        }
        return sortStr;
    }

    private void initImageLoader(Context context) {
        imageLoader = ImageLoader.getInstance();
        // Avatars get 26 dp rounded corners, converted to pixels, and are cached in memory and on
        // disk.
        options = new DisplayImageOptions.Builder()
                .displayer(
                        new RoundedBitmapDisplayer(CommonUtils.dp2px(context,
                                (float) 26)))
                .showStubImage(R.drawable.ic_personal)
                .showImageForEmptyUri(R.drawable.ic_personal)
                .showImageOnFail(R.drawable.ic_personal).cacheInMemory()
                .cacheOnDisc().build();
    }

}
