/*
 * Lists piling construction records for ConstructionRecordActivity, one row per record. Each row
 * shows the pile number and name, start and end times, length, deviation, piling time, remarks,
 * number and a finished-or-interrupted status. Rows cache their views in a ViewHolder stored as
 * the tag, and tapping a row hands its remarks, pile number and position to the activity's
 * updatePileDialog. updataView lets a caller change one row's remarks in place, writing both the
 * visible text view and the record in the given list without rebinding the list.
 */
package com.garrivik.adapter;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.bean.Construction;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.ConstructionRecordActivity;

import java.util.List;

public class ConstructionAdapter extends BaseAdapter {
    private ConstructionRecordActivity activity;
    private List<Construction> list;

    public ConstructionAdapter(ConstructionRecordActivity activity,
                               List<Construction> list) {
        this.activity = activity;
        this.list = list;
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
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = activity.getLayoutInflater().inflate(
                    R.layout.construction_list_item3, null, false);
            holder.tv_pile_no = (TextView) convertView
                    .findViewById(R.id.tv_pile_no);
            holder.tv_start_time = (TextView) convertView
                    .findViewById(R.id.tv_start_time);
            holder.tv_pile_length = (TextView) convertView
                    .findViewById(R.id.tv_pile_length);
            holder.tv_deviation = (TextView) convertView
                    .findViewById(R.id.tv_deviation);
            holder.tv_end_time = (TextView) convertView
                    .findViewById(R.id.tv_end_time);
            holder.tv_pile_time = (TextView) convertView
                    .findViewById(R.id.tv_pile_time);
            holder.tv_statues = (TextView) convertView
                    .findViewById(R.id.tv_statues);
            holder.tv_input_marker = (TextView) convertView
                    .findViewById(R.id.tv_input_marker);
            holder.iv_pile_finish = (ImageView) convertView
                    .findViewById(R.id.iv_pile_finish);
            holder.tv_number = (TextView) convertView
                    .findViewById(R.id.tv_number);
            holder.layout = (LinearLayout) convertView
                    .findViewById(R.id.layout);
            holder.tv_pile_name = (TextView) convertView
                    .findViewById(R.id.tv_pile_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final Construction entity = list.get(position);
        holder.tv_pile_no.setText(entity.getPile_no());
        holder.tv_start_time.setText(timeFormat(entity.getStart_time()));
        // Length gets a metre suffix and deviation is rounded to whole millimetres, so 2.5 and
        // 12.6 show as "2.5m" and "13mm".
        holder.tv_pile_length.setText(entity.getPile_length() + "m");
        holder.tv_deviation.setText(String.format("%.0fmm",
                entity.getPile_deviation()));
        holder.tv_end_time.setText(timeFormat(entity.getEnd_time()));
        holder.tv_pile_time.setText(entity.getPiling_time());

        holder.tv_input_marker.setText(entity.getRemarks());
        holder.tv_number.setText(entity.getNumber());
        // The alias name is shown when it is non-empty; otherwise the plain pile name is shown.
        if (TextUtils.isEmpty(entity.getPileAliasName())) {
            holder.tv_pile_name.setText(entity.getPile_name());
        } else {
            holder.tv_pile_name.setText(entity.getPileAliasName());
        }

        // Status 2 marks a finished pile. Every other value is shown as interrupted, with the
        // interrupt icon.
        if (entity.getStatues() == 2) {
            holder.tv_statues.setText(activity.getString(R.string.finish_piling));
            holder.iv_pile_finish.setImageResource(R.drawable.pile_finish);
        } else {
            holder.tv_statues.setText(activity.getString(R.string.interrupt_pile));
            holder.iv_pile_finish.setImageResource(R.drawable.interrupt_icon);
        }
        // The listener is replaced on each bind, so a recycled row reports the record and position
        // it now shows.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.updatePileDialog(entity.getRemarks(), entity.getPile_no(), position);
            }
        });
        return convertView;
    }

    /***
     * 将String类型的时间转成显示用的格式
     *
     * @param time
     * @return
     */
    private String timeFormat(String time) {
        // Parses the stored time string to milliseconds and formats that back through TimeUtils,
        // so the display format is decided entirely by fromMilliseconds2.
        long milliseconds = TimeUtils.toMilliseconds(time);
        return TimeUtils.fromMilliseconds2(milliseconds);
    }


    public static class ViewHolder {
        TextView tv_pile_no, tv_pile_name, tv_start_time, tv_pile_length,
                tv_deviation, tv_end_time, tv_pile_time, tv_statues,
                tv_input_marker, tv_number;
        ImageView iv_pile_finish;
        LinearLayout layout;
    }

    public void updataView(int posi, PullToRefreshListview listView, List<Construction> dataList, String remarks) {
        // Only a row between the first and last visible positions has a view to update. For any
        // other posi nothing changes, including the record's remarks.
        int visiblePosi = listView.getFirstVisiblePosition();
        int lastPosi = listView.getLastVisiblePosition();
        if (posi >= visiblePosi && posi <= lastPosi) {
            // The child index is posi minus the first visible position, plus one, so posi 5 with
            // first visible 3 reads child 3.
            View view = listView.getChildAt(posi - visiblePosi + 1);
            if (view != null) {
                ViewHolder holder = (ViewHolder) view.getTag();
                Construction entt = dataList.get(posi);
                holder.tv_input_marker.setText(remarks);
                // The record is updated as well, so a later rebind of this row keeps the new
                // remarks.
                entt.setRemarks(remarks);
            }
        }

    }
}
