/*
 * Shows a paged list of pile construction records for the project passed in the intent extras,
 * loading 15 rows per server page on background threads. Each worker thread builds a Message and
 * sends it to myHandler, which runs on the UI thread. The handler cancels the pending 30-second
 * timeout, closes any progress dialog and updates the list, footer and buttons according to the
 * message code. Pull-to-refresh clears the rows, flips the sort order and reloads page 1, and
 * scrolling to the footer fetches the next page while totalCount exceeds start. Typing filters the
 * loaded rows locally into search_list, the search button queries the server, and separate flows
 * email the records, toggle the collection state and save remark edits. The isRequesting flag is
 * shared by these flows: it blocks overlapping page loads and drops late results.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.ConstructionAdapter;
import com.garrivik.bean.Config;
import com.garrivik.bean.Construction;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.http.HttpCollectionService;
import com.garrivik.service.http.HttpPileDriverService;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.InputDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 施工记录表
 * 
 */
public class ConstructionRecordActivity extends Activity implements View.OnClickListener
{
	/**
	 * Application context, used by the background threads for configuration lookups, network
	 * checks and strings.
	 */
	private Context context;
	/**
	 * Read from the "project" extra in onCreate. Its isPart() and getPartId() choose between the
	 * whole-project and the per-part endpoints in every request.
	 */
	private Project project;

	private PullToRefreshListview listView;// 下拉列表view
	private ConstructionAdapter adapter;// 适配器
	private List<Construction> list;// 数据
	private View loadMoreView;// 加载提示view
	private TextView foot_more;// 加载更多文本
	private ProgressBar foot_progress;// 加载进度条

	private Button search_ok_button;
	private Button back_button;// 返回按钮
	private Button rightButton01;
	private Button rightButton02;

	private Button cancelBtn;// 取消按扭
	private LinearLayout layout01;// 搜索view
	private LinearLayout layout02;// 无数据展示view
	private EditText searchEdt;// 搜索文本框

	private ConstructionAdapter search_adapter;// 搜索适配器
	private List<Construction> search_list;// 搜索数据

	/**
	 * Set true when a request starts and cleared by myHandler for every non-runnable message.
	 * While it is true, paging on scroll and pull-to-refresh are blocked. Worker threads post
	 * their result only if it is still true, so a result that arrives after the timeout is
	 * dropped.
	 */
	private boolean isRequesting = false;
	/**
	 * Row total reported by the last page response. Paging continues only while it is greater than
	 * start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 15;
	/**
	 * Zero-based row range of the next page to fetch. The page number sent to the server is start
	 * / ROW_COUNT + 1, so start 15 requests page 2.
	 */
	private int start, end;

	/**
	 * The handler also uses the literal codes 1000 (no network), 1001 (timeout), 1002 (exception,
	 * obj holds the Exception), 1003 (page result) and 1004 (error text in obj).
	 */
	private static final int SEND_SUCCESS = 1;
	private static final int COLLECTION_SUCCESS = 2;
	private static final int CANCLE_COLLECTION_SUCCESS = 3;
	private static final int UPDATE_REMRAKS = 4;
	private static final int SEARCH_SUCCESS = 5;

	private ProgressDialog dialog;
	/**
	 * Stays null until the server answers. "0" means the record table is collected and "1" means
	 * it is not. Background threads write it.
	 */
	private String collectStatus = null;

	/**
	 * Both startTime and endTime must match this pattern for getTimeDifference to produce a
	 * duration.
	 */
	SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
	/**
	 * Starts false, and each pull-to-refresh flips it before reloading. The first refresh
	 * therefore switches to ascending order. It is sent with each page request and also decides
	 * how rows are numbered.
	 */
	private boolean isAsc = false;// true升序，false降序

	/**
	 * Requires intent extras that contain a serialized Project under "project"; without them the
	 * bundle lookup fails. The listeners use list and adapter only inside callbacks, so setAdapter
	 * can run after setListener. The collection-state task and the first page load then run
	 * concurrently.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		this.context = this.getApplicationContext();
		Bundle bundle = getIntent().getExtras();
		project = (Project) bundle.getSerializable("project");
		setContentView(R.layout.activity_construction);
		start = 0;
		// With ROW_COUNT 15 the first range is rows 0 to 14.
		end = start + ROW_COUNT - 1;
		initViews();
		setListener();
		setAdapter();
		GetCollectTask task = new GetCollectTask();
		task.execute();
		getData();
	}

	private void initViews()
	{
		back_button = (Button) findViewById(R.id.back_button);
		rightButton01 = (Button) findViewById(R.id.rightButton01);
		rightButton02 = (Button) findViewById(R.id.rightButton02);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		layout02 = (LinearLayout) findViewById(R.id.layout02);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		// The footer is the load-more indicator. It is disabled so tapping it does nothing, and
		// its text and progress bar are switched by the scroll listener and the handler.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer,
				null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);
		// The footer is added here, before setAdapter assigns an adapter; older Android versions
		// accept footers only in that order.
		listView.addFooterView(loadMoreView);
		// 搜索文本框
		searchEdt = (EditText) findViewById(R.id.search_edit);
		cancelBtn = (Button) findViewById(R.id.search_cancel_button);
		search_ok_button = (Button) findViewById(R.id.search_ok_button);
	}

	private void setListener()
	{
		back_button.setOnClickListener(this);
		rightButton01.setOnClickListener(this);
		rightButton02.setOnClickListener(this);

		search_ok_button.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// The position is shifted down by one before it is compared with list indices.
				// This puts position 0 below the valid range.
				index--;

				if (index >= 0 && list.size() > index)
				{

				}
			}
		});
		// 设置滚动监听，用于上拉实现分页加载
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Forwards the scroll state so PullToRefreshListview can track its own pull
				// gesture.
				listView.onScrollStateChanged(view, scrollState);
				// Loads more rows only when not in search mode (the cancel button is visible only
				// while the search box has text), no request is in flight, and rows remain on the
				// server.
				if (cancelBtn.getVisibility() != View.VISIBLE && !isRequesting && totalCount > start)
				{
					boolean loadMore = false;
					try
					{
						// Loading starts only when the footer is the last visible item. Any
						// exception from the position lookup counts as not at the footer.
						loadMore = (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition());
					}
					catch (Exception e)
					{
						e.printStackTrace();
						loadMore = false;
					}
					if (loadMore)
					{
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);

						getData();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount)
			{
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});

		// 下拉刷新
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener()
		{

			@Override
			public void onRefresh()
			{
				// While searching, refresh only redraws the normal adapter and closes the pull
				// header; the server is not queried.
				if (cancelBtn.getVisibility() == View.VISIBLE)
				{// 搜索状态不能刷新
					adapter.notifyDataSetChanged();
					listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
				}
				else if (!isRequesting)
				{
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
					if (NetworkUtils.isNetworkConnected(getApplicationContext()))
					{
						layout02.setVisibility(View.GONE);
						// Resets to an empty list with the range 0 to 14 and reverses the order.
						// With isAsc false, the first refresh reloads page 1 in ascending order.
						list.clear();
						adapter.notifyDataSetChanged();
						start = 0;
						end = ROW_COUNT - 1;
						isAsc = !isAsc;
						getData();
					}
					else
					{
						// Sends code 1000, which the handler turns into the no-connection footer
						// and toast.
						myHandler.sendEmptyMessage(1000);
					}
				}

			}
		});

		listView.setItemsCanFocus(true);

		cancelBtn.setOnClickListener(this);

		searchEdt.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

				// 判断编辑框是否有内容输入
				String str = s.toString().toUpperCase();
				if (TextUtils.isEmpty(str))
				{
					// Clearing the text leaves search mode and puts the normal adapter back on the
					// list.
					cancelBtn.setVisibility(View.INVISIBLE);
					search_ok_button.setVisibility(View.GONE);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				else
				{
					foot_more.setText("");
					foot_progress.setVisibility(View.GONE);
					search_ok_button.setVisibility(View.VISIBLE);
					cancelBtn.setVisibility(View.VISIBLE);
					// The filter only sees rows already loaded into list; rows on later server
					// pages are not searched.
					search_list.clear();
					Construction temp = null;
					for (int i = 0; i < list.size(); i++)
					{
						temp = list.get(i);
						if (temp.getPile_no().contains(str) || temp.getRemarks().contains(str)
								|| temp.getPileAliasName().contains(str))
						{
							search_list.add(temp);
						}
					}
					listView.setAdapter(search_adapter);
					search_adapter.notifyDataSetChanged();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		searchEdt.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View v, boolean hasFocus)
			{

			}
		});
	}

	/**
	 * Each adapter keeps its own list object. Those lists are cleared and refilled rather than
	 * replaced, so the adapters stay bound to the live data. The list view switches between the
	 * two adapters to enter and leave search mode.
	 */
	private void setAdapter()
	{
		// 设置正常显示adpter
		list = new ArrayList<Construction>();
		adapter = new ConstructionAdapter(this, list);

		// 搜索显示adpter
		search_list = new ArrayList<Construction>();
		search_adapter = new ConstructionAdapter(this, search_list);

		listView.setAdapter(adapter);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.back_button:
			finish();
			break;
		case R.id.rightButton02:
			// A collected table ("0") offers cancellation; an unknown (null) or "1" state offers
			// collection.
			if ("0".equals(collectStatus))
			{
				canleCollectionDialog();
			}
			else
			{
				showCollectionDialog();
			}
			break;
		case R.id.rightButton01:
			showSendMailDialog();
			break;
		case R.id.search_ok_button:
			String key = searchEdt.getText().toString().trim();
			// A key that is empty after trimming is rejected with an inline error instead of a
			// request.
			if ("".equals(key))
			{
				searchEdt.setError(getString(R.string.content_null));
			}
			else
			{
				foot_progress.setVisibility(View.VISIBLE);
				foot_more.setText(R.string.loading);
				// Emptied here because getSearchData appends results directly to search_list.
				search_list.clear();
				listView.setAdapter(search_adapter);
				search_adapter.notifyDataSetChanged();
				getSearchData(key);
			}
			break;
		case R.id.search_cancel_button:
			// Setting empty text triggers the watcher's empty branch, which hides the cancel
			// button and restores the normal adapter.
			searchEdt.setText("");
			search_ok_button.setVisibility(View.GONE);
			break;
		}
	}

	/**
	 * The collect button appears only once rows are loaded and the collection state is known. Both
	 * GetCollectTask and the page handler call this, so whichever finishes second makes the button
	 * visible.
	 */
	private void showCollectStatus()
	{
		if (list.size() > 0 && collectStatus != null)
		{
			if ("0".equals(collectStatus))
			{
				rightButton02.setBackgroundResource(R.drawable.collected_normal);
			}
			else
			{
				rightButton02.setBackgroundResource(R.drawable.collect_normal);
			}
			rightButton02.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Marks a request in flight and arms the 30-second timeout. The thread waits one second, then
	 * fetches page start / ROW_COUNT + 1. The message defaults to 1004 with a cannot-reach-server
	 * text, which is sent as-is when the service returns null.
	 */
	private void getData()
	{
		isRequesting = true;
		myHandler.postDelayed(timeout, 30 * 1000);
		new Thread()
		{

			@Override
			public void run()
			{
				super.run();
				Message msg = new Message();
				msg.what = 1004;
				msg.obj = getString(R.string.cannot_connection_server);
				try
				{
					Thread.sleep(1000);
					String result = null;
					if (!project.isPart())
					{
						result = HttpPileDriverService.listProjectPositionRows(context,
								Config.getUserId(context), Config.getToken(context),
								project.getId(), (start / ROW_COUNT + 1) + "", ROW_COUNT + "", isAsc);
					}
					else
					{
						result = HttpPileDriverService.listPileDriverPositionRows(context,
								Config.getUserId(context), Config.getToken(context),
								project.getId(), project.getPartId(), (start / ROW_COUNT + 1) + "",
								ROW_COUNT + "", isAsc);
					}
					if (result != null)
					{
						JSONObject obj = new JSONObject(result);
						// Code 2 marks success. Any other code still sends 1003, but with the
						// server's text in obj; the handler then leaves the list and paging
						// unchanged.
						if (obj.getInt("code") == 2)
						{
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							totalCount = obj.getJSONObject("result").getInt("totalCount");
							List<Construction> rows = new ArrayList<Construction>();
							for (int i = 0; i < resArray.length(); i++)
							{
								final JSONObject object = resArray.getJSONObject(i);
								final Construction c = new Construction();
								c.setPile_no(object.getString("no"));
								c.setStart_time(object.getString("startTime"));
								c.setEnd_time(object.getString("endTime"));
								c.setPile_length(object.getString("len"));
								c.setPile_deviation(1000 * object.getDouble("deviation"));
								c.setRemarks(object.getString("description"));
								c.setStatues(object.getInt("status"));
								// 计算每根桩的打桩时间
								String time = getTimeDifference(c.getStart_time(), c.getEnd_time());
								c.setPiling_time(time);
								c.setPile_name(object.getString("pileDriverName"));
								c.setPileAliasName(JsonUtils.getJSONString(object, "aliasName"));
								c.setType(JsonUtils.getJSONInt(object, "type", 0));

								// Ascending numbers run on from the rows already shown: with 15
								// loaded, the next page is numbered 16 to 30. Descending numbers
								// count down from totalCount: with 40 in total, the first page is
								// numbered 40 to 26.
								if (isAsc)
								{
									c.setNumber(String.valueOf(list.size() + rows.size() + 1));
								}
								else
								{
									c.setNumber(totalCount - list.size() - rows.size() + "");
								}
								rows.add(c);

							}
							msg.obj = rows;
						}
						else
						{
							msg.obj = obj.getString("result");
						}
						msg.what = 1003;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					msg.obj = e;
					msg.what = 1002;
				}
				// Skipped when the timeout message has already cleared isRequesting, so a late
				// page is not appended.
				if (isRequesting)
				{
					myHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	private void showToast(String text)
	{
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Replaces the single dialog field. Only one progress dialog is tracked at a time, and
	 * dismissProgressDialog closes whichever one was created last.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable)
	{

		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface mydialog)
			{
			}
		});
		dialog.show();
	}

	/**
	 * Returns true only if a dialog was still open. SendingMailTask relies on this: if some other
	 * handler message has already closed the dialog, its result toast is skipped.
	 */
	private boolean dismissProgressDialog()
	{
		boolean dismissed = false;
		if (dialog != null)
		{
			dialog.dismiss();
			dialog = null;
			dismissed = true;
		}
		return dismissed;
	}

	/**
	 * Asks the server to email the construction records. A pile-driver id of "-1" is sent for
	 * whole-project records, or the part id when the project is a part. A server code of 2 marks
	 * success, and the server's result text becomes the toast.
	 */
	private class SendingMailTask extends AsyncTask<String, Integer, Response>
	{

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			getDefaultProgressDialog(getString(R.string.mail_sending), true);
		}

		@Override
		protected Response doInBackground(String... params)
		{
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context))
			{
				try
				{
					String pileDriverId = "-1";
					if (project.isPart())
					{
						pileDriverId = project.getPartId();
					}
					String result = HttpPositionService.sendConstructionRecords2(
							Config.getUserId(context), Config.getToken(context), project.getId(),
							pileDriverId);
					if (result != null)
					{
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2)
						{
							response.setSuccess(true);
						}
						response.setDescriptor(obj.getString("result"));
					}
					else
					{
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			}
			else
			{
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result)
		{
			super.onPostExecute(result);
			if (result.isSuccess())
			{
			}
			if (dismissProgressDialog())
			{
				if (result.isSuccess())
				{
				}
				showToast(result.getDescriptor());
			}
		}
	}

	/**
	 * Fetches the collection state once at start-up. Server code 2 sets collectStatus to "0" and
	 * any other code sets it to "1". Success only means the server answered, so a failed lookup
	 * leaves collectStatus null and the collect button stays hidden.
	 */
	private class GetCollectTask extends AsyncTask<String, Integer, Response>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Response doInBackground(String... params)
		{
			Response response = new Response();
			response.setSuccess(false);
			if (NetworkUtils.isNetworkConnected(context))
			{
				try
				{
					String result = HttpCollectionService.getstate(Config.getUserId(context), "3",
							project.getId());
					if (result != null)
					{
						JSONObject obj = new JSONObject(result);
						if (obj.getInt("code") == 2)
						{
							collectStatus = "0";
						}
						else
						{
							collectStatus = "1";
						}
						response.setDescriptor(obj.getString("result"));
						response.setSuccess(true);
					}
					else
					{
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			}
			else
			{
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result)
		{
			super.onPostExecute(result);
			if (result.isSuccess())
			{
				showCollectStatus();
			}
		}
	}

	/**
	 * Each request posts this 30 seconds ahead. Any handler message removes it. If it does fire,
	 * it sends 1001, which shows the timeout toast if the request is still marked in flight.
	 */
	private final Runnable timeout = new Runnable()
	{

		@Override
		public void run()
		{
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	/**
	 * Asks for confirmation before SendingMailTask starts; cancel only closes the dialog.
	 */
	private void showSendMailDialog()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.send_mail_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, int which)
			{
				AsyncTask<String, Integer, Response> task = new SendingMailTask();
				task.execute();
			}
		});

		builder.show();
	}

	private void showCollectionDialog()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(ConstructionRecordActivity.this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.collect_tip);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, int which)
			{
				collectionData();
			}
		});

		builder.show();
	}

	private void canleCollectionDialog()
	{
		CustomDialog.Builder builder = new CustomDialog.Builder(ConstructionRecordActivity.this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.canle_collect);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, int which)
			{
				cancleCollectionData();
			}
		});

		builder.show();
	}

	/**
	 * Prefills the current remark. Empty input is refused with a toast, and unchanged text just
	 * closes the dialog. Only changed text is saved through updatePile, which carries along the
	 * row position so that row can be redrawn.
	 */
	public void updatePileDialog(final String text, final String pile_no, final int position)
	{
		InputDialog.Builder builder = new InputDialog.Builder(this);
		builder.setTitle(R.string.remarks_dialog);
		builder.setHitMessage(R.string.please_input_remarks);
		builder.setMessage(text);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(final DialogInterface dialog, int which)
			{
				String temp = ((InputDialog) dialog).getInput();
				if (TextUtils.isEmpty(temp))
				{
					showToast(getString(R.string.not_allow_null));
				}
				else if (temp.equals(text))
				{
					dialog.dismiss();
				}
				else
				{
					dialog.dismiss();
					updatePile(temp, pile_no, position);
				}
			}
		});

		builder.show();
	}

	/**
	 * Adds the collection entry with action "0" and type "3". On success it sets collectStatus to
	 * "0" before posting COLLECTION_SUCCESS, so showCollectStatus already shows the collected
	 * icon. Server errors come back as 1004 with the server's text.
	 */
	private void collectionData()
	{
		if (NetworkUtils.isNetworkConnected(context))
		{
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.collectioning), false);
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread()
			{

				@Override
				public void run()
				{
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try
					{
						Thread.sleep(1000);
						String result = HttpCollectionService.addOrDellete("0",
								Config.getUserId(context), project.getName() + "施工记录表", "3",
								project.getId(), "");
						if (result != null)
						{
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2)
							{
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = COLLECTION_SUCCESS;
								collectStatus = "0";
							}
							else
							{
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
					{
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}
		else
		{
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Mirrors collectionData with action "1" to remove the entry. On success it sets collectStatus
	 * to "1" and posts CANCLE_COLLECTION_SUCCESS.
	 */
	private void cancleCollectionData()
	{
		if (NetworkUtils.isNetworkConnected(context))
		{
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.collectioning), false);
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread()
			{

				@Override
				public void run()
				{
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try
					{
						Thread.sleep(1000);
						String result = HttpCollectionService.addOrDellete("1",
								Config.getUserId(context), project.getName()
										+ getString(R.string.construction_table), "3",
								project.getId(), "");
						if (result != null)
						{
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2)
							{
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = CANCLE_COLLECTION_SUCCESS;
								collectStatus = "1";
							}
							else
							{
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
					{
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}
		else
		{
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Unlike the other requests, this one does not set isRequesting and always sends its message.
	 * On success the message carries the row position in arg1 and the new text in its data bundle
	 * under "text".
	 */
	private void updatePile(final String text, final String pile_no, final int position)
	{
		if (NetworkUtils.isNetworkConnected(context))
		{
			getDefaultProgressDialog(getString(R.string.saving), false);
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread()
			{

				@Override
				public void run()
				{
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try
					{
						Thread.sleep(1000);
						String result = HttpPositionService.updatedescription(project.getId(),
								pile_no, text);
						if (result != null)
						{
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2)
							{
								String res = obj.getString("result");
								msg.obj = res;
								msg.arg1 = position;
								Bundle b = new Bundle();
								b.putString("text", text);
								msg.setData(b);
								msg.what = UPDATE_REMRAKS;
							}
							else
							{
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					myHandler.sendMessage(msg);
				}
			}.start();
		}
		else
		{
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Formats end minus start in days, hours, minutes and seconds with Chinese unit labels, e.g.
	 * 93784 s gives 1天2小时3分钟4秒. Returns null when the day count is non-zero and the remainder fits none of
	 * the listed combinations, such as one day, zero hours and some minutes.
	 */
	private String getTimeDifference(String data1, String data2)
	{
		java.util.Date begin = null;
		java.util.Date end = null;
		try
		{
			begin = df.parse(data1);
			end = df.parse(data2);
		}
		catch (ParseException e)
		{
			e.printStackTrace();
			// An unparsable time gives null, which becomes the row's piling time.
			return null;
		}
		long between = (end.getTime() - begin.getTime()) / 1000;// 除以1000是为了转换成秒
		// For example, 3725 s gives 0 days, 1 hour, 2 minutes and 5 seconds, which is formatted as
		// 1小时2分钟5秒.
		long day1 = between / (24 * 3600);
		long hour1 = between % (24 * 3600) / 3600;
		long minute1 = between % 3600 / 60;
		long second1 = between % 60;
		System.out.println("" + day1 + "天" + hour1 + "小时" + minute1 + "分钟" + second1 + "秒");

		String result = null;
		if (day1 == 0 && hour1 != 0)
		{
			// Seconds are dropped only when minutes are non-zero and seconds are zero. 7200 s
			// therefore formats as 2小时0分钟0秒.
			if (minute1 != 0 && second1 == 0)
			{
				result = hour1 + "小时" + minute1 + "分钟";
			}
			else
			{
				result = hour1 + "小时" + minute1 + "分钟" + second1 + "秒";
			}
		}
		else if (day1 == 0 && hour1 == 0 && minute1 != 0)
		{
			if (second1 != 0)
			{
				result = minute1 + "分钟" + second1 + "秒";
			}
			else
			{
				result = minute1 + "分钟";
			}
		}
		else if (day1 == 0 && hour1 == 0 && minute1 == 0 && second1 != 0)
		{
			result = second1 + "秒";
		}
		else if (day1 != 0)
		{
			if (hour1 == 0 && minute1 == 0 && second1 == 0)
			{
				result = day1 + "天";
			}
			else if (hour1 != 0 && minute1 == 0 && second1 == 0)
			{
				result = day1 + "天" + hour1 + "小时";
			}
			else if (hour1 != 0 && minute1 != 0 && second1 == 0)
			{
				result = day1 + "天" + hour1 + "小时" + minute1 + "分钟";

			}
			else if (hour1 != 0 && minute1 != 0 && second1 != 0)
			{
				result = day1 + "天" + hour1 + "小时" + minute1 + "分钟" + second1 + "秒";
			}
		}
		else
		{
			if (day1 == 0 && hour1 == 0 && minute1 == 0 && second1 == 0)
			{
				result = "0秒";
			}
		}
		return result;

	}

	/**
	 * Queries the server with "-1" as the part id for whole projects. Rows are appended directly
	 * to search_list on the worker thread and numbered like page rows, counting from search_list's
	 * size. The descending numbers count down from totalCount of the last page load, not from the
	 * search total.
	 */
	private void getSearchData(final String key)
	{
		if (NetworkUtils.isNetworkConnected(this))
		{
			isRequesting = true;
			myHandler.postDelayed(timeout, 30 * 1000);
			new Thread()
			{

				@Override
				public void run()
				{
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try
					{
						Thread.sleep(1000);
						String result = null;
						if (!project.isPart())
						{
							result = HttpPileDriverService.searchPositionRows(Config.getUserId(context), project.getId(), "-1", key);
						}
						else
						{
							result = HttpPileDriverService.searchPositionRows(Config.getUserId(context), project.getId(), project.getPartId(), key);
						}
						if (result != null)
						{
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2)
							{
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
								for (int i = 0; i < resArray.length(); i++)
								{
									final JSONObject object = resArray.getJSONObject(i);
									final Construction c = new Construction();
									c.setPile_no(object.getString("no"));
									c.setStart_time(object.getString("startTime"));
									c.setEnd_time(object.getString("endTime"));
									c.setPile_length(object.getString("len"));
									c.setPile_deviation(1000 * object.getDouble("deviation"));
									c.setRemarks(object.getString("description"));
									c.setStatues(object.getInt("status"));
									// 计算每根桩的打桩时间
									String time = getTimeDifference(c.getStart_time(), c.getEnd_time());
									c.setPiling_time(time);
									c.setPile_name(object.getString("pileDriverName"));
									c.setPileAliasName(JsonUtils.getJSONString(object, "aliasName"));
									c.setType(JsonUtils.getJSONInt(object, "type", 0));
									if (isAsc)
									{
										c.setNumber(String.valueOf(search_list.size() + 1));
									}
									else
									{
										c.setNumber(totalCount - search_list.size() + "");
									}
									search_list.add(c);
								}
							}
							else
							{
								msg.obj = obj.getString("result");
							}
							// Sent even when the server code is not 2. The handler then reports no
							// results and ignores the server text in obj. A null service result
							// keeps the 1004 default instead.
							msg.what = SEARCH_SUCCESS;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					if (isRequesting)
					{
						myHandler.sendMessage(msg);
					}
				}
			}.start();
		}
		else
		{
			myHandler.sendEmptyMessage(1000);
		}
	}

	/**
	 * Every message, including ones for unrelated requests, cancels the pending timeout, closes the
	 * progress dialog and, unless it is a posted runnable, clears isRequesting. 1002 expects an
	 * Exception in obj, while 1004 and the collection codes expect a String.
	 */
	private final Handler myHandler = new Handler()
	{
		@Override
		public void dispatchMessage(Message msg)
		{
			// Posted runnables such as the timeout also pass through here with what 0. They close
			// the dialog and fall to default, and because they carry a callback, isRequesting
			// stays set. The 1001 message they send can therefore still show the timeout toast.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what)
			{
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				// Only the no-network case makes the footer visible again. It shows the retry text
				// instead of the progress bar.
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
				if (isRequesting)
				{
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
				// Only a real page appends rows and advances the range. After the first page,
				// start becomes 15 and end 29. A server error text leaves paging as it was.
				if (msg.obj instanceof List)
				{
					list.addAll((List<Construction>) msg.obj);
					start = end + 1;
					end = end + ROW_COUNT;
				}
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update)
						+ new Date().toLocaleString());
				// The footer keeps the loading text only while rows remain on the server. When
				// nothing remains, or after an error text, it is cleared.
				if (totalCount <= start)
				{
					foot_progress.setVisibility(View.GONE);
					foot_more.setText("");
				}
				else
				{
					foot_progress.setVisibility(View.VISIBLE);
					foot_more.setText(R.string.loading);
				}
				// An empty result hides the list and shows the no-data view. Otherwise the mail
				// button is revealed.
				if (list.size() == 0)
				{
					listView.setVisibility(View.GONE);
					layout02.setVisibility(View.VISIBLE);
				}
				else
				{
					rightButton01.setVisibility(View.VISIBLE);
				}
				showCollectStatus();
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null)
				{
					showToast((String) msg.obj);
				}
				break;
			case COLLECTION_SUCCESS:
				if (msg.obj != null)
				{
					showToast((String) msg.obj);
					showCollectStatus();
				}
				break;
			case CANCLE_COLLECTION_SUCCESS:
				if (msg.obj != null)
				{
					showToast(getString(R.string.cancel_success));
					showCollectStatus();
				}
				break;
			case UPDATE_REMRAKS:
				listView.onRefreshComplete();
				String text = msg.getData().getString("text");
				// Passes the row position, the list view and the loaded rows so the adapter can
				// apply the saved remark to that row.
				adapter.updataView(msg.arg1, listView, list, text);
				break;
			case SEARCH_SUCCESS:
				if (search_list.size() == 0)
				{
					showToast(getString(R.string.no_search_data));
				}
				foot_more.setText("");
				foot_progress.setVisibility(View.GONE);
				// Rebinds the search adapter because the rows were added off the UI thread after
				// the earlier notify.
				listView.setAdapter(search_adapter);
				search_adapter.notifyDataSetChanged();
				break;

			default:
				break;
			}
			// A posted runnable carries a callback; only ordinary messages end the in-flight
			// request.
			if (msg.getCallback() == null)
				isRequesting = false;
		}
	};

}
