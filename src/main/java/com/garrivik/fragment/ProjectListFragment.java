/*
 * Shows a paged list of the stored user's projects, ten rows per request, fetched on a worker
 * thread; each outcome goes back to the main thread as a Message handled by MyHandler. The worker
 * thread and the handler share the paging cursor (start, end, totalCount), tempList and
 * isRequesting. isRequesting blocks a second request while one is pending and is cleared only when
 * the handler processes an outcome. Pull-to-refresh resets the cursor and empties the list, and
 * scrolling the footer into view fetches the next page. A tap opens a detail screen picked by
 * project type and subtype, and a long press offers deletion through DeleteTask.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.ProjectAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MyHandler is an inner class and so holds a reference to the fragment; the annotation silences
 * the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class ProjectListFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Bit flag read from the "mode" argument; when it is set, the adapter is built in its
     * selectable form through its third constructor argument.
     */
    public static final int MODE_CAN_SELECT = 0x01;

    private Context context;
    private PullToRefreshListview listView;
    private ProjectAdapter adapter;
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;

    /**
     * Paging cursor: start is the index of the next row to fetch and end the last index of that
     * page. Each successful page moves both on by ten, so the requested page start / ROW_COUNT + 1
     * goes 1, 2, 3. totalCount is the server's row count, and loading stops once start reaches it.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 10;
    private int start = 0;
    private int end = 9;

    /**
     * Set by getData and cleared by MyHandler after an outcome. While it is true, scrolling and
     * pull-to-refresh start no request, and a worker that finishes after a time-out finds it false
     * and drops its result.
     */
    private boolean isRequesting = false;
    private boolean isResume = false;
    private List<Project> list = new ArrayList<Project>();
    /**
     * Rows of the page just parsed on the worker thread; MyHandler appends them to list on the
     * main thread and clears them, so list itself is only changed on the main thread.
     */
    private List<Project> tempList = new ArrayList<Project>();
    private Controller controller;
    private String userId;
    private int mode = 0;
    /**
     * Project type to list (Project.TYPE_*), from the "type" argument; -1 lists every type.
     */
    private int type = -1;

    /**
     * Only "mode" is stored, so fragments made here keep type at -1 and list every project type.
     */
    public static ProjectListFragment newInstance(int mode) {
        ProjectListFragment fragment = new ProjectListFragment();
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
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Missing keys fall back to mode 0, which is not selectable, and type -1, which is all
            // types.
            mode = getArguments().getInt("mode", 0);
            type = getArguments().getInt("type", -1);
        }
        userId = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
        // The adapter is handed list itself, so rows added to or removed from list appear after
        // notifyDataSetChanged without a new adapter.
        adapter = new ProjectAdapter(context, list, (mode & MODE_CAN_SELECT) > 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_list, container, false);
        listView = (PullToRefreshListview) view.findViewById(R.id.listView);
        // The footer is not clickable; it shows the loading or retry text, and the scroll listener
        // uses its position to decide when the end of the list is reached.
        loadMoreView = inflater.inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        View header1 = inflater.inflate(R.layout.header_my_join_project, null);
        listView.addHeaderView(header1);
        listView.setAdapter(adapter);
        setListener();
        // A new fragment has an empty list and fetches page one. When the view is rebuilt over
        // rows already loaded, a completion message just redraws them; since tempList is then
        // empty, it also queues the next page if totalCount is above start.
        if (list.size() == 0) {
            getData();
        } else {
            myHandler.obtainMessage(MyHandler.MSG_ACTION_COMPLETE).sendToTarget();
        }
        return view;
    }

    private void setListener() {
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Project rows start at list position 2: position 1 is the header added in
                // onCreateView and one more position comes before it. So position 2 maps to index
                // 0.
                int pos = position - 2;
                if (pos >= 0 && pos < list.size()) {
                    showMenuDialog(pos);
                }
                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 1 is the join-project header added in onCreateView.
                if (position == 1) {
                    jump(R.id.container, MyJoinProjectFragment.newInstance());
                } else {
                    int pos = position - 2;
                    if (pos >= 0 && pos < list.size()) {
                        Project project = list.get(pos);
                        // Types 0, 2 and 1 each open their own screen. Type 1 is split further by
                        // subType against the MappingType ordinals, and any other subtype goes to
                        // the monitor detail screen. A project of any other type opens nothing.
                        if (project.getType() == 0) {
                            jump(R.id.container, ProjectFragment.newInstance(list.get(pos)));
                        } else if (project.getType() == 2) {
                            jump(R.id.container, CheckProjectDetailFragment.newInstance(project));
                        } else if (project.getType() == 1) {
                            if (project.getSubType() == Project.MappingType.OffsetMeasure.ordinal()) {
                                jump(R.id.container, ProjectOffsetMeasureFragment.newInstance(project));
                            } else if (project.getSubType() == Project.MappingType.MeasurePoint.ordinal()) {
                                jump(R.id.container, ProjectMeasurePointFragment.newInstance(project));
                            } else if (project.getSubType() == Project.MappingType.CutFill.ordinal()) {
                                jump(R.id.container, CutFillFragment.newInstance(project));
                            } else if (project.getSubType() == Project.MappingType.TopographicMap.ordinal()) {
                                jump(R.id.container, TopographicFragment.newInstance(project));
                            } else if (project.getSubType() == Project.MappingType.AreaCalculate.ordinal()) {
                                jump(R.id.container, AreaCountFragment.newInstance(project));
                            } else {
                                jump(R.id.container, MonitorProjectDetailFragment.newInstance(project));
                            }
                        }
                    }
                }
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.onScrollStateChanged(view, scrollState);

                if (isRequesting) {//如果正在加载..则屏蔽掉此次请求
                    return;
                }

                // All rows are loaded once start reaches totalCount; before the first answer both
                // are 0, so scrolling fetches nothing.
                if (totalCount <= start) {
                    return;
                }
                boolean isEnd = false;
                try {
                    // The end is reached when the footer is the last visible row; if the position
                    // lookup throws, the list counts as not at its end.
                    if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition()) {
                        isEnd = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    isEnd = false;
                }

                if (isEnd) {
                    foot_more.setText(R.string.loading);
                    foot_progress.setVisibility(ProgressBar.VISIBLE);
                    getData();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

            }
        });
        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {

            public void onRefresh() {
                if (isRequesting) {
                    return;
                }
                foot_progress.setVisibility(View.GONE);
                foot_more.setText("");
                // With no network and rows on screen, the current list is kept and only the
                // no-connection notice is shown. Otherwise the list is emptied and the cursor
                // reset to page one before fetching.
                if (!NetworkUtils.isNetworkConnected(getActivity()) && list.size() != 0) {
                    myHandler.sendEmptyMessage(MyHandler.MSG_NO_CONNECTION);
                } else {
                    list.clear();
                    adapter.notifyDataSetChanged();
                    start = 0;
                    end = 9;
                    getData();
                }
            }
        });

        listView.setItemsCanFocus(true);
    }

    private void getData() {
        // The flag is set first, then the 30 second time-out, then the worker starts; if no
        // outcome reaches MyHandler in time, the timeout runnable reports MSG_TIME_OUT.
        isRequesting = true;
        myHandler.postDelayed(timeout, 30 * 1000);
        new Thread() {

            @Override
            public void run() {
                super.run();
                // The message starts as a generic server failure and only the branches below
                // change it. So a null reply with the network up still arrives as
                // MSG_CANNOT_CONNECTION_SERVER with the generic text.
                Message msg = new Message();
                msg.what = MyHandler.MSG_CANNOT_CONNECTION_SERVER;
                msg.obj = getString(R.string.cannot_connection_server);
                try {
                    Thread.sleep(100);
                    // The page number comes from the cursor: start 0 asks for page 1 and start 10
                    // for page 2, each of ROW_COUNT rows.
                    String result = HttpProjectService.list(context, Config.getUserId(context), Config.getToken(context), start / ROW_COUNT + 1, ROW_COUNT);
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        // Code 2 is what this code treats as success; any other code passes the
                        // server's desc text on to the handler.
                        if (obj.getInt("code") == 2) {
                            totalCount = obj.getJSONObject("result").getInt("totalCount");
                            JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
                            tempList.clear();
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject resObj = resArray.getJSONObject(i);
                                Project data = new Project();
                                data.setType(resObj.getInt("typeId"));
                                data.setName(resObj.getString("name"));
                                data.setId(resObj.getString("id"));
                                data.setDescription(resObj.getString("description"));
                                // 0.05 here and 0 for subType are the fallbacks passed to
                                // JsonUtils for these keys.
                                data.setAccuracy(JsonUtils.getJSONDouble(resObj, "precisionctl", 0.05));
                                data.setRole(0);
                                data.setSubType(JsonUtils.getJSONInt(resObj, "subType", 0));
                                // Rows of other types are dropped, so a page can keep fewer than
                                // ROW_COUNT rows even when the server sent a full one.
                                if (type < 0 || data.getType() == type) {
                                    tempList.add(data);
                                }
                            }
                            // The cursor moves even if filtering kept nothing: start 0 and end 9
                            // become start 10 and end 19.
                            start = end + 1;
                            end += 10;
                            msg.what = MyHandler.MSG_ACTION_COMPLETE;
                        } else {
                            msg.obj = obj.getString("desc");
                        }
                    } else {
                        if (!NetworkUtils.isNetworkConnected(getActivity())) {
                            msg.obj = getString(R.string.no_connection);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.obj = e;
                    msg.what = MyHandler.MSG_ERROR;
                }
                // After a time-out MyHandler has already cleared isRequesting, so a late result is
                // dropped here instead of being shown.
                if (isRequesting) {
                    myHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    class MyHandler extends Handler {
        public static final int MSG_NO_CONNECTION = 1000;
        public static final int MSG_TIME_OUT = 1001;
        public static final int MSG_ERROR = 1002;
        public static final int MSG_ACTION_COMPLETE = 1003;
        public static final int MSG_CANNOT_CONNECTION_SERVER = 1004;

        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Every message cancels the pending time-out, whether it is an outcome or the time-out
            // runnable itself.
            removeCallbacks(timeout);
            // Nothing is touched once the fragment is detached, and isRequesting then keeps its
            // value.
            if (isAdded()) {
                switch (msg.what) {
                    case MSG_NO_CONNECTION:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        toast(getString(R.string.no_connection));
                        break;
                    case MSG_TIME_OUT:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        // The toast shows only while the flag is still set; this same message
                        // clears it at the end of the dispatch.
                        if (isRequesting) {
                            toast(getString(R.string.connection_timeout));
                        }
                        break;
                    case MSG_ERROR:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        // MSG_ERROR carries the caught exception in obj, and ExceptionManager
                        // turns it into the text shown.
                        toast(ExceptionManager.getErrorDesc(context, (Exception) msg.obj));
                        break;
                    case MSG_CANNOT_CONNECTION_SERVER:
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        if (msg.obj != null) {
                            toast((String) msg.obj);
                        }
                        break;
                    case MSG_ACTION_COMPLETE:
                        // Rows of other types were left out of the page. A page that kept fewer
                        // rows than it had asks for the next one at once, as a short list can't
                        // be scrolled to its footer.
                        boolean nextPage = tempList.size() < ROW_COUNT && totalCount > start;
                        list.addAll(tempList);
                        tempList.clear();
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText("");
                        if (nextPage) {
                            // Posted rather than called, so it runs after the flag is cleared at
                            // the end of this dispatch; a direct call would set isRequesting and
                            // see it reset to false straight away.
                            listView.post(new Runnable() {
                                @Override
                                public void run() {
                                    getData();
                                }
                            });
                        }
                        break;

                }
                // The time-out runnable also passes through here, with its callback set and what
                // 0. This check keeps it from clearing the flag and leaves that to the
                // MSG_TIME_OUT it sends.
                if (msg.getCallback() == null)
                    isRequesting = false;
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment, so handleMessage work runs
     * on that thread.
     */
    private final Handler myHandler = new MyHandler();

    private final Runnable timeout = new Runnable() {

        @Override
        public void run() {
            Message msg = new Message();
            msg.what = MyHandler.MSG_TIME_OUT;
            myHandler.sendMessage(msg);
        }
    };

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    public void onRefresh() {
        // Refreshes from outside only while the fragment is attached and no request is pending.
        if (isAdded() && !isRequesting) {
            listView.clickRefresh();
        }
    }

    /**
     * Delete is the only entry, at index 0; it runs DeleteTask with the row's index, but only
     * while a network is connected.
     */
    private void showMenuDialog(final int pos) {
        ListDialog.Builder builder = new ListDialog.Builder(getActivity());
        builder.setTitle(R.string.options);
        builder.addItem(getString(R.string.delete));
        builder.setOnClickListener(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which == 0) {
                    if (NetworkUtils.isNetworkConnected(context)) {
                        new DeleteTask().execute(pos);
                    } else {
                        toast(R.string.network_poor);
                    }
                }
            }
        });
        builder.show();
    }

    ProgressDialog dialog;

    private void getDefaultProgressDialog(String string, boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(string);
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
     * Returns whether a dialog was open; clearing the field turns a later call into a no-op.
     */
    private boolean dismissProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            return true;
        }
        return false;
    }

    /**
     * Deletes one project on the server. The list index is the only argument and, on success,
     * comes back as the Response descriptor text so onPostExecute can remove that row. On failure
     * the descriptor holds the message to show.
     */
    private class DeleteTask extends AsyncTask<Integer, Integer, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            getDefaultProgressDialog(getString(R.string.deleting), false);
        }

        @Override
        protected Response doInBackground(Integer... arg0) {
            Response response = new Response();
            response.setSuccess(false);
            try {
                // Reads list on the background thread, using the index captured when the menu was
                // opened.
                String result = HttpProjectService.remove(Config.getUserId(context), Config.getToken(context), list.get(arg0[0]).getId());
                if (result != null) {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("code") == 2) {
                        response.setDescriptor(String.valueOf(arg0[0]));
                        response.setSuccess(true);
                    } else {
                        response.setDescriptor(obj.getString("desc"));
                    }
                } else {
                    response.setDescriptor(context.getString(R.string.cannot_connection_server));
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            dismissProgressDialog();
            if (result.isSuccess()) {
                // parseInt yields a primitive int, so this calls remove by index, not remove by
                // object.
                list.remove(Integer.parseInt(result.getDescriptor()));
                adapter.notifyDataSetChanged();
                toast(R.string.delete_success);
            } else {
                toast(result.getDescriptor());
            }
        }
    }

}
