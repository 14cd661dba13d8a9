/*
 * Fetches a project's reference stations and then shows a two-page pager with a pair of segmented
 * buttons. onCreate reads the project from the arguments and calls getProData. getProData runs the
 * request on a new thread, which posts exactly one result message to myHandler, and it also posts
 * a 30-second timeout runnable. myHandler runs on the main thread: it cancels the timeout, builds
 * the pager when the server answers with code 2, and otherwise shows a toast. btn01 and btn03
 * switch pages and restyle themselves to mark which page is current.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.garrivik.adapter.FragmentAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.app.fragment.ReferenceChoiceFragment;
import com.garrivik.bean.ReferenceStation;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpReferenceService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 基准站设置界面
 * 
 * 
 */
public class ReferenceStationSettingFragment2 extends BaseFragment implements
		OnClickListener {
	/**
	 * Set from getActivity() in onCreate; the worker thread also reads it for strings and
	 * credentials.
	 */
	private Context context;
	private String userId;
	private Controller controller;
	private Button back_button, add_button, btn01, btn03;
	private ViewPager viewpager;
	private FragmentAdapter adapter;
	private Project project;
	/**
	 * True from the start of a request until myHandler handles a message that is not a posted
	 * runnable; the 1001 case only toasts while it is still true.
	 */
	private boolean isRequesting = false;
	private ProgressDialog dialog;
	/**
	 * Filled by the worker thread from the server reply; each array element overwrites the same
	 * fields, so after a reply listing three stations it holds the third one's values.
	 */
	private ReferenceStation pro = new ReferenceStation();
	/**
	 * Result codes for a reply with code 2 and for any other server code; the handler also uses
	 * 1000 for no network, 1001 for timeout, 1002 for an exception and 1004 for no reply.
	 */
	private static final int PROJECT_REFERENCE_SUCCESS = 3,
			PROJECT_REFERENCE_FAIULE = 4;

	/**
	 * 添加参数和返回实列
	 * 
	 * @param project
	 * @return
	 */
	public static ReferenceStationSettingFragment2 newInstance(
			Project project) {
		// The project goes into the arguments bundle, and onCreate reads it back under the same
		// "project" key, including after the system recreates the fragment.
		ReferenceStationSettingFragment2 adapter = new ReferenceStationSettingFragment2();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		adapter.setArguments(bundle);
		return adapter;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		controller = Controller.getController(context);
		SharedPreferences sp = context.getSharedPreferences("config",
				Context.MODE_PRIVATE);
		userId = sp.getString("userid", "");
		project = (Project) getArguments().getSerializable("project");
		// The request starts before onCreateView; its success branch uses viewpager, so the reply
		// must be handled after the view has been created.
		getProData();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_reference_station_setting2,
				container, false);
		back_button = (Button) view.findViewById(R.id.back_button);
		add_button = (Button) view.findViewById(R.id.add_button);
		btn01 = (Button) view.findViewById(R.id.btn01);
		btn03 = (Button) view.findViewById(R.id.btn03);
		viewpager = (ViewPager) view.findViewById(R.id.viewpager);
		setListener();
		return view;
	}

	private void setListener() {
		back_button.setOnClickListener(this);
		add_button.setOnClickListener(this);
		btn01.setOnClickListener(this);
		btn03.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// Back pops the top entry of the activity's back stack rather than finishing the
			// activity.
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.add_button:// 新建
			jump(R.id.container, NewReferenceStationFragment.newInstance());
			break;
		case R.id.btn01:// 设置
			setView_btn01();
			break;
		case R.id.btn03:// 完成
			setView_btn03();
			break;
		default:
			break;
		}
	}
	/**
	 * 完成坐标转换方法
	 */
	@SuppressLint("NewApi")
	private void setView_btn03() {
		// 0 is View.VISIBLE; both buttons are shown whatever their earlier state.
		btn01.setVisibility(0);
		btn03.setVisibility(0);
		// Page 1 is CoordinateRransformationFragment and page 0 is ReferenceChoiceFragment,
		// following the order they are added in the success branch.
		viewpager.setCurrentItem(1);
		// btn03 gets the highlighted white text and the selected right-hand background, and btn01
		// the plain colour, the mirror image of setView_btn01.
		btn03.setTextColor(getResources().getColor(R.color.white));
		btn01.setTextColor(getResources().getColor(R.color.equ_text));
		btn03.setBackgroundResource(R.drawable.right_seting_icon);
		btn01.setBackgroundResource(R.drawable.left_finish_icon);
	}

	/**
	 * 选择基准站方法
	 */
	@SuppressLint("NewApi")
	private void setView_btn01() {
		btn01.setVisibility(0);
		btn03.setVisibility(0);
		viewpager.setCurrentItem(0);
		btn01.setTextColor(getResources().getColor(R.color.white));
		btn03.setTextColor(getResources().getColor(R.color.equ_text));
		btn03.setBackgroundResource(R.drawable.right_finish_icon);
		btn01.setBackgroundResource(R.drawable.left_seting_icon);
	}


	/** 获取基准站列表数据 */
	private void getProData() {
		if (NetworkUtils.isNetworkConnected(getActivity())) {
			isRequesting = true;
			// The timeout fires 30 s after the thread starts unless a reply reaches myHandler
			// first, in which case its removeCallbacks cancels it.
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					// The message starts as 1004 with a cannot-connect text, so a null reply from
					// the server is reported that way without a further branch.
					msg.what = 1004;
					msg.obj = context.getResources().getString(
							R.string.cannot_connection_server);
					String result = null;
					try {
						// Waits one second before the request; this second counts against the
						// 30-second timeout.
						Thread.sleep(1000);
						result = HttpReferenceService.findProjectReference(
								Config.getUserId(context),
								Config.getToken(context), project.getId());
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							// Only code 2 counts as success; any other code passes the server's
							// result text on to be shown as a toast.
							if (code == 2) {
								JSONArray resArray = obj.getJSONArray("result");
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray
											.getJSONObject(i);
									pro.setId(resObj.getInt("id"));
									// b and l arrive as strings and are parsed to double; a
									// non-numeric value throws, and the whole reply becomes a 1002
									// message.
									pro.setB(Double.parseDouble(resObj
											.getString("b")));
									pro.setH(resObj.getString("h"));
									pro.setL(Double.parseDouble(resObj
											.getString("l")));
									pro.setReferenceName(resObj
											.getString("name"));
									pro.setUserId(resObj.getString("userId"));
								}
								
								msg.what = PROJECT_REFERENCE_SUCCESS;
							} else {
								msg.obj = obj.getString("result");
								msg.what = PROJECT_REFERENCE_FAIULE;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// The exception itself travels in obj so the handler can append its
						// message to the toast.
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		} else {
			// No thread and no timeout are started, so isRequesting stays false.
			myHandler.sendEmptyMessage(1000);
		}
	}


	/**
	 * Runs super first, then clears the timeout and isRequesting for every code, including the
	 * timeout's own 1001 (isRequesting is kept for a posted runnable).
	 */
	private final Handler myHandler = new Handler() {
		@SuppressLint("NewApi")
		public void dispatchMessage(Message msg) {
			// For the timeout's posted runnable, super runs timeout.run(), which queues a 1001
			// message; the runnable's own message has what 0 and falls to default. The order is:
			// the runnable runs at 30 s, 1001 is queued, 1001 is handled while isRequesting is
			// still true, the toast is shown, and then the flag is cleared.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			// A reply or timeout that comes after the fragment has left its activity shows nothing.
			switch (isAdded() ? msg.what : -1) {

			case PROJECT_REFERENCE_SUCCESS:// 查询项目基准站成功
				List<Fragment> fragments = new ArrayList<Fragment>();
				fragments.add(ReferenceChoiceFragment.newInstance(project));
				fragments.add(CoordinateRransformationFragment.newInstance(project));
				// The pages are nested in this fragment, so they go to its child fragment manager.
				adapter = new FragmentAdapter(getChildFragmentManager(), fragments);
				viewpager.setAdapter(adapter);
				if (pro !=null) {
					setView_btn03();				
				}else{
					setView_btn01();
				}
				break;

			case 1000:// 无网络连接
				toast(getString(R.string.no_connection));
				break;
			case 1001:// 请求超时
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:// 连接异常
				// Only the worker thread's catch block sends 1002, and it always puts the
				// exception in obj, so the cast holds.
				toast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case PROJECT_REFERENCE_FAIULE:// 服务器拒绝
			case 1004:// 无法连接服务器
				// For code 4, obj holds the server's result text; for 1004, it holds the default
				// cannot-connect string. Both are shown as they are.
				if (msg.obj != null) {
					toast((String) msg.obj);
				}
				break;
			default:
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Sends a new message instead of handling the timeout inline, so the timeout goes
			// through the same dispatchMessage switch as every reply.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	
}
