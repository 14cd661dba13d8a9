/*
 * Shows the members of one project in a pull-to-refresh list, loads them page by page from the
 * server on background threads, and lets the user open a member's profile, remove a member, leave
 * the project, or invite contacts with a chosen role. Each worker thread builds a Message and
 * posts it to myHandler. On the UI thread, myHandler cancels the pending timeout, closes any
 * progress dialog and updates the list, footer and empty-state view according to the message code.
 * The UI thread and these workers share the paging window in start and end, the isRequesting flag
 * and choice_role.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ProjectMembersAdapter;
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
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @类名:ProjectMembersActivity
 */
public class ProjectMembersActivity extends Activity implements View.OnClickListener {
	/** 选中成员删除成功 */
	private final static int DELETE_SUCCESS = 1;
	/** 加入项目成功 */
	private final static int ADD_SUCCESS = 2;
	private Controller controller;
	private Context context;
	private Project project;
	private PullToRefreshListview listView;
	private List<Members> list;
	private ProjectMembersAdapter adapter;
	private Button back_button, more_button;
	private TextView foot_more;
	private ProgressBar foot_progress;
	private ProgressDialog dialog;
	private LinearLayout layout02;
	/**
	 * Total member count reported by the server in the latest successful page; the scroll listener
	 * loads more only while this exceeds start.
	 */
	private int totalCount=0;
	/**
	 * Page size; getData also uses the literal 100 for the page number and page size, so both must
	 * agree with this value.
	 */
	private final int ROW_COUNT = 100;
	private View loadMoreView;
	/**
	 * Index window of the next page to fetch. With start=0 and end=99, the request asks for page
	 * 0/100+1=1; after it arrives start becomes 100 and end 199, so the next request is page 2.
	 */
	private int start = 0, end = ROW_COUNT - 1;
	/** 是否正在请求数据 */
	private boolean isRequesting = false;
	/** 是否已经加载过*/
	private boolean isResume = false;
	/**
	 * Role code to give invited contacts; it is set when the user picks an entry in the add dialog
	 * and read later by add().
	 */
	private int choice_role = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		controller = Controller.getController(context);
		// The caller must pass the Project under the "project" extra, as jump does; without any
		// extras getExtras() returns null and this line throws.
		project = (Project) getIntent().getExtras().getSerializable("project");
		setContentView(R.layout.activity_project_members);
		// Views must exist before setAdapter and setListener use them, and getData starts the
		// first page load at once.
		initViews();
		setAdapter();
		setListener();
		getData();
	}

	/**
	 * 初始化UI控件
	 */
	private void initViews() {
		layout02 = (LinearLayout) this.findViewById(R.id.layout02);
		back_button = (Button) this.findViewById(R.id.back_button);
		more_button = (Button) this.findViewById(R.id.more_button);
		listView = (PullToRefreshListview) this.findViewById(R.id.listView);
		layout02 = (LinearLayout) this.findViewById(R.id.layout02);
		// Footer holding the "load more" text and spinner; it is disabled so taps on it do
		// nothing, and the scroll listener locates it to detect the bottom of the list.
		loadMoreView = this.getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
	}

	/**
	 * 实例化ListView适配器
	 */
	private void setAdapter() {
		list = new ArrayList<Members>();
		adapter = new ProjectMembersAdapter(this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * 给UI控件添加监听器
	 */
	private void setListener() {
		back_button.setOnClickListener(this);
		more_button.setOnClickListener(this);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Item positions run one ahead of list indices, so position 1 maps to list index
				// 0; anything outside the list range is ignored.
				int pos = position - 1;
				if (pos >= 0 && pos < list.size()) {
					Members data = list.get(pos);
					// 禁止删除自己创建的项目
					if (data.getRole() != 0) {
						// Members with role 0 get no menu; for the others, the current user's own
						// entry offers leaving the project and any other entry offers removal.
						if (data.getTargetId().equals(
								Config.getUserId(context))) {
							// 退出项目
							showMenuDialog(position, data.getTargetId(),
									data.getRole(), getString(R.string.exit_project));
						} else {
							// 删除成员
							showMenuDialog(position, data.getTargetId(),
									data.getRole(), getString(R.string.delete_member));
						}
					}
				}
				// Returning true consumes the long press so it does not also fire the item click.
				return true;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// Same one-off shift as the long-press handler; the tapped member is copied into a
				// Contact for the profile screen.
				int pos = arg2 - 1;
				if (pos >= 0 && pos < list.size()) {
					Members m = list.get(arg2 - 1);
					Contact c = new Contact();
					c.setId(m.getTargetId());
					c.setUsername(m.getName());
					c.setImg(m.getUrl());
					controller.goUserDetailActivity(ProjectMembersActivity.this, c);
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwards scroll events to the pull-to-refresh list so its own header handling
				// still runs.
				listView.onScrollStateChanged(view, scrollState);
				// Loads the next page only when no request is running and more members remain. For
				// example, with count 150 and start 100 a second page is fetched, while at start
				// 200 nothing is.
				if (!isRequesting && totalCount>start) {
					boolean scrollEnd = false;
					try {
						// The footer's position equals the last visible position only when the
						// footer is on screen; if getPositionForView throws, the list is treated
						// as not at the end.
						if (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition())
							scrollEnd = true;
					} catch (Exception e) {
						e.printStackTrace();
						scrollEnd = false;
					}

					if (scrollEnd) {
						// 到达最底端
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
				// 防止点击过于频繁而导致多次加载数据
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(context)) {
						layout02.setVisibility(View.GONE);
						// Refresh rebuilds from scratch: the list is emptied and the window reset
						// to the first page before the new request.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						// Without a network the request is skipped, and code 1000 resets the
						// header and footer and shows the offline toast.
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
			this.finish();
			break;
		case R.id.more_button:
			// The entries in the add dialog depend on the current user's role in the project.
			showAddMenuDialog(project.getRole());
			break;
		default:
			break;
		}
	}

	/**
	 * 加载项目成员信息从服务器
	 */
	private void getData() {
		// Set before the thread starts so scroll and refresh cannot launch a second load
		// meanwhile; the 30-second timeout posts code 1001 unless a handled message cancels it
		// first.
		isRequesting = true;
		myHandler.postDelayed(timeout, 30000);
		new Thread() {
			public void run() {
				super.run();
				// Defaults to code 1004 with a connection error text, which is what gets sent when
				// the reply is null or its code is not 2.
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try {
					Thread.sleep(1000);
					String result = HttpRoleService.getMenber(ProjectMembersActivity.this.context,
							project.getId(),
									(start / 100 + 1) + "",
									"100");
					if (result != null) {
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2) {
							// A code of 2 marks success; result.count feeds totalCount, and
							// result.list is parsed into a fresh page so the shared list is only
							// changed on the UI thread.
							totalCount = obj.getJSONObject("result").getInt("count");
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							List<Members> page = new ArrayList<Members>();
							for (int i = 0; i < resArray.length(); i++) {
								JSONObject resObj = resArray.getJSONObject(i);
								Members data = new Members();
								data.setTargetId(resObj.getString("targetId"));
								data.setName(resObj.getString("name"));
								data.setUrl(JsonUtils.getJSONString(resObj,"userImg"));
								data.setRole(resObj.getInt("role"));
								data.setUserId(resObj.getString("userId"));
								page.add(data);
							}
							// The window advances only after a successful parse, so a failed
							// request retries the same page.
							start = end + 1;
							end += ROW_COUNT;
							msg.obj = page;
							msg.what = 1003;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}
				// The reply is delivered only while isRequesting is still set, and the flag is
				// cleared here, before the handler runs.
				if (isRequesting) {
					isRequesting = false;
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * 弹出Toast消息
	 * @param msg
	 */
	private void toast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	/**
	 * 长按显示菜单对话框
	 * @param pos
	 * @param tagetId
	 * @param role
	 * @param msg
	 */
	private void showMenuDialog(int pos, final String tagetId, final int role, final String msg) {
		// Builds a one-entry menu whose text also tells delete() whether this is leaving or
		// removal.
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.addItem(msg);
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// 项目主管只能移除级别不高于自己的成员
				if (project.getRole() == 1) {
					// 当前用户级别高于被移除的用户时不允许移除
					if (project.getRole() > role) {
						// When the current user's role is 1, only a target of role 0 is refused,
						// and any target of role 1 or above is removed.
						toast(getString(R.string.delete_meberes_tip));
					} else {
						delete(tagetId, msg);
					}
					// 创建者可以移除所有成员
				} else if (project.getRole() == 0) {
					// Role 0 can remove anyone; any other role can remove only members of the same
					// role, and otherwise the refusal toast appears.
					delete(tagetId, msg);
					// 同级别可以相互移除
				} else if (project.getRole() == role) {
					delete(tagetId, msg);
				} else {
					toast(getString(R.string.delete_meberes_tip));
				}
			}
		});
		builder.show();
	}

	/**
	 * 点击项目详情右上角添加成员按钮，在不同角色下弹出不同选择列表
	 * @param role
	 */
	private void showAddMenuDialog(final int role) {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.select_add_type);
		// Roles 2 to 7 each get the single project_member_0 entry at index role-1, so role 4 shows
		// member[3]. Roles 0 and 1 list whole arrays, and any other role gets an empty menu.
		String[] member = getResources().getStringArray(R.array.project_member_0);
		// 项目创建者
		if (role == 0) {
			String[] names = getResources().getStringArray(R.array.project_member_0);
			for (int i = 0; i < names.length; i++) {
				builder.addItem(names[i]);
			}
			// 项目行政（主管）
		} else if (role == 1) {
			String[] names  = getResources().getStringArray(R.array.project_member_1);
			for (int i = 0; i < names.length; i++) {
				builder.addItem(names[i]);
			}
		} else if (role == 2) {
			builder.addItem(member[1]);
		} else if (role == 3) {
			builder.addItem(member[2]);
		} else if (role == 4) {
			builder.addItem(member[3]);
		} else if (role == 5) {
			builder.addItem(member[4]);
		} else if (role == 6) {
			builder.addItem(member[5]);
		} else if (role == 7) {
			builder.addItem(member[6]);
		}
		builder.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				layout02.setVisibility(View.GONE);
				ArrayList<Contact> selects = new ArrayList<Contact>();
				// The contact picker opens before choice_role is set; its result comes back
				// through onActivityResult, by which time the role has been stored.
				ContactSelectActivity.jump(ProjectMembersActivity.this, selects,
						getString(R.string.choice_project_members), 2);
				if (role == 0) {
					// 可选角色从1开始，用户选择列表项目从0开始，所以which需要加1
					choice_role = which + 1;
				} else if (role == 1) {
					// For role 1 the choices start one role higher, so which=0 gives role 2; for
					// role 0, which=0 gives role 1; other roles invite at their own role.
					choice_role = which + 2;
				} else {
					choice_role = role;
				}
			}
		});
		builder.show();
	}
	
	/**
	 * 根据用户ID判断是否存在
	 * @param id
	 * @return
	 */
	private Members getMember(String id){
		// Linear scan of the loaded members by target id; a null or unmatched id gives null. Only
		// members already paged in are checked.
		if(id!=null){
			for(Members temp: list){
				if(id.equals(temp.getTargetId())){
					return temp;
				}
			}
		}
		return null;
	}
	
	@Override
	protected void onActivityResult(int arg0, int arg1, Intent arg2) {
		// Request code 6 carries the picked contacts in the "selects" extra; every code is also
		// passed to the superclass.
		switch (arg0) {
			case 6:
				if (arg1 == Activity.RESULT_OK) {
					@SuppressWarnings("unchecked")
					ArrayList<Contact> tempList = (ArrayList<Contact>) arg2.getSerializableExtra("selects");
					// Walking backwards lets remove(i) run without shifting entries not yet
					// visited. Contacts already in the list are dropped, and if none remain the
					// user is told they have all joined.
					for(int i=tempList.size()-1;i>=0;i--){
						Members member = getMember(tempList.get(i).getId());
						// 若存在则从用户选择列表中移除
						if(member!=null){
							tempList.remove(i);
						}
					}
					if(tempList.size()>0){
						// 邀请用户
						add(tempList);
					}else{
						toast(getString(R.string.joined_project));
					}
				}
				break;
		}
		super.onActivityResult(arg0, arg1, arg2);
	}
	
	/**
	 * 添加操做
	 */
	private void add(final List<Contact> list) {
		if(NetworkUtils.isNetworkConnected(this)){
			// The progress dialog opens before the timer and thread start; every handler message
			// dismisses it.
			getDefaultProgressDialog(getString(R.string.adding), false);
			myHandler.postDelayed(timeout, 30*1000);
			new Thread(){
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						// Sends the role chosen in the add dialog, the current user id, the
						// project id and the remaining contacts; a code of 2 yields ADD_SUCCESS
						// with the server's result text.
						String result = HttpRoleService.add(choice_role, Config.getUserId(context), 
								project.getId(), list, "");
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = ADD_SUCCESS;
							}
						}
					}  catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// Unlike getData, this always posts its message, whatever the value of
					// isRequesting.
					myHandler.sendMessage(msg);
				};
			}.start();
		}else{
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * 删除操做
	 * 
	 * @param targetId
	 * @param message
	 */
	private void delete(final String targetId, final String message) {
		if(NetworkUtils.isNetworkConnected(this)){
			myHandler.postDelayed(timeout, 30*1000);
			// The menu text passed in picks the progress label, and it travels in the message
			// Bundle so the handler can tell leaving from removal.
			if(message.equals(getString(R.string.exit_project))){
				getDefaultProgressDialog(getString(R.string.exit_projecting), false);
			}else{
				getDefaultProgressDialog(getString(R.string.removing), false);
			}
			new Thread(){
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpRoleService.delete(Config.getUserId(context),
								project.getId(), targetId);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String res = obj.getString("result");
								msg.obj = res;
								Bundle b = new Bundle();
								b.putString("msg", message);
								msg.setData(b);
								msg.what = DELETE_SUCCESS;
							}else{
								// A code other than 2 sends the server's result text as the
								// failure toast.
								msg.obj = obj.getString("result");
								msg.what = 1004;
							}
						}
					}  catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);
				};
			}.start();
		}else{
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			// After normal dispatch, every message cancels the pending timeout and closes any
			// progress dialog, so whichever of reply or timeout arrives first ends the wait.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
				// 请求失败
				case 1004:
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete();
					foot_progress.setVisibility(View.GONE);
					foot_more.setText(R.string.rerefresh);
					if (msg.obj != null) {
						toast((String)msg.obj);
					}
					break;
			// 删除成功
			case DELETE_SUCCESS:
				if (msg.obj != null) {
					String message = msg.getData().getString("msg");
					// Leaving the project reports RESULT_OK to the caller and closes this screen,
					// and the break skips the refresh below; removing another member toasts the
					// server text and reloads the list.
					if(message.equals(getString(R.string.exit_project))){
						toast(getString(R.string.exit_success));
						ProjectMembersActivity.this.setResult(RESULT_OK);
						ProjectMembersActivity.this.finish();
						break;
					}else{
						toast((String) msg.obj);
					}
				}
				layout02.setVisibility(View.GONE);
				// clickRefresh reloads the list through the pull-to-refresh path.
				listView.clickRefresh();
				break;
			// 添加成员成功
			case ADD_SUCCESS:
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				layout02.setVisibility(View.GONE);
				listView.clickRefresh();
				break;
			// 网络未打开时
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.no_connection));
				break;
			// 网络异常时
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The exception message is appended to the localized prefix, so this code needs an
				// Exception in obj.
				toast(getString(R.string.contection_excption)+ ((Exception) msg.obj).getMessage());
				break;
			// 访问服务器超时时
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast appears only while a page load is still flagged as running;
				// other timeouts just reset the views.
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			// 从服务器加载完成，刷新列表数据
			case 1003:
				@SuppressWarnings("unchecked")
				List<Members> page = (List<Members>) msg.obj;
				// Pages are appended in arrival order; the empty-state layout shows only when
				// nothing has been loaded at all.
				list.addAll(page);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (list.size() == 0) {
					layout02.setVisibility(View.VISIBLE);
				}else{
					layout02.setVisibility(View.GONE);
				}
				break;
			default:
				break;
			}
		};
	};

	/** 访问服务器超时线程 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Posted 30 seconds after each request and handled as code 1001 unless a reply has
			// already removed it.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * 弹出居中ProgressDialog
	 * @param msg
	 * @param cancelable
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable) {
		// Each call replaces the field with a new dialog; the cancel listener stops the pending
		// timeout, but every caller here passes false, so the back key cannot cancel it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				myHandler.removeCallbacks(timeout);
			}
		});
		dialog.show();
	}

	/**
	 * 关闭ProgressDialog
	 * 
	 * @return
	 */
	private boolean dismissProgressDialog() {
		// Clearing the field makes a second call a no-op that returns false; true means a dialog
		// was open.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Opens this screen for a result, with the project as a Serializable extra that onCreate
	 * reads; RESULT_OK comes back when the user leaves the project.
	 */
	public static void jump(Activity activity, Project project, int requestCode) {
		Intent it = new Intent(activity,ProjectMembersActivity.class);
		Bundle b = new Bundle();
		b.putSerializable("project", project);
		it.putExtras(b);
		activity.startActivityForResult(it, requestCode);
	}
	
}
