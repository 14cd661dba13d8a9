/*
 * Shows a project's earth points in a pull-to-refresh list and lets the user add, edit, delete or
 * bulk-import them from an .xls sheet. HttpTask loads points of type "0" from
 * HttpEarthPointService into earthPointList, the list the adapter draws. DeletePointTask removes
 * one point, and the add and edit options open AddEarthPointFragment. An import goes from
 * onActivityResult to parseExcel on a worker thread, then addRowData for each row, then one
 * HttpTaskAddFilePoint per valid row, and ends with an HttpTask reload that closes the progress
 * dialog. isFlash, set through a callback registered with AddEarthPointFragment, decides whether a
 * newly built view reloads.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.adapter.EarthPointAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.EarthPointObject;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.DataFormatException;
import com.garrivik.filemanager.FileManager;
import com.garrivik.service.http.HttpEarthPointService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.widget.ListDialog;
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

public class EarthTopPointFragment extends BaseFragment implements OnClickListener{
	
	private String TAG = EarthTopPointFragment.class.getSimpleName();
	/**
	 * Backing list shared with the adapter; it is changed by the refresh listener and by the
	 * tasks' onPostExecute, all on the UI thread.
	 */
	private List<EarthPointObject> earthPointList = new ArrayList<EarthPointObject>();
	private Project project;
	// 界面控件
	private TextView title;
	private PullToRefreshListview listView;
	private EarthPointAdapter adapter;
	private ImageView callback;
	private ImageView addPoint;
	private LinearLayout progressLayout;
	private LinearLayout noPointLayout;
	/**
	 * Single progress dialog reference used by both delete and import; whichever path opens a
	 * dialog overwrites it, and the task that finishes closes it.
	 */
	private ProgressDialog dialog;
	/**
	 * Cleared at the start of each import and given one entry per row that was sent for upload.
	 */
	private List<EarthPointObject> add_list = new ArrayList<EarthPointObject>();
	/**
	 * True on creation; the AddEarthPointFragment callback can change it, and when it is false a
	 * recreated view keeps the current list without reloading.
	 */
	private boolean isFlash;

	public static EarthTopPointFragment newInstance(Project project) {
		EarthTopPointFragment f = new EarthTopPointFragment();
		Bundle b = new Bundle();
		b.putSerializable("project", project);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the callback is registered, so a value later reported by
		// AddEarthPointFragment wins.
		isFlash=true;
		back();
		project = (Project) getArguments().getSerializable("project");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_earth_base_point, null);
		// The adapter holds this same list instance, so later clear/addAll followed by
		// notifyDataSetChanged updates the rows.
		adapter = new EarthPointAdapter(earthPointList, getActivity());
		initView(view);
		setListViewListener();
		view.setOnTouchListener(this);
		return view;
	}

	private void initView(View v) {
		progressLayout = (LinearLayout) v.findViewById(R.id.progress_layout);
		// When a load starts, the progress layout stays visible until HttpTask.onPostExecute hides
		// it.
		if (isFlash) {
			new HttpTask().execute("加载点位");
		} else {
			progressLayout.setVisibility(View.GONE);
		}
		noPointLayout = (LinearLayout) v.findViewById(R.id.no_point);
		noPointLayout.setVisibility(View.GONE);
		title = (TextView) v.findViewById(R.id.title);
		title.setText(getString(R.string.earth_top_point));
		listView = (PullToRefreshListview) v.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		callback = (ImageView) v.findViewById(R.id.callback);
		addPoint = (ImageView) v.findViewById(R.id.add_point);
		callback.setOnClickListener(this);
		addPoint.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.callback:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.add_point:
			showMoreMenu();
			break;
		}
	}

	private void setListViewListener() {
		listView.setOnItemLongClickListener(new OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// List positions are one ahead of list indexes, so position 1 maps to index 0;
				// position 0 and positions past the end open no dialog.
				int pos = position - 1;
				if (pos >= 0 && pos < earthPointList.size()) {
					EarthPointObject data = earthPointList.get(pos);
					showDialog(data, pos);
				}
				// Returning false leaves the long press unconsumed.
				return false;
			}
		});
		
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Rows are cleared at once so stale points are not shown while the reload runs.
				progressLayout.setVisibility(View.GONE);
				earthPointList.clear();
				adapter.notifyDataSetChanged();
				new HttpTask().execute("刷新加载");
			}
		});
		listView.setItemsCanFocus(true);
	}

	private void showDialog(final EarthPointObject data, final int position) {
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.delete));
		builder.addItem(getString(R.string.edit));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// which follows the addItem order above: 0 is delete, 1 is edit.
				if (which == 0) { // 删除
					// Arguments go to deleteEarthPoint as projectId, pointNo, pointType, in that
					// order.
					new DeletePointTask(position).execute(data.getProjectId(),
							data.getPointNo(), data.getPointType());
				} else if (which == 1) { // 编辑

					FragmentTransaction fragment = getFragmentManager()
							.beginTransaction();
					fragment.replace(
							R.id.container,
							AddEarthPointFragment.newInstance(project, data,
									"0")).addToBackStack(null).commit();
				}
			}
		});
		builder.show();
	}

	/**
	 * 显示添加菜单
	 */
	private void showMoreMenu() {
		// Action ids 0 and 1 are what the click listener below switches on: 0 adds a single point,
		// 1 starts a file import.
		ActionItem more_item = new ActionItem(0,
				getString(R.string.add_one_pile_position));
		final QuickAction quickAction = new QuickAction(getActivity(),
				1);
		quickAction.addActionItem(more_item);

		ActionItem delete_item = new ActionItem(1,
				getString(R.string.file_mount_import));
		quickAction.addActionItem(delete_item);
		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					@Override
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						FragmentManager manager = getFragmentManager();
						FragmentTransaction transaction = manager
								.beginTransaction();
						if (actionId == 0) {
							transaction
									.replace(
											R.id.container,
											AddEarthPointFragment
													.newInstance(project, null,
															"0"))
									.addToBackStack(null).commit();
						} else if (actionId == 1) {
							// The file chooser's result is handled in onActivityResult under
							// request code 3 with a "path" extra.
							FileManager.jump(EarthTopPointFragment.this);
						}
					}
				});
		quickAction.show(addPoint);
	}

	private void getDefaultProgressDialog(String msg) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false); // 触摸不退出
		dialog.show();
	}

	/**
	 * Registers a callback with AddEarthPointFragment that writes the reported flag into isFlash.
	 */
	public void back() {
		AddEarthPointFragment.flashView(new AddEarthPointFragment.isGetHttp() {
			
			@Override
			public void getHttp(boolean isflash) {
				isFlash = isflash;
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results for request code 3 are handled; any other code or result is
		// ignored.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 3: // 选择文件返回
				if (null != data) {
					Bundle bundle = data.getExtras();
					String file_path = (String) bundle.get("path");
					// A path equal to "/sdcard" is dropped without a message. The extension test
					// ignores case, so "Points.XLS" is parsed, while ".xlsx" only gets a hint to
					// convert, because jxl reads only the older .xls format.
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
			}
		}
	}

	/**
	 * 解析Excel文件
	 * 
	 * @param path
	 */
	private void parseExcel(final String path) {
		// The workbook is read off the UI thread; every toast, dialog and reload it triggers goes
		// back through runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Workbook book = null;
				boolean failed = false;
				try {
					add_list.clear();
					File file = new File(path);
					book = Workbook.getWorkbook(file);
					// 获取第一个工作表
					Sheet sheet = book.getSheet(0);

					int columns = sheet.getColumns(); // 总列数
					int rows = sheet.getRows(); // 总行数

					// Each row is turned into a list of strings, one per column across the sheet's
					// full width, so the indexes in addRowData line up with sheet columns.
					for (int i = 1; i < rows; i++) {
						List<String> data_list = new ArrayList<String>();
						for (int j = 0; j < columns; j++) {

							Cell cell = sheet.getCell(j, i);
							Log.d(TAG, "cell type = " + cell.getType());
							Log.d(TAG, "cell content = " + cell.getContents());
							// Empty cells become empty strings so later columns keep their
							// indexes; for example, a blank type column still leaves the edge flag
							// at index 6.
							if (cell.getType() == CellType.EMPTY) {
								// Row index 0 is treated as a header and never imported. For a
								// 5-row sheet, row 1 opens the progress dialog, rows 2 and 3 only
								// upload, and row 4 uploads and then reloads the list. With
								// exactly 2 rows, row 1 is both first and last.
								data_list.add("");
							} else {
								data_list.add(cell.getContents());
							}
						}
						// 第一行时显示进度框, 最后一行上传后刷新界面
						addRowData(i == 1, i == rows - 1, data_list);
					}
				} catch (DataFormatException e) {
					// A bad row stops the loop there; rows before it were already sent for upload
					// and are not undone.
					failed = true;
					showUIToast((e.getMessage()));
				} catch (Exception e) {
					failed = true;
					e.printStackTrace();
					showUIToast(getString(R.string.excel_date_error));
				} finally {
					if (book != null) {
						book.close();
					}
					// A failed row sends no last row, so the reload that closes the dialog starts here.
					if (failed) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new HttpTask().execute("加载点位");
							}
						});
					}
				}
			}
		}).start();
	}

	/**
	 * Lets the worker thread show a toast, which must run on the UI thread.
	 */
	private void showUIToast(final String text) {
		getActivity().runOnUiThread(new Runnable() {

			@Override
			public void run() {
				toast(text);
			}
		});
	}

	/**
	 * 解析的数据过程
	 * 
	 * @param data_list
	 * @throws DataFormatException
	 */
	public void addRowData(final boolean isOk, boolean flash,
			List<String> data_list) throws DataFormatException {
		// If the last row is too short or has no point number, nothing is uploaded, but the list
		// is still reloaded so the import dialog closes; a trailing blank row takes this path.
		if (flash && (data_list.size() < 7 || TextUtils.isEmpty(data_list.get(1)))) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					new HttpTask().execute("加载点位");
				}
			});
			return;
		}
		// Expected columns are: 1 point number, 2 to 4 X/Y/Z, 5 type, 6 edge flag, and 7 an
		// optional note. Column 0 is never read. Rows that are not last and have fewer than 7
		// columns or no point number are skipped silently.
		if (data_list.size() >= 7) {
			EarthPointObject epo = new EarthPointObject();
			epo.setPointNo(data_list.get(1));
			if (!TextUtils.isEmpty(epo.getPointNo())) {
				// All three coordinates must pass StringUtils.isDouble; otherwise the whole import
				// stops with a message naming the point in column 1.
				if (StringUtils.isDouble(data_list.get(2))
						&& StringUtils.isDouble(data_list.get(3))
						&& StringUtils.isDouble(data_list.get(4))) {
					epo.setPointX(data_list.get(2));
					epo.setPointY(data_list.get(3));
					epo.setPointZ(data_list.get(4));
				} else {
					throw new DataFormatException(
							data_list.get(1) + getString(R.string.pile_position_format_error));
				}

				epo.setPointType(data_list.get(5));
				epo.setPointIsEdge(data_list.get(6));
				if (data_list.size() >= 8) {
					epo.setPointNote(data_list.get(7));
				}

				// The dialog opens only when sheet row 1 is valid; if that row is skipped, later
				// uploads run without a dialog.
				if (isOk) {
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog(getString(R.string.importing));
						}
					});
				}
				// Values are passed in the order doInBackground reads them as params[0..6]:
				// number, note, type, edge flag, x, y, z. Only the last row's task gets flash=true
				// and reloads the list.
				new HttpTaskAddFilePoint(flash).execute(epo.getPointNo(),
						epo.getPointNote(), epo.getPointType(),
						epo.getPointIsEdge(), epo.getPointX(),
						epo.getPointY(), epo.getPointZ());
				add_list.add(epo);
			}
		}
	}

	/**
	 * Same setup as getDefaultProgressDialog; import uses this one and delete uses the other.
	 */
	private void progressDialog(String message) {
		dialog = new ProgressDialog(getActivity());
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setMessage(message);
		dialog.show();
	}

	/**
	 * Clearing the field after dismiss makes a second call do nothing.
	 */
	private void dissmissProgressDialog() {
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}


	// 加载点位
	class HttpTask extends AsyncTask<String, String, Response> {
		// 后台线程读入, onPostExecute 中替换列表内容
		private List<EarthPointObject> loaded = new ArrayList<EarthPointObject>();

		/**
		 * Hides the empty-state view during the load; the null check covers a task started before
		 * initView has found it.
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (noPointLayout != null) {
				noPointLayout.setVisibility(View.GONE);
			}
		}

		@Override
		protected Response doInBackground(String... arg0) {
			Response response = new Response();
			response.setSuccess(false);
			// Without a network, no request is made and the task reports failure with a
			// network_poor message.
			if (NetworkUtils.isNetworkConnected(getActivity())) {
				try {
					String result = HttpEarthPointService.queryEarthPointByType(
							project.getId(), "0");
					
					Log.e("点位result",result);
					if (null != result) {
						JSONObject json = new JSONObject(result);
						// Only code 2 counts as success, and then every object in result.list is
						// mapped field by field. Any other code stores the raw body as the
						// descriptor, and a parse exception leaves success false.
						if (json.optInt("code") == 2) {
							JSONArray array = json.optJSONObject("result")
									.optJSONArray("list");
							for (int i = 0; i < array.length(); i++) {
								JSONObject object = array.optJSONObject(i);
								EarthPointObject earthPointObject = new EarthPointObject();
								earthPointObject.setId(object.optString("id"));
								earthPointObject.setProjectId(object
										.optString("projectId"));
								earthPointObject
										.setPointNo(object.optString("no"));
								earthPointObject.setPointNote(object
										.optString("note"));
								earthPointObject.setPointType(object
										.optString("type"));
								earthPointObject.setPointIsEdge(object
										.optString("isEdge"));
								earthPointObject.setPointX(object
										.optString("x"));
								earthPointObject.setPointY(object
										.optString("y"));
								earthPointObject.setPointZ(object
										.optString("z"));
								loaded.add(earthPointObject);
							}
							response.setSuccess(true);
						} else {
							response.setDescriptor(result);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				response.setDescriptor(getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// On failure the current rows stay as they were; only a successful load replaces them.
			if (result.isSuccess()) {
				earthPointList.clear();
				earthPointList.addAll(loaded);
			}
			progressLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
			// The empty-state view depends on the list after the update, so a failed first load
			// with no rows still shows it.
			if (earthPointList.size() <= 0) {
				noPointLayout.setVisibility(View.VISIBLE);
			}else {
				if (noPointLayout != null) {
					noPointLayout.setVisibility(View.GONE);
				}
			}
			// This dismissal is also what closes the import dialog once the last row's reload
			// finishes.
			dissmissProgressDialog();
			adapter.notifyDataSetChanged();
		}
	}

	// 删除点位
	class DeletePointTask extends AsyncTask<String, String, Response> {

		private int position;
		private EarthPointObject target;

		/**
		 * position is the list index captured when the dialog opened. onPostExecute removes the
		 * point that stood there from earthPointList.
		 */
		public DeletePointTask(int position) {
			this.position = position;
			// The point is captured now and removed by identity later, so rows that shift before
			// the server replies do not cause the wrong point to be removed. An out-of-range index
			// gives null, which matches no loaded point.
			this.target = position < earthPointList.size() ? earthPointList.get(position) : null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(getString(R.string.deleting));
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			if (NetworkUtils.isNetworkConnected(context)) {
				try {
					String result = HttpEarthPointService.deleteEarthPoint(
							params[0], params[1], params[2]);
					if (null != result) {
						JSONObject json = new JSONObject(result);
						// As with loading, code 2 is success; a null body is reported as a server
						// connection failure.
						if (json.optInt("code") == 2) {
							response.setSuccess(true);
						} else {
							response.setDescriptor(result);
						}
					} else {
						response.setDescriptor(getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				response.setDescriptor(getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (result.isSuccess()) {
				// The local list changes only after the server confirms the delete; on failure the
				// row stays and the descriptor is shown.
				earthPointList.remove(target);
				adapter.notifyDataSetChanged();
			}
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			// Shows the empty-state view once the last point is gone.
			if (earthPointList.size() < 1) {
				noPointLayout.setVisibility(View.VISIBLE);
			}
			if (result.isSuccess()) {
				toast(R.string.delete_success);
			} else {
				toast(result.getDescriptor());
			}
		}
	}

	class HttpTaskAddFilePoint extends AsyncTask<String, String, Response> {
		/**
		 * True only for the upload of the sheet's last row; it decides whether this task triggers
		 * the final reload.
		 */
		boolean mfalsh;

		public HttpTaskAddFilePoint(boolean flash) {
			mfalsh = flash;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			if (NetworkUtils.isNetworkConnected(getActivity())) {
				try {
					String result = HttpEarthPointService.addEarthPoint(
							project.getId(), params[0], params[1], params[2],
							params[3], params[4], params[5], params[6]);
					
					Log.e("添加result",String.valueOf(result));

					if (null != result) {
						JSONObject json = new JSONObject(result);
						if (json.optInt("code") == 2) {
							Log.e("添加位点result",result);
							response.setSuccess(true);
						} else {
							response.setDescriptor(result);
						}
					} else {
						response.setDescriptor(getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				response.setDescriptor(getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The reload runs whether or not the upload succeeded, so the import dialog closes
			// even when the last row fails.
			if (mfalsh) {
				new HttpTask().execute("加载点位");
			}
			if (result.isSuccess()) {
				Log.e("返回上一页","开始返回");
			} else {
				// Each failed row shows its own toast, so several failures give several toasts.
				toast(result.getDescriptor());
			}
		}
	}

}
