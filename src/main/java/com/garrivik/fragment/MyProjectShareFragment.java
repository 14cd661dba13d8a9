/*
 * Shows the projects the user has shared as a paged list, fetching ten rows at a time on a
 * background thread and merging them on the main thread through myHandler. getData starts a
 * request together with a 30-second timeout. The worker parses the JSON reply into Project rows
 * and posts one of the codes 1000 to 1004, which the handler turns into list updates, footer text
 * and toasts. The fields start, end, totalCount, isRequesting and requestSeq are shared by the
 * scroll, pull-to-refresh and handler paths, and they decide whether another page may be
 * requested. Tapping a row opens ProjectSharePersonFragment for that project.
 */
package com.garrivik.fragment;

import android.content.Context;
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

import com.garrivik.adapter.ProjectAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpShareProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <p>技术中心 云平台 我分享的工程</p>
 */
@Deprecated
public class MyProjectShareFragment extends BaseFragment implements View.OnClickListener {
	
	private Context context;
	/**
	 * <p>左Button</p>
	 * <p>文字:返回</p>
	 * <p>功能:返回上个页面</p>
	 */
	private Button leftButton;
	/**
	 * <p>右Button</p>
	 */
	private Button rightButton;
	/**
	 * 标题
	 */
	private TextView title;
	/**
	 * 空数据
	 */
	private TextView empty;
	/**
	 * Controller
	 */
	private Controller controller;
	/**
	 * ListView
	 */
	private PullToRefreshListview listView;
	/***上拉刷新的foot*/
	private View loadMoreView;
	/***加载更多*/
	private TextView foot_more;
	/***进度条*/
	private ProgressBar foot_progress;
	/**
	 * ListView的Adapter
	 */
	private ProjectAdapter adapter;
	/**
	 * 数据总数
	 */
	private int totalCount = 0;
	/**
	 * 每次刷新的条数
	 */
	private final int ROW_COUNT=10;
	/**
	 * 开始
	 */
	private int start=0;
	/**
	 * 结束
	 */
	private int end=9;
	/**
	 * 请求中
	 */
	private boolean isRequesting=false;
	/**
	 * 请求序号
	 */
	private volatile int requestSeq=0;
	/**
	 * 是否已经显示页面了
	 */
	private boolean isResume=false;
	/**
	 * ListView数据集合
	 */
	private List<Project> list=new ArrayList<Project>();
	/**
	 * ListView数据临时集合
	 */
	private List<Project> tempList=new ArrayList<Project>();
	/**
	 * 用户id
	 */
	private String userId;
	/**
	 * <p>模式定义</p>
	 * <p>模式:{@link #MODE_CAN_SELECT}</p>
	 * <Ul>
	 * <Li>该模式表示可点选</Li>
	 * </Ul>
	 */
	private int mode=0;
	/**
	 * 模式:可点选
	 */
	public final static int MODE_CAN_SELECT=0x01;
	
	/**
	 * Handler
	 */
	private final Handler myHandler=new Handler(){
		// super.dispatchMessage runs first, so a posted timeout Runnable executes here and queues
		// its own 1001 message. The pending timeout is then cancelled for every message, including
		// a normal reply.
		@Override
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			if(isAdded()){
				// Posted Runnables carry what 0 and fall to default. Only the plain messages 1000
				// to 1004 change the UI.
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
					// isRequesting is still true only if no reply has arrived yet, so the timeout
					// toast shows just for a request that is still pending.
					if(isRequesting){
						toast(getString(R.string.connection_timeout));
					}
					break;
				case 1002:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					toast(ExceptionManager.getErrorDesc(context,(Exception)msg.obj));
					break;
				case 1003:
					// A loaded page arrives in obj and is merged here on the main thread, where the
					// paging window and total are also updated. When this is only redisplaying kept
					// data, obj is null and nothing is added.
					if(msg.obj!=null){
						list.addAll((List<Project>)msg.obj);
						totalCount=msg.arg2;
						start=end+1;
						end+=ROW_COUNT;
					}
					tempList.clear();
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					// The empty label depends on the merged list, so it also shows when the server
					// returns zero rows on the first page.
					if(list.size()==0){
						empty.setVisibility(View.VISIBLE);
					}else{
						empty.setVisibility(View.GONE);
					}
					break;
				case 1004:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					if(msg.obj!=null){
						toast((String)msg.obj);
					}
					break;
				default:
					break;
				}
				// A Runnable's dispatch leaves isRequesting set, so the 1001 message it queued can
				// still see a pending request. Clearing it on any plain message lets the worker's
				// late reply be dropped.
				if (msg.getCallback() == null)
					isRequesting = false;
			}
			
		}
	};
	/**
	 * 获取newInstance
	 * @param mode {@link #mode}
	 * @return MyProjectShareFragment
	 */
	public static MyProjectShareFragment newInstance(int mode){
		// The mode travels in the arguments Bundle so that onCreate can read it back under the key
		// "mode".
		final MyProjectShareFragment fragment=new MyProjectShareFragment();
		final Bundle bundle=new Bundle();
		bundle.putInt("mode", mode);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getActivity();
		this.controller=Controller.getController(context);
		Bundle bundle=getArguments();
		if(null!=bundle){
			mode=getArguments().getInt("mode", 0);
		}
		userId=context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("userid", "");
		// Selection is enabled when the MODE_CAN_SELECT bit is set. For example, mode 0x03 gives
		// true and mode 0 gives false.
		adapter=new ProjectAdapter(context, list, (mode&MODE_CAN_SELECT)>0?true:false);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.fragment_my_project_share, container, false);
		listView=(PullToRefreshListview)view.findViewById(R.id.listView);
		//添加上拉刷新
		loadMoreView=inflater.inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more=(TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress=(ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		rightButton=(Button)view.findViewById(R.id.rightButton);
		leftButton=(Button)view.findViewById(R.id.leftButton);
		title=(TextView)view.findViewById(R.id.title);
		empty=(TextView) view.findViewById(R.id.empty);
		title.setText(context.getString(R.string.myproject_share));
		empty.setText(context.getString(R.string.no_share));
		listView.setAdapter(adapter);
		setListener();
		// The list field outlives the view, so on returning to this page the kept rows are shown
		// through a 1003 message with null obj instead of being fetched again.
		if(this.list.size()==0){
			getData();
		}else{
			//切换页面，不改变用户之前的操作，保持之前数据
			this.myHandler.obtainMessage(1003).sendToTarget();
		}
		//承接事件，避免穿透
		view.setOnTouchListener(this);
		return view;
	}
	private void setListener() {
		leftButton.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// The clicked position is shifted down by one before indexing list. Positions that
				// map outside list, such as 0 becoming -1, are ignored.
				int position=arg2-1;
				if(position>=0&&position<list.size()){
					jump(R.id.container, ProjectSharePersonFragment.newInstance(list.get(position)));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// A next page is requested only when no request is running and the server total
				// exceeds start. For example, a total of 25 allows pages at start 0, 10 and 20,
				// but not at 30.
				if(!isRequesting&&totalCount>start){//未在请求中 & 还有数据
					boolean isScrollEnd=false;
					try{
						// The load is triggered only when the footer is the last visible row. If
						// the lookup throws, it is treated as not at the end.
						if(view.getPositionForView(loadMoreView)==view.getLastVisiblePosition()){
							isScrollEnd=true;
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					if(isScrollEnd){
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Refresh is ignored while a request is in flight. Otherwise the list and the
				// window are reset to rows 0..9 before the first page is fetched again.
				if(!isRequesting){
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getActivity()))
					{
						list.clear();
						adapter.notifyDataSetChanged();
						start=0;
						end=9;
						getData();
					} else 
					{
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}
	/**
	 * Fires 30 seconds after getData if nothing cancelled it, and reports the timeout as message
	 * 1001.
	 */
	private final Runnable timeout=new Runnable() {
		@Override
		public void run() {
			Message msg=new Message();
			msg.what=1001;
			myHandler.sendMessage(msg);
		}
	};
	/**
	 * 分享的工程列表
	 */
	private void getData(){
		if (NetworkUtils.isNetworkConnected(getActivity())) 
		{
			// isRequesting is set before the thread starts, so scroll and refresh events in the
			// meantime cannot start a second load.
			isRequesting=true;
			// Each request gets a new sequence number. The worker sends its result only if no
			// newer request has started since.
			final int seq=++requestSeq;
			myHandler.postDelayed(timeout, 30000);
			new Thread(){
				@Override
				public void run() {
					super.run();
					// The default outcome is 1004 with a cannot-connect text. It is sent when the
					// result is null or its code is not 2.
					Message msg=new Message();
					msg.what=1004;
					msg.obj=getString(R.string.cannot_connection_server);
					try{
						Thread.sleep(100);
						// The page number is derived from start. For example, start 0 gives page
						// 1, and start 10 gives page 2 with ten rows.
						String result=HttpShareProjectService.lookPut(Config.getUserId(context), Config.getToken(context),(start / ROW_COUNT) + 1, ROW_COUNT);
						if (result!=null)
						{
							JSONObject obj=new JSONObject(result);
							// Only code 2 is treated as success. totalCount is carried in arg2 and
							// applied on the main thread.
							if(obj.getInt("code")==2){
								msg.arg2=obj.getJSONObject("result").getInt("totalCount");
								JSONArray resArray=obj.getJSONObject("result").getJSONArray("list");
								List<Project> rows=new ArrayList<Project>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									Project data = new Project();
									data.setType(resObj.getInt("typeId"));
									data.setName(resObj.getString("projectName"));
									data.setId(resObj.getString("projectId"));
									data.setPartName(resObj.getString("machineName"));
									data.setPartId(resObj.getString("machineId"));
									// A project counts as a part only when machineId is non-empty.
									if(TextUtils.isEmpty(data.getPartId())){
										data.setPart(false);
									}else{
										data.setPart(true);
									}
									rows.add(data);
								}
								// The window is advanced by ROW_COUNT when this page is merged. For
								// example, start 0 and end 9 become start 10 and end 19.
								msg.obj=rows;
								msg.what=1003;
							}
						}
					}catch(Exception e){
						e.printStackTrace();
						// Any network or JSON failure becomes message 1002, and the handler maps
						// the exception to user-facing text.
						msg.obj=e;
						msg.what=1002;
					}
					// Once a timeout has been handled or a newer request has started, a late reply
					// is dropped here and its rows are never merged.
					if(isRequesting&&seq==requestSeq){
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else 
		{
			// Without a network, 1000 is sent at once, and neither a timeout nor a thread is
			// started.
			myHandler.sendEmptyMessage(1000);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:// 点击返回，返回上个页面
			// Pops this fragment off the activity's back stack to return to the previous page.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		default:
			break;
		}
	}
}
