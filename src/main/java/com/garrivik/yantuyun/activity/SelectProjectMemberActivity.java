/*
 * Lets a user pick members of one project from a list loaded from the server and sorted
 * alphabetically, with a search box, a side index bar and a strip of chosen avatars, and returns
 * the picks to the caller as a "selects" extra. getData fetches members on a worker thread and
 * hands them to myHandler, which swaps them into list, while a 30-second Runnable reports a
 * timeout if no reply arrives first. The chosen contacts live in selectList, which always ends
 * with a placeholder contact of id "0" that the count, the returned result and the strip all skip.
 * When the launching intent is a share action, onActivityResult takes a different path: it sends
 * the shared text or images as chat messages to the chosen contacts and reports the outcome
 * through shareHandler. The isRequesting flag is shared by the loading and sharing paths and
 * decides whether a worker's result is delivered at all.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.garrivik.adapter.ContactSelectAdapter;
import com.garrivik.adapter.HeadimgSelectAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Contact;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpRoleService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.LinearLayoutForListView;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SelectProjectMemberActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Number of header rows above the first contact; item clicks subtract it, so itemIndex 1 maps
     * to index 0 of list or search_list.
     */
    public static int HEADER_COUNT = 1;
    /**
     * Selection modes read from the "type" extra and tested as bit flags: with TYPE_MULTI the test
     * 2 & 1 gives 0, so earlier picks are kept, while TYPE_SINGLE gives 1 and clears them before
     * each pick.
     */
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_MULTI = 2;

    private PullToRefreshListview listView;
    private ContactSelectAdapter adapter;
    /**
     * Second adapter, over search_list, shown in place of adapter while the search box holds text.
     */
    private ContactSelectAdapter search_adapter;

    private Button backBtn;
    private Button cancelBtn;
    private EditText searchEdt;

    /**
     * Footer row whose list position tells the scroll listener that the end was reached; its text
     * and spinner show the loading or retry state.
     */
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;

    private SideBar indexBar;
    private TextView indexText;

    /**
     * Its label shows how many contacts are picked, and tapping it returns them.
     */
    private Button countBtn;
    private LinearLayoutForListView selectListView;
    private HeadimgSelectAdapter selectAdapter;

    private Controller controller;

    /**
     * Total member count reported by the server; compared with start to decide whether another
     * page may be requested.
     */
    private int totalCount = 0;
    /**
     * Page size; the request and the page formula in getData also use the literal 1000, so they
     * must change together with it.
     */
    private final int ROW_COUNT = 1000;
    /**
     * start and end bound the next page to fetch: they begin at 0 and 999, and each successful
     * load moves both forward by ROW_COUNT, to 1000 and 1999.
     */
    private int start = 0, end = ROW_COUNT - 1;
    private List<Contact> list = new ArrayList<Contact>();
    private List<Contact> search_list = new ArrayList<Contact>();
    /**
     * Set while a load or share request is in flight; it blocks overlapping loads, and once a
     * handler clears it, a late worker result is not posted.
     */
    private boolean isRequesting = false;
    /**
     * True between onResume and onPause; showToast only shows toasts while it is set.
     */
    private boolean isResume = false;

    private String title;
    private int type;
    /**
     * Picked contacts in order, with the id "0" placeholder kept as the last element; every insert
     * goes before it.
     */
    private ArrayList<Contact> selectList = new ArrayList<Contact>();
    private String projectId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_select);
        controller = Controller.getController(this);

        projectId = getIntent().getStringExtra("projectId");
        type = getIntent().getIntExtra("type", TYPE_MULTI);
        title = getIntent().getStringExtra("title");
        // The caller's earlier picks become the starting selection, and contacts in later loads
        // that match them are pre-checked by isSelect.
        selectList = (ArrayList<Contact>) getIntent().getSerializableExtra("selects");
        if (selectList == null) {
            selectList = new ArrayList<Contact>();
        }

        listView = (PullToRefreshListview) this.findViewById(R.id.listView);

        loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);


        indexBar = (SideBar) this.findViewById(R.id.sideBar);
        // The letter overlay is added straight to the window manager rather than to the layout, so
        // it floats over the list; the flags stop it from taking focus or touches, and onDestroy
        // must remove it.
        indexText = (TextView) getLayoutInflater().inflate(R.layout.listview_index, null);
        indexText.setVisibility(View.INVISIBLE);

        windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(indexText, lp);
        indexBar.setTextView(indexText);

        adapter = new ContactSelectAdapter(this, list);
        search_adapter = new ContactSelectAdapter(this, search_list);
        listView.setAdapter(adapter);
        indexBar.setListView(listView);

        searchEdt = (EditText) this.findViewById(R.id.search_edit);
        cancelBtn = (Button) this.findViewById(R.id.search_cancel_button);
        backBtn = (Button) this.findViewById(R.id.back_button);
        countBtn = (Button) this.findViewById(R.id.count_button);
        selectListView = (LinearLayoutForListView) this.findViewById(R.id.hListView);

        if (!TextUtils.isEmpty(title)) {
            TextView textView = (TextView) this.findViewById(R.id.title);
            textView.setText(title);
        }

        // Appends the placeholder that ends selectList; showCount, the count button and the
        // strip's click handler all rely on it being present and last.
        Contact contact = new Contact();
        contact.setId("0");
        selectList.add(contact);
        selectAdapter = new HeadimgSelectAdapter(this, selectList);
        selectListView.setAdapter(selectAdapter);
        showCount();
        setListener();
        getData();
    }

    /**
     * The count leaves out the placeholder: a selectList of [A, B, placeholder] has size 3 and the
     * label shows "(2)".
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
                // Size 1 means only the placeholder is there, so nothing has been picked yet.
                if (selectList.size() == 1) {
                    showToast(getString(R.string.please_select));
                } else {
                    // Works on a copy and drops its last element, the placeholder, so the caller
                    // receives only real contacts while selectList itself stays unchanged.
                    ArrayList<Contact> tmepList = new ArrayList<Contact>();
                    tmepList.addAll(selectList);
                    tmepList.remove(tmepList.size() - 1);
                    Intent it = new Intent();
                    it.putExtra("selects", tmepList);
                    this.setResult(RESULT_OK, it);
                    finish();
                }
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
        // Finishes on the first, non-repeated Back press; the event is still passed to super
        // afterwards.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


    private void setListener() {

        // Tapping an avatar in the strip deselects that contact in both lists and removes it from
        // selectList.
        selectAdapter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the end and the last slot, which holds the placeholder, are
                // ignored, so the placeholder can never be removed from here.
                if (position >= selectList.size()) {
                    return;
                }

                if (position == selectList.size() - 1) {
                    return;
                }

                Contact contact = (Contact) selectList.get(position);
                unselectFormList(contact);
                adapter.notifyDataSetChanged();
                search_adapter.notifyDataSetChanged();

                // The strip is refreshed by setting its adapter again, and the count is updated
                // after the removal.
                selectList.remove(contact);
                selectListView.setAdapter(selectAdapter);
                showCount();
            }
        });

        countBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        searchEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is upper-cased once. If PinYinUtils.isPinYin reports it as pinyin, it
                // is matched against each contact's sortKey, the pinyin head letters built in
                // getData; otherwise it is matched against the name. For example, typing "zs"
                // becomes "ZS" and matches any sortKey containing "ZS".
                String condition = s.toString().toUpperCase();
                if (!TextUtils.isEmpty(condition)) {
                    cancelBtn.setVisibility(View.VISIBLE);
                    boolean isPinYin = PinYinUtils.isPinYin(condition);
                    search_list.clear();
                    // Every keystroke rescans the full list and rebuilds search_list from scratch,
                    // so the results are right whether the query grows or shrinks.
                    for (Contact temp : list) {
                        if (isPinYin) {
                            if (temp.getSortKey().contains(condition)) {
                                search_list.add(temp);
                            }
                        } else {
                            if (temp.getName().contains(condition)) {
                                search_list.add(temp);
                            }
                        }
                    }

                    // The adapter is swapped rather than list being filtered in place, so list
                    // stays whole and clearing the search restores it at once.
                    listView.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();

                } else {
                    // The cancel button's visibility also records search mode; the item click
                    // handler reads it to choose between search_list and list.
                    cancelBtn.setVisibility(View.INVISIBLE);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int itemIndex, long itemId) {
                int position = itemIndex - HEADER_COUNT;
                List<Contact> tempList;
                if (cancelBtn.getVisibility() == View.VISIBLE) {
                    tempList = search_list;
                } else {
                    tempList = list;
                }

                // Positions outside the visible list are ignored, such as the header at index 0 or
                // the footer after the last contact.
                if (position < 0 || position >= tempList.size()) {
                    return;
                }

                Contact contact;
                contact = tempList.get(position);

                // In single mode, unselectAll clears every flag and resets selectList first, so
                // the toggle below always ends in the selected state; tapping an already-picked
                // contact therefore keeps it picked.
                if ((type & TYPE_SINGLE) > 0) {
                    unselectAll();
                }
                // The flag is toggled first and selectList is then made to match it;
                // addToSelectList skips a contact that is already present with the same id and
                // type.
                contact.setSelected(!contact.isSelected());
                if (contact.isSelected()) {
                    addToSelectList(contact);
                } else {
                    removeFormSelectList(contact);
                }
                // Both adapters are notified because the same Contact object can appear in list
                // and search_list at once.
                adapter.notifyDataSetChanged();
                search_adapter.notifyDataSetChanged();
                selectListView.setAdapter(selectAdapter);
                showCount();
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwards scroll events to the pull-to-refresh list so it keeps tracking its
                // header state.
                listView.onScrollStateChanged(view, scrollState);
                // Another page is requested only when no request is running and the server's count
                // exceeds start: a count of 1500 with start 1000 allows page 2, while a count of
                // 800 with start 1000 does not.
                if (!isRequesting && totalCount > start) {
                    boolean scrollEnd = false;
                    try {
                        // The end is reached when the footer is the last visible row; if
                        // getPositionForView throws, the list is treated as not being at its end.
                        if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
                            scrollEnd = true;
                        }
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
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

            @Override
            public void onRefresh() {
                // A refresh clears list and resets the window to the first page before reloading;
                // when offline it posts 1000 instead, so the refresh header still completes and
                // the no-connection toast appears.
                if (!isRequesting) {
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
                    if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
                        list.clear();
                        start = 0;
                        end = ROW_COUNT - 1;
                        getData();
                    } else {
                        myHandler.sendEmptyMessage(1000);
                    }
                }
            }
        });

        listView.setItemsCanFocus(true);
    }

    WindowManager windowManager;

    @Override
    protected void onDestroy() {
        // The overlay was added to the window manager directly, so it has to be removed by hand
        // before the activity goes away.
        if (indexText != null && windowManager != null) {
            windowManager.removeView(indexText);
        }
        super.onDestroy();
    }

    private void getData() {
        // The flag is set and the timeout scheduled before the thread starts, so the 30-second
        // timer covers the whole request.
        isRequesting = true;
        myHandler.postDelayed(timeout, 30000);

        new Thread() {
            @Override
            public void run() {
                super.run();
                // msg starts as 1004 with a connection-failure text and keeps those values when
                // the service returns null.
                Message msg = new Message();
                msg.what = 1004;
                msg.obj = getString(R.string.cannot_connection_server);

                getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
                try {
                    Thread.sleep(100);
                    // Page number comes from start: start 0 requests page "1", start 1000 requests
                    // page "2", with a fixed page size of "1000".
                    String result = HttpRoleService.getMenber(context, projectId, (start / 1000 + 1) + "", "1000");
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        // The response is read as result.count for the total and result.list for
                        // members, each with targetId, name and an optional userImg; any missing
                        // required key throws and is reported as 1002.
                        totalCount = obj.getJSONObject("result").getInt("count");
                        JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");

                        List<Contact> newList = new ArrayList<Contact>();
                        for (int i = 0; i < resArray.length(); i++) {
                            JSONObject resObj = resArray.getJSONObject(i);
                            JSONObject tempObj = resArray.getJSONObject(i);
                            Contact data = new Contact();
                            String id = resObj.getString("targetId");
                            data.setId(id);
                            data.setName(tempObj.getString("name"));
                            data.setImg(JsonUtils.getJSONString(tempObj, "userImg"));
                            // Contacts already in selectList, matched by id and type, arrive
                            // pre-checked.
                            if (isSelect(data)) {
                                data.setSelected(true);
                            }
                            data.setFriend(1);
                            newList.add(data);
                        }

                        // The window moves forward only after every item has been parsed, so a
                        // failed request leaves start and end unchanged and a retry asks for the
                        // same page.
                        start = end + 1;
                        end = end + ROW_COUNT;

                        // sortKey must be set before sorting and before any search, since the
                        // search matches pinyin queries against it.
                        for (Contact temp : newList) {
                            temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
                        }

                        // Sorted in Contact's natural order on the worker thread, then handed to
                        // the UI thread as msg.obj.
                        Collections.sort(newList);
                        msg.obj = newList;
                        msg.what = 1003;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.obj = e;
                    msg.what = 1002;
                }

                // The result is posted only if the request is still live; once the timeout message
                // has been handled, isRequesting is false and the result is dropped.
                if (isRequesting) {
                    myHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    // 1000: no connection, 1001: timeout, 1002: error, 1003: complete, 1004: failed
    private final Handler myHandler = new Handler() {
        // Because dispatchMessage is overridden, posted Runnables such as timeout also pass
        // through here. Their message has what 0, so it matches no case, and it leaves
        // isRequesting set.
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Any delivered message, whether a result or a timeout, cancels the pending timeout so
            // it cannot fire after the request has ended.
            this.removeCallbacks(timeout);
            switch (msg.what) {

                case 1002:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // The toast text comes from ExceptionManager, based on the exception the
                    // worker stored in msg.obj.
                    showToast(ExceptionManager.getErrorDesc(getApplicationContext(), (Exception) msg.obj));
                    break;
                case 1001:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // isRequesting is still true here while a timeout is being handled, because it
                    // is only cleared after the switch.
                    if (isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;
                case 1003:
                    // The received page replaces the whole contents of list, and the refresh
                    // header shows the update time.
                    list.clear();
                    list.addAll((List<Contact>) msg.obj);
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
                    if (msg.obj != null) {
                        showToast((String) msg.obj);
                    }
                    break;
                case 1000:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    showToast(getString(R.string.no_connection));
                    break;

            }
            // Only real messages clear the flag, which ends the request and stops a late worker
            // result from being posted.
            if (msg.getCallback() == null)
                isRequesting = false;
        }

    };

    /**
     * Posted 30 seconds after getData starts; it sends 1001 through myHandler, which reports the
     * timeout and then clears isRequesting.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };

    /**
     * Toasts are dropped while the activity is paused.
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

    /**
     * Two contacts count as the same when their id strings are equal and their types match;
     * addToSelectList, setListSelect, removeFormSelectList and unselectFormList use the same rule.
     */
    private boolean isSelect(Contact contact) {
        boolean flag = false;
        for (Contact temp : selectList) {
            if (temp.getId().equals(contact.getId()) && temp.getType() == contact.getType()) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    private void addToSelectList(Contact contact) {
        boolean flag = false;
        for (Contact temp : selectList) {
            if (temp.getId().equals(contact.getId()) && temp.getType() == contact.getType()) {
                flag = true;
                break;
            }
        }

        if (!flag) {
            // Inserting at the last index keeps the placeholder at the end: adding B to [A,
            // placeholder] gives [A, B, placeholder].
            selectList.add(selectList.size() - 1, contact);
        }
    }

    /**
     * Marks every matching entry in list, not only the first; used when a returned selection is
     * adopted in onActivityResult.
     */
    private void setListSelect(Contact contact) {
        for (Contact temp : list) {
            if (temp.getId().equals(contact.getId()) && temp.getType() == contact.getType()) {
                temp.setSelected(true);
            }
        }
    }

    private void removeFormSelectList(Contact contact) {
        for (Contact temp : selectList) {
            if (temp.getId().equals(contact.getId()) && temp.getType() == contact.getType()) {
                // The break is required: continuing the for-each after removing from selectList
                // would throw ConcurrentModificationException.
                selectList.remove(temp);
                break;
            }
        }
    }

    /**
     * Clears the flag on the first match in list and again in search_list, since the search
     * results hold entries taken from list.
     */
    private void unselectFormList(Contact contact) {
        for (Contact temp : list) {
            if (temp.getId().equals(contact.getId()) && temp.getType() == contact.getType()) {
                temp.setSelected(false);
                break;
            }
        }

        for (Contact temp : search_list) {
            if (temp.getId().equals(contact.getId()) && temp.getType() == contact.getType()) {
                temp.setSelected(false);
                break;
            }
        }
    }

    /**
     * Clears the flags in both lists and leaves selectList holding only a fresh placeholder, so a
     * caller can rebuild the selection from empty.
     */
    private void unselectAll() {
        for (Contact temp : list) {
            temp.setSelected(false);
        }

        for (Contact temp : search_list) {
            temp.setSelected(false);
        }
        selectList.clear();

        Contact temp = new Contact();
        temp.setId("0");
        selectList.add(temp);
    }

    /**
     * Dispatches on the activity's launching intent: ACTION_SEND with "text/plain" shares text,
     * ACTION_SEND with an "image/" type shares one image, and ACTION_SEND_MULTIPLE with an
     * "image/" type shares several images; any other action or type does nothing.
     */
    private void handleSendIntent(ArrayList<Contact> contacts) {
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("text/plain".equals(type)) {
                handleSendText(intent, contacts); // 处理发送来的文字
            } else if (type.startsWith("image/")) {
                handleSendImage(intent, contacts); // 处理发送来的图片
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            if (type.startsWith("image/")) {
                handleSendMultipleImages(intent, contacts); // 处理发送来的多个图片
            }
        }
    }

    private void handleSendText(Intent intent, ArrayList<Contact> contacts) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null) {
            doShare(contacts, sharedText);
        }
    }

    /**
     * The image is shared only when its URI resolves to a file path.
     */
    private void handleSendImage(Intent intent, ArrayList<Contact> contacts) {
        Uri uri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri != null) {
            String filePath = getRealPathFromURI(this, uri);
            if (filePath != null) {
                doShareImage(contacts, filePath);
            }
        }
    }

    private void handleSendMultipleImages(Intent intent, ArrayList<Contact> contacts) {
        ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris != null) {
            doShareMultipleImages(contacts, imageUris);
        }
    }

    /**
     * Reads the file path from the MediaStore DATA column of the first row; any exception, such as
     * a null cursor or an empty result, is printed and null is returned.
     */
    public String getRealPathFromURI(Activity act, Uri contentUri) {
        String string = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
            cursor.moveToFirst();
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            string = cursor.getString(column_index);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return string;
    }

    ProgressDialog dialog;

    /**
     * Shows a progress dialog stored in dialog, which dismisProgressDialog later closes; touches
     * outside it do not cancel it.
     */
    private void getDefaultProgressDialog(String msg, boolean cancelable) {
        dialog = new ProgressDialog(this);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                shareHandler.removeCallbacks(timeout);
            }
        });
        dialog.show();
    }

    /**
     * Returns whether a dialog was open and clears the field, so a second call does nothing.
     */
    private boolean dismisProgressDialog() {
        boolean flag = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            flag = true;
        }

        return flag;
    }

    /**
     * When offline, posts 1000 without showing a dialog. Otherwise it shows the dialog, sets
     * isRequesting, schedules the 30-second shareTimeout and starts a thread that sends one text
     * message to each contact.
     */
    private void doShare(final ArrayList<Contact> tempList, final String sharedText) {
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.sending), false);
            isRequesting = true;
            shareHandler.postDelayed(shareTimeout, 30000);
            new Thread() {
                @Override
                public void run() {
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        for (Contact contact : tempList) {
                            EMConversation session;
                            // Contact type 0 maps to a one-to-one conversation and any other type
                            // to a group conversation, both keyed by the contact id.
                            if (contact.getType() == 0) {
                                session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.Chat);
                            } else {
                                session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.GroupChat);
                            }
                            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
                            // The message's chat type is copied from the conversation's type, and
                            // its receiver is set to the conversation's user name.
                            if (session.getType() == EMConversation.EMConversationType.GroupChat) {
                                message.setChatType(EMMessage.ChatType.GroupChat);
                            } else if (session.getType() == EMConversation.EMConversationType.ChatRoom) {
                                message.setChatType(EMMessage.ChatType.ChatRoom);
                            } else {
                                message.setChatType(EMMessage.ChatType.Chat);
                            }
                            message.setReceipt(session.getUserName());
                            TextMessageBody txtBody = new TextMessageBody(sharedText);
                            // 设置消息body
                            message.addBody(txtBody);
                            // 添加消息到当前聊天对象
                            session.addMessage(message);
                            EMChatManager.getInstance().sendMessage(message);
                        }
                        // Success is reported only after every contact has been sent to; an
                        // exception on any contact stops the loop, leaves the earlier sends in
                        // place and reports 1002.
                        msg.what = 1003;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    if (isRequesting) {
                        shareHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            shareHandler.sendEmptyMessage(1000);
        }
    }

    private void doShareImage(final ArrayList<Contact> tempList, final String filePath) {
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.sending), false);
            isRequesting = true;
            shareHandler.postDelayed(shareTimeout, 30000);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);

                    try {
                        for (Contact contact : tempList) {
                            EMConversation session;
                            if (contact.getType() == 0) {
                                session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.Chat);
                            } else {
                                session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.GroupChat);
                            }
                            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
                            if (session.getType() == EMConversation.EMConversationType.GroupChat) {
                                message.setChatType(EMMessage.ChatType.GroupChat);
                            } else if (session.getType() == EMConversation.EMConversationType.ChatRoom) {
                                message.setChatType(EMMessage.ChatType.ChatRoom);
                            } else {
                                message.setChatType(EMMessage.ChatType.Chat);
                            }
                            message.setReceipt(session.getUserName());
                            ImageMessageBody body = new ImageMessageBody(new File(filePath));
                            // Each image is sent without the send-original-image option.
                            body.setSendOriginalImage(false);
                            message.addBody(body);
                            session.addMessage(message);
                            EMChatManager.getInstance().sendMessage(message);
                        }
                        msg.what = 1003;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }

                    if (isRequesting) {
                        shareHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            shareHandler.sendEmptyMessage(1000);
        }
    }

    private void doShareMultipleImages(final ArrayList<Contact> tempList, final ArrayList<Uri> uris) {
        if (NetworkUtils.isNetworkConnected(this)) {
            getDefaultProgressDialog(getString(R.string.sending), false);
            isRequesting = true;
            shareHandler.postDelayed(shareTimeout, 30000);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        // The outer loop runs over images and the inner loop over contacts, so 3
                        // images shared to 2 contacts send 6 messages; each path is resolved once
                        // per image.
                        for (Uri uri : uris) {
                            String filePath = getRealPathFromURI(SelectProjectMemberActivity.this, uri);

                            for (Contact contact : tempList) {
                                EMConversation session;
                                if (contact.getType() == 0) {
                                    session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.Chat);
                                } else {
                                    session = EMChatManager.getInstance().getConversationByType(contact.getId(), EMConversation.EMConversationType.GroupChat);
                                }
                                EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
                                if (session.getType() == EMConversation.EMConversationType.GroupChat) {
                                    message.setChatType(EMMessage.ChatType.GroupChat);
                                } else if (session.getType() == EMConversation.EMConversationType.ChatRoom) {
                                    message.setChatType(EMMessage.ChatType.ChatRoom);
                                } else {
                                    message.setChatType(EMMessage.ChatType.Chat);
                                }
                                message.setReceipt(session.getUserName());
                                ImageMessageBody body = new ImageMessageBody(new File(filePath));
                                body.setSendOriginalImage(false);
                                message.addBody(body);
                                session.addMessage(message);
                                EMChatManager.getInstance().sendMessage(message);
                            }

                        }
                        msg.what = 1003;
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }

                    if (isRequesting) {
                        shareHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            shareHandler.sendEmptyMessage(1000);
        }
    }

    /**
     * Every outcome cancels shareTimeout, closes the dialog and clears isRequesting; only 1003
     * finishes the activity.
     */
    private Handler shareHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            removeCallbacks(shareTimeout);
            dismisProgressDialog();
            switch (msg.what) {
                case 1003:
                    showToast(getString(R.string.share_success));
                    SelectProjectMemberActivity.this.finish();
                    break;
                case 1004:
                    if (msg.obj != null) {
                        showToast((String) msg.obj);
                    }
                    break;
                case 1002:
                    // The toast appends the exception's own message to a fixed prefix.
                    showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
                    break;
                case 1000:
                    showToast(getString(R.string.no_connection));
                    break;
                case 1001:
                    showToast(getString(R.string.connection_timeout));
                    break;
                default:
                    break;

            }
            isRequesting = false;
        }
    };

    /**
     * Sends 1001 only if the share is still pending; if a result has already been handled, it does
     * nothing.
     */
    private Runnable shareTimeout = new Runnable() {

        @Override
        public void run() {
            if (isRequesting) {
                shareHandler.obtainMessage(1001).sendToTarget();
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 6 is the request code that both jump methods use.
        switch (requestCode) {
            case 6:
                if (resultCode == RESULT_OK) {

                    // When this screen was opened by a share intent, it adopts the returned
                    // selection and shares the content to those contacts; otherwise it passes the
                    // result unchanged to its own caller and closes.
                    if (Intent.ACTION_SEND.equals(getIntent().getAction()) || Intent.ACTION_SEND_MULTIPLE.equals(getIntent().getAction())) {
                        ArrayList<Contact> tempList;
                        tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");
                        // The selection is rebuilt from empty: each returned contact is inserted
                        // before the placeholder and marked in list.
                        unselectAll();
                        for (Contact contact : tempList) {
                            addToSelectList(contact);
                            setListSelect(contact);
                        }
                        adapter.notifyDataSetChanged();
                        search_adapter.notifyDataSetChanged();
                        selectListView.setAdapter(selectAdapter);
                        showCount();
                        handleSendIntent(tempList);
                    } else {
                        this.setResult(RESULT_OK, data);
                        finish();
                    }
                } else {
                    // On a result other than RESULT_OK, the returned selection is still adopted on
                    // this screen, but nothing is sent and nothing is returned.
                    ArrayList<Contact> tempList;
                    tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");
                    unselectAll();
                    for (Contact contact : tempList) {
                        addToSelectList(contact);
                        setListSelect(contact);
                    }
                    adapter.notifyDataSetChanged();
                    search_adapter.notifyDataSetChanged();
                    selectListView.setAdapter(selectAdapter);
                    showCount();
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Starts the picker with request code 6; the caller's onActivityResult receives the picked
     * contacts as "selects", without the placeholder, and a null selects starts an empty
     * selection.
     */
    public static void jump(Activity activity, String projectId, ArrayList<Contact> selects, String title, int type) {
        Intent it = new Intent(activity, SelectProjectMemberActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("title", title);
        it.putExtra("type", type);
        it.putExtra("projectId", projectId);
        activity.startActivityForResult(it, 6);
    }

    /**
     * Same extras and request code as the Activity variant; because it starts through the
     * fragment, the result is delivered to the fragment's onActivityResult.
     */
    public static void jump(Fragment fragment, String projectId, ArrayList<Contact> selects, String title, int type) {
        Intent it = new Intent(fragment.getActivity(), SelectProjectMemberActivity.class);
        it.putExtra("selects", selects);
        it.putExtra("title", title);
        it.putExtra("type", type);
        it.putExtra("projectId", projectId);
        fragment.startActivityForResult(it, 6);
    }
}
