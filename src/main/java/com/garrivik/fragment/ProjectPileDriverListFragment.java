/*
 * Lists a project's pile drivers from the server page by page, with pull-to-refresh, loading on
 * scroll, delete on long press, and a tap that opens the project limited to one driver. getData
 * fetches the page holding row start on a worker thread, adds the parsed rows on the main thread,
 * moves start and end forward, and reports to myHandler. The same handler also receives the
 * 60-second timeout. The scroll and refresh listeners start a fetch only while isRequesting is
 * false. DeleteTask removes a row and moves start, end and totalCount back so the next page picks
 * up the row that moved up.
 */
package com.garrivik.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.adapter.ProjectPileDriverAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.PileDriver;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProjectPileDriverListFragment extends BaseFragment implements
        OnClickListener {

    private static final int ADD_EQU_SUCCESS = 1;
    private static final int EVACUATE_SUCCESS = 3;
    private static final int EDIT_EQU_SUCCESS = 4;
    private static final int EDIT_EQU_FAILUE = 5;

    private ProjectPileDriverAdapter adapter;
    private List<PileDriver> list;
    private PullToRefreshListview listView;
    private View loadMoreView;
    private TextView foot_more;
    private ProgressBar foot_progress;
    private LinearLayout layout01;
    private Button back_button;
    private Button more_button;
    private Context context;
    private Project project;
    private ProgressDialog dialog;
    /**
     * The server's row total, set on each successful fetch; while it exceeds start, more rows
     * remain to load.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 10;// 每次下滑获取行数
    // 从服务器获取数据的起始行ID
    private int start = 0;
    // 从服务器获取数据的截止行ID
    private int end = ROW_COUNT - 1;
    private Controller controller;
    /**
     * Set when getData starts and cleared by the worker before it reports, by myHandler after a
     * message, or by cancelling the dialog from getProgressDialog.
     */
    private boolean isRequesting = false;
    private boolean isResume = false;
    final private int TXM = 1;

    public static ProjectPileDriverListFragment newInstance(Project project) {
        ProjectPileDriverListFragment fragment = new ProjectPileDriverListFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("project", project);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        project = (Project) getArguments().getSerializable("project");
        controller = Controller.getController(context);
        list = new ArrayList<PileDriver>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_project_pile_driver_list,
                container, false);
        initViews(view);
        setAdapter();
        setListener();
        // list is created in onCreate, so it survives view recreation; coming back with rows skips
        // the fetch and only re-runs the 1003 handling to set the footer and empty state.
        if (list.size() == 0) {
            start = 0;
            getData();
        } else {
            myHandler.sendEmptyMessage(1003);
        }
        return view;
    }

    private void initViews(View root) {
        back_button = (Button) root.findViewById(R.id.back_button);
        more_button = (Button) root.findViewById(R.id.more_button);
        layout01 = (LinearLayout) root.findViewById(R.id.layout01);
        listView = (PullToRefreshListview) root.findViewById(R.id.listView);
        loadMoreView = getActivity().getLayoutInflater().inflate(
                R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView
                .findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        // Users with role above 1 get no add button, and the long-press listener below shows them
        // no delete menu.
        if (project.getRole() > 1) {
            more_button.setVisibility(View.GONE);
        }
    }

    private void setAdapter() {
        adapter = new ProjectPileDriverAdapter(getActivity(), list);
        listView.setAdapter(adapter);
    }

    private void setListener() {
        back_button.setOnClickListener(this);
        more_button.setOnClickListener(this);
        listView.setOnItemLongClickListener(new OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // Positions are one ahead of list indices; any position whose index falls outside
                // list is ignored.
                int pos = position - 1;
                if (pos >= 0 && pos < list.size()) {
                    if (project.getRole() <= 1) {
                        // 长点击弹出菜单对话框
                        showMenuDialog(pos);
                    }
                }
                // Returning true consumes the long press, so the item click listener does not also
                // fire.
                return true;
            }

        });
        listView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                int pos = position - 1;
                if (pos >= 0 && pos < list.size()) {
                    PileDriver data = list.get(pos);
                    // The part id, name and flag are set on the result of clone, not on project,
                    // which this fragment keeps using for its own server requests.
                    Project tmepProject = (Project) project.clone();
                    tmepProject.setPartId(data.getId());
                    tmepProject.setPartName(data.getName());
                    tmepProject.setPart(true);
                    jump(R.id.container,
                            ProjectFragment.newInstance(tmepProject));
                }
            }

        });
        // ListView滚动监听
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.onScrollStateChanged(view, scrollState);
                // 判断是否自动加载下一页数据
                if (!isRequesting && totalCount > start) {
                    // 判断滚动到底部
                    boolean scrollEnd = false;
                    try {
                        if (view.getPositionForView(loadMoreView) == view
                                .getLastVisiblePosition())
                            scrollEnd = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        scrollEnd = false;
                    }

                    // A fetch starts only when the footer is the last visible row; any exception
                    // from the position lookup counts as not at the end.
                    if (scrollEnd) {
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
        // 刷新监听
        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
            public void onRefresh() {
                if (!isRequesting) {
                    layout01.setVisibility(View.GONE);
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");

                    if (NetworkUtils.isNetworkConnected(getActivity())) {
                        // A refresh drops all rows and resets start and end to the first page, so
                        // getData asks for page 1 again.
                        list.clear();
                        adapter.notifyDataSetChanged();
                        start = 0;
                        end = ROW_COUNT - 1;
                        getData();
                    } else {
                        // With no network nothing is fetched; message 1000 ends the refresh
                        // spinner and shows the no-connection toast.
                        myHandler.sendEmptyMessage(1000);
                    }
                }
            }
        });
        listView.setItemsCanFocus(true);
    }

    /**
     * The menu has one item, delete, at index 0; pos is a list index, already shifted by one in
     * the long-press listener.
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

    /**
     * DeleteTask calls this with cancelable false, so the user cannot dismiss the dialog while the
     * delete runs.
     */
    private void getDefaultProgressDialog(String msg, boolean cancelable) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(msg);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }

        });
        dialog.show();
    }

    /**
     * Returns true only if a dialog was open; the field is cleared so a later dismiss does
     * nothing.
     */
    private boolean dismissProgressDialog() {
        boolean result = false;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            result = true;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.back_button:
            getFragmentManager().popBackStack();
            break;
        case R.id.more_button:
            jump(R.id.container, AddPileDriverFragment.newInstance(project.getId()));
            break;
        }
    }

    private void getData() {
        isRequesting = true;
        // This timeout is removed by myHandler on any dispatched message; if the fetch does not
        // finish in 60 seconds, it posts message 1001.
        myHandler.postDelayed(timeout, 60000L);
        new Thread() {
            public void run() {
                super.run();
                Message msg = new Message();
                msg.what = 1004;
                // The message starts as 1004 with the cannot-connect text and stays that way when
                // the response is null or its code is not 2.
                msg.obj = context.getString(R.string.cannot_connection_server);
                try {
                    Thread.sleep(1000);
                    String result = HttpPileDriverService.listPileDrivers(
                            context, Config.getUserId(context),
                            Config.getToken(context), project.getId(),
                            start / ROW_COUNT + 1, ROW_COUNT);
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            totalCount = obj.getJSONObject("result").getInt(
                                    "totalCount");
                            JSONArray resArray = obj.getJSONObject("result")
                                    .getJSONArray("list");
                            final List<PileDriver> page = new ArrayList<PileDriver>();
                            // After a delete, start may fall inside this page: its rows before
                            // start are already listed.
                            for (int i = start % ROW_COUNT; i < resArray.length(); i++) {
                                // Example: after one delete from a first page of 10, start is 9,
                                // so this loop begins at index 9 and adds only the row that moved
                                // up from page 2.
                                JSONObject resObj = resArray.getJSONObject(i);
                                page.add(PileDriver.parsePileDriverJSON(resObj));
                            }
                            // The rows are added on the main thread because list backs the adapter
                            // that the ListView reads there.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    list.addAll(page);
                                    adapter.notifyDataSetChanged();
                                }
                            });
                            // Example: start 0 and end 9 become 10 and 19; after a delete, start 9
                            // and end 9 also become 10 and 19.
                            start = end + 1;
                            end += ROW_COUNT;
                            msg.what = 1003;
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    msg.obj = e;
                    msg.what = 1002;
                }
                // If the timeout message was already handled, isRequesting is false here and this
                // result message is dropped.
                if (isRequesting) {
                    isRequesting = false;
                    myHandler.sendMessage(msg);
                }
            };
        }.start();
    }

    /**
     * Cancelling this dialog clears isRequesting, which drops the pending worker's result message
     * at its isRequesting check.
     */
    private void getProgressDialog(String message) {
        dialog = new ProgressDialog(context);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                isRequesting = false;
            }

        });
        dialog.show();
    }

    /**
     * dispatchMessage also runs for posted Runnables such as timeout; those carry what 0, match no
     * case, and leave isRequesting alone because their callback is set.
     */
    private final Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            super.dispatchMessage(msg);
            // Any message, including the timeout itself, cancels the pending timeout and closes an
            // open progress dialog.
            removeCallbacks(timeout);
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            // Views and string lookups are touched only while the fragment is attached; a message
            // that arrives after detaching is ignored.
            if (isAdded()) {
                switch (msg.what) {
                case 1000:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    toast(getString(R.string.no_connection));
                    break;
                case 1001:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    // isRequesting is still true here, because it is cleared only after the
                    // switch, so the timeout toast appears.
                    if (isRequesting)
                        toast(getString(R.string.connection_timeout));
                    break;
                case 1002:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete();
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText(R.string.rerefresh);
                    toast(getString(R.string.contection_excption)
                            + ((Exception) msg.obj).getMessage());
                    break;
                case 1003:
                    adapter.notifyDataSetChanged();
                    listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                            + new Date().toLocaleString());
                    // 设置状态
                    if (totalCount <= start) {
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText("");
                    } else {
                        foot_progress.setVisibility(View.VISIBLE);
                        foot_more.setText(R.string.loading);
                    }
                    // layout01 is shown only when the list is empty, and hidden again as soon as
                    // rows exist.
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
                    if (msg.obj != null) {
                        toast((String) msg.obj);
                    }
                    break;
                }
                // Only messages sent with sendMessage clear the flag; the posted timeout Runnable
                // does not, so its 1001 message can still show the timeout toast.
                if (msg.getCallback() == null)
                    isRequesting = false;
            }
        }
    };
    /**
     * Sends message 1001 through myHandler, so the timeout follows the same reset path as the
     * other outcomes.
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
     * Takes one list index, deletes that driver on the server, and on success removes the row and
     * moves the paging state back by one.
     */
    private class DeleteTask extends AsyncTask<Integer, Integer, Response> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getDefaultProgressDialog(getString(R.string.deleting), false);
        }

        @Override
        protected Response doInBackground(Integer... params) {
            Response response = new Response();
            response.setSuccess(false);
            try {
                String result = HttpPileDriverService.deletePileDriver(
                        Config.getUserId(context), Config.getToken(context),
                        project.getId(), list.get(params[0]).getId());
                if (result != null) {
                    JSONObject obj = new JSONObject(result);
                    if (obj.getInt("code") == 2) {
                        // On success the descriptor carries the deleted index back to
                        // onPostExecute; on failure it carries the server's or the exception's
                        // message.
                        response.setDescriptor(String.valueOf(params[0]));
                        response.setSuccess(true);
                    } else
                        response.setDescriptor(obj.getString("result"));
                } else {
                    response.setDescriptor(context
                            .getString(R.string.cannot_connection_server));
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
                list.remove(Integer.parseInt(result.getDescriptor()));
                // The server's later rows move up one: the next fetch starts a row earlier, in the
                // page that now holds that row, and one row fewer remains.
                start--;
                // end is reset to the last row of the page that now holds start: start 20 becomes
                // 19, and end becomes 19 / 10 * 10 + 9 = 19.
                end = start / ROW_COUNT * ROW_COUNT + ROW_COUNT - 1;
                totalCount--;
                adapter.notifyDataSetChanged();
                toast(R.string.delete_success);
            } else {
                toast(result.getDescriptor());
            }
        }

    }

    public void onRefresh() {
        // Starts the list's own refresh, which calls the OnRefreshListener set in setListener.
        listView.clickRefresh();
    }
}
