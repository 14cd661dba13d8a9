/*
 * Shows the shop's goods in a pull-to-refresh list and opens a tapped item's link in an app the
 * system picks. getData runs each load on a worker thread, tags it with an increasing request id
 * and arms a 30 second timeout. The worker's result, the timeout or a no-network notice all arrive
 * in myHandler, which fills the shared list, updates the footer and clears isRequesting. That flag
 * gates pull-to-refresh, load-more on scroll and whether the worker posts at all.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.StoreAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Goods;
import com.garrivik.service.Controller;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreActivity extends BaseActivity implements View.OnClickListener{

	private static String TAG = StoreActivity.class.getSimpleName();
	private Controller controller;
	
	private Button back_button;	//左上角的按钮
	private LinearLayout layout01;
	
	private PullToRefreshListview listView;
	private StoreAdapter adapter;
	private List<Goods> list;
	private View loadMoreView;
	/**
	 * True only between onResume and onPause; showToast checks it so toasts appear only while this
	 * screen is in front.
	 */
	private boolean isResume = false;
	private TextView foot_more;
	private ProgressBar foot_progress;
	
	private String userId;
	/**
	 * Set after each successful page to one past the window end when the page was full, else equal
	 * to start, so totalCount > start means another page may exist.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	/**
	 * start and end bound the next row window, ROW_COUNT rows wide; a refresh resets them to 0 and
	 * 999.
	 */
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * True from getData until myHandler handles the outcome; scroll and refresh ignore input while
	 * set, and the worker drops its message once it is cleared.
	 */
	private boolean isRequesting = false;
	/**
	 * Incremented for every load; myHandler discards worker results whose arg1 no longer matches,
	 * so a late answer from an older load cannot touch the list.
	 */
	private int requestId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store);
		
		CommonApp.getInstance().addActivity(this);
		
		controller = Controller.getController(getApplicationContext());
		
		SharedPreferences sp = getSharedPreferences("config", Activity.MODE_PRIVATE);
		userId = sp.getString("userid", "");
		
		initViews();
		setListener();
		setAdapter();
		
		getData();
	}

	/**
	 * 初始化控件
	 */
	private void initViews() {
		
		back_button = (Button)findViewById(R.id.back_button);
		listView = (PullToRefreshListview)findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView)loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		layout01 = (LinearLayout)findViewById(R.id.layout01);
	}

	/**
	 * 设置监听
	 */
	private void setListener() {
		back_button.setOnClickListener(this);
		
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
				// Clicked positions are shifted down by one before the range check, so position 0
				// and the footer row after the last goods (position list.size() + 1) open nothing.
				int pos = arg2 - 1;
				if (pos >= 0 && pos < list.size()) {
					String url = list.get(pos).getUrl();
					// An item without a link falls back to the shop's mobile page.
					if (TextUtils.isEmpty(url)) goWebView("http://m.shop.example");
					else goWebView(url);
				}
			}		
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Scroll events are passed on to the list's own handlers first.
				listView.onScrollStateChanged(view, scrollState);
				if (!isRequesting) {
					// Load-more needs no request in flight and a full last page; after one full
					// page totalCount is 2000 and start 1000, so scrolling loads again, while a
					// short page leaves them equal.
					if (totalCount > start) {
						boolean scrollEnd = false;
						try {
							// The footer counts as reached when its position is the last visible
							// one; if the lookup throws, no load starts.
							if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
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

				if (!isRequesting) {	//禁止重复刷新点击
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					
					// Offline, the current rows stay and myHandler gets the no-network case
					// directly.
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						layout01.setVisibility(View.GONE);
						// Clearing the rows and resetting the window makes the next success start
						// again from row 0 instead of appending.
						list.clear();
						start = 0;
						end = ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		
		listView.setItemsCanFocus(true);
	}

	/**
	 * 设置适配器
	 */
	private void setAdapter() {
		list = new ArrayList<Goods>();
		adapter = new StoreAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Finishes on the first back press but still returns the parent's result, so the key also
		// reaches the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:	//左上角按钮
			finish();
			break;
		default: break;
		}
	}

	private void showToast(String text) {
		if (isResume)
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected void onResume() {
		isResume = true;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isResume = false;
		super.onPause();
	}
	
	/**
	 * 跳转到WebView
	 * @param url
	 */
	private void goWebView(String url) {
		// A view intent lets the system choose the app for the link; if starting it throws, for
		// example when nothing can handle the address, the exception message goes to toast.
		try {
			Intent intent = new Intent();
	        intent.setAction("android.intent.action.VIEW");
	        Uri content_url = Uri.parse(url);
	        intent.setData(content_url);
	        startActivity(intent);
		} catch (Exception e) {
			toast(e.getMessage());
		}
	}
	
	/**
	 * 获取商品列表
	 */
	private void getData() {
		
		if (NetworkUtils.isNetworkConnected(this)) {
			
			isRequesting = true;
			// The id is captured before the thread starts so its message carries, in arg1, the
			// load it belongs to.
			final int id = ++requestId;
			myHandler.postDelayed(timeout, 30 * 1000);
			
			new Thread(){

				@Override
				public void run() {
					super.run();
					
					// The message starts as 1004 with the cannot-connect text, so any result that
					// is neither parsed nor thrown still reports a failure.
					Message message = new Message();
					message.what = 1004;
					message.obj = getString(R.string.cannot_connection_server);
					message.arg1 = id;
					
					try {
						Thread.sleep(1000);
						String result = "{\"code\":2,\"result\":{\"getShopGoods\":[]}}";
						if (result != null) {
							JSONObject object = new JSONObject(result);
							int code = object.getInt("code");
							// Only code 2 counts as success: each entry's name, imgurl, price and
							// link become one Goods and the batch goes out as 1003; any other code
							// keeps 1004 with the server's desc text.
							if (code == 2) {
								JSONArray resArray = object.getJSONObject("result").getJSONArray("getShopGoods");
								List<Goods> items = new ArrayList<Goods>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									
									Goods data = new Goods();
									data.setName(resObj.getString("name"));
									data.setImg(resObj.getString("imgurl"));
									data.setPrice(resObj.getString("price"));
									data.setUrl(resObj.getString("link"));
									items.add(data);
								}
								message.obj = items;
								message.what = 1003;
							} else message.obj = object.getString("desc");
						}				 
					} catch (Exception e) {
						e.printStackTrace();
						message.obj = e;
						message.what = 1002;
					}

					// Once the load has been closed, for example by the timeout, the worker posts
					// nothing.
					if (isRequesting) myHandler.sendMessage(message);
				}
				
			}.start();
			
		} else
			myHandler.sendEmptyMessage(1000);
	}
	
	/**
	 * Every message of the current request removes the pending timeout and clears isRequesting at the end, so exactly one
	 * outcome closes each request.
	 */
	private final Handler myHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			// For the timeout's own callback message this runs the Runnable, which enqueues 1001;
			// the callback message then goes on with what 0 and matches no case.
			super.dispatchMessage(msg);
			// Only worker outcomes (1002 and up) are checked against requestId; 1000 and 1001
			// carry arg1 0 and are always handled.
			if (msg.what >= 1002 && msg.arg1 != requestId) return;
			
			removeCallbacks(timeout);
			
			switch (msg.what) {
			case 1000:	//没有网络
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();	//刷新完表复原
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:	//超时
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (isRequesting) showToast(getString(R.string.connection_timeout));
				break;
			case 1002:	//异常
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			case 1003:	//正常
				List<Goods> items = (List<Goods>) msg.obj;
				list.addAll(items);
				// Advances the window one page: from 0..999 a success moves to start 1000, end
				// 1999, and totalCount becomes 2000 for a full page of 1000 rows or 1000 for a
				// shorter one.
				start = end + 1;
				end = end + ROW_COUNT;
				// A full page means more rows may follow it.
				totalCount = items.size() == ROW_COUNT ? end + 1 : start;
				adapter.notifyDataSetChanged();
				// The refresh label is stamped with the current local date and time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				
				// An empty list after a successful load shows the empty placeholder layout01 under
				// the list, which stays shown so that a pull can refresh it.
				if (list.size() == 0) {
					//暂时没有商品
					listView.setVisibility(View.VISIBLE);
					layout01.setVisibility(View.VISIBLE);
				}
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) showToast((String)msg.obj);
				break;
			}
			// The timeout Runnable's callback message leaves isRequesting set, so the 1001 it
			// enqueued still finds the load open and shows its toast before clearing it.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	
	/**
	 * Posted with a 30 second delay by getData; when it runs it sends 1001 through myHandler, the
	 * case that reports a timeout.
	 */
	private final Runnable timeout = new Runnable() {

		@Override
		public void run() {
			Message message = new Message();
			message.what = 1001;
			myHandler.sendMessage(message);
		}
	};
	
	/**
	 * Starts this screen from the given activity with no extras.
	 */
	public static void jump(Activity activity) {
		Intent intent = new Intent(activity, StoreActivity.class);
		activity.startActivity(intent);
	}
}
