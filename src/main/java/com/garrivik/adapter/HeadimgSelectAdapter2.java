/*
 * Builds a row of equipment tiles for a horizontal picker: every entry but the last shows the
 * ic_piling drawable, and the last shows the headimg_select tile. Each getView call inflates a
 * fresh view, tags it with its position and attaches a single shared click listener that passes
 * that position to the caller's AdapterView.OnItemClickListener. Tiles here are set from drawable
 * resources, not loaded from addresses.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garrivik.bean.Equipment;
import com.garrivik.utils.CommonUtils;
import com.garrivik.yantuyun.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.List;

public class HeadimgSelectAdapter2 extends BaseAdapter {

    private final Activity activity;
    private List<Equipment> list;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    AdapterView.OnItemClickListener onItemClickListener;
    public HeadimgSelectAdapter2(Activity activity, List<Equipment> list) {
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

        Equipment project = list.get(position);

        LayoutInflater inflate = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = inflate.inflate(R.layout.item_headimg_select, null);

        ImageView iv1 = (ImageView) v.findViewById(R.id.imageView01);

        // Position list.size() - 1 is reserved for the selection tile, so for a list of three the
        // tiles are piling, piling, select.
        if (position == list.size() - 1) {
            iv1.setImageResource(R.drawable.headimg_select);
        } else {
            iv1.setImageResource(R.drawable.ic_piling);
        }

        v.setTag(position);
        v.setOnClickListener(clickListener);
        return v;


    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag set in getView is the row position boxed as an Integer and unboxed here; if
            // no listener was set, the click does nothing.
            int position = (int) v.getTag();
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(null, null, position, 0);
            }
        }
    };

    private void initImageLoader(Context activity) {
        // Rounded corners of 36 dp, with the personal icon as stub, empty-address and failure
        // image, cached in memory and on disc.
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer(CommonUtils.dp2px(activity, 36)))
                .showStubImage(R.drawable.ic_personal)
                .showImageForEmptyUri(R.drawable.ic_personal)
                .showImageOnFail(R.drawable.ic_personal).cacheInMemory()
                .cacheOnDisc().build();

    }


}
