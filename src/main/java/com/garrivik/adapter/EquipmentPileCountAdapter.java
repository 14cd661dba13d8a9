/*
 * Lists pile drivers in rows that show each machine's name, a day pile count, a done pile count
 * and two footage values. getView inflates item_pile_project_info on first use, caches its five
 * TextViews in a ViewHolder kept as the view's tag, and on reuse just rebinds the fields of the
 * PileDriver at that position.
 */
package com.garrivik.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garrivik.bean.PileDriver;
import com.garrivik.yantuyun.R;

import java.util.List;

public class EquipmentPileCountAdapter extends BaseAdapter {

    /**
     * Held by reference; getCount and getView read it directly, so it must not be null, and edits
     * need notifyDataSetChanged to appear.
     */
    private List<PileDriver> list;
    Context context;


    public EquipmentPileCountAdapter(Context context, List<PileDriver> i) {
        super();
        this.context=context;
        this.list=i;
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
    @SuppressLint("ResourceAsColor")
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_pile_project_info, null);
            viewHolder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
            viewHolder.tv_count = (TextView) convertView.findViewById(R.id.tv_count);
            viewHolder.tv_construction_count = (TextView) convertView.findViewById(R.id.tv_construction_count);
            viewHolder.tv_has_construction_footage = (TextView) convertView.findViewById(R.id.tv_has_construction_footage);
            viewHolder.tv_day_has_construction_footage = (TextView) convertView.findViewById(R.id.tv_day_has_construction_footage);
            convertView.setTag(viewHolder);
        }else {
            viewHolder= (ViewHolder) convertView.getTag();
        }
        PileDriver pileDriver=list.get(position);
        // Appending an empty string turns each count into a String, so setText gets text rather
        // than an int it would take as a resource id; tv_construction_count gets the done count
        // and tv_count the day count.
        viewHolder.tv_construction_count.setText(pileDriver.getDonePileCount()+"");
        viewHolder.tv_count.setText(pileDriver.getDayPileCount()+"");
        viewHolder.tv_name.setText(pileDriver.getName());
        viewHolder.tv_has_construction_footage.setText(pileDriver.getHasConstructionFootage());
        viewHolder.tv_day_has_construction_footage.setText(pileDriver.getDayHasConstructionFootage());

        return convertView;
    }

    public static class ViewHolder {
        TextView tv_name;
        TextView tv_count;
        TextView tv_construction_count;
        TextView tv_has_construction_footage;
        TextView tv_day_has_construction_footage;
    }
}
