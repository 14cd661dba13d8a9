/*
 * Reuses ProjectListFragment for the project type passed in the "type" argument. Its holder can
 * trigger a reload through RefreshableFragment.refresh, which calls the inherited onRefresh.
 */
package com.garrivik.app.fragment;

import android.os.Bundle;

import com.garrivik.fragment.ProjectListFragment;

/**
 * The projects of one type (Project.TYPE_*), opened from the main screen's side menu: the old
 * project list, limited to that type.
 */
public class CategoryListFragment extends ProjectListFragment implements RefreshableFragment {

    public interface Callback extends RefreshableFragment.Callback {
    }

    private Callback callback;

    public static CategoryListFragment newInstance(int type) {
        CategoryListFragment fragment = new CategoryListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void refresh() {
        onRefresh();
    }
}
