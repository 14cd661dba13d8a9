/*
 * Shows the current user's audit records as a paged, pull-to-refresh list and opens the audit
 * screen for a tapped record. onCreate builds the adapter over checkRecordObjectlist and starts an
 * HttpTask for page 1. Pulling down cancels the running task, clears the list and starts again at
 * page 1. Scrolling to the footer starts a task for the next page. Each HttpTask parses one page
 * off the main thread, then on the main thread appends it, advances page and updates the footer
 * and empty view. isRequse is true while a task is in flight and blocks further scroll loads.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.CheckRecordAdapter;
import com.garrivik.bean.CheckRecordObject;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *查看审核记录列表
 */
public class CheckRecordActivity extends Activity implements View.OnClickListener {

    private Button callBack;
    private PullToRefreshListview listView;//可以下拉刷新的listview
    private LinearLayout noRecord;//无记录时显示的
    private CheckRecordAdapter adapter;
    /**
     * Never reassigned here, so every tap passes false to the audit screen.
     */
    private boolean isSend = false;
    /**
     * Starts true so that no scroll-triggered load can run before the first page returns. It is
     * then true from onPreExecute until onPostExecute of each task.
     */
    private boolean isRequse = true;

    private Context context;
    private String userId;
    /**
     * The page the next HttpTask requests. It is incremented only after a successful response, so
     * a failed load retries the same page. Example: after pages 1 and 2 have loaded, page is 3.
     */
    private int page = 1;//当前页
    private String rows = "10";//每页显示多少条
    private String orderBy = "createTime";//排序字段
    private String isAsc = "false";//是否正序排列

    private View loadMoreView;//加载更多
    private LinearLayout footProgresLayout;
    private TextView foot_more;
    private ProgressBar foot_progress;
    /**
     * Total from the last successful response. Scroll loading stops once the list holds at least
     * this many rows.
     */
    private int totalCunt = 0;//记录总数
    /**
     * Last visible position, captured when a scroll load starts. It is restored in onPostExecute
     * so the list keeps its place after new rows are appended.
     */
    private int focusPosition = 0;//当前焦点的item
    private List<CheckRecordObject> checkRecordObjectlist = new ArrayList<CheckRecordObject>();
    private HttpTask httpTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        userId = Config.getUserId(context);
        setContentView(R.layout.activity_check_record);
        adapter = new CheckRecordAdapter(checkRecordObjectlist, this);
        initView();
        setListener();
        page = 1;
        httpTask = new HttpTask();
        httpTask.execute();
    }

    private void initView() {
        callBack = (Button) findViewById(R.id.back_button);
        listView = (PullToRefreshListview) findViewById(R.id.listView);
        noRecord = (LinearLayout) findViewById(R.id.noRecord);

        loadMoreView = getLayoutInflater().inflate(
                R.layout.listview_footer, null);
        footProgresLayout = (LinearLayout) loadMoreView
                .findViewById(R.id.foot_progress);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView) loadMoreView
                .findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar) loadMoreView
                .findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        listView.setAdapter(adapter);
        callBack.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        finish();
    }

    private void setListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the pull-to-refresh header, so the list index is position - 1. The
                // footer follows the last record.
                if (position == 0 || position > checkRecordObjectlist.size()) {//判断点击的是否时指定的位置
                    return;
                }
                PilePositionAuditActivity.jump(CheckRecordActivity.this, checkRecordObjectlist.get(position - 1).getCheckId(), isSend);
            }
        });
        listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Hide the load-more indicator while the list reloads from the first page.
                if (footProgresLayout != null) {
                    footProgresLayout.setVisibility(View.INVISIBLE);
                }
                // cancel(false) lets a running request finish. As AsyncTask does for cancelled
                // tasks, it then skips that task's onPostExecute, so its rows are never appended
                // to the cleared list.
                if (httpTask != null) {
                    httpTask.cancel(false);
                }
                checkRecordObjectlist.clear();
                adapter.notifyDataSetChanged();
                page = 1;
                httpTask = new HttpTask();
                httpTask.execute();
            }

        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                listView.onScrollStateChanged(view, scrollState);
                // No load-more while a task is running, which also keeps repeated scroll events
                // from starting duplicate requests.
                if (isRequse) return;

                focusPosition = view.getLastVisiblePosition();
                // getCount includes the header and footer, so the last index is the footer. The
                // check is true only when the footer row is visible.
                if (view.getLastVisiblePosition() == view.getCount() - 1) {
                    // Stop when every row is already loaded, or when page is still 1, which means
                    // the first page never loaded successfully; pull-to-refresh covers that case.
                    if (checkRecordObjectlist.size() >= totalCunt || page == 1)
                        return;
                    if (footProgresLayout != null) {
                        footProgresLayout.setVisibility(View.VISIBLE);
                    }
                    focusPosition = view.getLastVisiblePosition();
                    httpTask = new HttpTask();
                    httpTask.execute();
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        listView.setItemsCanFocus(true);
    }

    private void tost(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

    }

    //跳转到这个接口
    public static void jump(Activity activity, Project project) {
        Intent intent = new Intent(activity, CheckRecordActivity.class);
        intent.putExtra("project", project);
        activity.startActivity(intent);
    }

    class HttpTask extends AsyncTask<String, String, Response> {

        /**
         * Rows parsed by this task only, kept apart from checkRecordObjectlist until
         * onPostExecute.
         */
        private final List<CheckRecordObject> loaded = new ArrayList<CheckRecordObject>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            isRequse = true;
            if (noRecord != null)
                noRecord.setVisibility(View.GONE);
        }

        @Override
        protected Response doInBackground(String... paramValues) {
            Response response = new Response();
            // Each failure path leaves success false and puts a string resource in the descriptor,
            // which onPostExecute shows as a toast.
            if (NetworkUtils.isNetworkConnected(CheckRecordActivity.this)) {
                try {
                    String result = HttpPositionService.getCheckRecordList(userId, String.valueOf(page), rows, orderBy, isAsc);
                    Log.e("返回结果", result);
                    if (result != null) {
                        JSONObject jsonObject = new JSONObject(result);
                        int code = jsonObject.optInt("code");
                        // Only code 2 counts as success. The total and the rows are then read from
                        // the nested result object.
                        if (code == 2) {
                            response.setSuccess(true);
                            JSONObject jsonResult = jsonObject.optJSONObject("result");
                            totalCunt = jsonResult.optInt("totalCount");
                            JSONArray listResult = jsonResult.optJSONArray("list");
                            for (int i = 0; i < listResult.length(); i++) {
                                JSONObject list = listResult.optJSONObject(i);
                                CheckRecordObject checkRecordObject = new CheckRecordObject();
                                checkRecordObject.setCheckUserId(list.optString("checkUser_id"));
                                checkRecordObject.setCheckId(list.optString("check_id"));
                                checkRecordObject.setDate(list.optString("date"));
                                checkRecordObject.setProjectId(list.optString("project_id"));
                                checkRecordObject.setProjectName(list.optString("project_name"));
                                checkRecordObject.setStatus(list.optString("status"));
                                checkRecordObject.setUserId(list.optString("user_id"));
                                // Rows are collected on the background thread and added to the
                                // adapter's list in onPostExecute.
                                loaded.add(checkRecordObject);
                            }
                            return response;
                        } else {
                            response.setDescriptor(getString(R.string.cannot_connection_server));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    response.setDescriptor(getString(R.string.cannot_connection_server));
                }
            } else {
                response.setDescriptor(getString(R.string.no_connection));
            }
            return response;
        }

        @Override
        protected void onPostExecute(Response result) {
            super.onPostExecute(result);
            // Cleared first so the scroll listener can trigger the next load once this one is
            // done.
            isRequse = false;
            checkRecordObjectlist.addAll(loaded);
            adapter.notifyDataSetChanged();
            // Ends the pull-to-refresh header with the update label followed by the current local
            // time.
            listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
            if (result.isSuccess()) {
                page++;
                // Example: with a total of 25 and 20 rows listed, the footer stays visible; at 25
                // rows it is hidden.
                if (checkRecordObjectlist.size() < totalCunt) {
                    footProgresLayout.setVisibility(View.VISIBLE);
                } else {
                    footProgresLayout.setVisibility(View.INVISIBLE);
                }
            } else {
                footProgresLayout.setVisibility(View.INVISIBLE);
                tost(result.getDescriptor());
            }
            if (checkRecordObjectlist.size() == 0) {
                noRecord.setVisibility(View.VISIBLE);
            } else {
                noRecord.setVisibility(View.GONE);
            }
            // page is above 2 only after at least two pages have loaded. Focus is therefore
            // restored after a load-more, not after a fresh first page.
            if (page > 2) {
                listView.requestFocus();
                listView.setSelection(focusPosition);
            }
        }
    }
}
