/*
 * Builds a row of round avatar tiles for contacts, where the last slot is always a selection tile
 * instead of a contact. Each getView call inflates a new item_headimg_select view, picks an image
 * for the contact, tags the view with its position and attaches one shared click listener. That
 * listener reads the tag back and forwards the position to the AdapterView.OnItemClickListener set
 * by the caller, so no view or parent is passed along.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrivik.bean.Contact;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class HeadimgSelectAdapter extends BaseAdapter {

    private final Activity activity;
    private List<Contact> list;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    AdapterView.OnItemClickListener onItemClickListener;
    public HeadimgSelectAdapter(Activity activity, List<Contact> list) {
        super();
        this.activity = activity;
        this.list = list;
        initImageLoader(activity);
    }


    public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public int getCount() {
        return list.size();
    }


    public Object getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }


    public View getView(final int position, View view, ViewGroup parent) {

        Contact project = list.get(position);

        LayoutInflater inflate = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = inflate.inflate(R.layout.item_headimg_select, null);

        ImageView iv1 = (ImageView) v.findViewById(R.id.imageView01);

        // The list's final element is never drawn as a contact: for a list of four, positions 0 to
        // 2 show contacts and position 3 shows the headimg_select drawable.
        if (position == list.size() - 1) {
            iv1.setImageResource(R.drawable.headimg_select);
        } else {

            // Without an image name, type 0 gets the personal icon and any other type the group
            // icon; otherwise the name is appended to a fixed base address and loaded
            // asynchronously with the rounded options.
            if (TextUtils.isEmpty(project.getImg())) {
                if (project.getType() == 0)
                    iv1.setImageResource(R.drawable.ic_personal);
                else
                    iv1.setImageResource(R.drawable.ic_group);
            } else {

                String imgUrl = "http://files.example/"
                        + project.getImg();

                imageLoader.displayImage(imgUrl, iv1, options);
            }
        }

        v.setTag(position);
        v.setOnClickListener(clickListener);
        return v;


    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            if (onItemClickListener != null) {
                // Parent and view are null and the id is 0, so the receiver can rely only on the
                // position.
                onItemClickListener.onItemClick(null, null, position, 0);
            }
        }
    };

    private void initImageLoader(Context activity) {
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 36)))
                .showStubImage(R.drawable.ic_personal)
                .showImageForEmptyUri(R.drawable.ic_personal)
                .showImageOnFail(R.drawable.ic_personal).cacheInMemory()
                .cacheOnDisc().build();

    }


}
