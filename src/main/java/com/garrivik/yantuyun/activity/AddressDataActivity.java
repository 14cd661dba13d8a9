/*
 * Shows a project's address records in a pull-to-refresh list that is loaded from the server one
 * page at a time, and lets the user open, delete or add a record or import a batch from an .xls
 * sheet. Each network call runs on its own thread, builds one Message and sends it to myHandler,
 * which updates the list, footer and dialogs on the UI thread. Before each request a 30-second
 * timeout runnable is posted, and it sends code 1001 unless some message reaches the handler
 * first. Paging state is kept in start, end and totalCount, and isRequesting stops scrolling from
 * starting a load while a request is open. An import fills add_list from the sheet and then sends
 * ADD_ADDRESS_DATA, which starts a batch upload; a successful delete or upload refreshes the list.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.AddressDataAdapter;
import com.garrivik.bean.AddressData;
import com.garrivik.bean.Config;
import com.garrivik.app.bean.Project;
import com.garrivik.exception.DataFormatException;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpProjectService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddressDataActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Used as the log tag for the cell dumps in parseExcel.
	 */
	protected static final String TAG = null;
	/**
	 * Message codes for myHandler; the bare numbers 1000 to 1004 used below mean no network,
	 * timeout, exception, page loaded, and server or connection failure.
	 */
	private static final int DEL_SUCCESS  = 1;
	private static final int FORMAT_ERROR = 10;
	private static final int ADD_ADDRESS_DATA = 11;
	private static final int ADD_LIST_SUCCESS = 12;

	private Context context;
	private Controller controller;
	private ProgressDialog dialog;
	private String userId;
	/**
	 * Read from the Serializable extra "project"; it supplies the id for every request and the
	 * shared flag that hides the menu.
	 */
	private Project project;
	
	//UI
	private Button back_btn, more_btn;
	private PullToRefreshListview listView;
	private View loadMoreView;
	private ProgressBar foot_progress;
	private TextView foot_more;
	private LinearLayout layout01;
	private AddressDataAdapter adapter;
	/**
	 * Backing list of the adapter, shared with it; a refresh clears it and each accepted page is
	 * appended.
	 */
	private List<AddressData> list;
	/**
	 * Filled by the parse thread and then read by the upload thread, with ADD_ADDRESS_DATA passed
	 * between them.
	 */
	private List<AddressData> add_list = new ArrayList<AddressData>();
	private String file_path;
	
	/**
	 * Row total reported by the server; while it is 0 (before the first page arrives) scrolling
	 * never loads more.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 10;
	/**
	 * start is the first row index of the next page to request and end is its last; the page
	 * number sent is start/ROW_COUNT + 1, so start 20 asks for page 3.
	 */
	private int start = 0;
	private int end = start + ROW_COUNT - 1;
	/**
	 * Set before each request and cleared by the handler after it handles any non-runnable
	 * message.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		controller = Controller.getController(context);
		SharedPreferences settings = context.getSharedPreferences("config", Activity.MODE_PRIVATE);
		userId = settings.getString("userid", "");
		// getExtras() must be non-null here, so the caller has to pass the "project" extra.
		project = (Project) getIntent().getExtras().getSerializable("project");
		setContentView(R.layout.activity_address_data);
		initViews();
		setAdapter();
		setListener();
		// Loads the first page (start 0).
		getData();
	}
	
	private void initViews() {
		back_btn = (Button)findViewById(R.id.back_btn);
		more_btn = (Button)findViewById(R.id.more_btn);
		listView = (PullToRefreshListview) findViewById(R.id.listView);
		layout01 = (LinearLayout) findViewById(R.id.layout01);
		// The footer acts as a load-more and status line rather than a button, so it is disabled
		// and not clickable.
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
		loadMoreView.setClickable(false);
		loadMoreView.setEnabled(false);
		foot_more = (TextView) loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar) loadMoreView.findViewById(R.id.listview_foot_progress);

		listView.addFooterView(loadMoreView);
		
		// Shared projects hide the menu, which removes adding and importing.
		if (project.isShared()) {
			more_btn.setVisibility(View.GONE);
		}
	}
	
	private void setAdapter() {
		list = new ArrayList<AddressData>();
		adapter = new AddressDataAdapter(this, list);
		listView.setAdapter(adapter);
	}
	
	private void setListener() {
		back_btn.setOnClickListener(this);
		more_btn.setOnClickListener(this);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// List positions are one ahead of list indexes, so position 1 is list item 0; the
				// bounds check also rejects the footer's position.
				int pos = position - 1;
				if (pos >= 0 && pos < list.size()) {
					AddressData e = list.get(pos);
					// Mode 0 opens an existing record; the menu uses 1 with a blank record.
					controller.goAdddressDateActivity(AddressDataActivity.this, project, 0, e);
				}
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				int pos = position - 1;
				if (pos >= 0 && pos < list.size()) {
					final AddressData e = list.get(pos);
					showDelDialog(String.valueOf(e.getId()));
				}
				// Returning true consumes the long press, so the item click does not fire as well.
				return true;
			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the pull-to-refresh view can still track scrolling.
				listView.onScrollStateChanged(view, scrollState);
				if (isRequesting) {
					return;
				}
				// Every row has been fetched once start reaches totalCount; with 25 rows, start
				// becomes 30 after three pages and loading stops.
				if (totalCount <= start) {
					return;
				}
				boolean scrollEnd = false;
				try {  
                    // More is loaded only when the footer is the last visible row; if this lookup
                    // throws, it counts as not at the end.
                    if (view.getPositionForView(loadMoreView) == view
                            .getLastVisiblePosition())
                        scrollEnd = true;  
                } catch (Exception e) {  
                    scrollEnd = false;
                    e.printStackTrace();  
                }  

				if (scrollEnd) {
					foot_more.setText(R.string.loading);
					foot_progress.setVisibility(View.VISIBLE);
					getData();
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A refresh clears the list and resets the window to the first page before
				// loading; when offline, the list is kept.
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if (NetworkUtils.isNetworkConnected(context)) {
					layout01.setVisibility(View.GONE);
					list.clear();
					adapter.notifyDataSetChanged();
					
					start = 0;
					end = start + ROW_COUNT - 1;
					getData();
				} else {
					myHandler.sendEmptyMessage(1000);
				}

			}
		});
		listView.setItemsCanFocus(true);
	}
	
	private void getData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// The start value is captured so the reply can be matched to the window; if a refresh
			// resets start while the request is in flight, the stale page is dropped in case 1003.
			final int reqStart = start;
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					// This default reply (1004, cannot connect) is sent unchanged when the service
					// returns null.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpProjectService.getGeoloicalData(Config.getUserId(context), 
																			Config.getToken(context), 
																			project.getId(),
																			String.valueOf(reqStart/ROW_COUNT + 1),
																			String.valueOf(ROW_COUNT));
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							// Code 2 means success; for any other code, the "result" string goes
							// out as the 1004 error text.
							if (obj.getInt("code") == 2) {
								// Written on this worker thread and read on the UI thread by the
								// scroll listener.
								totalCount = obj.getJSONObject("result").getInt("totalCount");
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
								List<AddressData> page = new ArrayList<AddressData>();
								for(int i=0; i<resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									AddressData data = new AddressData();
									// getInt and getString throw if a key is missing, so one bad
									// record fails the whole page as 1002.
									data.setId(resObj.getInt("id"));
									data.setName(resObj.getString("name"));
									data.setOne_supporting_name(resObj.getString("firstName"));
									data.setOne_elevation(resObj.getString("firstHigh"));
									data.setTwo_supporting_name(resObj.getString("secondName"));
									data.setTwo_elevation(resObj.getString("secondHigh"));
									data.setThree_supporting_name(resObj.getString("thirdName"));
									data.setThree_elevation(resObj.getString("thirdHigh"));
									data.setX(resObj.getString("x"));
									data.setY(resObj.getString("y"));
									data.setZ(resObj.getString("z"));
									page.add(data);
								}
								msg.obj = page;
								msg.arg1 = reqStart;
								msg.what = 1003;
							} else {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = 1004;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Case 1002 casts obj to Exception, so this path must always carry the
						// exception.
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
	
    private final Handler myHandler = new Handler() {
		// super is called first, and then every message cancels the pending timeout, closes any
		// progress dialog and clears isRequesting, whatever its code, unless it is a posted
		// runnable.
		public void dispatchMessage(android.os.Message msg) {
			super.dispatchMessage(msg);
			myHandler.removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			// The success text is shown and the list is refreshed via clickRefresh.
			case DEL_SUCCESS:
				if (msg.obj != null) {
					toast((String)msg.obj);
					listView.clickRefresh();
				}
				break;
			case ADD_ADDRESS_DATA:
				// Parsing is finished, so the upload starts here on the UI thread.
				AddressDataActivity.this.addListData();
				break;
			case ADD_LIST_SUCCESS:
				if (msg.obj != null) {
					toast((String)msg.obj);
					listView.clickRefresh();
				}
				break;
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
				// isRequesting is still true here because it is cleared only after the switch, so
				// the timeout toast shows only while a request is open.
				if (isRequesting) {
					toast(getString(R.string.connection_timeout));
				}
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.contection_excption) + ((Exception)msg.obj).getMessage());
				break;
			// If a page comes back empty, start still moves on by ROW_COUNT.
			case 1003:
				// A page is applied only if it was requested for the current window; then the
				// window advances: from start 0, end 9 it becomes start 10, end 19.
				if (msg.arg1 == start) {
					list.addAll((List<AddressData>) msg.obj);
					start = end + 1;
					end = end + ROW_COUNT;
				}
				adapter.notifyDataSetChanged();
				// The refresh header gets the update time as its label.
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				// layout01 is the empty-state view, shown only when no rows are loaded.
				if (list.size() == 0) {
					layout01.setVisibility(View.VISIBLE);
				} else {
					layout01.setVisibility(View.GONE);
				}
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if (msg.obj != null) {
					// A failure with nothing loaded shows the empty view and hides the footer;
					// with rows loaded, only the message is toasted.
					if (list.size() == 0) {
						layout01.setVisibility(View.VISIBLE);
						loadMoreView.setVisibility(View.GONE);
					} else {
						toast((String)msg.obj);
						layout01.setVisibility(View.GONE);
					}
				}
				break;
			default:
				break;
			}
			if (msg.getCallback() == null)
				isRequesting = false;
		};
	};
	
	/**
	 * Sends the 1001 timeout message; any message that reaches the handler first removes this
	 * runnable.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	};

	public void toast(String text) {
		// Uses the application context, so it can be called from the handler at any time.
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_btn:
			finish();
			break;
		case R.id.more_btn:
			showMoreMenu();
			break;
		default:
			break;
		}
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void showDelDialog(final String id) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		builder.setMessage(R.string.determine_delete_address_data);
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				delData(id);
			}
		});
		builder.show();
	}
	
	/**
	 * Same request pattern as getData, plus a progress dialog that cannot be cancelled; the
	 * handler closes it when any message arrives.
	 */
	private void delData(final String id) {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			// The dialog is stored in the dialog field, where dismissProgressDialog in the handler
			// finds it.
			getDefaultProgressDialog(getString(R.string.deleting), false);
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpProjectService.deleteGeoloicalData(Config.getUserId(context), 
																			Config.getToken(context),
																			id);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = DEL_SUCCESS;
							} else {
								String res = obj.getString("result");
								msg.obj = res;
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
			myHandler.sendEmptyMessage(1000);
		}
	}

	/** 获取进度条 */
	private void getDefaultProgressDialog(String msg, boolean canceled) {
		// Each call replaces the dialog field with a new dialog.
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(canceled);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}

	/** 取消进度条 */
	private boolean dismissProgressDialog() {
		// Returns true only if a dialog was open and has now been closed.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			return true;
		}
		return false;
	}
	
	private void showMoreMenu() {
		// Action id 0 adds a record and id 1 imports a file; onItemClick dispatches on these ids.
		ActionItem addItem = new ActionItem(0, getString(R.string.add_address_data));
		QuickAction quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(addItem);
		ActionItem importItem = new ActionItem(1, getString(R.string.file_mount_import));
		quickAction.addActionItem(importItem);
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				if (actionId == 0) {
					AddressData data = new AddressData();
					controller.goAdddressDateActivity(AddressDataActivity.this, project, 1, data);
				} else if (actionId == 1) {
					//导入数据
					controller.goFileManager(AddressDataActivity.this);
				}
			}
		});
		
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {
			}
		});
		
		quickAction.show(more_btn);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// The picked file arrives as a "path" string extra under request code 3.
			case 3:
				// 文件操作
				if (data != null) {
					file_path = (String) data.getExtras().get("path");
					// The bare "/sdcard" path is ignored; only .xls is parsed, since jxl reads
					// only that format, and .xlsx gets a prompt to convert it.
					if (!file_path.equals("/sdcard")) {
						if (file_path.toLowerCase().endsWith(".xls")) {
							parseExcel(file_path);
						} else if (file_path.toLowerCase().endsWith(".xlsx")) {
							toast(getString(R.string.please_convert_format));
						} else {
							toast(getString(R.string.file_select_hint));
						}
					}
				}
				break;
			default:
				break;
			}
		}
	}

	
	/**
	 * The sheet is parsed on a worker thread, and each data row is passed to addRowData; the
	 * workbook is closed in finally on every path.
	 */
	private void parseExcel(final String path) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Workbook rwb = null;
				try {
					// Rows from any earlier import are discarded first.
					add_list.clear();
					File file = new File(path);
					rwb = Workbook.getWorkbook(file);
					Sheet sheet = rwb.getSheet(0);
					int column = sheet.getColumns();
					int row = sheet.getRows();
					// The loop starts at row 1, so row 0 is treated as a header and skipped.
					for (int i = 1; i < row; i++) {
						List<String> list = new ArrayList<String>();
						for (int j = 0; j < column; j++) {
							Cell cell = sheet.getCell(j, i);
							Log.d(TAG, "cell type = " + cell.getType());
							Log.d(TAG, "cell content = " + cell.getContents());
							// Empty cells become "", so every row list has exactly as many entries
							// as the sheet has columns.
							if (cell.getType() == CellType.EMPTY) {
								list.add("");
							} else {
								list.add(cell.getContents());
							}
						}
						//读取一行之后先执行
						addRowData(list);
					}
					//读取完毕后执行
					myHandler.sendEmptyMessage(ADD_ADDRESS_DATA);
				} catch (DataFormatException e) {
					showUIToast(e.getMessage());
				} catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(FORMAT_ERROR);
				} finally {
					if (rwb != null) {
						rwb.close();
					}
				}
			}
		}).start();
	}
		
	/**
	 * Toasts must be shown from the UI thread, and this is called from the parse thread.
	 */
	private void showUIToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				toast(text);
			}
		});
	}
	

	/**
	 * Excel每行数据的处理<br>
	 * @param list	一行数据
	 * @throws DataFormatException 
	 */
	public void addRowData(List<String> list) throws DataFormatException {
		// Columns: 0 is ignored, 1 is the name, 2 to 4 are x, y and z, and 5 to 10 are up to three
		// name and elevation pairs. Rows with fewer than 7 columns or a blank name are skipped
		// silently. With 8 columns, only the first pair is set and column 7 is ignored.
		if (list.size() >= 7) {//判断数据是否正确
			AddressData data = new AddressData();
			data.setName(list.get(1));
			if (!TextUtils.isEmpty(data.getName())) {
				// x, y and z must each pass StringUtils.isDouble; otherwise the row raises an
				// error that names it.
				if (StringUtils.isDouble(list.get(2)) && StringUtils.isDouble(list.get(3)) && StringUtils.isDouble(list.get(4))) {
					data.setX(list.get(2));
					data.setY(list.get(3));
					data.setZ(list.get(4));
					data.setOne_supporting_name(list.get(5));
					data.setOne_elevation(list.get(6));
					if (list.size() >= 9) {
						data.setTwo_supporting_name(list.get(7));
						data.setTwo_elevation(list.get(8));
						if (list.size() >= 11) {
							data.setThree_supporting_name(list.get(9));
							data.setThree_elevation(list.get(10));
						}
					}
					add_list.add(data);
				} else {
					throw new DataFormatException(list.get(1) + getString(R.string.pile_position_format_error));
				}
			}
		}
	}
	
	/**
	 * Uploads all of add_list in one call, even when it is empty because every row was skipped; on
	 * success, ADD_LIST_SUCCESS shows the server text and refreshes the list.
	 */
	private void addListData() {
		if (NetworkUtils.isNetworkConnected(context)) {
			isRequesting = true;
			getDefaultProgressDialog(getString(R.string.saving), false);
			myHandler.postDelayed(timeout, 30000L);
			new Thread() {
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj = getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(1000);
						String result = HttpProjectService.batchAddGeoloicalData(Config.getUserId(context), 
																			Config.getToken(context),
																			project.getId(),
																			add_list);
						if (result != null) {
							JSONObject obj = new JSONObject(result);
							if (obj.getInt("code") == 2) {
								String res = obj.getString("result");
								msg.obj = res;
								msg.what = ADD_LIST_SUCCESS;
							} else {
								String res = obj.getString("result");
								msg.obj = res;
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
			myHandler.sendEmptyMessage(1000);
		}

	}

}
