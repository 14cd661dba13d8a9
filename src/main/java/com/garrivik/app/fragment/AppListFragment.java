/*
 * Shows the user's desktop apps in a three-column grid, loads them from a local store or the
 * server, and lets the user open, reorder or delete them. LoadAppsTask fills apps from the desktop
 * list in AppInfoStore; on first use it seeds that list from the cached catalog, which is fetched
 * remotely when empty, and the adapter renders the same list. A tap compares the entry with
 * savedApps, the catalog copy, to choose between opening, downloading or updating. TouchCallback
 * reorders and saves the list during a drag, and a touch listener on the grid deletes the dragged
 * app when it is released over the bottom delete area.
 */
package com.garrivik.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.adapter.DesktopAdapter;
import app.desktop.cache.AppInfo;
import app.desktop.cache.AppInfoStore;
import app.desktop.cache.AppLauncher;
import app.desktop.cache.CacheVersionPrefs;
import app.util.NetworkUtils;
import app.util.UpdateUtils;
import app.core.common.ColorUtils;
import app.core.common.error.ErrorFormatter;
import app.core.ui.listener.OnAppLongClickListener;

import com.garrivik.app.activity.AppDownloadActivity;
import com.garrivik.app.base.BaseFragment;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.ExtraBundle;
import com.garrivik.app.service.api.AppListApi;
import com.garrivik.widget.CustomGridLayoutManager;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Also serves as AddAppFragment.Callback, so the add screen can ask it to reload and can read the
 * last entry's sort key.
 */
public class AppListFragment extends BaseFragment implements
        View.OnClickListener, AddAppFragment.Callback {

    private RecyclerView recyclerView;
    private LinearLayout loadingLayout;
    private CustomGridLayoutManager layoutManager;
    private DesktopAdapter adapter;
    /**
     * The adapter shows this list; LoadAppsTask clears and refills it on the main thread once
     * loading finishes.
     */
    private List<AppInfo> apps;
    private AppInfoStore appDatabase;

    private RelativeLayout deleteLayout;
    private ImageView deleteImage;
    private TouchCallback touchCallback;
    /**
     * True from the start of a long-press drag until the next touch-up; only while it is set do
     * finger moves tint the delete icon and a release delete an app.
     */
    private boolean dragging;
    /**
     * Catalog entries from the app cache, used to look up the newest online version of a tapped or
     * seeded app; LoadAppsTask replaces the list and loadRemoteApps refills it.
     */
    private List<AppInfo> savedApps;
    /**
     * Index of the app a drop on the delete area would remove, or -1 for none; long press and
     * onMove set it and every touch-up resets it.
     */
    private int positionTag = -1;
    /**
     * Drives drag-to-reorder for the grid; swiping is off because the swipe flags passed to
     * makeMovementFlags are zero.
     */
    class TouchCallback extends ItemTouchHelper.Callback {
        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {

            int dragFlag;
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            // A grid allows dragging in every direction, while any other layout manager allows
            // only up and down.
            if (layoutManager instanceof GridLayoutManager) {
                dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                        | ItemTouchHelper.START | ItemTouchHelper.END;
            } else {
                dragFlag = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            }
            return makeMovementFlags(dragFlag, 0);
        }

        @Override
        public boolean isLongPressDragEnabled() {
            // ItemTouchHelper checks this on long press, so each check also locks scrolling, shows
            // the delete area and flags the drag; the touch listener undoes all three on touch-up.
            AppListFragment.this.layoutManager.setScrollEnabled(false);
            AppListFragment.this.deleteLayout.setVisibility(View.VISIBLE);
            dragging = true;
            return super.isLongPressDragEnabled();
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            final int fromPosition = viewHolder.getAdapterPosition();
            final int toPosition = target.getAdapterPosition();
            Log.d("onMove", "list.size() : " + apps.size());
            Log.d("onMove", "fromPosition : " + fromPosition + ",toPosition : " + toPosition);
            // Only a move between two real apps reorders anything; positions at or past
            // apps.size() belong to the trailing add entry, which the click handler treats as
            // position apps.size().
            if(fromPosition < apps.size() && toPosition < apps.size()) {
                if (fromPosition < toPosition) {
                    // Items move one step at a time and their sort keys are swapped back, so each
                    // index keeps its key while the apps move; for example x(A), y(B), z(C) moved
                    // from 0 to 2 ends as y(A), z(B), x(C).
                    for (int i = fromPosition; i < toPosition; i++) {
                        Collections.swap(apps, i, i + 1);
                        String sortKey = apps.get(i).getSortKey();
                        apps.get(i).setSortKey(apps.get(i + 1).getSortKey());
                        apps.get(i + 1).setSortKey(sortKey);
                    }
                } else {
                    for (int i = fromPosition; i > toPosition; i--) {
                        Collections.swap(apps, i, i - 1);
                        String sortKey = apps.get(i).getSortKey();
                        apps.get(i).setSortKey(apps.get(i - 1).getSortKey());
                        apps.get(i - 1).setSortKey(sortKey);
                    }
                }
                // Points the delete gesture at the dragged app's new index.
                positionTag = toPosition;
                try {
                    // The whole reordered list is written at every step of the drag; a failed save
                    // is only logged, and the move still shows on screen.
                    appDatabase.saveDesktopList(apps);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                adapter.notifyItemMoved(fromPosition, toPosition);
            }else if(toPosition == apps.size()-1 && fromPosition != apps.size()-1 || fromPosition < apps.size()){
                positionTag = fromPosition;
            }else{
                positionTag = apps.size();
            }
            Log.d("onMove", "positionTag : " + positionTag);

            // Returning false makes ItemTouchHelper skip onMoved; the list and adapter were
            // already updated above.
            return false;
        }

    }
    /**
     * Set when the add screen opens, so that the next onResume reloads the list once.
     */
    private boolean needsReload = false;

    @Override
    public void onActivityResult(
            final int requestCode, final int resultCode, final Intent data) {
        // A successful result for request code 48 reloads the list from the store.
        if (requestCode == 48
                && resultCode == Activity.RESULT_OK) {
            new LoadAppsTask().execute();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appDatabase = new AppInfoStore(context);
        // The lists are created once per fragment instance, so they outlive view re-creation and
        // each new adapter gets the same apps reference.
        apps = new ArrayList<AppInfo>();
        savedApps = new ArrayList<AppInfo>();
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_apps, container,
                false);

        recyclerView = (RecyclerView) view.findViewById(R.id.gridView);

        loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
        deleteLayout = (RelativeLayout) view.findViewById(R.id.delete_layout);
        deleteImage = (ImageView) view.findViewById(R.id.delete_iamge);

        // Order matters: setupRecyclerView creates the adapter that setupItemClicks registers on,
        // and the touch listener reads deleteLayout and layoutManager.
        setupRecyclerView();
        setupItemClicks();
        setupTouchListener();

        // An empty list means nothing has loaded yet or the last load found nothing; otherwise a
        // re-created view just shows the list already held.
        if (apps.size() == 0) {
            new LoadAppsTask().execute();
        } else
            showContent();

        return view;
    }

    private void setupRecyclerView() {
        // Three-column grid manager whose scrolling can be switched off while a drag runs.
        layoutManager = new CustomGridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new DesktopAdapter(apps, getActivity());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        touchCallback = new TouchCallback();
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }
    private void loadRemoteApps(){
        try {
            // Runs on worker threads, from LoadAppsTask and refreshIfStale; with no connection, a
            // null response or a code other than 2, the cache and savedApps stay unchanged.
            if (NetworkUtils.isNetWorkConnected(context)) {
                String rsp;
                rsp = AppListApi.getAppList(AppPreferences.getUserId(context),
                        AppPreferences.getToken(context));
                if (rsp != null) {
                    JSONObject json = new JSONObject(rsp);
                    if (json.getInt("code") == 2) {
                        List<AppInfo> remoteApps = new ArrayList<AppInfo>();

                        JSONArray arr = json.getJSONObject("result")
                                .getJSONArray("list");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject o = arr.getJSONObject(i);
                            AppInfo app = new AppInfo();

                            app.fromJson(o);
                            remoteApps.add(app);

                            // A forceUpdate value of 3 removes that app from the desktop list,
                            // though it still goes into the catalog cache.
                            if (app.getForceUpdate() == 3) {
                                appDatabase.removeDesktopItem(
                                        app.getId());
                            }
                        }

                        // The old cache is cleared only after every entry has parsed, so a JSON
                        // error leaves it in place; the recorded fetch time makes refreshIfStale
                        // wait five minutes before the next fetch.
                        appDatabase.clearAppCache();
                        appDatabase.saveAppCacheList(remoteApps);

                        savedApps.clear();
                        savedApps.addAll(remoteApps);
                        AppPreferences.setAppCacheTime(context,
                                System.currentTimeMillis());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    private void setupItemClicks() {
        adapter.setClickListener(((view, position, app) -> {
            // Position apps.size() is the add entry after the last app: it opens AddAppFragment
            // and marks the list to reload on resume.
            if (position == apps.size()) {
                addFragment(R.id.container,
                        AddAppFragment.newInstance(
                                AppListFragment.this));

                needsReload = true;
                return;
            }

            // Prefers the catalog entry with the same id and falls back to the tapped app when the
            // catalog has none.
            AppInfo onlineApp = AppLauncher.findAppById(savedApps, app.getId());
            if (onlineApp == null) onlineApp = app;
            // For type 3, a missing app starts a download with flag false. An installed app that
            // needs an update opens if CacheVersionPrefs already records this version; otherwise
            // it starts a download with flag true. An installed, current app falls through to
            // openApp below.
            if (onlineApp.getAppType() == 3) {
                if (UpdateUtils.isAppInstalled(context,
                        onlineApp.getPackageName())
                        || UpdateUtils.isPackageInstalled(context,
                        onlineApp.getPackageName())) {
                    if (AppLauncher.isUpdateNeeded(context, onlineApp)) {
                        if (CacheVersionPrefs.isVersionCurrent(context,
                                onlineApp.getId(),
                                onlineApp.getVersionCode())) {
                            AppLauncher.openApp(getActivity(), app);
                            return;
                        }
                        AppDownloadActivity.startDownload(getActivity(), onlineApp, true);
                        return;
                    }
                } else {
                    AppDownloadActivity.startDownload(getActivity(), onlineApp, false);
                    return;
                }
            } else if (onlineApp.getAppType() == 4 || onlineApp.getAppType() == 1) {
                if (AppLauncher.hasNewerVersion(savedApps, app)) {
                    if (!TextUtils.isEmpty(onlineApp.getUpdateNote())) {
                        openUrl(onlineApp.getUpdateNote());
                    }
                    appDatabase.saveDesktopItem(
                            onlineApp);
                    apps.set(position, onlineApp);
                    adapter.notifyDataSetChanged();
                } else {
                    onlineApp = app;
                }
                AppLauncher.openApp(getActivity(), onlineApp);
                return;
            }
            // All other types, and installed type 3 apps with no update pending, open the tapped
            // entry.
            AppLauncher.openApp(getActivity(), app);
        }));
        adapter.setLongClickListener(new OnAppLongClickListener() {
            @Override
            public void onAppLongClick(View view, int position) {
                // Remembers the long-pressed app, so a drop on the delete area with no move in
                // between still removes it.
                positionTag = position;
            }
        });
    }
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        // Watches raw touches on the grid alongside ItemTouchHelper; returning false leaves every
        // event to the normal handling.
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            float x = motionEvent.getX();
            float y = motionEvent.getY();
            float height = view.getHeight();
            float deleteHeight = deleteLayout.getHeight();
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                Log.d("TEST", "onTouch   X = " + x + "   Y = " + y);
            } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                if(dragging){
                    // The delete area is a bottom strip as tall as deleteLayout: with a 1200 px
                    // grid and a 200 px layout, a release at y >= 1000 deletes.
                    if(motionEvent.getY() >= height - deleteHeight){
                        Log.d("remove", "positionTag : " + positionTag);
                        // A tag of -1, or one at or past the last app such as the add entry,
                        // deletes nothing.
                        if(positionTag != -1 && positionTag<apps.size()){
                            removeAppAt(positionTag);
                        }
                    }
                }
                // Every touch-up ends the drag state, even when no drag was running: it hides and
                // untints the delete area, clears the tag and restores scrolling.
                deleteLayout.setVisibility(View.GONE);
                deleteImage.clearColorFilter();
                positionTag = -1;
                dragging = false;
                layoutManager.setScrollEnabled(true);
            }else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if(dragging){
                    if(motionEvent.getY() >= height - deleteHeight){
                        // Tints the delete icon while the finger is inside the delete strip and
                        // clears the tint once it leaves.
                        deleteImage.setColorFilter(ColorUtils.getColor(getContext(), R.color.equ_text_color));
                    }else {
                        deleteImage.clearColorFilter();
                    }
                }
            }
            return false;
        });
    }
    /**
     * Removes the entry from the store first, then from the shown list; index must lie inside
     * apps.
     */
    private void removeAppAt(int index) {

        appDatabase.removeDesktopItem(
                apps.get(index).getId());
        apps.remove(index);
        adapter.notifyDataSetChanged();
    }

    private void showContent() {
        loadingLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
    }

    /**
     * Starts a background catalog fetch when the last one is over five minutes (300000 ms) old;
     * that fetch refreshes the cache and savedApps but not the shown apps.
     */
    private void refreshIfStale() {
        long elapsed = System.currentTimeMillis() - AppPreferences.getAppCacheTime(context);
        if (elapsed > 5L * 60L * 1000L) new Thread(() -> loadRemoteApps()).start();
    }

    @Override
    public void loadApps() {
        new LoadAppsTask().execute();
    }

    @Override
    public String getLastAppId() {
        // Returns the last entry's sort key, not its id, or null when no apps are shown.
        if (!apps.isEmpty()) {
            return apps.get(apps.size() - 1).getSortKey();
        }
        return null;
    }

    /**
     * Reads the desktop list on a background thread into loaded, then copies it into apps on the
     * main thread, so the adapter's list only changes there.
     */
    private class LoadAppsTask
            extends AsyncTask<Integer, Integer, ExtraBundle> {

        private final List<AppInfo> loaded = new ArrayList<AppInfo>();

        @Override
        protected ExtraBundle doInBackground(Integer... arg0) {

            ExtraBundle results = new ExtraBundle();
            results.setFlag(false);
            try {
                // Replaces savedApps with the cached catalog; an empty cache triggers a blocking
                // remote fetch, which refills savedApps if it succeeds.
                savedApps = appDatabase.getAppCacheList();
                if (savedApps.isEmpty()) {
                    loadRemoteApps();
                }
                loaded.addAll(appDatabase.getDesktopList());
                // On first run with an empty desktop, seeds it from the catalog: entries with
                // preinstalled value 1 are always added, value 2 only when the id is not already
                // present, and each added entry is saved.
                if (loaded.isEmpty()) {
                    for (AppInfo app : savedApps) {
                        if (app.getPreInstalled() == 1) {
                            loaded.add(app);
                            appDatabase.saveDesktopItem(app);
                        } else if (app.getPreInstalled() == 2
                                && !AppLauncher.containsApp(loaded, app.getId())) {
                            loaded.add(app);
                            appDatabase.saveDesktopItem(app);
                        }

                        // Entries that have a newer catalog version get priority 2.
                        if (AppLauncher.hasNewerVersion(savedApps, app))
                            app.setPriority(2);
                    }
                }
                results.setFlag(true);
            } catch (Exception e) {
                e.printStackTrace();

                // On failure the bundle carries a readable error message and the flag stays false.
                results.setName(ErrorFormatter.format(context, e));
            }
            return results;
        }

        @Override
        protected void onPostExecute(ExtraBundle result) {
            super.onPostExecute(result);
            // apps is updated before the isAdded check, so a detached fragment still holds the
            // loaded list for its next view.
            apps.clear();
            apps.addAll(loaded);
            if (!isAdded()) return;
            showContent();
            refreshIfStale();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared before loading, so the reload happens once per visit to the add screen.
        if (needsReload) {
            needsReload = false;
            new LoadAppsTask().execute();
        }
    }
}
