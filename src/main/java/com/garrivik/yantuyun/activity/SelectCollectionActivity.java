/*
 * Lets the user pick collection entries from a server list loaded in pages, in single or multi
 * mode, with search filtering, and hands the picks back through the activity result. getData runs
 * the HTTP call and JSON parsing on a worker thread, then reports to myHandler by message code;
 * the handler appends the rows and advances the paging window on the main thread, while the
 * timeout runnable reports 1001 after 30 seconds. selectList holds the chosen entries plus a
 * placeholder that every add and remove keeps at the end, so the count and the returned result
 * both leave out its last entry. Rows are matched across list, search_list and selectList by id,
 * not by object.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.CollectionAdapter;
import com.garrivik.adapter.HorizontalCollectionSelectAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Collection;
import com.garrivik.bean.Config;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectCollectionActivity extends BaseActivity implements
        View.OnClickListener {

    /**
     * Backs the full list view over list; search_adapter backs it over search_list while a query
     * is typed, and both show each row's selected flag.
     */
    private CollectionAdapter adapter;

    private CollectionAdapter search_adapter;

    /**
     * Bit flags tested with &, so any type containing bit 0x01 behaves as single-select.
     */
    public static final int TYPE_SINGLE = 0x01;

    public static final int TYPE_MULTI = 0x02;

    private int type;

    private PullToRefreshListview listView;

    private Button backBtn;

    private Button countBtn;

    private Button cancelBtn;

    /**
     * Keeps only loaded rows whose data_type string equals this number as text; without the extra
     * it is -1, so only rows typed "-1" pass.
     */
    private int collectType;

    public static int HEADER_COUNT = 1;

    private EditText searchEdt;

    private LinearLayoutForListView selectListView;

    private HorizontalCollectionSelectAdapter selectAdapter;

    private TextView foot_more;

    private ProgressBar foot_progress;

    private View loadMoreView;

    /**
     * Server-side row total from the last page, counted before the collectType filter; scrolling
     * stops loading once start reaches it.
     */
    private int totalCount = 0;

    /**
     * Rows requested per page. The page number sent is start / ROW_COUNT + 1, so start 0 asks for
     * page 1 and start 1000 for page 2.
     */
    private final int ROW_COUNT = 1000;

    /**
     * start and end bound the row window of the next page; each 1003 moves both up by ROW_COUNT,
     * and refresh resets them to 0 and 999.
     */
    private int start = 0;

    private int end = 999;

    /**
     * True from the start of getData until a result or error message is handled; it blocks new
     * loads and lets a late worker result be dropped.
     */
    private boolean isRequesting = false;

    /**
     * Tracks whether the activity is between onResume and onPause, so showToast stays silent while
     * it is hidden.
     */
    private boolean isResume = false;

    private List<Collection> list = new ArrayList<Collection>();

    private List<Collection> search_list = new ArrayList<Collection>();

    /**
     * Chosen entries followed by one placeholder with id 0; the placeholder is why the list is
     * never empty and why its size minus one is the real count.
     */
    private ArrayList<Collection> selectList = new ArrayList<Collection>();

    private String projectId;// 项目标识

    private final Handler myHandler = new Handler() {

        // Runs on the main thread. Codes: 1000 no network, 1001 timeout, 1002 exception, 1003 page
        // loaded, 1004 server refusal or no response. When the posted timeout itself is
        // dispatched, super runs it and its what is 0, so it only queues the 1001 message.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Any dispatched message cancels the pending timeout, so a response arriving within 30
            // seconds prevents the 1001.
            this.removeCallbacks(timeout);
            switch (msg.what) {
                case 1000:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    showToast(getString(R.string.no_connection));
                    break;

                case 1001:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // isRequesting is still true here only when no response was handled first,
                    // because the earlier timeout dispatch carried a callback and did not clear
                    // it.
                    if (isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case 1002:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // msg.obj is the exception the worker caught; its message is appended to the
                    // toast.
                    showToast(getString(R.string.contection_excption)
                            + ((Exception) msg.obj).getMessage());
                    break;

                case 1003:
                    // Worker rows are appended only here, on the main thread, so the adapter never
                    // sees list change from another thread.
                    list.addAll((List<Collection>) msg.obj);
                    // Example: after the first page start goes from 0 to 1000 and end from 999 to
                    // 1999.
                    start = end + 1;
                    end += ROW_COUNT;
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
                    break;
                case 1004:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // obj is the server's result text or the default cannot-connect string; it is
                    // null only when the message came from elsewhere.
                    if (msg.obj != null) {
                        showToast((String) msg.obj);
                    }
                    break;
                default:
                    break;
            }
            // Cleared after every message but a posted runnable. A worker that finishes after the
            // timeout message sees false and drops its result.
            if (msg.getCallback() == null)
                isRequesting = false;
        }
    };

    /**
     * Scheduled by getData for 30 seconds; it only sends 1001 and leaves the rest to the handler.
     */
    private final Runnable timeout = new Runnable() {
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_collect_station);
        // The caller's current picks; the placeholder is appended after them in initViews.
        selectList = (ArrayList<Collection>) getIntent().getSerializableExtra(
                "selects");
        if (selectList == null) {
            selectList = new ArrayList<Collection>();
        }
        this.type = getIntent().getIntExtra("type", TYPE_SINGLE);
        this.collectType = getIntent().getIntExtra("collectType", -1);
        initViews();
    }

    private void initViews() {
        listView = (PullToRefreshListview) findViewById(R.id.listView);
        loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
                null);
        // The footer is only a status line; loading more is started by the scroll listener, not by
        // tapping it.
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView
                .findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView
                .findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);

        /** 搜索栏 **/
        searchEdt = (EditText) findViewById(R.id.search_edit);
        backBtn = (Button) findViewById(R.id.back_button);
        countBtn = (Button) findViewById(R.id.count_button);
        cancelBtn = (Button) findViewById(R.id.search_cancel_button);
        selectListView = (LinearLayoutForListView) findViewById(R.id.hListView);

        adapter = new CollectionAdapter(SelectCollectionActivity.this, list,
                true);
        search_adapter = new CollectionAdapter(SelectCollectionActivity.this,
                search_list, true);
        listView.setAdapter(adapter);

        // placeholder entry kept at the end of the selection list
        Collection contact = new Collection();
        contact.setId(0);
        selectList.add(contact);

        selectAdapter = new HorizontalCollectionSelectAdapter(this, selectList);
        selectListView.setAdapter(selectAdapter);
        showCount();

        setListener();
        // Loads the first page once the listeners are in place, so the handler can update the
        // footer.
        getData();
    }

    /**
     * Returns true when any entry in selectList shares the row's id; loaded rows never have id 0,
     * so the placeholder never matches.
     */
    private boolean isSelect(Collection cContact) {
        boolean flag = false;
        for (Collection contact : selectList) {
            if (contact.getId() == cContact.getId()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Shows the ok string with the number of real picks; for [A, B, placeholder] it shows 2.
     */
    public void showCount() {
        countBtn.setText(getString(R.string.ok) + "(" + (selectList.size() - 1) + ")");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
            case R.id.count_button:
                // Size 1 means only the placeholder is left, so nothing has been picked.
                if (selectList.size() == 1) {
                    showToast(getString(R.string.please_select));
                    return;
                }
                // Copies before removing the last entry so the placeholder stays in selectList,
                // and returns only the real picks under "selects".
                ArrayList<Collection> tmepList = new ArrayList<Collection>();
                tmepList.addAll(selectList);
                tmepList.remove(tmepList.size() - 1);
                Intent it = new Intent();
                it.putExtra("selects", tmepList);
                setResult(Activity.RESULT_OK, it);
                finish();
                break;
            case R.id.search_cancel_button:
                searchEdt.setText("");
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A back press finishes at once; the event still goes to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Inserts just before the placeholder, so [A, placeholder] plus B becomes [A, B, placeholder];
     * an id already present is ignored.
     */
    private void addToSelectList(Collection cContact) {
        for (Collection contact : selectList) {
            if (contact.getId() == cContact.getId()) {
                return;
            }
        }
        selectList.add(selectList.size() - 1, cContact);
    }

    /**
     * Removes the first entry with the same id, which can be another object than the argument.
     */
    private void removeFormSelectList(Collection cContact) {
        for (Collection contact : selectList) {
            if (contact.getId() == cContact.getId()) {
                selectList.remove(contact);
                // Stopping right after the removal keeps the for-each from advancing its iterator
                // over the changed ArrayList, which would throw.
                break;
            }
        }
    }

    /**
     * Flags every row of list with that id, with no early stop, unlike unselectFormList.
     */
    private void setListSelect(Collection cContact) {
        for (Collection contact : list) {
            if (contact.getId() == cContact.getId()) {
                contact.setSelected(true);
            }
        }
    }

    /**
     * Clears the flag in both lists because the same id can appear in list and search_list, and
     * the two hold the same row objects only when search_list was filled from list.
     */
    private void unselectFormList(Collection cContact) {
        for (Collection contact : list) {
            if (contact.getId() == cContact.getId()) {
                contact.setSelected(false);
                break;
            }
        }
        for (Collection contact : search_list) {
            if (contact.getId() == cContact.getId()) {
                contact.setSelected(false);
                break;
            }
        }
    }

    /**
     * Resets every flag and rebuilds selectList as only a fresh placeholder.
     */
    private void unselectAll() {
        for (Collection contact : list) {
            contact.setSelected(false);
        }
        for (Collection contact : search_list) {
            contact.setSelected(false);
        }
        selectList.clear();
        Collection contact = new Collection();
        contact.setId(0);
        selectList.add(contact);
    }

    private void setListener() {
        cancelBtn.setOnClickListener(this);
        selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The last position is the placeholder and is not removable.
                if (position != selectList.size() - 1) {
                    Collection contact = selectList.get(position);
                    // Flags are cleared in the row lists before the entry leaves selectList, so
                    // both adapters redraw it as unselected.
                    unselectFormList(contact);
                    adapter.notifyDataSetChanged();
                    search_adapter.notifyDataSetChanged();
                    selectList.remove(contact);
                    // Setting the adapter again is how the horizontal pick strip is redrawn after
                    // each change to selectList.
                    selectListView.setAdapter(selectAdapter);
                    showCount();
                }
            }
        });

        countBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        searchEdt.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // The query is uppercased; pinyin queries match the uppercase initials in sortKey,
                // others match data_title by substring.
                String condition = s.toString().toUpperCase();
                if (!TextUtils.isEmpty(condition)) {
                    cancelBtn.setVisibility(View.VISIBLE);
                    boolean isPinYin = PinYinUtils.isPinYin(condition);
                    // search_list is rebuilt from the full list on every keystroke, so it holds
                    // the same row objects and shares their selected flags.
                    search_list.clear();
                    for (Collection contact : list) {
                        if (isPinYin) {
                            if (contact.getSortKey().contains(condition)) {
                                search_list.add(contact);
                            }
                        } else {
                            if (contact.getData_title().contains(condition)) {
                                search_list.add(contact);
                            }
                        }
                    }
                    listView.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();
                } else {
                    // The cancel button's visibility also marks which list is shown; the item
                    // click handler reads it to pick list or search_list.
                    cancelBtn.setVisibility(View.INVISIBLE);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1,
                                    int arg2, long arg3) {
                // Shifts past one leading row; the footer row and any position outside the shown
                // list fail the range check below and are ignored.
                int position = arg2 - 1;
                ArrayList<Collection> selects = new ArrayList<Collection>();
                selects.addAll(selectList);
                selects.remove(selects.size() - 1);
                List<Collection> tempList;
                if (cancelBtn.getVisibility() == View.VISIBLE) {
                    tempList = search_list;
                } else {
                    tempList = list;
                }
                if (position >= 0 && position < tempList.size()) {
                    Collection contact = tempList.get(position);
                    // In single mode all flags are cleared first, so clicking an already picked
                    // row leaves it picked: true becomes false, then the toggle sets it back to
                    // true and it is re-added alone.
                    if ((type & TYPE_SINGLE) > 0) {
                        unselectAll();
                    }
                    contact.setSelected(!contact.isSelected());
                    if (contact.isSelected()) {
                        addToSelectList(contact);
                    } else {
                        removeFormSelectList(contact);
                    }
                    adapter.notifyDataSetChanged();
                    search_adapter.notifyDataSetChanged();
                    selectListView.setAdapter(selectAdapter);
                    showCount();
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.onScrollStateChanged(view, scrollState);
                // No new page while a request is pending.
                if (isRequesting) {
                    return;
                }
                // Example: with totalCount 1500, start 1000 still allows a second page; at start
                // 2000 loading stops.
                if (totalCount <= start) {
                    return;
                }
                boolean scrollEnd = false;
                try {
                    // The list has reached its end only when the footer is the last visible row;
                    // any failure of this check leaves scrollEnd false.
                    if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    scrollEnd = false;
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
                // Refresh is ignored while a page is loading, so list is not cleared under a
                // pending append.
                if (isRequesting) {
                    return;
                }
                foot_progress.setVisibility(View.GONE);
                foot_more.setText("");
                if (NetworkUtils
                        .isNetworkConnected(getApplicationContext())) {
                    // Clears rows and restarts the window at 0..999, so the next page is page 1
                    // again.
                    list.clear();
                    adapter.notifyDataSetChanged();
                    start = 0;
                    end = 999;
                    getData();
                } else {
                    // Offline, only the handler's no-connection path runs and list is kept.
                    myHandler.sendEmptyMessage(1000);

                }
            }
        });
        listView.setItemsCanFocus(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Start of one page load: marks the request pending and arms the 30 second timeout before the
     * thread starts, so the handler can cancel it with the reply.
     */
    private void getData() {
        if (NetworkUtils
                .isNetworkConnected(getApplicationContext())) {
            isRequesting = true;
            myHandler.postDelayed(timeout, 30 * 1000);
            new Thread() {

                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    // 1004 is the preset outcome and is kept when listData returns null. An
                    // exception switches it to 1002.
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        Thread.sleep(100);
                        // start is read on the worker; it only changes on the main thread when
                        // 1003 is handled, after this page's rows are built.
                        String result = HttpCollectionService.listData(Config.getUserId(context), (start / ROW_COUNT + 1) + "", ROW_COUNT + "");
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Only code 2 carries rows; any other code sends the server's result
                            // text as a 1004 toast.
                            if (obj.getInt("code") == 2) {
                                JSONArray resArray = obj.getJSONObject(
                                        "result").getJSONArray("list");
                                totalCount = obj.getJSONObject("result")
                                        .getInt("totalCount");
                                // The page is handed to the main thread, which appends it.
                                List<Collection> loaded = new ArrayList<Collection>();
                                for (int i = 0; i < resArray.length(); i++) {
                                    JSONObject object = resArray
                                            .getJSONObject(i);
                                    Collection data = new Collection();
                                    data.setData_title(object.getString("data_title"));
                                    data.setUpdate_time(object.getString("data_date"));
                                    data.setProject_id(object.getString("project_id"));
                                    data.setData_type(object.getString("data_type"));
                                    // Ids run from 1 in response order across pages (start is
                                    // the page's first row), so none equals the placeholder's id
                                    // 0 nor a row of another page. Id matching elsewhere
                                    // therefore never hits the placeholder.
                                    data.setId(start + i + 1);
                                    data.setExtra(JsonUtils.getJSONString(object, "data_extra"));
                                    data.setSortKey(PinYinUtils.getPinYinHeadChar(data.getData_title()));
                                    // Ids are set before this filter, so rows that are filtered
                                    // out leave gaps in the id sequence.
                                    if (String.valueOf(collectType).equals(data.getData_type())) {
                                        loaded.add(data);
                                    }
                                }
                                msg.obj = loaded;
                            } else {
                                msg.obj = obj.getString("result");
                            }
                            // A parsed page is sent as 1003 with its rows; a refusal as 1004 with
                            // its text.
                            msg.what = msg.obj instanceof List ? 1003 : 1004;
                        }
                    } catch (Exception e) {
                        // JSON errors, network errors and the interrupted sleep all end here as
                        // 1002 with the exception.
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                }

            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }
    }

    /**
     * Toasts are shown only while the activity is resumed.
     */
    private void showToast(String text) {
        if (isResume) {
            Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        isResume = true;
        super.onResume();
    }

    @Override
    public void onPause() {
        isResume = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the picker for a result with request code 34; the caller reads the picks under
     * "selects" when the result is RESULT_OK.
     */
    public static void jump(Fragment fragment, ArrayList<Collection> selects, int type, int collectType) {
        Intent it = new Intent(fragment.getActivity(), SelectCollectionActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("type", type);
        it.putExtra("collectType", collectType);
        fragment.startActivityForResult(it, 34);
    }

    /**
     * Same as the Fragment form, with the result delivered to the activity under request code 34.
     */
    public static void jump(Activity activity, ArrayList<Collection> selects, int type, int collectType) {
        Intent it = new Intent(activity, SelectCollectionActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("type", type);
        it.putExtra("collectType", collectType);
        activity.startActivityForResult(it, 34);
    }
}
