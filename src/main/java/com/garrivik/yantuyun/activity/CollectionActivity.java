/*
 * Lists the user's saved items from the server in pages of ROW_COUNT, with pull-to-refresh,
 * scroll-to-footer loading and a local search over the rows already loaded. getData fetches the
 * page for the current start on a background thread and reports back through myHandler. On the
 * main thread, the handler applies the rows, advances the start/end window and updates the footer.
 * A 30-second timeout Runnable posted on the same handler ends the request if no reply comes.
 * isRequesting is the shared flag that keeps one request in flight and lets a late reply be
 * dropped. Typing in the search box switches the list to a filtered copy, and a tap opens a screen
 * chosen by the item's data_type.
 */
package com.garrivik.yantuyun.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.CollectionAdapter;
import com.garrivik.app.activity.MainActivity;
import com.garrivik.bean.Collection;
import com.garrivik.app.bean.Project;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CollectionActivity extends FragmentActivity implements View.OnClickListener {

    private EditText searchEdt;
    private Button back_button, cancelBtn;
    private PullToRefreshListview listView;
    private CollectionAdapter adapter;
    /**
     * Every loaded row, in page order. The search filter reads from this list and never changes
     * it.
     */
    private List<Collection> list;
    private Context context;
    private Controller controller;
    private String userId;
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;

    /**
     * Server total from the last successful page. It is 0 until then, which keeps scroll loading
     * off.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 10;
    /**
     * start and end bound the next page's window, inclusive: start 0 and end 9 for page 1, then 10
     * and 19 for page 2.
     */
    private int start = 0;
    private int end = ROW_COUNT - 1;
    /**
     * Set by getData and cleared by the handler after any real message. While it is true, scroll
     * loads and refreshes are ignored.
     */
    private boolean isRequesting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        controller = Controller.getController(context);
        userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
        setContentView(R.layout.fragment_collection);
        initViews();
        setListener();
        setAdapter();
        getData();
    }

    private void initViews() {
        back_button = (Button) findViewById(R.id.back_button);
        listView = (PullToRefreshListview) findViewById(R.id.listView);
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);

        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);

        searchEdt = (EditText) findViewById(R.id.search_edit);
        cancelBtn = (Button) findViewById(R.id.search_cancel_button);
    }

    private void setAdapter() {
        list = new ArrayList<Collection>();
        adapter = new CollectionAdapter(this, list, false);
        listView.setAdapter(adapter);

        // Filtered rows get their own adapter, which is swapped onto the list while a search is
        // active.
        search_list = new ArrayList<Collection>();
        search_adapter = new CollectionAdapter(this, search_list, false);
    }

    private List<Collection> search_list = new ArrayList<Collection>();
    private CollectionAdapter search_adapter;

    private void setListener() {
        cancelBtn.setOnClickListener(this);
        back_button.setOnClickListener(this);

        searchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is upper-cased, so typing abc matches a title containing ABC and not
                // one containing only abc.
                String condition = s.toString().toUpperCase();
                if (!TextUtils.isEmpty(condition)) {
                    cancelBtn.setVisibility(View.VISIBLE);
                    // A pinyin query is matched against sortKey, the head characters that getData
                    // builds from the title; any other query is matched against the title itself.
                    boolean isPinYin = PinYinUtils.isPinYin(condition);

                    search_list.clear();
                    Collection temp;
                    for (int i = 0; i < list.size(); i++) {
                        temp = list.get(i);
                        if (isPinYin) {
                            if (temp.getSortKey().contains(condition)) {
                                search_list.add(temp);
                            }
                        } else {
                            if (temp.getData_title().contains(condition)) {
                                search_list.add(temp);
                            }
                        }
                    }
                    // Search results replace the main adapter, and clearing the text restores it.
                    // onItemClick uses the cancel button's visibility to tell which list is
                    // showing.
                    listView.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();
                } else {
                    cancelBtn.setVisibility(View.INVISIBLE);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.onScrollStateChanged(view, scrollState);
                // Skip while a request is in flight, or once start has reached totalCount, which
                // means every page has been requested.
                if (isRequesting || totalCount <= start) {
                    return;
                }
                // load the next page once the footer becomes the last visible row
                boolean scrollEnd = false;
                try {
                    // getPositionForView throws or gives an invalid position when the footer is
                    // not attached; in either case scrollEnd stays false.
                    if (view.getPositionForView(loadMoreView) == view
                            .getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    scrollEnd = false;
                    e.printStackTrace();
                }
                if (scrollEnd) {
                    foot_more.setText(R.string.loading);
                    foot_progress.setVisibility(View.VISIBLE);
                    getData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount,
                        totalItemCount);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh during a running request is dropped, not queued.
                if (isRequesting) return;
                foot_progress.setVisibility(View.GONE);
                foot_more.setText("");
                if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                    list.clear();
                    adapter.notifyDataSetChanged();
                    // Reset the window to page 1. The old rows are cleared first so the new page
                    // is not appended after them.
                    start = 0;
                    end = ROW_COUNT - 1;
                    getData();
                } else {
                    myHandler.sendEmptyMessage(CONNECTION_FAILED);
                }
            }
        });

        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The pull-to-refresh header takes position 0, so the list index is position - 1.
                // The bounds checks below also drop taps on the header and footer.
                int pos = position - 1;
                Collection data;
                if (cancelBtn.getVisibility() == View.VISIBLE) {//检索
                    if (pos < 0 || pos >= search_list.size()) return;
                    data = search_list.get(pos);
                    // data_type selects the screen: 3 opens construction records, 2 opens
                    // MainActivity with type 1 and the project id, and 1 opens deviation
                    // statistics. Any other value does nothing.
                    if (data.getData_type().equals("3")) {
                        Project project = new Project();
                        project.setId(data.getProject_id());
                        controller.goConstructionRecordActivity(CollectionActivity.this, project);
                    } else if (data.getData_type().equals("2")) {
                        Project project = new Project();
                        project.setId(data.getProject_id());
                        Intent intent = new Intent(CollectionActivity.this, MainActivity.class);
                        intent.putExtra("type", "1");
                        intent.putExtra("project_id", data.getProject_id());
                        startActivity(intent);
                    } else if (data.getData_type().equals("1")) {//偏差统计
                        Project project = new Project();
                        project.setId(data.getProject_id());
                        controller.goDeviationPositionActivity(CollectionActivity.this, project);
                    }
                } else {
                    // Same data_type mapping as above, applied to the full list.
                    if (pos < 0 || pos >= list.size()) return;
                    data = list.get(pos);
                    if (data.getData_type().equals("3")) {
                        Project project = new Project();
                        project.setId(data.getProject_id());
                        controller.goConstructionRecordActivity(CollectionActivity.this, project);
                    } else if (data.getData_type().equals("2")) {
                        Project project = new Project();
                        project.setId(data.getProject_id());
                        Intent intent = new Intent(CollectionActivity.this, MainActivity.class);
                        intent.putExtra("type", "1");
                        intent.putExtra("project_id", data.getProject_id());
                        startActivity(intent);

                    } else if (data.getData_type().equals("1")) {//偏差统计
                        Project project = new Project();
                        project.setId(data.getProject_id());
                        controller.goDeviationPositionActivity(CollectionActivity.this, project);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.search_cancel_button:
                searchEdt.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * Replaces whatever is in the container with target and adds the change to the back stack, so
     * Back returns to the previous fragment.
     */
    public void jump(int container, Fragment target) {
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().replace(container, target).addToBackStack(null).commit();
    }

    private void getData() {
        if (NetworkUtils.isNetworkConnected(this)) {
            isRequesting = true;
            // Captures the window start at request time. The handler compares it with the current
            // start before it applies the rows.
            final int pageStart = start;
            // Arms the 30-second timeout. The handler removes it when any message arrives first.
            myHandler.postDelayed(timeout, 30000);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The default outcome is CONNECTION_SERVER with a generic message. It stands
                    // when the result is null, and it is replaced on success, on a non-2 code (by
                    // the server's desc) or on an exception.
                    Message msg = new Message();
                    msg.what = CONNECTION_SERVER;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        Thread.sleep(1000);
                        // The page number comes from the window start: start 0 gives page 1, start
                        // 10 gives page 2 and start 20 gives page 3.
                        String result = HttpCollectionService.listData(userId, (pageStart / ROW_COUNT + 1) + "", ROW_COUNT + "");
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            if (obj.getInt("code") == 2) {
                                JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
                                JSONObject object;
                                Collection data;
                                List<Collection> page = new ArrayList<Collection>();
                                msg.arg1 = obj.getJSONObject("result").getInt("totalCount");
                                msg.arg2 = pageStart;
                                for (int i = 0; i < resArray.length(); i++) {
                                    object = resArray.getJSONObject(i);
                                    data = new Collection();
                                    data.setData_title(object.getString("data_title"));
                                    data.setSortKey(PinYinUtils.getPinYinHeadChar(data.getData_title()));
                                    data.setUpdate_time(object.getString("data_date"));
                                    data.setProject_id(object.getString("project_id"));
                                    data.setData_type(object.getString("data_type"));
                                    page.add(data);
                                }
                                // The rows and window are applied on the main thread by the handler.
                                msg.obj = page;
                                msg.what = CONNECTION_SUCCESS;
                            } else {
                                msg.obj = obj.getString("desc");
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                        msg.obj = exception;
                        msg.what = CONNECTION_EXCEPTION;
                    }
                    // After a timeout isRequesting is already false, so this message is not sent.
                    // Rows parsed above are then dropped.
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(CONNECTION_FAILED);
        }
    }

    /**
     * All message codes are non-zero. The message that carries a posted Runnable has what 0, so it
     * matches none of the handler's cases.
     */
    private final int CONNECTION_FAILED = 1000;
    private final int CONNECTION_TIMEOUT = 1001;
    private final int CONNECTION_EXCEPTION = 1002;
    private final int CONNECTION_SUCCESS = 1003;
    private final int CONNECTION_SERVER = 1004;

    /**
     * Runs on the main thread 30 seconds after getData and sends CONNECTION_TIMEOUT through the
     * same handler.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = CONNECTION_TIMEOUT;
            myHandler.sendMessage(msg);
        }
    };

    private final Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Any message cancels a pending timeout, so a reply that comes within 30 seconds keeps
            // it from firing.
            removeCallbacks(timeout);
            switch (msg.what) {
                case CONNECTION_TIMEOUT:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // The toast shows only while the request is still marked in flight.
                    if (isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case CONNECTION_EXCEPTION:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
                    break;
                case CONNECTION_FAILED:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    // Keeps the footer shown so the retry label is visible.
                    loadMoreView.setVisibility(View.VISIBLE);
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    showToast(getString(R.string.no_connection));
                    break;
                case CONNECTION_SUCCESS:
                    // Rows are applied only if they belong to the current window; a reply whose
                    // start no longer matches is discarded. Example: start 0 and end 9 become
                    // start 10 and end 19.
                    if (msg.arg2 == start) {
                        totalCount = msg.arg1;
                        list.addAll((List<Collection>) msg.obj);
                        start = end + 1;
                        end += ROW_COUNT;
                    }
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                    // totalCount <= start means every page has been requested. For example, 23
                    // items are done once start reaches 30.
                    if (totalCount <= start) {
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText("");
                    } else {
                        foot_progress.setVisibility(View.VISIBLE);
                        foot_more.setText(R.string.loading);
                    }
                    break;
                case CONNECTION_SERVER:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    if (msg.obj != null) {
                        showToast((String) msg.obj);
                    }
                    break;
            }
            // The timeout Runnable's own dispatch carries a callback, so it leaves the flag set.
            // The CONNECTION_TIMEOUT message it then sends clears the flag, as every other reply
            // does.
            if (msg.getCallback() == null)
                isRequesting = false;
        }
    };

    private void showToast(String text) {
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }
}
