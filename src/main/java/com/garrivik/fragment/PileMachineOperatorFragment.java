/*
 * Lists the project's members who belong to the current project part, opens a member's detail page
 * on tap, and offers delete or exit on long press. Adding operators goes through a contact picker,
 * and the picked contacts come back through onActivityResult. Every server call runs on a worker
 * thread that builds a Message. That Message reaches myHandler, which is the only place the lists
 * and views change. Each call also posts the timeout runnable 30 seconds ahead, and the handler
 * cancels it and dismisses any progress dialog on every message it receives. Paging uses start and
 * end as a window of ROW_COUNT rows, so start 0 asks for page 1 and start 1000 asks for page 2.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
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

import com.garrivik.adapter.ProjectMembersAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.Members;
import com.garrivik.app.bean.Project;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpRoleService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.PullToRefreshListview.OnRefreshListener;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.ContactSelectActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PileMachineOperatorFragment extends BaseFragment implements OnClickListener {
    /**
     * Handler message codes for a finished delete or add, used next to the numeric codes 1000 to
     * 1004.
     */
    private static final int DELETE_SUCCESS = 1;
    private static final int ADD_SUCCESS = 2;
    private Controller controller;
    /**
     * Every member fetched from the server, whatever part they belong to; getMember searches it
     * when checking picked contacts.
     */
    private List<Members> allList;
    /**
     * Only members whose extra value equals the project's part id; the adapter shows this list,
     * and it changes only on the UI thread inside the handler.
     */
    private List<Members> list;
    private Project project;
    /**
     * Member count reported by the server; scrolling loads another page only while it is greater
     * than start.
     */
    private int totalCount = 0;
    private final int ROW_COUNT = 1000;//每页请求个数
    /**
     * Index of the first row of the next page to request, and the last row of that window; a
     * successful page moves both forward by ROW_COUNT.
     */
    private int start = 0;
    private int end = 999;
    /**
     * Set before a fetch starts; the worker thread only delivers its result if this is still true,
     * and clears it when it does.
     */
    private boolean isRequesting = false;
    private boolean isResume = false;
    /**
     * Role code sent to the server with added members; it is set to 8 when the picker opens,
     * before any add can run.
     */
    private int choice_role = 0;

    private Button back_button, more_button;
    private PullToRefreshListview listView;
    private ProjectMembersAdapter adapter;
    private LayoutInflater inflater;
    private View loadMoreView;
    private ProgressBar foot_progress;
    private TextView foot_more;
    private LinearLayout layout01;
    
    /**
     * Puts the project into the argument bundle; onCreate reads it back from there, so the
     * fragment needs to be built through this method.
     */
    public static PileMachineOperatorFragment newInstance(Project project) {
        PileMachineOperatorFragment fragment = new PileMachineOperatorFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("project", project);
        fragment.setArguments(bundle);
        return fragment;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        controller = Controller.getController(context);
        project = (Project) getArguments().getSerializable("project");
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_pile_machine_operator, container, false);
        back_button = (Button) view.findViewById(R.id.back_button);
        more_button = (Button) view.findViewById(R.id.more_button);
        listView = (PullToRefreshListview) view.findViewById(R.id.listView);
        layout01 = (LinearLayout) view.findViewById(R.id.layout01);

        // The footer shows loading progress or a retry hint. It is added before setAdapter runs,
        // which older Android list views require.
        loadMoreView = inflater.inflate(R.layout.listview_footer, null);
        loadMoreView.setClickable(false);
        loadMoreView.setEnabled(false);
        foot_more = (TextView)loadMoreView.findViewById(R.id.listview_foot_more);
        foot_progress = (ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);
        listView.addFooterView(loadMoreView);
        
        // Only roles 0 and 1 keep the add button visible.
        if (project.getRole() > 1) {
            more_button.setVisibility(View.GONE);
        }
        
        setAdapter();
        setListener();
        
        // An empty list starts the first fetch; otherwise message 1003 without a runnable just
        // redraws the current rows.
        if (list.size() == 0) {
            getData();
        } else {
            myHandler.obtainMessage(1003).sendToTarget();
        }
        
      //防止穿透
      view.setOnTouchListener(this);
        
        return view;
    }
    
    private void setAdapter() {
        list = new ArrayList<Members>();
        allList = new ArrayList<Members>();
        adapter = new ProjectMembersAdapter(getActivity(), list);
        listView.setAdapter(adapter);
    }
    
    private void setListener() {
        back_button.setOnClickListener(this);
        more_button.setOnClickListener(this);

        listView.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // List positions are one higher than indexes into list. Subtracting one and
                // checking bounds makes the first row and the footer do nothing.
                int pos  = position - 1;
                if(pos >= 0 && pos < list.size()){
                    Members data = list.get(pos);
                    // Members with role 0 get no menu. Your own row offers exiting the project,
                    // and other rows offer deletion only when your project role is 0 or 1.
                    if(data.getRole() != 0) {
                        if (data.getTargetId().equals(Config.getUserId(context))) {
                            showMenuDialog(position, data.getTargetId(), data.getRole(), getString(R.string.exit_project));
                        } else {
                            //用户是管理员，可以删除
                            if (project.getRole() <= 1) {
                                showMenuDialog(position, data.getTargetId(), data.getRole(), getString(R.string.delete_member));
                            }
                        }
                    }
                }
                // Returning true consumes the long press, so it does not also fire the item click.
                return true;
            }
        });
        
        
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int pos = position - 1;
                if(pos >= 0 && pos<list.size()){
                    // The Contact is built from the member's id, name and image so the detail
                    // screen has enough to show.
                    Members m = list.get(position - 1);
                    //点击item查看用户详情
                    Contact contact = new Contact();
                    contact.setId(m.getTargetId());
                    contact.setUsername(m.getName());
                    contact.setImg(m.getUrl());
                    controller.goUserDetailActivity(getActivity(),contact);
                }
            }
        });
        
        listView.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Scroll events are forwarded so the pull-to-refresh list can still track its own
                // state.
                listView.onScrollStateChanged(view, scrollState);
                
                // Skips loading while a fetch is running or when every row has been requested. For
                // example, with a count of 250, start becomes 1000 after the first page, so no
                // second request is made.
                if (isRequesting == true || totalCount <= start) {
                    return;
                }
                
                boolean scrollEnd = false;
                try {
                    // The footer is on screen when its adapter position equals the last visible
                    // position; if the lookup throws, it counts as not at the end.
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
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        
        listView.setOnRefreshListener(new OnRefreshListener() {
            
            @Override
            public void onRefresh() {
                // A refresh clears both lists and resets the window to rows 0 to 999, so the next
                // fetch starts again from page 1.
                if (isRequesting == false) {
                    foot_progress.setVisibility(View.GONE);
                    foot_more.setText("");
                    if (NetworkUtils.isNetworkConnected(context)) {
                        layout01.setVisibility(View.GONE);
                        list.clear();
                        allList.clear();
                        adapter.notifyDataSetChanged();
                        start = 0;
                        end = 999;
                        getData();
                    } else {
                        // With no network, message 1000 still ends the refresh animation and shows
                        // the retry hint.
                        myHandler.sendEmptyMessage(1000);
                    }
                }
            }
        });
        
        listView.setItemsCanFocus(true);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                getActivity().getSupportFragmentManager().popBackStack();
                break;
            case R.id.more_button:
                //添加操作员
                if(project.getRole() >= 3 && project.getRole() != 8){
                    toast(R.string.not_power_add_operator);
                }else{
                    ArrayList<Contact> selects = new ArrayList<Contact>();
                    ContactSelectActivity.jump(this, selects, getString(R.string.choice_operator), 2);
                    choice_role = 8;
                }
                break;
            default:
                break;
        }
    }
    
    //请求成员信息
    private void getData() {
        // The flag and the timeout are set on the calling thread, before the worker starts, so
        // scrolling cannot start a second fetch in the meantime.
        isRequesting = true;
        myHandler.postDelayed(timeout, 30000);
        new Thread(){
            @Override
            public void run() {
                super.run();
                // The message defaults to a "cannot connect" failure (1004). It stays that way
                // when the result is null or the code is not 2, and a code of 2 is what marks
                // success here.
                Message msg=new Message();
                msg.what = 1004;
                msg.obj=getString(R.string.cannot_connection_server);
                try {
                    Thread.sleep(1000);
                    // The page number comes from the window: start 0 divided by 1000, plus 1,
                    // gives page 1, and start 1000 gives page 2.
                    String result = HttpRoleService.getMenber(context, project.getId(), (start/ROW_COUNT+1)+"", ROW_COUNT+"");
                    if (result != null) {
                        JSONObject obj = new JSONObject(result);
                        if (obj.getInt("code") == 2) {
                            final int count = obj.getJSONObject("result").getInt("count");
                            final List<Members> partList = new ArrayList<Members>();
                            final List<Members> fetched = new ArrayList<Members>();
                            JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
                            for (int i = 0; i < resArray.length(); i++) {
                                JSONObject resObj = resArray.getJSONObject(i);
                                Members data = new Members();
                                data.setTargetId(resObj.getString("targetId"));
                                data.setName(resObj.getString("name"));
                                data.setUrl(JsonUtils.getJSONString(resObj, "userImg"));
                                data.setRole(resObj.getInt("role"));
                                data.setUserId(resObj.getString("userId"));
                                data.setExtra(resObj.getString("extra"));
                                // Every entry goes into fetched, but only entries whose extra
                                // equals the project's part id are shown.
                                if (project.getPartId().equals(data.getExtra())) {
                                    partList.add(data);
                                }
                                fetched.add(data);
                            }
                            // The list updates are wrapped in a runnable and carried in msg.obj,
                            // so they run on the UI thread in case 1003 rather than on this worker
                            // thread.
                            msg.obj = new Runnable() {
                                @Override
                                public void run() {
                                    totalCount = count;
                                    list.addAll(partList);
                                    allList.addAll(fetched);
                                    // Moves the window forward: 0..999 becomes 1000..1999.
                                    start = end + 1;
                                    end += ROW_COUNT;
                                }
                            };
                            
                            msg.what = 1003;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // The exception itself travels in msg.obj, and case 1002 appends its message
                    // to the toast.
                    msg.obj=e;
                    msg.what = 1002;
                }
                
                // A result is delivered only if the flag is still set; clearing it here lets the
                // next fetch start.
                if(isRequesting){
                    isRequesting = false;
                    myHandler.sendMessage(msg);
                }
            }
        }.start();
    }
    
 // UI处理器
    private final Handler myHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // After normal handling, every message cancels the pending timeout and closes the
            // progress dialog, including the timeout message itself. The isAdded check then skips
            // all view work once the fragment is detached.
            super.dispatchMessage(msg);
            removeCallbacks(timeout);
            dismissProgressDialog();
            if (isAdded()) {
                switch (msg.what) {
                    case 1000://无网络
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        toast(getString(R.string.no_connection));
                        break;
                    case 1001://超时
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        // The timeout toast appears only while the request flag is still set.
                        if(isRequesting){
                            toast(getString(R.string.connection_timeout));
                        }
                        break;
                    case 1002://异常
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        toast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
                        break;
                    case 1003://刷新列表
                        // The runnable from getData runs first, so the adapter is notified after
                        // the new rows are already in list.
                        if (msg.obj instanceof Runnable) ((Runnable) msg.obj).run();
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
                                + new Date().toLocaleString());
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText("");
                        // layout01 serves as the empty-state view: it is shown when no member of
                        // this part exists.
                        if(list.size()==0){
                            layout01.setVisibility(View.VISIBLE);
                        }else{
                            layout01.setVisibility(View.GONE);
                        }
                        break;
                    case 1004://请求失败
                        adapter.notifyDataSetChanged();
                        listView.onRefreshComplete();
                        foot_progress.setVisibility(View.GONE);
                        foot_more.setText(R.string.rerefresh);
                        if(msg.obj != null){
                            toast((String)msg.obj);
                        }
                        break;
                    case DELETE_SUCCESS:
                        if(msg.obj != null){
                            // The bundle holds the menu label that was chosen, and comparing it to
                            // the exit label separates leaving the project from removing someone
                            // else.
                            String message = msg.getData().getString("msg");
                            if(message.equals(getString(R.string.exit_project))){
                                toast(getString(R.string.exit_success));
                                //弹出所有fragment
                                int count = getActivity().getSupportFragmentManager().getBackStackEntryCount();
                                // After exiting, every back stack entry is popped and the switch
                                // ends without reloading the list.
                                for (int i = 0; i < count; i++) {
                                    getActivity().getSupportFragmentManager().popBackStack();
                                }
                                break;
                            }else{
                                toast((String)msg.obj);
                            }
                        }
                        layout01.setVisibility(View.GONE);
                        // After a delete or add, clickRefresh reloads the members through the
                        // pull-to-refresh path.
                        listView.clickRefresh();
                        break;
                    case ADD_SUCCESS:
                        if(msg.obj != null){
                            toast((String)msg.obj);
                        }
                        layout01.setVisibility(View.GONE);
                        listView.clickRefresh();
                        break;
                }

            }
        }
    };
    
    //超时处理
    private final Runnable timeout = new Runnable() {
        @Override
        public void run() {
            // Sent through the handler like any other result, so it also closes the progress
            // dialog and ends the refresh animation.
            Message msg=new Message();
            msg.what = 1001;
            myHandler.sendMessage(msg);
        }
    };
    
    // 显示选择对话框
    private void showMenuDialog(int pos, String tagetId, int role, String msg) {
        ListDialog.Builder builder = new ListDialog.Builder(context);
        builder.setTitle(R.string.options);
        builder.addItem(msg);
        builder.setOnClickListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //用户是管理员
                if (project.getRole() == 1) {
                    //删除人员角色高于管理员，不能删除
                    if (project.getRole() > role) {
                        toast(getString(R.string.delete_meberes_tip));
                    } else {
                        delete(tagetId, msg);
                    }
                } else {
                    //用户是创建者，直接删除
                    if (project.getRole() == 0) {
                        delete(tagetId, msg);
                    } else if (project.getRole() == role) {//用户与被删除人的角色一样，可以删除
                        delete(tagetId, msg);
                    } else {//不属于上面情况，不能删除
                        toast(getString(R.string.delete_meberes_tip));
                    }
                }
            }
        });
        builder.show();
    }

    // 删除成员或退出项目
    private void delete(final String targetId,final String message) {
        // Exit and delete call the same server method with the target id. The menu label only
        // changes the dialog text and how the handler reacts.
        if (NetworkUtils.isNetworkConnected(context)) {
            myHandler.postDelayed(timeout, 30000);
            if(message.equals(getString(R.string.exit_project))){
                getDefaultProgressDialog(getString(R.string.exit_projecting),false);
            }else{
                getDefaultProgressDialog(getString(R.string.removing),false);
            }
            
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        Thread.sleep(1000);

                        String result = HttpRoleService.delete(Config.getUserId(context), project.getId(),
                                targetId);
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Code 2 means success and carries the server's text for the toast;
                            // any other code passes the server's result text to case 1004.
                            if (obj.getInt("code") == 2) {
                                String res = obj.getString("result");
                                msg.obj = res;
                                final Bundle b = new Bundle();
                                b.putString("msg",message);
                                msg.setData(b);
                                msg.what = DELETE_SUCCESS;
                            } else {
                                msg.obj = obj.getString("result");
                                msg.what = 1004;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    myHandler.sendMessage(msg);
                }
            }.start();
        } else {
            // Offline, message 1000 shows the no-connection toast and the retry footer instead.
            myHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * Linear search over every fetched member, across all parts; a null id never matches and
     * returns null.
     */
    private Members getMember(String id) {
        for (Members temp : allList) {
            if (id != null) {
                if (id.equals(temp.getTargetId())) {
                    return temp;
                }
            }
        }
        return null;
    }
    
    //选择后回调
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 6:
                if (resultCode == Activity.RESULT_OK) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Contact> tempList = (ArrayList<Contact>) data.getSerializableExtra("selects");
                    // Picked contacts are checked from last to first. The first one found to be an
                    // admin (role 1) or creator (role 0) cancels the whole add with a toast, and
                    // contacts not among the fetched members always pass.
                    for (int i = tempList.size() - 1; i >= 0; i--) {
                        Members member = getMember(tempList.get(i).getId());
                        if(member != null){
                            if(member.getRole() == 1){
                                toast(R.string.not_select_admin_as_operator);
                                return;
                            }else if(member.getRole() == 0){
                                toast(R.string.not_select_creater_as_operator);
                                return;
                            }
                        }
                    }
                    add(tempList);
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Sends the chosen role, the current user, the project and its part id together with all
     * picked contacts in one request.
     */
    private void add(final List<Contact> list) {
        if (NetworkUtils.isNetworkConnected(context)) {
            getDefaultProgressDialog(getString(R.string.adding),false);
            myHandler.postDelayed(timeout, 30000);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    Message msg = new Message();
                    msg.what = 1004;
                    msg.obj = getString(R.string.cannot_connection_server);
                    try {
                        Thread.sleep(1000);

                        String result = HttpRoleService.add(choice_role,
                                Config.getUserId(context), project.getId(), list,project.getPartId());
                        if (result != null) {
                            JSONObject obj = new JSONObject(result);
                            // Only code 2 becomes ADD_SUCCESS; any other code keeps the default
                            // "cannot connect" failure text.
                            if (obj.getInt("code") == 2) {
                                String res = obj.getString("result");
                                msg.obj = res;
                                msg.what = ADD_SUCCESS;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        msg.obj = e;
                        msg.what = 1002;
                    }
                    myHandler.sendMessage(msg);
                }
            }.start();
        } else {
            myHandler.sendEmptyMessage(1000);
        }
    }
    
    /**
     * Holds the single open progress dialog; each new call replaces it, and the handler closes and
     * clears it on its next message.
     */
    private ProgressDialog dialog;
    
    // 初始化ProgressDialog用以显示网络读取时刻用户不可操作屏幕
    private void getDefaultProgressDialog(String msg,boolean cancelable) {
        dialog = new ProgressDialog(context);// 获取个ProgressDialog对象
        dialog.setMessage(msg);// 显示message信息
        dialog.setCancelable(cancelable);// 设置该Dialog是否可以取消
        dialog.setCanceledOnTouchOutside(false);
        
        // 监听取消时调用：
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                // Cancelling the dialog also cancels the pending timeout, so no timeout toast
                // follows.
                myHandler.removeCallbacks(timeout);
            }
        });
        dialog.show();// 显示该对话框
    }
    
    /**
     * Returns whether a dialog was open; setting the field to null keeps a second call from
     * dismissing it again.
     */
    private boolean dismissProgressDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
            return true;
        } else {
            return false;
        }
    }
    
    
}
