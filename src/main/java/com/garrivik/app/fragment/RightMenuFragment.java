/*
 * Builds the right-hand menu from a fixed list of item ids and gives each item the same click
 * listener. A click becomes the item's position in that list, which goes to the host activity's
 * onMenuAction.
 */
package com.garrivik.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.common.core.listener.MenuActionListener;

import com.garrivik.app.base.BaseFragment;
import com.garrivik.yantuyun.R;

/**
 * The main screen's right-hand menu: add a friend, add a device, and the project lists by type.
 * The host activity acts on the chosen item.
 */
public class RightMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The order here defines the numbers the host receives, 0 for find friends through 5 for
     * survey projects; reordering changes every action.
     */
    private static final int[] ITEM_IDS = { R.id.menu_find_friends, R.id.menu_add_device,
            R.id.menu_mapping_projects, R.id.menu_piling_projects, R.id.menu_check_projects,
            R.id.menu_survey_projects };

    public static RightMenuFragment newInstance() {
        return new RightMenuFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_right_menu, container, false);
        for (int id : ITEM_IDS) {
            view.findViewById(id).setOnClickListener(this);
        }
        return view;
    }

    /**
     * The item's place in the menu is the menu id the host gets.
     */
    @Override
    public void onClick(View v) {
        for (int i = 0; i < ITEM_IDS.length; i++) {
            // The host must implement MenuActionListener or the cast fails; a click on add device
            // calls onMenuAction(1).
            if (ITEM_IDS[i] == v.getId()) {
                ((MenuActionListener) getActivity()).onMenuAction(i);
            }
        }
    }
}
