/*
 * Shows the user's saved collection entries as a paged, pull-to-refresh list, with local search,
 * navigation by entry type and delete on long press. getData fetches one page on a worker thread
 * and reports to myHandler with a code: 1000 no network, 1001 timeout, 1002 exception, 1003 page
 * loaded, 1004 server refusal or no reply. A 30 s timeout runnable is armed alongside each
 * request. myHandler makes every UI change on the main thread, appends loaded rows, advances the
 * start/end paging window and clears isRequesting. Search filters the loaded rows into search_list
 * and swaps adapters, and CancelCollectTask deletes one row on the server and then locally.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.CollectionAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Collection;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.PinYinUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.ColletionShowActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Views are rebuilt in onCreateView, but list, both adapters and the paging fields live on the
 * fragment, so rows already loaded survive a view rebuild.
 */
public class CollectionFragment extends BaseFragment implements
        View.OnClickListener {

    private static final String TAG = CollectionFragment.class.getSimpleName();

    private Context context;

    private Controller controller;

    private LinearLayout layout01;
    private PullToRefreshListview listView;
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;

    private EditText searchEdt;
    private Button back_button;
    private Button cancelBtn;

    private CollectionAdapter adapter;

    /**
     * Holds the progress dialog opened for a delete. dismissProgressDialog nulls it, and
     * CancelCollectTask uses that to tell whether a handler dispatch closed the dialog first.
     */
    ProgressDialog dialog;

    private int totalCount = 0;// 数据总数量
    private final int ROW_COUNT = 10;// 每页记录数

    /**
     * Paging window: start is the index of the first row of the next page and end of its last. The
     * page sent is start / ROW_COUNT + 1, so 0..9 asks for page 1 and 10..19 for page 2.
     * totalCount > start means more rows remain.
     */
    private int start = 0;
    private int end = 9;

    /**
     * All rows loaded so far across pages, in server order; the source for both the main adapter
     * and search filtering.
     */
    private List<Collection> list = new ArrayList<Collection>();

    private CollectionAdapter search_adapter;
    /**
     * Rows of list that match the current search text. It is rebuilt on each keystroke, so only
     * pages already loaded are searchable.
     */
    private List<Collection> search_list = new ArrayList<Collection>();

    /**
     * True from getData until myHandler handles a sent message. While it is set, scrolling does
     * not load more and pull refresh is ignored. Once it is cleared, the worker thread drops its
     * result.
     */
    private boolean isRequesting = false;

    /**
     * Nothing is put in the arguments bundle; the user id comes from Config and the rows from the
     * server.
     */
    public static CollectionFragment newInstance() {
        CollectionFragment fragment = new CollectionFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        controller = Controller.getController(context);
        // Both adapters wrap the field lists themselves, so changes to list or search_list show
        // after notifyDataSetChanged without rebuilding the adapters.
        adapter = new CollectionAdapter(getActivity(), list, false);
        search_adapter = new CollectionAdapter(getActivity(), search_list, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection, container, false);

        layout01 = (LinearLayout) view.findViewById(R.id.layout01);

        back_button = (Button) view.findViewById(R.id.back_button);

        listView = (PullToRefreshListview) view.findViewById(R.id.listView);
        // The footer is not clickable. It marks the end for infinite scrolling, since its position
        // is compared with the last visible one, and it shows loading or retry text.
        loadMoreView = inflater.inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);

        searchEdt = (EditText) view.findViewById(R.id.search_edit);
        cancelBtn = (Button) view.findViewById(R.id.search_cancel_button);

        setAdapter();
        setListener();

        // An empty list starts the first page load. Otherwise the view is being rebuilt over rows
        // already held, and a 1003 with no rows refreshes the footer and empty-state views without
        // moving the paging window.
        if (list.size() == 0) {
            getData();
        } else {
            myHandler.obtainMessage(1003).sendToTarget();
        }

        return view;
    }

    private void setAdapter() {
        listView.setAdapter(adapter);
    }

    private void setListener() {
        cancelBtn.setOnClickListener(this);
        back_button.setOnClickListener(this);

        searchEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable editable) {
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // The text is upper-cased before matching. The pinyin branch compares it with the
                // sort key built by getPinYinHeadChar, and the other branch with the raw title.
                String condition = text.toString().toUpperCase();
                if (!TextUtils.isEmpty(condition)) {

                    // A visible cancel button marks search mode; the click and long-click handlers
                    // read it to choose between search_list and list.
                    cancelBtn.setVisibility(View.VISIBLE);

                    // For example, with isPinYin true a row is kept only if its sort key contains
                    // the typed text; with false, only if its title does.
                    boolean isPinYin = PinYinUtils.isPinYin(condition);

                    search_list.clear();
                    for (Collection temp : list) {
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
                    // Swapping adapters leaves the main adapter untouched; an empty text swaps it
                    // back below.
                    listView.setAdapter(search_adapter);
                    search_adapter.notifyDataSetChanged();
                } else {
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

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view,
                                             int scrollState) {
                // The wrapped list gets the scroll events first, so its own pull-to-refresh
                // handling still works under this listener.
                listView.onScrollStateChanged(view, scrollState);
                // 正在请求或没有更多数据时不加载
                if (isRequesting == false && totalCount > start) {
                    boolean loadMore = false;
                    try {
                        // getPositionForView finds the footer's slot, and more is loaded only when
                        // that slot is the last visible one, meaning the list is scrolled to the
                        // end. An exception leaves loadMore false.
                        if (view.getPositionForView(loadMoreView) == view
                                .getLastVisiblePosition()) {
                            loadMore = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 滚动到底部时加载下一页
                    if (loadMore) {
                        // getData then sets isRequesting, which stops further scroll events from
                        // starting a second load of the same page.
                        foot_more.setText(R.string.loading);
                        foot_progress.setVisibility(View.VISIBLE);
                        getData();
                    }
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
                // 正在请求时不重复刷新
                if (!isRequesting) {
                    // The footer is cleared in both branches before the network check.
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
                    if (NetworkUtils.isNetworkConnected(getActivity())) {
                        layout01.setVisibility(View.GONE);
                        // Refresh drops all loaded rows and resets the window to 0..9, so the next
                        // getData asks for page 1 again.
                        list.clear();
                        adapter.notifyDataSetChanged();
                        start = 0;
                        end = 9;
                        getData();
                    } else {
                        // Without a network the rows are kept, and 1000 shows the retry footer and
                        // a toast.
                        myHandler.sendEmptyMessage(1000);
                    }
                }
            }
        });
        listView.setItemsCanFocus(true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Positions count the list's header row, so one is subtracted to get a data index.
                // The bound check then rejects the header (-1) and the footer (index equal to the
                // size).
                position = position - 1;

                if (cancelBtn.getVisibility() == View.VISIBLE) {//正在搜索
                    if (position >= 0 && position < search_list.size()) {//包含头部间隔栏
                        Collection data = search_list.get(position);
                        // data_type picks the target. 3 opens the construction record, 2 opens
                        // PlaneGraphicFragment and 1 opens CompletedGraphicFragment in
                        // R.id.container, each for a read-only project that carries only the id.
                        // 4, 5 and 6 open ColletionShowActivity with the row, and any other type
                        // does nothing.
                        if (data.getData_type().equals("3")) {
                            Project project = new Project();
                            project.setId(data.getProject_id());
                            project.setReadOnly(true);
                            controller.goConstructionRecordActivity(getActivity(), project);
                        } else if (data.getData_type().equals("2")) {
                            Project project = new Project();
                            project.setId(data.getProject_id());
                            project.setReadOnly(true);
                            jump(R.id.container, PlaneGraphicFragment.newInstance(project));
                        } else if (data.getData_type().equals("1")) {
                            Project project = new Project();
                            project.setId(data.getProject_id());
                            project.setReadOnly(true);
                            jump(R.id.container, CompletedGraphicFragment.newInstance(project));
                        } else if (data.getData_type().equals("6")) {
                            ColletionShowActivity.jump(getActivity(), data);
                        } else if (data.getData_type().equals("4")) {
                            ColletionShowActivity.jump(getActivity(), data);
                        } else if (data.getData_type().equals("5")) {
                            ColletionShowActivity.jump(getActivity(), data);
                        }
                    }
                } else {
                    // Same dispatch as the search branch, but indexed into the full list.
                    if (position >= 0 && position < list.size()) {//包含头部间隔栏
                        Collection data = list.get(position);

                        if (data.getData_type().equals("3")) {
                            Project project = new Project();
                            project.setId(data.getProject_id());
                            project.setReadOnly(true);
                            controller.goConstructionRecordActivity(getActivity(), project);
                        } else if (data.getData_type().equals("2")) {
                            Project project = new Project();
                            project.setId(data.getProject_id());
                            project.setReadOnly(true);
                            jump(R.id.container, PlaneGraphicFragment.newInstance(project));
                        } else if (data.getData_type().equals("1")) {
                            Project project = new Project();
                            project.setId(data.getProject_id());
                            project.setReadOnly(true);
                            jump(R.id.container, CompletedGraphicFragment.newInstance(project));
                        } else if (data.getData_type().equals("6")) {
                            ColletionShowActivity.jump(getActivity(), data);
                        } else if (data.getData_type().equals("4")) {
                            ColletionShowActivity.jump(getActivity(), data);
                        } else if (data.getData_type().equals("5")) {
                            ColletionShowActivity.jump(getActivity(), data);
                        }
                    }
                }
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                // Delete is offered only outside search mode, because the index is checked against
                // list. Returning true consumes the long press, so no click fires after it.
                pos = pos - 1;

                if (pos >= 0 && pos < list.size()) {//包含头部间隔栏
                    if (cancelBtn.getVisibility() != View.VISIBLE) {
                        showMenuDialog(pos);
                    }
                }
                return true;
            }
        });
    }

    /**
     * With a network it sets isRequesting, arms the 30 s timeout and runs the request on a new
     * thread; without one it sends 1000 at once. The thread never touches views and only hands a
     * Message to myHandler.
     */
    private void getData() {
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            // 访问网络中
            isRequesting = true;
            // Any message dispatched by myHandler removes this timeout, so a reply within 30 s
            // cancels it.
            myHandler.postDelayed(timeout, 30000);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // msg starts as 1004 with the cannot-connect text, and that is what is sent if
                    // listData returns null.
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = context.getString(R.string.cannot_connection_server);
                    try {
                        Thread.sleep(1000);

                        // The page number comes from the window: start 20 with ROW_COUNT 10 gives
                        // page 3, asked for with 10 rows per page.
                        String result = HttpCollectionService.listData(Config.getUserId(context), (start / ROW_COUNT + 1) + "",
                                "" + ROW_COUNT);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Code 2 is treated as success; any other code carries a message in
                            // result, which is shown as a toast.
                            if (obj.getInt("code") == 2) {
                                JSONArray resArray = obj.getJSONObject("result")
                                        .getJSONArray("list");
                                // totalCount is written here on the worker thread and read on the
                                // main thread by the scroll listener and by case 1003.
                                totalCount = obj.getJSONObject("result").getInt(
                                        "totalCount");
                                // The page is handed to the main thread, which appends it.
                                List<Collection> loaded = new ArrayList<Collection>();
                                for (int i = 0; i < resArray.length(); i++) {
                                    JSONObject object = resArray.getJSONObject(i);
                                    // data_extra is optional. When present it is stored as JSON
                                    // text; otherwise extra is left unset.
                                    JSONObject dataExtra = object.optJSONObject("data_extra");

                                    Collection data = new Collection();
                                    data.setData_title(object.getString("data_title"));
                                    // The sort key is derived once per row here, so search can
                                    // match against it without recomputing it.
                                    data.setSortKey(PinYinUtils.getPinYinHeadChar(data.getData_title()));
                                    data.setUpdate_time(object.getString("data_date"));
                                    data.setProject_id(object.getString("project_id"));
                                    data.setData_type(object.getString("data_type"));
                                    if (dataExtra != null) {
                                        data.setExtra(dataExtra.toString());
                                    }

                                    loaded.add(data);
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
                        e.printStackTrace();
                        // Any network or parse exception, including a missing JSON key, becomes
                        // 1002 carrying the exception itself.
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    // Nothing is sent once isRequesting is false, for example after the timeout
                    // message was handled, so a late reply does not append rows.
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
     * 超时操作
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // This runs inside myHandler.dispatchMessage as a posted callback. It sends 1001 as a
            // separate message so the timeout goes through the switch and the isRequesting reset.
            Message msg = new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        // Back pops the top back-stack entry. Cancel empties the search text, and the text watcher
        // then leaves search mode and restores the main adapter.
        switch (v.getId()) {
            case R.id.back_button: {
                getActivity().getSupportFragmentManager().popBackStack();
            }
            break;
            case R.id.search_cancel_button: {
                searchEdt.setText("");
            }
            break;
            default:
                break;
        }
    }

    /**
     * 显示提示窗口
     */
    private void showMenuDialog(final int pos) {
        // The dialog has one item, so which 0 means delete. pos indexes into list and is read
        // again by the task on its worker thread.
        ListDialog.Builder builder = new ListDialog.Builder(getActivity());
        builder.setTitle(R.string.options);
        builder.addItem(getString(R.string.delete));
        builder.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {

                    new CancelCollectTask().execute(pos);
                }
            }
        });
        builder.show();
    }

    /**
     * 数据处理
     */
    private final Handler myHandler = new Handler() {

        // dispatchMessage is overridden rather than handleMessage, so the steps below also run for
        // posted runnables such as timeout. super first runs the callback; then every dispatch
        // removes the pending timeout and closes any progress dialog.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);

            // 去除超时访问
            this.removeCallbacks(timeout);

            // 关闭进度对话框
            dismissProgressDialog();

            // Views are touched only while the fragment is attached; when it is not, the message
            // has no effect beyond the timeout removal and dialog dismissal above.
            if (isAdded()) {

                switch (msg.what) {
                    // 网络不可用
                    case 1000:
                        // Each failure case stops the refresh animation and turns the footer into
                        // a retry hint, leaving the loaded rows in place. Only this case also sets
                        // the footer visible.
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        loadMoreView.setVisibility(View.VISIBLE);
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        showToast(getString(R.string.no_connection));
                        break;
                    // 网络连接超时
                    case 1001:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        // The toast shows only if the request is still open, that is, the worker's
                        // reply has not been handled first.
                        if (isRequesting) {
                            showToast(getString(R.string.connection_timeout));
                        }
                        break;
                    // 网络连接异常
                    case 1002:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        // msg.obj is the exception from getData's catch block, and its message is
                        // appended to the text.
                        showToast(getString(R.string.contection_excption)
                                + ((Exception) msg.obj).getMessage());
                        break;
                    // 网络数据访问成功
                    case 1003:
                        // A 1003 without rows comes from onCreateView or the delete task and only
                        // refreshes the views. Only a real page moves the window, for example from
                        // 0..9 to 10..19.
                        if (msg.obj instanceof List) {
                            list.addAll((List<Collection>) msg.obj);
                            start = end + 1;
                            end = end + ROW_COUNT;
                        }
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                                + new Date().toLocaleString());

                        // With totalCount 25, start goes 10, 20, 30 across three pages; only at 30
                        // is the footer cleared, since 25 <= 30.
                        if (totalCount <= start) {
                            foot_progress.setVisibility(View.GONE);
                            foot_more.setText("");
                        } else {
                            foot_progress.setVisibility(View.VISIBLE);
                            foot_more.setText(R.string.loading);
                        }

                        // layout01 is shown only when no rows are loaded.
                        if (list.size() == 0) {
                            layout01.setVisibility(View.VISIBLE);
                        } else {
                            layout01.setVisibility(View.GONE);
                        }
                        break;
                    case 1004:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        // obj is the server's result text, or the cannot-connect text when no
                        // reply came.
                        if (msg.obj != null) {
                            showToast((String) msg.obj);
                        }
                        break;
                    default:
                        break;
                }
                // Any handled message (not a posted runnable) ends the request and re-enables
                // paging and refresh. This is skipped when the fragment is not attached.
                if (msg.getCallback() == null)
                    isRequesting = false;
            }
        }
    };

    /**
     * 显示提示信息
     */
    private void showToast(String text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens a modal progress dialog and keeps it in dialog. isCancel decides whether it can be
     * cancelled, touches outside never cancel it, and the cancel listener does nothing.
     */
    private void getDefaultProgressDialog(String msg, boolean isCancel) {
        dialog = new ProgressDialog(getActivity());
        dialog.setMessage(msg);
        dialog.setCancelable(isCancel);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Returns true only when a dialog was open and is now closed. myHandler calls it on every
     * dispatch, so the result tells the delete task whether its dialog was still open.
     */
    private boolean dismissProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //异步取消收藏
    private class CancelCollectTask extends AsyncTask<Integer, Integer, Response> {
        @Override
        protected void onPreExecute() {
            // The dialog is not cancellable, so the user waits for the delete to finish.
            super.onPreExecute();
            getDefaultProgressDialog(context.getString(R.string.deleting), false);
        }

        @Override
        protected void onPostExecute(Response result) {
            // The row is removed only if the fragment is attached and the dialog was still open.
            // If a handler dispatch closed the dialog first, the result is dropped and the row
            // stays. The bare 1003 then updates the footer and empty-state view.
            super.onPostExecute(result);
            if (isAdded()) {
                if (dismissProgressDialog()) {
                    if (result.isSuccess()) {
                        // position is the same index that showMenuDialog passed in, echoed back
                        // through the response.
                        int position = (Integer) result.get("position");
                        list.remove(position);
                        adapter.notifyDataSetChanged();
                        myHandler.obtainMessage(1003).sendToTarget();

                        toast(R.string.delete_success);
                    } else {
                        toast(result.getDescriptor());
                    }
                }
            }
        }

        @Override
        protected Response doInBackground(Integer... params) {
            // The response starts as a failure, so every path without a code-2 reply reports
            // failure. A null reply leaves the descriptor unset.
            Response response = new Response();
            response.setSuccess(false);
            if (NetworkUtils.isNetworkConnected(context)) {
                try {
                    // The row is read by index from list on this worker thread, and its title,
                    // type and project id identify it to the server.
                    Collection data = list.get(params[0]);
                    String result = HttpCollectionService.addOrDellete("1", Config.getUserId(context), data.getData_title(), data.getData_type(), data.getProject_id(), "");

                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            response.put("position", params[0]);
                            response.setSuccess(true);
                        } else {
                            response.setDescriptor(obj.getString("result"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // ExceptionManager turns the exception into text for the toast.
                    response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
                }
            } else {
                response.setDescriptor(context.getString(R.string.network_poor));
            }
            return response;
        }
    }
}
