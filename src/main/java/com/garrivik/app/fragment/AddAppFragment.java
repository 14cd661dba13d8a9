/*
 * Lists the cached apps that are not on the desktop yet. On a tap it saves the chosen app to the
 * desktop with a sort key after the last app, asks the desktop to reload, and leaves. apps and the
 * adapter's names are filled in the same loop, so a list position indexes both. callback is set
 * only in newInstance, so the fragment must be created there.
 */
package com.garrivik.app.fragment;

import app.desktop.cache.AppInfo;
import app.desktop.cache.AppInfoStore;
import app.desktop.cache.AppLauncher;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.garrivik.app.base.BaseFragment;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加应用：列出服务器上有、工作台上还没有的应用，点击即放到工作台末尾
 */
public class AddAppFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The desktop the apps are added to.
     */
    public interface Callback {
        /** Shows the desktop's apps again. */
        void loadApps();

        /** Sort key of the desktop's last app, null when it is empty. */
        String getLastAppId();
    }

    /**
     * The desktop passed to newInstance; AppListFragment implements Callback for this assignment.
     */
    private Callback callback;
    private AppInfoStore appDatabase;
    /**
     * Kept in the same order as the adapter's names, so onItemClick's position maps straight to
     * the AppInfo.
     */
    private final List<AppInfo> apps = new ArrayList<AppInfo>();

    public static AddAppFragment newInstance(AppListFragment desktop) {
        AddAppFragment fragment = new AddAppFragment();
        fragment.callback = desktop;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_app, container, false);
        // context is the activity cached in onAttach, which runs before onCreateView.
        appDatabase = new AppInfoStore(context);
        List<AppInfo> desktop = appDatabase.getDesktopList();
        List<String> names = new ArrayList<String>();
        for (AppInfo app : appDatabase.getAppCacheList()) {
            // Matched by id, so an app already on the desktop is left out even if its other fields
            // differ.
            if (!AppLauncher.containsApp(desktop, app.getId())) {
                apps.add(app);
                names.add(app.getName());
            }
        }
        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        view.findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        AppInfo app = apps.get(position);
        // A key after the last one sorts the app to the end of the desktop.
        String lastKey = callback.getLastAppId();
        // Appending "1" gives a longer string that has the last key as its prefix. For example,
        // "05" becomes "051", which compares greater than "05" as a string. An empty desktop
        // starts at "0".
        app.setSortKey(lastKey == null ? "0" : lastKey + "1");
        appDatabase.saveDesktopItem(app);
        // Reloads before goBack, so the desktop already shows the new app when this fragment is
        // popped.
        callback.loadApps();
        goBack();
    }
}
