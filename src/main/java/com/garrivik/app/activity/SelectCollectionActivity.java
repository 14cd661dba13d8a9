/*
 * Lets the user pick stations from a loaded list and returns the picks to the caller. start()
 * launches it for a result with request code 34, passing the current picks as "selects" plus
 * "type" and "collectType". onCreate reads those extras, then initViews builds the list, the
 * search adapter and the strip of picked stations, wires the listeners and starts a load.
 * loadStations fetches on a StationListThread and posts a 30-second timeout to the handler.
 * initViews and resetSelection append a placeholder entry with station id 0 at the end of
 * selectedStations; addSelected inserts before it, and updateCount and the OK button leave it out.
 */
package com.garrivik.app.activity;

import app.adapter.CollectAdapter;
import app.adapter.SelectedStationAdapter;
import app.util.NetworkUtils;
import com.garrivik.app.bean.Message2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectCollectionActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Receives the no-network message from loadStations; it is built in the constructor with a
     * reference back to this activity.
     */
    final Handler handler;
    /**
     * Posted by loadStations with a 30-second delay each time a load starts.
     */
    final Runnable timeoutTask;
    int collectType;
    int stationType;
    /**
     * Backs stationAdapter; searchResults below backs searchAdapter, and the selected flags in
     * both lists are cleared by uncheckStation and resetSelection.
     */
    List<Message2> stations = new ArrayList<Message2>();
    List<Message2> searchResults = new ArrayList<Message2>();
    int page=0;
    CollectAdapter stationAdapter;
    CollectAdapter searchAdapter;
    /**
     * Set true by loadStations when a fetch starts.
     */
    boolean searching;
    PullToRefreshListview listView;
    View footerView;
    TextView footerMoreText;
    ProgressBar footerProgress;
    private EditText searchEdit;
    private Button backButton;
    private Button countButton;
    Button searchCancelButton;
    LinearLayoutForListView selectedListView;
    SelectedStationAdapter selectedAdapter;
    int loadCount=0;
    int maxCount=999;
    /**
     * Replaced in onCreate by the list passed in "selects", so the caller's picks become the
     * working selection.
     */
    ArrayList<Message2> selectedStations = new ArrayList<Message2>();

    public SelectCollectionActivity() {
        this.page = 0;
        this.loadCount = 0;
        this.maxCount = 999;
        this.searching = false;
        this.resumed = false;
        this.stations = new ArrayList(0);
        this.searchResults = new ArrayList(0);
        this.selectedStations = new ArrayList(0);
        // Both helpers take this activity so they can reach its fields from outside the class.
        this.handler = new SelectCollectionHandler(this);
        this.timeoutTask = new SelectCollectionTimeoutTask(this);
    }

    /**
     * The caller gets the picks back in onActivityResult under request code 34 as the "selects"
     * extra.
     */
    public static void start(Activity activity, ArrayList<Message2> selects, int type,int collectType) {
        Intent intent = new Intent(activity, SelectCollectionActivity.class);
        intent.putExtra("selects", selects);
        intent.putExtra("type", type);
        intent.putExtra("collectType",collectType);
        activity.startActivityForResult(intent, 34);
    }

    public static void start(Fragment fragment, ArrayList<Message2> selects, int type,int collectType) {
        Intent intent = new Intent(fragment.getActivity(), SelectCollectionActivity.class);
        intent.putExtra("selects", selects);
        intent.putExtra("type", type);
        intent.putExtra("collectType",collectType);
        fragment.startActivityForResult(intent, 34);
    }

    /**
     * Walks the selection looking for the same station id; on a match it returns without change,
     * so a station is never added twice. Otherwise it inserts at size-1, just before the
     * placeholder: [A, placeholder] plus B gives [A, B, placeholder]. It needs the placeholder to
     * be present, because index size-1 must be valid.
     */
    private void addSelected(Message2 station) {
        Iterator iterator = this.selectedStations.iterator();

        Message2 m;

        do {
            if(!iterator.hasNext()) {
                // insert before the trailing placeholder entry
                this.selectedStations.add(this.selectedStations.size() - 1, station);
                return;
            }

            m = (Message2)iterator.next();
        } while(m.getStationId() != station.getStationId());

    }

    private final int timeoutMessage = 1000;

    private boolean resumed;
    /**
     * Toasts only between onResume and onPause, when resumed is true.
     */
    private void showToast(String text){
        if (resumed) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the selected flag on the first entry with a matching station id in each of the two
     * lists. It does not touch selectedStations; removeSelected does that.
     */
    final void uncheckStation(Message2 station) {
        Iterator found = this.stations.iterator();

        while(found.hasNext()) {
            Message2 m = (Message2)found.next();
            if(m.getStationId() == station.getStationId()) {
                m.setSelected(false);
                break;
            }
        }

        found = this.searchResults.iterator();

        while(found.hasNext()) {
            Message2 m = (Message2)found.next();
            if(m.getStationId() == station.getStationId()) {
                m.setSelected(false);
                break;
            }
        }

    }

    /**
     * Removes the first entry whose station id matches, and does nothing if there is none.
     */
    private void removeSelected(Message2 station) {
        Iterator iterator = this.selectedStations.iterator();

        while(true) {
            Message2 m;
            do {
                if(!iterator.hasNext()) {
                    return;
                }

                m = (Message2)iterator.next();
            } while(m.getStationId() != station.getStationId());

            this.selectedStations.remove(m);
            return;
        }
    }

    /**
     * With no connection it sends message 1000 (the same value as timeoutMessage) right away and
     * starts nothing.
     */
    final void loadStations() {
        if(!NetworkUtils.isConnected(this.getApplicationContext())) {
            this.handler.sendEmptyMessage(1000);
        } else {
            this.searching = true;
            handler.postDelayed(timeoutTask, 30000L);
            (new StationListThread(SelectCollectionActivity.this)).start();
        }
    }

    /**
     * The order matters: updateCount needs countButton and the placeholder, bindListeners needs
     * selectedAdapter, and loadStations runs last once the adapters exist.
     */
    private void initViews(){

        listView = (PullToRefreshListview) findViewById(R.id.listView);
        footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
        footerView.setClickable(false);
        footerView.setEnabled(false);
        footerMoreText = (TextView) footerView.findViewById(R.id.listview_foot_more);
        footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(footerView);

        searchEdit = (EditText) findViewById(R.id.search_edit);
        backButton = (Button) findViewById(R.id.back_button);
        countButton = (Button) findViewById(R.id.count_button);
        searchCancelButton = (Button) findViewById(R.id.search_cancel_button);

        selectedListView = (LinearLayoutForListView) findViewById(R.id.hListView);
        stationAdapter = new CollectAdapter(this,stations,true);
        searchAdapter = new CollectAdapter(this,searchResults,true);
        listView.setAdapter(stationAdapter);

        // The placeholder is appended after any picks passed in, so "selects" [A, B] becomes [A,
        // B, placeholder].
        Message2 addStation = new Message2();
        addStation.setStationId(0);
        selectedStations.add(addStation);
        selectedAdapter = new SelectedStationAdapter(this, selectedStations);
        selectedListView.setAdapter(selectedAdapter);

        updateCount();
        bindListeners();
        loadStations();
    }

    private void bindListeners(){

        searchCancelButton.setOnClickListener(this);

        selectedAdapter.setOnRemoveListener(new SelectedStationListener(SelectCollectionActivity.this));

        countButton.setOnClickListener(this);
        backButton.setOnClickListener(this);

        searchEdit.addTextChangedListener(new StationSearchTextWatcher(SelectCollectionActivity.this));

        searchEdit.setOnFocusChangeListener(new StationSearchFocusListener(SelectCollectionActivity.this));
        listView.setOnItemLongClickListener(new SelectCollectionLongClickListener(this));

        listView.setOnItemClickListener(new StationItemClickListener(SelectCollectionActivity.this));
        listView.setOnScrollListener(new StationScrollListener(SelectCollectionActivity.this));
        listView.setOnRefreshListener(new StationRefreshListener(SelectCollectionActivity.this));
        listView.setItemsCanFocus(true);
    }

    /**
     * Unflags every station in both lists and then rebuilds the selection with just the
     * placeholder, so updateCount will show 0.
     */
    final void resetSelection() {
        Iterator iterator = this.stations.iterator();
        Iterator iterSearch = searchResults.iterator();
        while(iterator.hasNext()) {
            ((Message2)iterator.next()).setSelected(false);
        }
        while(iterSearch.hasNext()) {
            ((Message2)iterSearch.next()).setSelected(false);
        }

        this.selectedStations.clear();
        Message2 addStation = new Message2();
        addStation.setStationId(0);
        this.selectedStations.add(addStation);
    }

    public void updateCount() {
        // Subtracts the placeholder: [A, B, placeholder] shows the OK text followed by "(2)".
        this.countButton.setText(this.getString(R.string.ok) + "(" + (this.selectedStations.size() - 1) + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_select_collect_station);

        selectedStations = (ArrayList<Message2>) getIntent().getSerializableExtra("selects");
        if(selectedStations == null) {
            selectedStations = new ArrayList<Message2>();
        }

        // Defaults are 1 for "type" and -1 for "collectType" when the caller leaves them out.
        stationType = this.getIntent().getIntExtra("type", 1);
        collectType = this.getIntent().getIntExtra("collectType",-1);
        this.initViews();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Finishes only on the first back press, not on key repeats; the event still goes on to
        // super.
        if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            this.finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        this.resumed = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        this.resumed = true;
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.back_button:
                this.finish();
                break;
            case R.id.search_cancel_button:
                searchEdit.setText("");
                break;
            case R.id.count_button:
                // A size of 1 means only the placeholder is there.
                if(this.selectedStations.size() == 1) {
                    this.showToast(this.getString(R.string.please_select));
                    return;
                }

                // Copies the selection and drops its last entry, the placeholder, so the caller
                // gets only real stations; -1 is RESULT_OK.
                ArrayList result = new ArrayList();
                result.addAll(this.selectedStations);
                result.remove(result.size() - 1);
                Intent intent = new Intent();
                intent.putExtra("selects", result);
                this.setResult(-1, intent);
                this.finish();
            default:
                break;
        }


    }
}
