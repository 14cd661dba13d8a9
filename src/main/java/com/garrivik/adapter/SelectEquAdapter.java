/*
 * Lists equipment for selection, grouped under letter headers taken from each item's sort key.
 * Each row also has a checkbox, a name, the assigned project or an idle label, and a status text.
 * A header shows only on the first row of each letter, found by comparing that row's letter with
 * the previous row's. The caller's list must therefore already be ordered by sort key for groups
 * to stay together. The check state is copied from each Equipment on every bind, so the box always
 * reflects isSelected at bind time.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garrivik.bean.Equipment;
import com.garrivik.yantuyun.R;

import java.util.List;
import java.util.regex.Pattern;

public class SelectEquAdapter extends BaseAdapter implements SectionIndexer {

    private Activity activity;

    private List<Equipment> list;

    private int type;// 查看类型
    private int reference; // 查看基准站

    public SelectEquAdapter(Activity activity, List<Equipment> list, int type, int reference) {
        this.activity = activity;
        this.list = list;
        this.type = type;
        this.reference = reference;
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
        ViewHolder viewHolder = null;
        final Equipment equipment = list.get(position);
        if (null == convertView) {
            viewHolder = new ViewHolder();
            LayoutInflater infalter = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalter.inflate(R.layout.item_select_equ, null);
            viewHolder.name = (TextView) convertView.findViewById(R.id.name);
            viewHolder.tv_desc = (TextView) convertView.findViewById(R.id.tv_desc);
            viewHolder.status = (TextView) convertView.findViewById(R.id.status);
            viewHolder.select = (CheckBox) convertView.findViewById(R.id.select);
            viewHolder.layout01 = (LinearLayout) convertView.findViewById(R.id.layout01);
            /* letter */
            viewHolder.letter = (TextView) convertView.findViewById(R.id.letter);
            viewHolder.letter_layout = (RelativeLayout) convertView.findViewById(R.id.letter_layout);
            /* 给当前view添加tag，以便别处调用 */
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        /* 取第一个字符 */
        String currentStr = getAlpha(equipment.getSortKey());
        String previewStr = "";
        // Position 0 compares against a single space, which getAlpha never returns, so the first
        // row always gets a header. Example: sort keys "apple", "Avocado" and "beta" give A, A and
        // B, so rows 0 and 2 show headers and row 1 hides its header.
        previewStr = (position - 1) >= 0 ? getAlpha(list.get(position - 1).getSortKey()) : " ";
        /* 与他两不相同则表示不是一个分区 */
        if (!previewStr.equals(currentStr)) {
            viewHolder.letter_layout.setVisibility(View.VISIBLE);
            viewHolder.letter.setText(currentStr);
        } else {
            /* 相同就隐藏掉 */
            viewHolder.letter_layout.setVisibility(View.GONE);
        }
        
        viewHolder.name.setText(equipment.getName());

        // Visibility and check state are set on every bind because a recycled row keeps whatever
        // the previous item left.
        viewHolder.select.setVisibility(View.VISIBLE);

        if (equipment.isSelected()) {
            viewHolder.select.setChecked(true);
        } else {
            viewHolder.select.setChecked(false);
        }

        // A missing or "0" project id counts as unassigned and shows the idle label; any other id
        // shows the project name. Both branches use the same color.
        if (TextUtils.isEmpty(equipment.getProjectId()) || "0".equals(equipment.getProjectId())) {
            viewHolder.tv_desc.setText(activity.getString(R.string.idle));
            viewHolder.tv_desc.setTextColor(activity.getResources().getColor(R.color.equ_text_color));
        } else {
            viewHolder.tv_desc.setText(equipment.getProjectName());
            viewHolder.tv_desc.setTextColor(activity.getResources().getColor(R.color.equ_text_color));
        }

        viewHolder.status.setText(equipment.getEquStatusName(activity));
        
        return convertView;
    }

    private static class ViewHolder {
        LinearLayout layout01;
        /** A B C */
        TextView letter;
        /** name */
        TextView name;
        /** 项目名 或 空闲 */
        TextView tv_desc;
        /** 在线 断线 */
        TextView status;
        CheckBox select;

        RelativeLayout letter_layout;
    }

    @Override
    public Object[] getSections() {
        return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return 0;
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * 取首字符的大写字母，非字母或为空时返回 #
     */
    private String getAlpha(String str) {
        if (str == null) {
            return "#";
        }
        if (str.trim().length() == 0) {
            return "#";
        }
        // The string is trimmed before its first character is taken, so "  zeta" gives "Z", while
        // a first character that is not a Latin letter, as in "3dx", gives "#".
        char c = str.trim().substring(0, 1).charAt(0);
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(c + "").matches()) {
            return (c + "").toUpperCase();
        } else {
            return "#";
        }
    }
}
