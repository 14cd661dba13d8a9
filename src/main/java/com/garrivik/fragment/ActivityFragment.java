/*
 * Shows a paged list of news activity items for one type and user, fetched from the server `size`
 * entries at a time. onCreateView starts a first load when the list is empty, scrolling to the
 * footer asks for the next page, and pull-to-refresh clears the list, resets `page` to 1 and
 * fetches again. Each request runs in an HttpTask that parses the reply in the background into its
 * own list and appends it to the shared newsActivityObjectList in onPostExecute. `page`,
 * `totalCount` and the list are fields shared by the listeners and the tasks; `page` advances only
 * after a successful reply.
 */
package com.garrivik.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.garrivik.adapter.NewsActivityFragmentAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.NewsActivityObject;
import com.garrivik.bean.Response;
import com.garrivik.service.http.HttpNewsService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;
import com.garrivik.yantuyun.activity.NewsCommentActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityFragment extends BaseFragment {
	private String userId;
	private String newsType;
	private LinearLayout progressLayout, noNewsLayout, footProgresLayout;
	private PullToRefreshListview listView;
	private View footLayoutView;
	private NewsActivityFragmentAdapter adapter;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * 1-based page number read by the next request; onPostExecute increments it only on success,
	 * so a failed request asks for the same page again.
	 */
	private int page = 1;
	/**
	 * Total item count from the latest successful reply, written in doInBackground; more pages are
	 * requested only while the list is shorter than this.
	 */
	private int totalCount;
	private String size = "10";
	/**
	 * Last visible row when a load-more starts, restored after the new page is appended so the
	 * list does not jump.
	 */
	private int focusPosition = 0;
	private int newsAmount = 0;
	/**
	 * Static and replaced by commitFlash; the background task uses it for the network check and
	 * for error strings.
	 */
	private static Context thisContext;
	private List<NewsActivityObject> newsActivityObjectList = new ArrayList<NewsActivityObject>();// 本地的newsObject集合;
	/**
	 * Action codes tell HttpTask what started it: LOAD shows the full-screen progress, UPLOAD is
	 * the footer load-more, DOWN is pull-to-refresh.
	 */
	private int ACTION_LOAD = 101;
	private int ACTION_UPLOAD = 102;
	private int ACTION_DOWN = 103;
	/**
	 * Set in onCreate and checked again at the start of each doInBackground.
	 */
	private static boolean isNet = false;
	/**
	 * True while an ACTION_UPLOAD request is pending, so the footer does not request the same page twice.
	 */
	private boolean isLoadingMore = false;

	/**
	 * onCreate reads "type" and "userId" back from these arguments, so instances need to be built
	 * through this factory.
	 */
	public static ActivityFragment newInstance(String type, String userId) {
		ActivityFragment fragment = new ActivityFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("userId", userId);
		fragment.setArguments(bundle);
		return fragment;

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userId = getArguments().getString("userId");
		newsType = getArguments().getString("type");
		// The adapter wraps this same list instance that the tasks append to, so
		// notifyDataSetChanged is enough to show new rows; the list must be cleared or appended,
		// never replaced.
		adapter = new NewsActivityFragmentAdapter(getActivity(), newsActivityObjectList);
		thisContext = getActivity();
		isNet = NetworkUtils.isNetworkConnected(thisContext);
		initImageLoader();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news_module, null);
		view.setOnTouchListener(this);
		initViewe(view);
		setListViewListsener();
		// When the view is rebuilt for the same fragment instance and items are already loaded, no
		// new request starts and the old rows are shown again.
		if (newsActivityObjectList.size() == 0 && isAdded()) {
			new HttpTask(ACTION_LOAD).execute();
		}
		return view;
	}

	private void initViewe(View v) {
		footLayoutView = getActivity().getLayoutInflater().inflate(R.layout.listview_footer, null);
		footProgresLayout = (LinearLayout) footLayoutView.findViewById(R.id.foot_progress);
		progressLayout = (LinearLayout) v.findViewById(R.id.progress_layout);
		noNewsLayout = (LinearLayout) v.findViewById(R.id.no_news);
		listView = (PullToRefreshListview) v.findViewById(R.id.listview);
		// The footer is added before setAdapter, which older ListView versions require for footers
		// to appear.
		listView.addFooterView(footLayoutView);
		listView.setAdapter(adapter);
		noNewsLayout.setVisibility(View.GONE);
		progressLayout.setVisibility(View.GONE);
		// INVISIBLE rather than GONE keeps the footer's height, so the last row can still scroll
		// into view.
		footProgresLayout.setVisibility(View.INVISIBLE);
	}

	private void setListViewListsener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions are offset by one from the list, so position 1 opens item 0; the bound
				// check skips positions past the items, such as the footer (with 10 items it sits
				// at 11, and 11 - 1 is not below 10).
				if ((position - 1) < newsActivityObjectList.size()) {
					NewsCommentActivity.jump(getActivity(), newsActivityObjectList.get(position - 1), userId);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Fires only once scrolling stops with the last row, the footer, visible.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && view.getLastVisiblePosition() == (view.getCount() - 1)) {
					// The flag stops repeated idle events from requesting one page twice. Example
					// with totalCount 25 and size 10: after two pages the list holds 20 < 25, so a
					// third request goes out; after it, 25 is not below 25 and no more are made.
					if (!isLoadingMore && newsActivityObjectList.size() < totalCount) {
						isLoadingMore = true;
						if (footProgresLayout != null) {
							footProgresLayout.setVisibility(View.VISIBLE);
						}
						focusPosition = view.getLastVisiblePosition();
						new HttpTask(ACTION_UPLOAD).execute(String.valueOf(page), size, newsType);
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Forwards scroll events so the pull-to-refresh list still sees scroll positions
				// for its own pull handling.
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		listView.setItemsCanFocus(true);
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Clearing and notifying before the request removes stale rows at once, and `page`
				// is reset so the refresh fetches the first page.
				newsActivityObjectList.clear();
				adapter.notifyDataSetChanged();
				footProgresLayout.setVisibility(View.GONE);
				page = 1;
				new HttpTask(ACTION_DOWN).execute();
			}
		});
	}

	private void initImageLoader() {
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_default) // 设置图片在下载期间显示的图片
				.showImageForEmptyUri(R.drawable.ic_default)// 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.ic_default) // 设置图片加载/解码过程中错误时候显示的图片
				.cacheInMemory() // 设置下载的图片是否缓存在内存中
				.cacheOnDisc() // 设置下载的图片是否缓存在SD卡中
				.build();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both request codes, on RESULT_OK, start a refresh through the list's own refresh path.
		if (requestCode == 1001 && resultCode == getActivity().RESULT_OK) {

			listView.clickRefresh();

		}
		if (requestCode == 1 && resultCode == getActivity().RESULT_OK) {
			System.out.println("删除后刷新");
			listView.clickRefresh();
		}

	}

	/**
	 * Lets the host force a reload: swaps in the given context, empties the list and starts an
	 * ACTION_LOAD, which shows the full-screen progress.
	 */
	public void commitFlash(Context context) {
		thisContext = context;
		newsActivityObjectList.clear();
		adapter.notifyDataSetChanged();
		new HttpTask(ACTION_LOAD).execute();
		Log.e("传过来", "刷新");
	}

	/**
	 * Parsed items go into `fetchedList` on the background thread and reach the shared list only
	 * in onPostExecute, on the main thread.
	 */
	class HttpTask extends AsyncTask<String, String, Response> {
		int ACTION = 0;
		private List<NewsActivityObject> fetchedList = new ArrayList<NewsActivityObject>();

		public HttpTask(int ACTION) {
			this.ACTION = ACTION;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Only the first load shows the full-screen progress; refresh and load-more use the
			// list's header and footer instead.
			if (ACTION == ACTION_LOAD && progressLayout != null) {
				progressLayout.setVisibility(View.VISIBLE);
			}
			if (noNewsLayout != null) {
				noNewsLayout.setVisibility(View.GONE);
			}
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			// Connectivity is checked again when the task runs, not only in onCreate.
			isNet = NetworkUtils.isNetworkConnected(thisContext);
			if (isNet) {
				try {
					// The request reads `page`, `size`, `newsType` and `userId` from the fields at
					// the moment it runs.
					String result = HttpNewsService.getNewsActivity(newsType, userId, size, String.valueOf(page));
					Log.e("result", result);
					JSONObject jsonObject = new JSONObject(result);
					int code = jsonObject.optInt("code");
					// A code of 2 counts as success; any other code leaves success false with a
					// server error text, so `page` does not advance.
					if (code == 2) {
						response.setSuccess(true);
						JSONObject json = jsonObject.optJSONObject("result");
						// A missing result object, totalCount or list throws into the catch below,
						// which reports a server error.
						totalCount = json.getInt("totalCount");
						JSONArray resArray = json.getJSONArray("list");
						for (int i = 0; i < resArray.length(); i++) {
							JSONObject resObj = resArray.getJSONObject(i);
							NewsActivityObject newsActivityObject = new NewsActivityObject();
							newsActivityObject.setCity(resObj.optString("city"));
							newsActivityObject.setActivityId(resObj.optString("id"));
							newsActivityObject.setD_time(resObj.optString("d_time"));
							newsActivityObject.setContent(resObj.optString("content"));
							newsActivityObject.setWriterId(resObj.optString("from_id"));
							newsActivityObject.setWriter(resObj.optString("from_name"));
							newsActivityObject.setImageUrl(resObj.optString("from_imgurl"));
							newsActivityObject.setLogo(resObj.optString("logo"));
							newsActivityObject.setProvince(resObj.optString("province"));
							newsActivityObject.setType(resObj.optString("type"));
							// Unlike the optString fields, title and place use getString, so an
							// item without them throws into the catch and the reply is reported as
							// a server error.
							newsActivityObject.setTitle(resObj.getString("title"));
							newsActivityObject.setPlace(resObj.getString("place"));

							fetchedList.add(newsActivityObject);
						}
					} else {
						response.setDescriptor(thisContext.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					response.setDescriptor(thisContext.getString(R.string.cannot_connection_server));
					e.printStackTrace();
				}
			} else {
				response.setDescriptor(thisContext.getString(R.string.no_connection));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// Appended whatever the outcome; after a failure before any item was parsed,
			// `fetchedList` is empty and nothing is added.
			newsActivityObjectList.addAll(fetchedList);
			if (ACTION == ACTION_UPLOAD) {
				// Cleared before the isAdded check, so a detached fragment does not block later
				// load-more requests.
				isLoadingMore = false;
			}
			if (isAdded()) {
				// Called for every action, stamping the refresh header with the current time.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				adapter.notifyDataSetChanged();
				// The empty view depends on the merged list, so after a failed load-more the
				// existing rows stay and the empty view stays hidden.
				if (newsActivityObjectList.size() == 0) {
					noNewsLayout.setVisibility(View.VISIBLE);
				} else {
					noNewsLayout.setVisibility(View.GONE);
				}

				if (result.isSuccess()) {
					page++;
					if (footProgresLayout != null) {
						// The footer progress stays visible while more items remain on the server.
						if (newsActivityObjectList.size() < totalCount) {
							footProgresLayout.setVisibility(View.VISIBLE);
						} else {
							footProgresLayout.setVisibility(View.INVISIBLE);
						}
					}
				}
				if (progressLayout != null && progressLayout.getVisibility() != View.GONE) {
					progressLayout.setVisibility(View.GONE);
				}
				if (ACTION == ACTION_UPLOAD) {
					listView.requestFocus();
					// Returns the list to the row that was last visible when load-more began.
					listView.setSelection(focusPosition);
				}
			}
		}
	}
}
