/*
 * Lists phone contacts for ContactInvateActivity, each row showing the name plus either an invite
 * button or a text link. Contacts whose id is not the empty string get the link, which opens
 * UserDetailActivity with the contact passed as the "contact" extra. The rest get the button,
 * which asks the activity to send an invitation to the contact's mobile number unless the contact
 * is already marked selected.
 */
package com.garrivik.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garrivik.bean.Contact;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.ContactInvateActivity;
import com.garrivik.yantuyun.activity.UserDetailActivity;

import java.util.List;

public class ContactInvateAdapter extends BaseAdapter {

    private List<Contact> list;
    private ContactInvateActivity activity;

    public ContactInvateAdapter(List<Contact> list, ContactInvateActivity activity) {
        this.list = list;
        this.activity = activity;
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
        final Contact data = list.get(position);
        // Views are looked up only for a newly inflated row; recycled rows reuse the holder from
        // their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = ((LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.item_mobile_list, null);
            holder.show_phone = (TextView) convertView.findViewById(R.id.show_phone);
            holder.inv_button = (Button) convertView.findViewById(R.id.inv_button);
            holder.show_text = (TextView) convertView.findViewById(R.id.show_text);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.show_phone.setText(data.getName());
        // getId must not return null here, since equals is called on it directly.
        if (!data.getId().equals("")) {
            holder.inv_button.setVisibility(View.GONE);
            holder.show_text.setVisibility(View.VISIBLE);
        } else {
            holder.inv_button.setVisibility(View.VISIBLE);
            holder.show_text.setVisibility(View.GONE);
            // A selected contact's button reads as already invited, and tapping it sends nothing.
            if (data.isSelected()) {
                holder.inv_button.setText(activity.getString(R.string.alerdyInv));

            } else {
                holder.inv_button.setText(activity.getString(R.string.invitation));
            }

        }
        // Both listeners look the contact up again by position at click time rather than using the
        // captured data.
        holder.inv_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                final Contact con = list.get(position);
                // The adapter never sets the selected flag itself; it only reads it to skip
                // sending.
                if (!con.isSelected()) {
                    activity.send(con.getMobile());
                }

            }
        });
        holder.show_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Contact contact = list.get(position);
                Intent intent = new Intent(activity, UserDetailActivity.class);
                System.out.println("id------>" + contact.getId());
                intent.putExtra("contact", contact);
                activity.startActivity(intent);
            }
        });

        return convertView;
    }

    static final class ViewHolder {
        TextView show_phone, show_text;
        Button inv_button;
    }
}
