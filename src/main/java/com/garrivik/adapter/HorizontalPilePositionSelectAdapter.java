/*
 * Backs a horizontal picker of pile positions, each drawn as a circled pile number, with the last
 * slot kept for a selection tile. Each getView call inflates item_horizontal_pile_position_select,
 * sets the TextView's background and text, tags the view with its position and attaches a shared
 * listener that forwards the position to the caller's OnItemClickListener.
 */
package com.garrivik.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.PilePosition;
import com.garrivik.yantuyun.R;

import java.util.List;

public class HorizontalPilePositionSelectAdapter extends BaseAdapter {

    private final Activity activity;
    private List<PilePosition> list;
    AdapterView.OnItemClickListener onItemClickListener;
    public HorizontalPilePositionSelectAdapter(Activity activity, List<PilePosition> list) {
        super();
        this.activity = activity;
        this.list = list;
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

        PilePosition project = list.get(position);

        LayoutInflater inflate = ((LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View v = inflate.inflate(R.layout.item_horizontal_pile_position_select, null);

        TextView iv1 = (TextView) v.findViewById(R.id.textView01);

        // The selection slot's text is cleared and its background set to headimg_select; other
        // slots get the pile_circle background with the pile number, so for three entries the
        // tiles read as two numbers and a select tile.
        if (position == list.size() - 1) {
            iv1.setBackgroundResource(R.drawable.headimg_select);
            iv1.setText("");
        } else {
            iv1.setBackgroundResource(R.drawable.pile_circle);
            iv1.setText(project.getPile_no());

        }

        v.setTag(position);
        v.setOnClickListener(clickListener);
        return v;


    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Passes only the tagged position; parent and view are null and id is 0.
            int position = (int) v.getTag();
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(null, null, position, 0);
            }
        }
    };



}
