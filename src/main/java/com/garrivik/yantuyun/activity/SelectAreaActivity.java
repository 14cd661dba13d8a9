/*
 * Shows a pick list whose content depends on the integer "type" extra, and hands the picked text
 * back to the caller through setResult. Rows are built on a background thread and delivered to the
 * UI through myHandler, while a 30-second timeout runnable races that thread. Picking a province
 * or department that has sub-entries opens another instance of this screen through Controller.
 * When that child returns RESULT_OK, onActivityResult forwards its intent and finishes, so the
 * whole chain closes at once. The isRequesting flag gates pull-to-refresh, load-more and whether
 * the worker delivers its result at all.
 */
package com.garrivik.yantuyun.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.base.BaseActivity;
import com.garrivik.bean.Location;
import com.garrivik.db.CommonDB;
import com.garrivik.service.Controller;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import app.adapter.AreaAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 选择省市区
 */
public class SelectAreaActivity extends BaseActivity implements
		View.OnClickListener {
	private static String TAG = SelectAreaActivity.class.getSimpleName();

	/**
	 * These codes double as the "type" extra. Within this class only REQUEST_CITY, opened from a
	 * province pick, and REQUEST_PERFESSIONAL2, opened from a department pick, are passed on.
	 */
	public static final int REQUEST_PROVINCE = 1;
	public static final int REQUEST_CITY = 2;
	public static final int REQUEST_PERFESSIONAL = 3;
	public static final int REQUEST_TITLE = 4;
	public static final int REQUEST_DEPARTMENT = 5;
	public static final int REQUEST_DEPARTMENT2 = 6;
	public static final int REQUEST_PERFESSIONAL2 = 7;
	public static final int REQUEST_OTHER_QUAL = 8;

	private Controller controller;

	private TextView title;
	private Button back_button;
	private PullToRefreshListview listView;

	private boolean isResume = false;

	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private List<String> list;
	private AreaAdapter adapter;

	private CommonDB commonDB;
	private int totalCount = 0;
	/**
	 * Paging window: with start 0 and ROW_COUNT 1000, end is 999. A refresh resets both values.
	 */
	private final int ROW_COUNT = 1000;
	private int start = 0;
	private int end = start + ROW_COUNT - 1;

	/**
	 * type falls back to 0 when the extra is missing, which matches no request code. data is the
	 * prefix that picked rows are appended to.
	 */
	int type;
	String data;
	String pro;

	/**
	 * Set in getData before the worker starts, and cleared by myHandler once a real message is
	 * handled.
	 */
	private boolean isRequesting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_area);

		CommonApp.getInstance().addActivity(this);
		controller = Controller.getController(getApplicationContext());

		type = getIntent().getIntExtra("type", type);
		data = getIntent().getStringExtra("data");
		// pro keeps the value received in the intent, because a REQUEST_CITY load later blanks
		// data. It is returned as "pro" with every result.
		pro = data;
		commonDB = new CommonDB(getApplicationContext());

		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews() {
		title = (TextView) findViewById(R.id.title);
		back_button = (Button) findViewById(R.id.back_button);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// Footer row that shows load status and a progress bar. Its position falls after all list
		// rows, so the click handler's range check ignores it.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);

		// The title is set only for these types; province and city screens keep the layout's text.
		if (type == REQUEST_PERFESSIONAL || type == REQUEST_PERFESSIONAL2) {
			title.setText(getString(R.string.select_professional));
		} else if (type == REQUEST_TITLE) {
			title.setText(getString(R.string.select_doctor_title));
		} else if (type == REQUEST_DEPARTMENT || type == REQUEST_DEPARTMENT2) {
			title.setText(getString(R.string.select_department));
		} else if (type == REQUEST_OTHER_QUAL) {
			title.setText(getString(R.string.other_qualifications));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/**
		 * 按下的如果是BACK，同时没有重复
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		}
	}

	private void showToast(String text) {
		// Toasts are dropped while the screen is paused.
		if (isResume) {
			Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG)
					.show();
		}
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
	 * Returns the chosen text plus pro. For example, picking a province with no cities returns
	 * that province name as "data".
	 */
	private void exitSelect(String data) {
		Intent intent = new Intent();
		intent.putExtra("data", data);
		intent.putExtra("pro", pro);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void setListener() {
		back_button.setOnClickListener(this);

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				return false;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int itemPosition, long id) {
				// Item positions run one ahead of list indices, so itemPosition 1 maps to
				// list.get(0). A result of -1, or one at or past the list size, such as the
				// footer, is ignored.
				int position = itemPosition - 1;
				if (position < 0 || position >= list.size()) {
					return;
				}
				if (type == REQUEST_PROVINCE) {
					// A province with no locations, or with a single location whose city is empty,
					// is returned directly. Otherwise a city screen opens with the province as its
					// data.
					List<Location> locations = commonDB.get(list.get(position));
					if (locations.size() == 0) {
						exitSelect(list.get(position));
					} else if (locations.size() == 1) {
						if (TextUtils.isEmpty(locations.get(0).getCity())) {
							exitSelect(list.get(position));
						} else {
							controller.goSelectAreaActivity(
									SelectAreaActivity.this, REQUEST_CITY,
									list.get(position));
						}
					} else {
						controller.goSelectAreaActivity(SelectAreaActivity.this,
								REQUEST_CITY, list.get(position));
					}
				} else if (type == REQUEST_DEPARTMENT2) {
					// Row 0 returns an empty string. Another department is returned directly when
					// its profession list is empty or holds only one blank entry; otherwise a
					// profession screen opens for it.
					if (position == 0) {
						exitSelect("");
					} else {
						List<String> perfessional = commonDB
								.getProfessionList(list.get(position));

						if (perfessional.size() == 0
								|| (perfessional.size() == 1 && TextUtils
										.isEmpty(perfessional.get(0)))) {
							exitSelect(list.get(position));
						} else {
							controller.goSelectAreaActivity(
									SelectAreaActivity.this,
									REQUEST_PERFESSIONAL2, list.get(position));
						}
					}
				} else if (type == REQUEST_PERFESSIONAL2) {
					// Row 0 is the "all" row the worker puts first, so it returns the department
					// alone. Any other row is appended to it, for example "Dept" plus "Sub" gives
					// "DeptSub".
					if (position == 0) {
						exitSelect(data);
					} else {
						exitSelect(data + list.get(position));
					}
				} else if (type == REQUEST_OTHER_QUAL || type == REQUEST_TITLE) {
					if (position == 0) {
						exitSelect("");
					} else {
						exitSelect(data + list.get(position));
					}
				} else {// REQUEST_CITY REQUEST_PERFESSIONAL
					// For REQUEST_CITY the worker has already set data to "", so only the city
					// name is returned.
					exitSelect(data + list.get(position));
				}
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// Load-more runs only when no request is in flight and totalCount exceeds start,
				// and only if the footer is the last visible item. If getPositionForView throws,
				// this is treated as not being at the footer.
				if (!isRequesting && totalCount > start) {
					boolean isFooter = false;
					try {
						isFooter = view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (isFooter) {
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
				if (!isRequesting) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					// When online, a refresh clears the rows and resets the window before
					// reloading. Offline, the old rows stay and message 1000 reports it.
					if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
						list.clear();
						start = 0;
						end = start + ROW_COUNT - 1;
						getData();
					} else {
						myHandler.sendEmptyMessage(1000);
					}
				}
			}
		});
		listView.setItemsCanFocus(true);
	}

	private void setAdapter() {
		list = new ArrayList<String>();
		adapter = new AreaAdapter(SelectAreaActivity.this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * Created on the UI thread with no looper argument, so every message is handled there. Because
	 * dispatchMessage is overridden, it also runs for posted runnables. Any dispatch removes a
	 * pending timeout, so a result that arrives first cancels it.
	 */
	private final Handler myHandler = new Handler() {
		public void dispatchMessage(Message msg) {
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			switch (msg.what) {
			case 1000:// no network connection
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001: {// request timed out
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast appears only if the request is still open, that is, no earlier
				// message has closed it.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
			}
				break;
			case 1002:// exception while loading
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// In the exception case, msg.obj holds the exception caught by the worker.
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1004:// tip message in msg.obj
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			case 1003:// data loaded
				// msg.obj is the rows list built by the worker, which replaces the cannot-connect
				// text only for this case.
				list.addAll((List<String>) msg.obj);
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// When totalCount is not above start, for example both at 0, the footer is cleared
				// as fully loaded.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");// 已全部加载完毕
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				break;
			}
			// Every handled message but a posted runnable ends the request, which lets
			// pull-to-refresh and load-more start a new one.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			// Sends 1001 rather than acting itself. The runnable's own dispatch has a callback, so
			// it leaves isRequesting set until the 1001 message is handled.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	private void getData() {
		if (NetworkUtils.isNetworkConnected(SelectAreaActivity.this)) {
			// Set before the thread starts, so the worker's final check sees it.
			isRequesting = true;
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread() {
				public void run() {
					super.run();
					Message msg = new Message();
					List<String> rows = new ArrayList<String>();
					// Starts as 1004 with the cannot-connect text. Types that have no branch
					// below, such as 0, REQUEST_PERFESSIONAL or REQUEST_DEPARTMENT, end with that
					// toast.
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(500);
						if (type == REQUEST_PROVINCE) {
							String[] province = getResources().getStringArray(
									R.array.province);
							for (String p : province) {
								rows.add(p);
							}
							msg.what = 1003;
						} else if (type == REQUEST_DEPARTMENT2) {
							// This branch, and the title and other-qualification branches, report
							// success with an empty row list.
							msg.what = 1003;
						} else if (type == REQUEST_CITY) {
							List<Location> locations = commonDB.get(pro);
							for (Location location : locations) {
								rows.add(location.getCity());
							}
							// Blanked so that a picked city is returned without a prefix. This
							// write runs on the worker thread.
							data = "";
							msg.what = 1003;
						} else if (type == REQUEST_PERFESSIONAL2) {
							List<String> perfessional = commonDB
									.getProfessionList(data);
							// The "all" row goes in at index 0, which is the row the click handler
							// treats as position 0.
							rows.add(getString(R.string.all));
							rows.addAll(perfessional);
							msg.what = 1003;
						} else if (type == REQUEST_TITLE) {// 职称
							msg.what = 1003;
						} else if (type == REQUEST_OTHER_QUAL) {// 其他资格证
							msg.what = 1003;
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (msg.what == 1003) {
						msg.obj = rows;
					}
					// If the timeout has already closed the request, the loaded result is
					// discarded.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A child's OK result is passed straight up; on cancel the user stays on this screen.
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
