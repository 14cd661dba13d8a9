/*
 * Handles taps on the company picker's list. A person row toggles that person in the activity's
 * selection, and a company or department row opens another picker for that unit, passing the
 * current selection along. Row positions run one ahead of item indexes, so position 1 reads items
 * index 0.
 */
package com.garrivik.app.activity;

import android.view.View;
import android.widget.AdapterView;

import com.garrivik.bean.Contact;
import com.garrivik.app.bean.WorkItem;

class CompanySelectItemClickListener implements AdapterView.OnItemClickListener {

    final CompanySelestActivity activity;

    CompanySelectItemClickListener(CompanySelestActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Positions beyond the item list are ignored.
        if (position - 1 >= activity.items.size()) {
            return;
        }
        WorkItem contact = (WorkItem) activity.items.get(position - 1);
        // The row object is toggled in place, so the isEnabled check below sees the new state: a
        // row that was off becomes on and is added.
        if(contact.getPriority() == 1) { //选择人员
            ((WorkItem) activity.items.get(position - 1)).setEnabled(!contact.isEnabled());
            Contact item = new Contact();
            item.setId(contact.getNote());
            item.setImg(contact.getStartTime());
            item.setName(contact.getEndTime());
            if(contact.isEnabled()) {
                activity.addSelected(item);
            } else {
                activity.removeSelected(item);
            }
            activity.contactAdapter.notifyDataSetChanged();
            activity.selectedList.setAdapter(activity.selectedAdapter);
            activity.updateCountButton();
        } else if(contact.getPriority() == 0) {  //公司或部门
            CompanySelestActivity.start(activity, "getDepartmentData","departmentId",contact.getCount()+"", contact.getEndTime(),activity.selectedContacts);
        }
    }
}
