/*
 * Shows a project's points of type "1" in a pull-to-refresh list loaded from the server by
 * HttpTask. Long-pressing a point offers delete or edit, and the menu offers adding one point or
 * importing many from an .xls sheet. Loading, deleting and each imported row run as AsyncTasks,
 * and their results are applied on the UI thread to earthPointList, the list the adapter displays.
 * Excel import parses on its own thread and sends one add request per valid row. The last row's
 * task reloads the list; if that row was never sent, parseExcel's finally block reloads instead.
 */
package com.garrivik.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garrivik.adapter.EarthPointAdapter;
import com.garrivik.base.BaseFragment;
import com.garrivik.bean.EarthPointObject;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.exception.DataFormatException;
import com.garrivik.filemanager.FileManager;
import com.garrivik.service.Controller;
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

public class EarthBasePointFragment extends BaseFragment implements View.OnClickListener{
	/**
	 * Tag used for the per-cell logging in parseExcel.
	 */
	private static String TAG = EarthBasePointFragment.class.getSimpleName();
	private static final int FORMAT_ERROR = 10;
	private PullToRefreshListview listView;
	private EarthPointAdapter adapter;
	/**
	 * The same instance is handed to the adapter, so clearing or filling it and then calling
	 * notifyDataSetChanged is enough to update the screen; every change to it happens in UI-thread
	 * callbacks.
	 */
	private List<EarthPointObject> earthPointList = new ArrayList<EarthPointObject>();
	/**
	 * One progress dialog is shared by delete and import; a new one overwrites the reference, and
	 * whichever is stored is the one dismissed.
	 */
	private ProgressDialog dialog;
	private Controller controller;
	private Project project;
	private LinearLayout noPointLayout;
	private ImageView callback,addPoint;
	/**
	 * True after onCreate, so the first initView starts a load; the callback registered in back()
	 * can overwrite it before the view is rebuilt.
	 */
	private boolean isFlash = false;
	private static final int ADD_PILE = 4;
	private LinearLayout progressLayout;
	/**
	 * Points parsed in the current import, cleared when each import starts and written from the
	 * import thread.
	 */
	private List<EarthPointObject> add_list = new ArrayList<EarthPointObject>(); // add导入控制泥桩数据
	/**
	 * Set once the row for the final sheet line has been sent, because that row's task will reload
	 * the list; otherwise parseExcel's finally block does the reload.
	 */
	private boolean lastRowSent = false;
	
	/**
	 * The project is stored in the arguments under "project" and read back in onCreate.
	 */
	public static EarthBasePointFragment newInstance(Project project){
    	EarthBasePointFragment f = new EarthBasePointFragment();
    	Bundle b = new Bundle();
    	b.putSerializable("project", project);
    	f.setArguments(b);
		return f;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		isFlash = true;
		controller = Controller.getController(getActivity());
		project = (Project) getArguments().getSerializable("project");
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registers the callback each time the view is built, before initView reads isFlash.
		back();
		View view = inflater.inflate(R.layout.fragment_earth_base_point, null);
		adapter = new EarthPointAdapter(earthPointList, getActivity());
		initView(view);
		setListViewListener();
		view.setOnTouchListener(this);
		return view;
	}
	
	private void initView(View v){
		progressLayout = (LinearLayout)v.findViewById(R.id.progress_layout);
		// When isFlash is false, the current list contents are shown as they are and no load
		// starts.
		if(isFlash){
			new HttpTask().execute(
					"加载点位");
		}else{
			progressLayout.setVisibility(View.GONE);
		}
		noPointLayout = (LinearLayout)v.findViewById(R.id.no_point);
		noPointLayout.setVisibility(View.GONE);
		listView = (PullToRefreshListview)v.findViewById(R.id.listview);
		listView.setAdapter(adapter);
		callback = (ImageView)v.findViewById(R.id.callback);
		addPoint = (ImageView)v.findViewById(R.id.add_point);
		callback.setOnClickListener(this);
		addPoint.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.callback:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.add_point:
			// 显示添加 菜单(目前只有 添加单个泥桩 和 文件导入)
			showMoreMenu();
			break;
		}
	}
	
	private void setListViewListener(){
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The adapter index is position minus one, so position 1 maps to index 0; position
				// 0 and positions past the end fail the range check and do nothing.
				position = position - 1;
				if(position >= 0 && position < earthPointList.size()){
					EarthPointObject data = earthPointList.get(position);
					showDialog(data, position);
				}
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		
		listView.setOnRefreshListener(new com.garrivik.widget.PullToRefreshListview.OnRefreshListener() {

			@Override
			public void onRefresh() {
				progressLayout.setVisibility(View.GONE);
				// The rows go while the reload runs.
				earthPointList.clear();
				adapter.notifyDataSetChanged();
				if(progressLayout != null){
					progressLayout.setVisibility(View.GONE);
				}
				// HttpTask refills the list only on success, so a failed reload leaves it empty
				// and shows the no-point layout.
				new HttpTask().execute("刷新加载");
			}
		});
		listView.setItemsCanFocus(true);
	}
	
	private void showDialog(final EarthPointObject data, final int position){
		ListDialog.Builder builder = new ListDialog.Builder(getActivity());
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.delete));
		builder.addItem(getString(R.string.edit));
		builder.setOnClickListener(new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Item 0 is delete and item 1 is edit, matching the order addItem was called. The
				// delete task gets the position so it can remove the same object once the server
				// confirms.
				if(which == 0){
					new DeletePointTask(position).execute(data.getProjectId(), data.getPointNo(), data.getPointType());
				}else if(which == 1){
					// Edit passes the existing point, while the menu's add action passes null;
					// both use type "1".
					FragmentTransaction fragmentTrans = getFragmentManager().beginTransaction();
					fragmentTrans.replace(R.id.container, AddEarthPointFragment.newInstance(
							project, data, "1"))
							.addToBackStack(null)
							.commit();
				}
			}
		});
		builder.show();
	}
	
	private void showMoreMenu() {
		ActionItem addOnePileItem = new ActionItem(0, getString(R.string.add_one_pile_position));
		QuickAction quickAction = new QuickAction(getActivity(), 1);
		quickAction.addActionItem(addOnePileItem);
		// 文件操作
		final int FILE_IMPORT = 1;
		ActionItem importItem = new ActionItem(FILE_IMPORT, getString(R.string.file_mount_import));
		quickAction.addActionItem(importItem);
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {

			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				FragmentTransaction fragmentTrans = getFragmentManager().beginTransaction();
				if (actionId == 0){
					fragmentTrans.replace(R.id.container,
							AddEarthPointFragment.newInstance(project
									, null, "1"))
							.addToBackStack(null)
							.commit();
				}
				// 文件导入
				else if(actionId == FILE_IMPORT){
					FileManager.jump(EarthBasePointFragment.this);
				}
			}
		});
		quickAction.show(addPoint);
	}
	
	/**
	 * Each call creates a new modal dialog and replaces the reference in dialog.
	 */
	private void getDefaultProgressDialog(String msg) {
		dialog = new ProgressDialog(getActivity());
		dialog.setMessage(msg);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	 // 刷新点位列表所需的回调
		public void back(){
			// The callback only sets isFlash, which takes effect the next time initView runs.
			AddEarthPointFragment.flashView(new AddEarthPointFragment.isGetHttp() {
				
				@Override
				public void getHttp(boolean isflash) {
					isFlash = isflash;
				}
			});
		}
	
	/**
	 * On success the fetched points replace earthPointList; on failure the current list stays and
	 * the descriptor is not shown.
	 */
	class HttpTask extends AsyncTask<String, String, Response>{
		// 后台线程读入, onPostExecute 中替换列表内容
		private List<EarthPointObject> loaded = new ArrayList<EarthPointObject>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(noPointLayout != null){
				noPointLayout.setVisibility(View.GONE);
			}
		}

		@Override
		protected Response doInBackground(String... params) {
			Response response = new Response();
			response.setSuccess(false);
			// The response starts as unsuccessful, so no network, a null body, a code other than
			// 2, or any exception (such as a missing "result" or "list") all leave it false.
			if(NetworkUtils.isNetworkConnected(getActivity())){
				try {
					String result = HttpEarthPointService.queryEarthPointByType(project.getId(),"1");
					Log.e("点位result", result);
					if(result != null){
						JSONObject json = new JSONObject(result);
						int code = json.optInt("code");
						
						if(code == 2){
							JSONObject jo = json.optJSONObject("result");
							JSONArray array = jo.optJSONArray("list");
							// Each array element becomes one point; optString turns missing keys
							// into empty strings.
							for(int i = 0; i < array.length(); i++){
								JSONObject object = array.optJSONObject(i);
								EarthPointObject earthPointObject = new EarthPointObject();
								earthPointObject.setId(object.optString("id"));
								earthPointObject.setProjectId(object.optString("projectId"));
								earthPointObject.setPointNo(object.optString("no"));
								earthPointObject.setPointNote(object.optString("note"));
								earthPointObject.setPointType(object.optString("type"));
								earthPointObject.setPointIsEdge(object.optString("isEdge"));
								earthPointObject.setPointX(object.optString("x"));
								earthPointObject.setPointY(object.optString("y"));
								earthPointObject.setPointZ(object.optString("z"));
								loaded.add(earthPointObject);
							}
							response.setSuccess(true);
						}else{
							response.setDescriptor(result);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				response.setDescriptor(getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if (result.isSuccess()) {
				earthPointList.clear();
				earthPointList.addAll(loaded);
			}
			progressLayout.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			
			listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) 
					+ new Date().toLocaleString());
			// The empty view shows whether the server list was empty or a failed reload followed a
			// refresh that had cleared the list.
			if (earthPointList.size() <= 0 ) {
				noPointLayout.setVisibility(View.VISIBLE);
			}else{
				if(noPointLayout != null){
					noPointLayout.setVisibility(View.GONE);
				}
			}
			// This also dismisses an import progress dialog, since the last imported row's task
			// starts this reload.
			dissmissProgressDialog();
			adapter.notifyDataSetChanged();
		}
		
	}
	
	/**
	 * Deletes one point on the server using projectId, pointNo and type as parameters, then
	 * removes it from the list on success.
	 */
	class DeletePointTask extends AsyncTask<String, String, Response>{
		private int position;
		private EarthPointObject target;
		
		public DeletePointTask(int position){
			this.position = position;
			// The object is captured up front rather than kept as an index, so a list that changes
			// meanwhile cannot shift which point is removed; removing null or an absent object
			// changes nothing.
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
			if(NetworkUtils.isNetworkConnected(context)){
				try {
					String result = HttpEarthPointService.deleteEarthPoint(params[0], params[1], params[2]);
					if(result != null){
						JSONObject jo = new JSONObject(result);
						int code = jo.optInt("code");
						if(code == 2){
							response.setSuccess(true);
						}else{
							response.setDescriptor(result);
						}
					}else{
						// Unlike HttpTask, a null body gives a message for the failure toast.
						response.setDescriptor(getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				response.setDescriptor(getString(R.string.network_poor));
			}
			return response;
		}

		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if(result.isSuccess()){
				earthPointList.remove(target);
			}
			adapter.notifyDataSetChanged();
			if(dialog != null){
				dialog.dismiss();
				dialog = null;
			}
			// The empty view is shown after the last point goes but is not hidden here otherwise.
			if (earthPointList.size() < 1) {
				noPointLayout.setVisibility(View.VISIBLE);
			}
			if(result.isSuccess()){
				toast(R.string.delete_success);
			}else{
				toast(result.getDescriptor());
			}
		}
		
	}
	
	
	
	// 导入文件待返回
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result with request code 3 is handled. The exact path "/sdcard" is ignored,
		// names ending in ".xls" in any case are parsed, ".xlsx" gets a conversion hint, and any
		// other name gets a file hint.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 3:
				if(data != null){
					String file_path = (String)data.getExtras().get("path");
					if(!file_path.equals("/sdcard")){
						if(file_path.toLowerCase().endsWith(".xls")){
							parseExcel(file_path);
						}else if(file_path.toLowerCase().endsWith(".xlsx")){ // xlsx需转换为xls解析
							toast(getString(R.string.please_convert_format));
						}else{
							toast(getString(R.string.file_select_hint));
						}
					}
				}
				break;
			}
		}
	}
			/**
			 * 解析excel文件 文件 数据组装 以行为单位进行组装
			 * 
			 */
			private void parseExcel(final String path) {
				// jxl reads the file synchronously on this thread, and UI work is posted through
				// runOnUiThread.
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						Workbook workbook = null;
						try {
							// Both are reset so rows and the last-row flag from an earlier import
							// do not carry over.
							add_list.clear(); // 添加前先清空
							lastRowSent = false;
							File file = new File(path);
							workbook = Workbook.getWorkbook(file);
							// Sheet的下标是从0开始 获取第一张Sheet表
							Sheet sheet = workbook.getSheet(0);
							int columnCount = sheet.getColumns();// 获取总的列
							int rowCount = sheet.getRows();// 获取总的行
							for (int line = 1/* the 0 line is the column name */; line < rowCount; line++) {
								List<String> row = new ArrayList<String>();
								Cell cell;
								for (int number = 0; number < columnCount; number++) {
									cell = sheet.getCell(number, line);
									Log.d(TAG, "cell type = " + cell.getType());
									Log.d(TAG, "cell content = " + cell.getContents());
									if(cell.getType() == CellType.EMPTY){ //为空格
										row.add("");
									}else{
										row.add(cell.getContents());
									}
								}
								// 首行显示导入进度框 末行导入完成后刷新列表
								addRowData(line == 1, line == rowCount - 1, row);
							}
						} catch (DataFormatException e1) {
							showUIToast(e1.getMessage());
						}
						 catch (Exception e) {
							e.printStackTrace();
							showUIToast(getString(R.string.excel_date_error));
						} finally {
							if (workbook != null) {
								workbook.close();
							}
							// This covers every case where the final row started no reload: an
							// empty sheet, a final row skipped for being short or having no
							// number, or an exception.
							if (!lastRowSent) {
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
			 * Called from the import thread, so the toast is posted to the UI thread.
			 */
			private void showUIToast(final String text){
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						toast(text);
					}
				});
			}
			
			/**
			 * Column 1 is the number, columns 2 to 4 are x, y and z, column 5 is type, column 6 is
			 * isEdge and column 7 is an optional note. Rows under 7 cells or with a blank number
			 * are skipped silently. isOk opens the progress dialog and flash marks the final row.
			 */
			public void addRowData(boolean isOk,boolean flash, List<String> itemList) throws DataFormatException {
				if (itemList.size() >= 7) {
					EarthPointObject data = new EarthPointObject();
					data.setPointNo(itemList.get(1));
					if(!TextUtils.isEmpty(data.getPointNo())){
						// All three coordinates must pass isDouble; otherwise the whole import
						// stops with the point number in the message.
						if(StringUtils.isDouble(itemList.get(2)) && StringUtils.isDouble(itemList.get(3)) 
								&& StringUtils.isDouble(itemList.get(4))){
							data.setPointX(itemList.get(2));
							data.setPointY(itemList.get(3));
							data.setPointZ(itemList.get(4));
						}else{
							throw new DataFormatException(itemList.get(1) + getString(R.string.pile_position_format_error)); // 泥桩位置 格式错误(空 或 非数字)
						}
						data.setPointType(itemList.get(5));
						data.setPointIsEdge(itemList.get(6));
						if(itemList.size() >= 8){
							data.setPointNote(itemList.get(7));
						}
						// 开启线程添加
						if(isOk){ // 直执行一次
							getActivity().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									progressDialog(getString(R.string.importing));
								}
							});
						}
						// Each row gets its own add request, and only the one built with flash
						// true reloads the list when it finishes.
						new HttpTaskAddFilePoint(flash).execute(data.getPointNo(),data.getPointNote(),
								data.getPointType(),data.getPointIsEdge(),data.getPointX(),data.getPointY(),data.getPointZ());
						if(flash){
							lastRowSent = true;
						}
						add_list.add(data);
					}
				}
			}
			
			/**
			 * Adds one imported point to the project; with mfalsh set, it then starts the reload
			 * whose onPostExecute dismisses the import dialog.
			 */
			class HttpTaskAddFilePoint extends AsyncTask<String, String, Response>{
				boolean mfalsh;
				public HttpTaskAddFilePoint(boolean flash){
					mfalsh = flash;
				}
				@Override
				protected void onPreExecute() {
					super.onPreExecute();
				}

				@Override
				protected Response doInBackground(String... params) {
					Response response = new Response();
					if(NetworkUtils.isNetworkConnected(getActivity())){
						try {
							String result = HttpEarthPointService.addEarthPoint(project.getId(), params[0], params[1], params[2], params[3], params[4], params[5], params[6]);
							Log.e("添加result", result);
							if(result != null){
								JSONObject jo = new JSONObject(result);
								int code = jo.optInt("code");
								if(code == 2){
									Log.e("添加位点result", result);
									response.setSuccess(true);
								}else{
									response.setDescriptor(result);
								}
							}else{
								response.setDescriptor(getString(R.string.cannot_connection_server));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}else{
						response.setDescriptor(getString(R.string.network_poor));
					}
					return response;
				}

				@Override
				protected void onPostExecute(Response result) {
					super.onPostExecute(result);
					// The reload starts whether or not this row's add succeeded.
					if(mfalsh){
						new HttpTask().execute("加载点位");
					}
					if(result.isSuccess()){
						Log.e("返回上一页", "开始返回");
					}else{
						// Each failed row shows its own toast.
						toast(result.getDescriptor());
					}
				}
			}
			/**
			 * Same setup as getDefaultProgressDialog; the import path uses this one.
			 */
			private void progressDialog(String message){
				dialog = new ProgressDialog(getActivity());
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				dialog.setMessage(message);
				dialog.show();
			}
			/**
			 * The null check lets HttpTask call this even when no dialog was shown, as on a plain
			 * refresh.
			 */
			private void dissmissProgressDialog(){
				if(dialog != null){
					dialog.dismiss();
					dialog = null;
				}
			}

	
}
