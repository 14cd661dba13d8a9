/*
 * Shows the signed-in user's contacts in a pull-to-refresh list, with a text search, a letter side
 * bar and a floating letter overlay. onCreateView builds the views, wires the listeners through
 * setListener and starts the first load through getData. getData fetches and parses the contacts
 * on a worker thread and hands the result to myHandler as a message, together with a delayed
 * timeout runnable. The handler runs on the main thread: it appends results to list, resets the
 * footer and clears isRequesting, which gates both refresh and paging. A broadcast with type 2
 * triggers the same refresh as a pull gesture.
 */
package com.garrivik.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ContactAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.SideBar;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ContactFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Total contact count reported by the server in result.total; paging runs only while it
     * exceeds list.size().
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 1000;

    /**
     * Paging window, moved forward by ROW_COUNT on each successful load and reset to
     * 0..ROW_COUNT-1 by a refresh.
     */
    private int start = 0;
    private int end = ROW_COUNT - 1;

    private PullToRefreshListview listView;
    private ContactAdapter adapter;
    /**
     * Staging list that LOAD_FINISHED fills and empties within one dispatch, so it is empty
     * between messages.
     */
    private List<Contact> tempList = new ArrayList<Contact>();
    /**
     * Backing list of the main adapter, changed only on the main thread by the handler and by
     * refresh.
     */
    private List<Contact> list = new ArrayList<Contact>();
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;

    private EditText searchEdt;
    private Button cancelBtn;
    /**
     * Filter results shown while the search box holds text, rebuilt from list on every text
     * change.
     */
    private List<Contact> search_list = new ArrayList<Contact>();
    private ContactAdapter search_adapter;

    private SideBar indexBar;
    private TextView indexText;
    WindowManager windowManager;

    /**
     * True from the moment getData starts a worker until the handler dispatches a message; it
     * blocks overlapping refreshes and page loads and decides whether a worker result is delivered
     * at all.
     */
    private boolean isRequesting = false;
    /**
     * Set between onResume and onPause so showToast stays silent while the fragment is not in the
     * foreground.
     */
    private boolean isResume = false;

    private Controller controller;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        controller = Controller.getController(getActivity());
        listView = (PullToRefreshListview) view.findViewById(R.id.listView);
        // The footer is made non-clickable so taps on it never reach the item click listener; it
        // only shows load state.
        loadMoreView = inflater.inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        
        View header2 = inflater.inflate(R.layout.header_group, null);
        listView.addHeaderView(header2);
        
        indexBar = (SideBar) view.findViewById(R.id.sideBar);
        // The letter overlay lives in its own window rather than the fragment layout, so it can
        // float over the whole screen while the side bar is dragged.
        indexText = (TextView) inflater.inflate(R.layout.listview_index, null);
        indexText.setVisibility(View.INVISIBLE);
        windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        // Not focusable and not touchable, so the overlay never takes input from the list or the
        // search box beneath it.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                android.graphics.PixelFormat.TRANSLUCENT);
        // Every onCreateView adds the overlay again, so onDestroyView must remove it before the
        // view is rebuilt.
        windowManager.addView(indexText, lp);
        indexBar.setTextView(indexText);

        adapter = new ContactAdapter(getActivity(), list);
        search_adapter = new ContactAdapter(getActivity(), search_list);
        listView.setAdapter(adapter);
        indexBar.setListView(listView);

        searchEdt = (EditText) view.findViewById(R.id.search_edit);
        cancelBtn = (Button) view.findViewById(R.id.search_cancel_button);

        setListener();

        //读取第一页数据
        if (list.size() == 0) {
            getData();
        } else {
            myHandler.obtainMessage(LOAD_FINISHED).sendToTarget();
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_cancel_button:
                // Emptying the text fires onTextChanged with an empty string, which hides this
                // button and restores the main adapter.
                searchEdt.setText("");
                break;
        }
    }

    private void setListener() {
        cancelBtn.setOnClickListener(this);

        searchEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Upper-casing the query lets a lower-case pinyin entry match sort keys; for
                // example, if PinYinUtils reports "zs" as pinyin, contacts whose sort key contains
                // "ZS" match.
                String condition = s.toString().toUpperCase();
                if (!TextUtils.isEmpty(condition)) {
                    cancelBtn.setVisibility(View.VISIBLE);
                    // Pinyin input is matched against each contact's initials sort key; any other
                    // input is matched against the name.
                    boolean isPinYin = PinYinUtils.isPinYin(condition);
                    search_list.clear();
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

                    // The adapter is swapped rather than the data, so the visibility of cancelBtn
                    // doubles as the flag for which list is on screen.
                    listView.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();
                } else {
                    cancelBtn.setVisibility(View.INVISIBLE);
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           int arg2, long arg3) {
                return false;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Position 1 opens the group screen and contacts start at position 2; for example,
                // position 5 maps to index 3 of whichever list is showing.
                if (arg2 == 1) {
                	controller.goMyGroupActivity(getActivity());
                } else {
                    int position = arg2-2;
                    List<Contact> shown = cancelBtn.getVisibility() == View.VISIBLE ? search_list : list;
                    // The bounds check discards taps on the footer and other rows that fall
                    // outside the shown list.
                    if (position >= 0 && position < shown.size()) {
                        Contact contact = shown.get(position);
                        controller.goUserDetailActivity(getActivity(), contact);
                    }
                }
            }
        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            /**
             * 滚动状态改变时调用
             */
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwards the event so the pull-to-refresh list keeps its own scroll state up to
                // date.
                listView.onScrollStateChanged(view, scrollState);
                // Loads more only when no request is running and the server total is above the
                // loaded rows; getAllLinkMan returns every contact at once.
                if (!isRequesting && totalCount > list.size()) {
                    boolean scrollEnd = false;
                    try {
                        // The footer's position equals the last visible position only once the
                        // user has scrolled to the bottom; if the footer is not attached, the
                        // lookup can throw, and that case counts as not at the end.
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

            // 滚动时调用
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Ignored while a request is running, so a pull during a load neither clears the
                // list nor starts a second worker.
                if (!isRequesting) {
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");

                    //判断网络情况
                    if (NetworkUtils.isNetworkConnected(getActivity())) {
                        // The list is cleared before fetching, so the reloaded contacts replace
                        // the old ones rather than being appended after them.
                        list.clear();
                        adapter.notifyDataSetChanged();
                        start = 0;
                        end = ROW_COUNT-1;
                        getData();
                    } else {
                        myHandler.sendEmptyMessage(NO_CONNECTION);
                    }
                }
            }
        });

        listView.setItemsCanFocus(true);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the addView in onCreateView; leaving the overlay attached would keep it on
        // screen after the fragment's view is gone.
        windowManager.removeView(indexText);
        super.onDestroyView();
    }
    
    private void getData() {
        //判断网络情况
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            isRequesting = true;
            // The timeout is posted before the worker starts; any message the handler dispatches
            // cancels it, so it fires only if nothing arrives within 30 seconds.
            myHandler.postDelayed(timeout, LOAD_TIMEOUT);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // The message starts as LOAD_ERROR with a cannot-connect text and keeps that
                    // state when the response is null or its code is not 2.
                    Message msg = new Message();
                    msg.what = LOAD_ERROR;
                    msg.obj = context.getString(R.string.cannot_connection_server);
                    SharedPreferences preferences = context
                            .getSharedPreferences("config",
                                    Context.MODE_PRIVATE);
                    preferences.getString("userid", "");
                    try {
                        // Any exception in the parse below, including a missing JSON key, replaces
                        // the message with CHECK_ERROR carrying the exception.
                        Thread.sleep(100);

                        String result = HttpUserService.getContactList(Config.getUserId(context), Config.getToken(context));
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            if (obj.getInt("code") == 2) {
                                msg.arg1 = obj.getJSONObject("result").getInt("total");
                                JSONArray resArray = obj.getJSONObject("result").getJSONArray("result");

                                Contact data;
                                JSONObject resObj;
                                // loaded is filled on this worker thread and handed to the main
                                // thread in LOAD_FINISHED, which appends it to list.
                                List<Contact> loaded = new ArrayList<Contact>();
                                for (int i=0; i<resArray.length(); i++) {
                                    resObj = resArray.getJSONObject(i);
                                    data = new Contact();
                                    data.setId(resObj.getString("contact_id"));
                                    data.setName(resObj.getString("contact_name"));
                                    data.setImg(resObj.getString("imgurl"));
                                    data.setFriend(1);
                                    loaded.add(data);
                                }

                                for (Contact temp : loaded) {
                                    // Sort keys are set before sorting so that Contact's natural
                                    // ordering and the pinyin search both see the initials of each
                                    // name.
                                    temp.setSortKey(PinYinUtils.getPinYinHeadChar(temp.getName()));
                                }
                                Collections.sort(loaded);

                                msg.what = LOAD_FINISHED;
                                msg.obj = loaded;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = CHECK_ERROR;
                    }
                    // After a timeout has been handled, isRequesting is already false, so a late
                    // result from this worker is dropped instead of being added to the list.
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(NO_CONNECTION);
        }
    }

    private void showToast(String text) {
        // Toasts are suppressed while the fragment is paused; CHECK_ERROR instead goes through the
        // base class's toast.
        if (isResume) {
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
    }

    private static final int LOAD_FINISHED = 1003;
    private static final int LOAD_TIMEOUT = 1000 * 30;
    private static final int NO_CONNECTION = 1000;
    private static final int CONNECT_TIMEOUT = 1001;
    private static final int CHECK_ERROR = 1002;
    private static final int LOAD_ERROR = 1004;
    private final Handler myHandler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            // Running super first lets a posted runnable such as timeout execute; its message has
            // what 0, which matches no case below.
            super.dispatchMessage(msg);
            // Every message cancels any pending timeout, so a result that arrives first stops
            // CONNECT_TIMEOUT from also firing.
            removeCallbacks(timeout);
            // Messages that arrive after the fragment is detached are dropped before they can
            // touch views or resources.
            if (!isAdded()) {
                return;
            }
            
            switch (msg.what) {
                case LOAD_FINISHED:
                    if (msg.obj != null) {
                        totalCount = msg.arg1;
                        // Moves the paging window by ROW_COUNT. For example, 0..999
                        // becomes 1000..1999.
                        start = end + 1;
                        end = end + ROW_COUNT;
                        tempList.addAll((List<Contact>) msg.obj);
                    }
                    // Contacts are appended rather than replacing list, so each page adds to what
                    // is shown; a refresh clears list first.
                    list.addAll(tempList);
                    tempList.clear();
                    adapter.notifyDataSetChanged();
                    // The refresh header is stamped with the current local time as its
                    // last-updated text.
                    listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());

                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
                    break;

                case NO_CONNECTION:
                    // Each error case notifies the adapter, ends the refresh animation and sets
                    // the footer to its retry text; only the toast differs between them.
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    showToast(getString(R.string.no_connection));
                    break;

                case CHECK_ERROR:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    toast(ExceptionManager.getErrorDesc(context, (Exception) msg.obj));
                    break;

                case CONNECT_TIMEOUT:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // This is read while CONNECT_TIMEOUT is dispatched, before the flag is
                    // cleared, so the toast shows for a request that is still pending.
                    if (isRequesting) {
                        showToast(getString(R.string.connection_timeout));
                    }
                    break;

                case LOAD_ERROR:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    if(msg.obj!=null)
                        showToast((String) msg.obj);
                    break;
            }
            // Each handled message, but not a posted runnable, ends the request, which re-enables
            // pull-to-refresh and paging. Returning early above when the fragment is not added
            // leaves isRequesting unchanged.
            if (msg.getCallback() == null)
                isRequesting = false;
        }
    };

    /**
     * The runnable itself leaves isRequesting set; it sends CONNECT_TIMEOUT, and dispatching that
     * message clears the flag.
     */
    private final Runnable timeout = new Runnable(){
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = CONNECT_TIMEOUT;
            myHandler.sendMessage(msg);
        }
    };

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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garrivik.yantuyun.action.event");
        // The receiver is registered for the fragment's whole lifetime, not just while its view
        // exists, and onDestroy must unregister it from the same activity.
        getActivity().registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Other event types and intents without a type extra, which read as -1, are ignored.
            int type = intent.getIntExtra("type", -1);
            if (type == 2) {
                // Goes through the list's own refresh trigger, so the onRefresh guard against
                // overlapping requests still applies.
                listView.clickRefresh();
            }
        }
    };
}
