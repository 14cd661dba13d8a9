/*
 * Shows a paged, pull-to-refresh list of help entries fetched from the server, with a search box
 * above it and a category menu. Fetches run on a background thread started by getData or
 * getSearchData. They report back through myHandler, whose message code picks the outcome: page
 * loaded, search result, no network, timeout, exception or server error. The scroll, refresh and
 * handler code share the isRequesting flag, the start/end window and totalCount to stop
 * overlapping loads and to decide whether more pages exist. Every listener treats a visible cancel
 * button as meaning search mode is on.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.HelpAdapter;
import com.garrivik.bean.Config;
import com.garrivik.bean.Help;
import com.garrivik.service.http.HttpUserService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 帮助列表
 * 
 */
public class HelpActivity extends Activity implements View.OnClickListener {
	private Button backButton;
	private ImageButton moreButton;
	private View empty;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private TextView foot_more;
	private ProgressBar foot_progress;

	private EditText searchEdt;
	private Button cancelBtn;
	private Button search_ok_button;

	private HelpAdapter adapter;
	private List<Help> list;

	private HelpAdapter search_adapter;
	private List<Help> search_list;

	/**
	 * Set when a fetch starts and cleared by the handler. While it is set, scroll and refresh
	 * triggers are ignored, and a background result is delivered only if the flag is still true.
	 */
	private boolean isRequesting = false;
	/**
	 * Total entries reported by the server; another page is requested only while this exceeds
	 * start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 15;

	/**
	 * Index window of the next page to load; start divided by ROW_COUNT, plus one, gives the page
	 * number sent to the server.
	 */
	private int start = 0;
	private int end = ROW_COUNT - 1;
	/**
	 * Category filter sent with each page request; empty means no filter.
	 */
	private String category = "";

	/**
	 * Shares the value 0 with messages created by postDelayed, so the handler tells them apart by
	 * their callback.
	 */
	private final static int MSG_SEARCH = 0;

	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		setContentView(R.layout.activity_help);

		// Views must be found before listeners are attached, and the lists must exist before
		// getData runs, because the handler fills them.
		initViews();
		setListener();
		setAdapter();
		getData();
	}

	private void initViews() {
		backButton = (Button) findViewById(R.id.backButton);
		moreButton = (ImageButton) findViewById(R.id.moreButton);
		empty = (LinearLayout) findViewById(R.id.empty);
		listView = (PullToRefreshListview) findViewById(R.id.listView);

		// Footer row that shows the loading state or a retry hint; the row itself is not
		// clickable.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView
				.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView
				.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(loadMoreView);
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		search_ok_button = (Button) findViewById(R.id.search_ok_button);
	}

	private void setListener() {
		backButton.setOnClickListener(this);
		moreButton.setOnClickListener(this);
		search_ok_button.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				// List positions are one past the data index, so index 1 maps to element 0;
				// positions outside the current list, such as the footer, are ignored.
				int position = index - 1;
				// In search mode the rows come from search_list, otherwise from the full list.
				List<Help> current = (cancelBtn.getVisibility() == View.VISIBLE) ? search_list
						: list;
				if (position >= 0 && position < current.size()) {
					Help data = current.get(position);
					if (data.getLink().startsWith("http://")) {

						WebviewActivity.jump(HelpActivity.this,
								data.getTitle(), data.getLink());
					} else {
						HelpTextActivity.jum(HelpActivity.this,
								data.getTitle(), data.getLink());
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);

				// 隐藏搜索框时就有效，加载更多数据
				if (cancelBtn.getVisibility() == View.VISIBLE) {
					return;
				}

				// Scroll paging is skipped in search mode and while a fetch is running.
				if (isRequesting) {
					return;
				}

				// A page is fetched only when totalCount exceeds start and the footer is the last
				// visible row; with totalCount 40, start 30 loads another page and start 45 does
				// not.
				if (totalCount > start) {
					// 数据未加载完
					boolean isEnd = false;
					try {
						isEnd = (view.getPositionForView(loadMoreView) == view
								.getLastVisiblePosition()) ? true : false;
					} catch (Exception e) {
						e.printStackTrace();
						isEnd = false;
					}

					if (isEnd) {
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
				// In search mode a pull only ends the refresh animation; nothing is reloaded.
				if (cancelBtn.getVisibility() == View.VISIBLE) {
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					return;
				}

				if (isRequesting) {
					return;
				}

				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");

				if (NetworkUtils
						.isNetworkConnected(getApplicationContext())) {
					empty.setVisibility(View.GONE);
					// An online refresh drops all loaded rows and resets the window to the first
					// page before fetching again.
					list.clear();
					adapter.notifyDataSetChanged();

					start = 0;
					end = ROW_COUNT - 1;

					getData();
				} else {
					myHandler.sendEmptyMessage(1000);
				}
			}
		});

		listView.setItemsCanFocus(true);
		cancelBtn.setOnClickListener(this);
		searchEdt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Typing filters the already loaded entries locally, keeping those whose title or
				// category contains the trimmed text; no server call is made.
				String condition = s.toString().trim();
				if (!TextUtils.isEmpty(condition)) {
					foot_more.setText("");
					foot_progress.setVisibility(View.GONE);
					search_ok_button.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);

					search_list.clear();
					for (Help temp : list) {
						if (temp.getTitle().contains(condition)
								|| temp.getCategory().contains(condition)) {
							search_list.add(temp);
						}
					}

					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				} else {
					// Clearing the text leaves search mode and puts the full list back.
					cancelBtn.setVisibility(View.INVISIBLE);
					search_ok_button.setVisibility(View.GONE);
					listView.setAdapter(adapter);
					// A 1003 message with no object updates the footer and empty state without
					// moving the page window.
					myHandler.obtainMessage(1003).sendToTarget();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
			}
		});
	}

	private void setAdapter() {
		list = new ArrayList<Help>();
		adapter = new HelpAdapter(this, list);

		search_list = new ArrayList<Help>();
		search_adapter = new HelpAdapter(this, search_list);

		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			finish();
			break;
		case R.id.moreButton:
			showMoreMenu();
			break;
		case R.id.search_cancel_button:
			// Emptying the field fires the text watcher, which leaves search mode.
			searchEdt.setText("");
			search_ok_button.setVisibility(View.GONE);
			break;
		case R.id.search_ok_button:
			// A blank key shows an error on the field and sends no request.
			String key = searchEdt.getText().toString().trim();
			if ("".equals(key)) {
				searchEdt.setError(getString(R.string.content_null));
				return;
			}
			foot_progress.setVisibility(View.VISIBLE);
			foot_more.setText(R.string.loading);

			// Server results replace the locally filtered rows and arrive as MSG_SEARCH in the
			// handler.
			search_list.clear();
			listView.setAdapter(search_adapter);
			search_adapter.notifyDataSetChanged();

			getSearchData(key);

			break;
		}
	}

	private void getData() {

		if (NetworkUtils.isNetworkConnected(HelpActivity.this)) {
			// Marks the request as running and arms the 30-second timeout, which any message
			// reaching the handler cancels.
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);

			new Thread() {
				public void run() {
					super.run();

					// Starts as the cannot-connect error, so a null response is reported as
					// failing to reach the server.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);

					try {

						// Each fetch waits one second before calling the server.
						Thread.sleep(1000);
						// The page number comes from the window: start 0 asks for page 1, start 15
						// for page 2.
						String result = HttpUserService.listHelp(Config.getUserId(context), Config.getToken(context), category, (start/ROW_COUNT)+1, ROW_COUNT);

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Only code 2 counts as success; any other code sends the server's
							// result text as a 1004 toast.
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result")
										.getJSONArray("list");
								totalCount = obj.getJSONObject("result").getInt(
										"totalCount");
								List<Help> page = new ArrayList<Help>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject object = resArray
											.getJSONObject(i);

									Help data = new Help();
									data.setId(object.getString("id"));
									data.setTitle(object.getString("title"));
									data.setLink(object.getString("link"));
									data.setCategory(object
											.getString("category"));
									page.add(data);
								}
								msg.obj = page;
								msg.what = 1003;
							} else {
								msg.obj = obj.getString("result");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout has already fired, isRequesting is false and this late result
					// is dropped.
					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * 打开帮助页面
	 * 
	 * @param activity
	 */
	public static void jump(Activity activity) {
		// Opens this screen on top of the given activity.
		Intent it = new Intent(activity, HelpActivity.class);
		activity.startActivity(it);
	}

	/**
	 * 获取数据超时
	 */
	private final Runnable timeout = new Runnable() {
		// Posted 30 seconds after a fetch starts; it sends 1001 unless a result message reaches
		// the handler first and removes it.
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * handler，处理获取数据后的业务
	 */
	private final Handler myHandler = new Handler() {
		// Runs for every message this handler delivers, so each one cancels the pending timeout
		// and, unless it is a posted runnable, ends the request state.
		public void dispatchMessage(android.os.Message msg) {
			// Runs posted runnables, such as timeout, before the switch; their messages carry a
			// callback and what 0.
			super.dispatchMessage(msg);

			removeCallbacks(timeout);
			switch (msg.what) {
			case MSG_SEARCH:
				// Skips the timeout runnable's own message so it is not read as a search result.
				if (msg.getCallback() != null) {
					break;
				}
				search_list.addAll((List<Help>) msg.obj);
				search_adapter.notifyDataSetChanged();
				if (search_list.size() == 0) {
					showToast(getString(R.string.no_search_data));
				}
				foot_more.setText("");
				foot_progress.setVisibility(View.GONE);
				break;
			// With no network the footer stays visible with a retry hint.
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				loadMoreView.setVisibility(View.VISIBLE);
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.no_connection));
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// The timeout toast shows only while the request is still counted as running.
				if (isRequesting) {
					showToast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				showToast(getString(R.string.contection_excption)
						+ ((Exception) msg.obj).getMessage());
				break;
			case 1003:
				// A message from the loading thread carries the new page; the window then moves
				// one page on: start 0 and end 14 become start 15 and end 29.
				if (msg.obj != null) {
					list.addAll((List<Help>) msg.obj);
					start = end + 1;
					end = end + ROW_COUNT;
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// The footer shows loading while entries remain beyond start; otherwise it goes
				// blank.
				if (totalCount <= start) {
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				} else {
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}

				// An empty list shows the empty view; the category button is shown in either case.
				if (list.size() == 0) {
					empty.setVisibility(View.VISIBLE);
					moreButton.setVisibility(View.VISIBLE);
				} else {
					moreButton.setVisibility(View.VISIBLE);
				}
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					showToast((String) msg.obj);
				}
				break;
			}

			// Because runnable messages leave the flag alone, the 1001 message sent by timeout
			// still finds isRequesting set.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

	/**
	 * Shows a long toast using the application context.
	 */
	private void showToast(String text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * 根据关键字查询帮助文档
	 * 
	 * @param key
	 */
	private void getSearchData(final String key) {
		if (NetworkUtils.isNetworkConnected(this)) {
			// Same flow as getData, but queries by keyword without paging and reports success as
			// MSG_SEARCH.
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000);

			new Thread() {
				public void run() {
					super.run();

					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);

					try {

						Thread.sleep(1000);
						String result = HttpUserService.keywordHelp(Config.getUserId(context), Config.getToken(context), key);

						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								JSONArray resArray = obj.getJSONObject("result")
										.getJSONArray("list");
								List<Help> found = new ArrayList<Help>();
								for (int i = 0; i < resArray.length(); i++) {
									JSONObject object = resArray
											.getJSONObject(i);

									Help data = new Help();
									data.setId(object.getString("id"));
									data.setTitle(object.getString("title"));
									data.setLink(object.getString("link"));
									data.setCategory(object.getString("category"));
									found.add(data);
								}
								msg.obj = found;
								msg.what = MSG_SEARCH;
							} else {
								msg.obj = obj.getString("result");
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}

					if (isRequesting) {
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		} else {
			myHandler.sendEmptyMessage(1000);
		}
	}
	
	private void showMoreMenu(){
		final String[] categorys = getResources().getStringArray(R.array.help_categorys);
		
		// Builds a popup with one item per category string, using the array index as the action
		// id.
		QuickAction quickAction = new QuickAction(this, 1);
		for(int i=0;i<categorys.length;i++){
			ActionItem item = new ActionItem(i, categorys[i]);
			quickAction.addActionItem(item);
		}
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Action id 0 clears the filter; any other id uses that category's text.
				if(actionId == 0){
					category = "";
				}else{
					category = categorys[actionId];
				}
				// Asks the list to refresh, so the next fetch starts from the first page with the
				// new category.
				listView.clickRefresh();
			}
		});
		
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
				
			}
		});
		
		quickAction.show(moreButton);
	}
}
