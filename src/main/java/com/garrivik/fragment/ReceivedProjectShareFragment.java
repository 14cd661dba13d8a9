/*
 * Shows the projects that other users have shared with the signed-in user as a paged,
 * pull-to-refresh list, and lets the user open one or cancel its share. getData fetches one page
 * of ROW_COUNT entries on a worker thread and parses it into tempList. It then posts a result code
 * to myHandler, which on the main thread appends tempList to list, updates the footer and empty
 * text, and clears isRequesting. The start/end window moves forward only after a page parses:
 * pull-to-refresh resets it to 0, and scrolling to the footer requests the next page until start
 * reaches the server's totalCount. A 30-second timeout runnable and the isRequesting flag guard
 * against overlapping requests and drop a reply that arrives after the timeout, while a long press
 * runs CancelShareTask, which removes the entry from list once the server confirms.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.utils.LogUtils;
import com.garrivik.adapter.ProjectAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpShareProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReceivedProjectShareFragment extends BaseFragment implements
        View.OnClickListener {
    public static final String TAG = ReceivedProjectShareFragment.class.getSimpleName();
    // Mode flag: when set, the adapter is created in selectable mode
    public static final int MODE_CAN_SELECT = 1 << 0;

    private Button leftButton, rightButton;
    private TextView title;
    private Context context;
    private Controller controller;
    private View loadMoreView;
    private ProgressBar foot_progress;
    private TextView foot_more, empty;
    private PullToRefreshListview listView;
    private ProjectAdapter adapter;
    /**
     * Total number of shared entries reported by the server; written by the worker thread and
     * compared with start to decide whether another page exists.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 10;
    /**
     * start is the index of the first entry of the next page to request, and end is the last index
     * of that window; with ROW_COUNT 10, start 0 requests page 1 and start 10 requests page 2.
     */
    private int start = 0;
    private int end = start + 9;
    /**
     * Set by getData and cleared when myHandler handles a message that is not a posted Runnable;
     * while it is set, refresh and load-more do nothing, and a worker that finds it false discards
     * its result.
     */
    private boolean isRequesting = false;
    private boolean isResume = false;
    private List<Project> list = new ArrayList<Project>();
    /**
     * The worker thread fills this with the page it just parsed; it is merged into list only on
     * the main thread, so the adapter's list is never changed off the UI thread.
     */
    private List<Project> tempList = new ArrayList<Project>();
    private int mode = 0;
    private String userId;
    /**
     * Progress dialog shown while a share is being cancelled; null when none is showing, which
     * dismissProgressDialog reports as its result.
     */
    private ProgressDialog dialog = null;

    /**
     * Stores mode in the arguments Bundle so it survives the system recreating the fragment;
     * onCreate reads it back with 0 as the default.
     */
    public static ReceivedProjectShareFragment newInstance(int mode) {
        ReceivedProjectShareFragment fragment = new ReceivedProjectShareFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", mode);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        controller = Controller.getController(context);
        Bundle args = getArguments();
        if (args != null) {
            mode = getArguments().getInt("mode", 0);
        }
        SharedPreferences sp = context.getSharedPreferences(
                "config", 0);
        userId = sp.getString("userid", "");
        // The adapter wraps list itself, so the screen changes only when list is modified and
        // notifyDataSetChanged is called; the MODE_CAN_SELECT bit switches it to selectable rows.
        adapter = new ProjectAdapter(context, list, (mode & MODE_CAN_SELECT) > 0 ? true
                : false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_share, container,
                false);
        listView = (PullToRefreshListview) view.findViewById(R.id.listView);
        // The footer serves as both the load-more spinner and the status text; it is not
        // clickable, and loading starts when it is scrolled into view.
        loadMoreView = inflater.inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView
                .findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView
                .findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        rightButton = (Button) view.findViewById(R.id.rightButton);
        leftButton = (Button) view.findViewById(R.id.leftButton);
        title = (TextView) view.findViewById(R.id.title);
        empty = (TextView) view.findViewById(R.id.empty);
        title.setText(context.getString(R.string.project_share));
        empty.setText(context.getString(R.string.no_receive_share));
        listView.setAdapter(adapter);
        setListener();
        // When the view is rebuilt while list already holds data, message 1003 redraws the footer
        // and empty text from that data instead of fetching again; tempList is empty at that
        // point, so nothing is appended twice.
        if (list.size() == 0) {
            getData();
        } else {
            myHandler.obtainMessage(1003).sendToTarget();
        }
        view.setOnTouchListener(this);
        return view;
    }

    private void setListener() {
        leftButton.setOnClickListener(this);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position 0 is the pull-to-refresh header
                int index = position - 1;
                if (index >= 0 && index < list.size()) {
                    showMenuDialog(index);
                }
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                // Uses the same header offset as the long-press handler; type 0 opens the plane
                // graphic view, 1 the monitoring detail and 2 the check detail, and any other type
                // does nothing.
                int index = position - 1;
                if (index >= 0 && index < list.size()) {
                    Project project = (Project) list.get(index);
                    if (project.getType() == 0) {
                        jump(R.id.container,
                                PlaneGraphicFragment.newInstance(project));
                    } else if (project.getType() == 2) {
                        jump(R.id.container,
                                CheckProjectDetailFragment.newInstance(project));
                    } else if (project.getType() == 1) {
                        jump(R.id.container,
                                MonitorProjectDetailFragment
                                        .newInstance(project));
                    }

                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Forwarded so the pull-to-refresh header keeps tracking the scroll state.
                listView.onScrollStateChanged(view, scrollState);
                // No load-more while a request is running or once start has reached totalCount;
                // with totalCount 25, pages load at start 0, 10 and 20, then start becomes 30 and
                // loading stops.
                if (isRequesting || totalCount <= start)
                    return;
                boolean scrollEnd = false;
                // getPositionForView can throw when the footer is not attached; that case is
                // treated as not having reached the end.
                try {
                    if (view.getPositionForView(loadMoreView) == view
                            .getLastVisiblePosition())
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
                if (isRequesting)
                    return;
                foot_progress.setVisibility(View.GONE);
                foot_more.setText("");
                // Clearing list and resetting start/end to 0..9 before getData makes a refresh
                // request page 1 again; without a network, message 1000 closes the refresh header
                // and shows the retry text.
                if (NetworkUtils.isNetworkConnected(getActivity())) {
                    list.clear();
                    adapter.notifyDataSetChanged();
                    start = 0;
                    end = start + 9;
                    getData();
                } else {
                    myHandler.sendEmptyMessage(1000);
                }

            }
        });
        listView.setItemsCanFocus(true);

    }

    /**
     * Runs one page request; the timeout is posted before the thread starts so a stalled request
     * becomes code 1001, and any later message to myHandler cancels it.
     */
    private void getData() {
        if (NetworkUtils.isNetworkConnected(getActivity())) {
            isRequesting = true;
            myHandler.postDelayed(timeout, 1000 * 30);
            new Thread() {
                public void run() {
                    super.run();
                    org.json.JSONObject obj = null;
                    JSONArray array = null;
                    JSONObject resObj = null;
                    Message msg = new Message();
                    // The message starts as 1004 with the connection error text and becomes 1003
                    // only when the reply parses with code 2, so a null reply or any other code is
                    // reported as a failure.
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        sleep(100);
                        // The page number is 1-based: start 20 with ROW_COUNT 10 requests page 3.
                        String response = HttpShareProjectService
                                .lookGet(Config.getUserId(context),
                                        Config.getToken(context),
                                        (start / ROW_COUNT) + 1, ROW_COUNT);
                        if (response != null) {
                            obj = new JSONObject(response);
                            if (obj.getInt("code") == 2) {
                                totalCount = obj.getJSONObject("result").getInt(
                                        "totalCount");
                                array = obj.getJSONObject("result")
                                        .getJSONArray("list");
                                tempList.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    resObj = array.getJSONObject(i);
                                    Project data = new Project();
                                    data.setType(resObj.getInt("typeId"));
                                    data.setName(resObj.getString("projectName"));
                                    data.setId(resObj.getString("projectId"));
                                    data.setPartName(resObj
                                            .getString("machineName"));
                                    data.setPartId(resObj.getString("machineId"));
                                    // Entries that carry a machine id are marked as a part rather
                                    // than a whole project.
                                    if (!TextUtils.isEmpty(data.getPartId())) {
                                        data.setPart(true);
                                    }
                                    data.setShared(true);
                                    tempList.add(data);
                                }
                                // The window advances only after a full parse, so start 0/end 9
                                // becomes start 10/end 19, and a failed request retries the same
                                // page.
                                start = end + 1;
                                end += ROW_COUNT;
                                msg.what = 1003;
                            }
                        }
                    } catch (Exception e) {
                        // Any network or parse exception replaces the message with 1002 carrying
                        // the exception, which the handler turns into an error toast.
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    // If the timeout has already been handled, isRequesting is false and this late
                    // reply is dropped.
                    if (isRequesting) {
                        myHandler.sendMessage(msg);
                    }
                };
            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.leftButton:
            // The back button pops this fragment off the activity's back stack.
            getActivity().getSupportFragmentManager().popBackStack();
            break;
        }
    }

    /**
     * The menu has a single entry, cancel share, at index 0; position is already an index into
     * list, corrected for the header.
     */
    private void showMenuDialog(final int position) {
        ListDialog.Builder builder = new ListDialog.Builder(getActivity());
        builder.setTitle(R.string.options);
        builder.addItem(getString(R.string.cancel_share));
        builder.setOnClickListener(new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                switch (which) {
                case 0:
                    new CancelShareTask(position).execute();
                    break;
                }
            }
        });
        builder.show();
    }

    private class CancelShareTask extends AsyncTask<Void, Integer, Response> {
        /**
         * Index into list captured at long-press time; it is read in the background and used again
         * to remove the entry on success.
         */
        int position;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getDefaultProgressDialog(context.getString(R.string.canceling),
                    false);
        }

        @Override
        protected Response doInBackground(Void... params) {
            Response response = new Response();
            response.setSuccess(false);
            JSONObject obj = null;
            JSONObject resObj = null;
            if (NetworkUtils.isNetworkConnected(context)) {
                String ret;
                try {
                    // The delete request sends the project's user id and the current user id, with
                    // the project id and part id identifying the shared item.
                    Project project = (Project) list.get(position);
                    ret = HttpShareProjectService.delete(
                            Config.getUserId(context),
                            Config.getToken(context), project.getUserId(),
                            Config.getUserId(context), project.getId(),
                            project.getPartId());
                    if (ret != null) {
                        obj = new JSONObject(ret);
                        // Code 2 means the service answered; the share counts as removed only when
                        // result.success is 1, and result.message becomes the toast text, while
                        // other codes use the top-level desc.
                        if (obj.getInt("code") == 2) {
                            resObj = obj.getJSONObject("result");
                            response.setDescriptor(resObj.getString("message"));
                            if (resObj.getInt("success") == 1) {
                                response.setSuccess(true);
                            }
                        } else {
                            response.setDescriptor(obj.getString("desc"));
                        }
                    } else {
                        response.setDescriptor(context
                                .getString(R.string.cannot_connection_server));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtils.e(TAG, e.toString());
                    response.setDescriptor(ExceptionManager.getErrorDesc(
                            context, e));
                }
            } else {
                response.setDescriptor(context
                        .getString(R.string.network_poor));
            }
            return response;
        }

        public CancelShareTask(int position) {
            this.position = position;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            // Skips the update when the fragment is no longer added or no dialog was showing, so
            // list is left untouched for a screen that is gone.
            if (!isAdded() || !dismissProgressDialog())
                return;
            toast(result.getDescriptor());
            if (result.isSuccess()) {
                // Removes the same index that was sent to the server, then redraws the adapter.
                list.remove(position);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Replaces dialog with a new spinner; the only caller passes cancelable false, and touches
     * outside never dismiss it.
     */
    private void getDefaultProgressDialog(final String msg,
            boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.show();
    }

    /**
     * Returns whether a dialog was showing, which CancelShareTask uses to decide whether to apply
     * its result.
     */
    private boolean dismissProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            return true;
        }
        return false;
    }

    // 1000: no network, 1001: timeout, 1002: exception, 1003: loaded, 1004: failed
    private final Handler myHandler = new Handler() {
        // super.dispatchMessage runs a posted Runnable first; after that, every message cancels
        // the pending timeout, and nothing touches the views once the fragment is detached.
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            removeCallbacks(timeout);
            if (!isAdded())
                return;
            switch (msg.what) {
            // Success merges the page parsed on the worker thread into list and stamps the refresh
            // header with the current time; the empty text shows only when list has no entries.
            case 1003:
                list.addAll(tempList);
                tempList.clear();
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                        + (new Date()).toLocaleString());
                foot_progress.setVisibility(View.GONE);
                foot_more.setText("");
                if (list.size() == 0) {
                    empty.setVisibility(View.VISIBLE);
                } else {
                    empty.setVisibility(View.GONE);
                }
                break;
            case 1002:
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
                toast(ExceptionManager.getErrorDesc(context, (Exception) msg.obj));
                break;
            // A timeout toast appears only while the request is still marked as running, so a
            // timeout that races a finished request stays silent.
            case 1001:
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
                if (isRequesting)
                    toast(getString(R.string.connection_timeout));
                break;
            case 1000:
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
                toast(getString(R.string.no_connection));
                break;
            case 1004:
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
                foot_progress.setVisibility(View.GONE);
                foot_more.setText(R.string.rerefresh);
                if (msg.obj != null)
                    toast((String) msg.obj);
                break;
            }
            // The timeout Runnable itself arrives here with a callback and must not clear
            // isRequesting; the 1001 message it sends clears it, which is also what makes the
            // worker drop its late reply.
            if (msg.getCallback() == null)
                isRequesting = false;
        }
    };

    /**
     * Posted for 30 seconds by getData; rather than acting directly, it sends 1001 through
     * myHandler so a timeout is handled like any other result.
     */
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1001;
            myHandler.sendMessage(message);
        }
    };
}
