/*
 * Shows a project's pile positions in a pull-to-refresh list and lets the user add, edit, delete
 * or import them. getData fetches rows changed since the cached update time on a worker thread,
 * writes them to PositionDB and posts the project's whole cached set to myHandler. The handler
 * merges and sorts that set into list through copyList and removeBlankRow, then refreshes the
 * adapter. Deletes, saves and Excel or collection imports run on threads or AsyncTasks and report
 * back through myHandler or their own onPostExecute. They share list, add_list, the progress
 * dialog field and isRequesting with a 30-second timeout runnable.
 */
package com.garrivik.yantuyun.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.adapter.PileAdapter;
import com.garrivik.base.BaseActivity;
import com.garrivik.bean.CachePosition;
import com.garrivik.bean.Collection;
import com.garrivik.bean.Config;
import com.garrivik.bean.Contact;
import com.garrivik.bean.PilePosition;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.db.PositionDB;
import com.garrivik.exception.DataFormatException;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.StringUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.widget.AddPileDialog;
import com.garrivik.widget.CustomDialog;
import com.garrivik.widget.ListDialog;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.widget.quickaction.ActionItem;
import com.garrivik.widget.quickaction.QuickAction;
import com.garrivik.yantuyun.R;

import java.io.File;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jxl.Cell;
import jxl.CellType;
import jxl.Sheet;
import jxl.Workbook;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 桩位录入界面
 * 
 */
public class AddPilePositionActivity extends BaseActivity implements View.OnClickListener{
	private static final String TAG =  AddPilePositionActivity.class.getSimpleName();
	/**
	 * Set true when getData or delPile starts a request and cleared by myHandler after any
	 * non-callback message. It blocks load-more while a fetch runs, lets the timeout toast show
	 * only once, and makes delPile drop a reply that arrives after the timeout.
	 */
	private boolean isRequesting = false;
	private boolean isResume = false;	
	private Context context;
	private Controller controller;
	private Button back_button;
	private Button more_button;
	private PullToRefreshListview listView;
	private PileAdapter adapter;
	private View loadMoreView;
	private TextView foot_more;		
	private ProgressBar foot_progress;
	private LinearLayout layout_footer;
	private Project project;
	private List<PilePosition> list;
	/**
	 * Entries here replace entries in list that have the same pile number when copyList runs. It
	 * is emptied on pull-to-refresh and at the end of every copyList.
	 */
	private List<PilePosition> tempList = new ArrayList<PilePosition>();
	private ProgressDialog dialog;
	ArrayList<Contact> selects;
	/**
	 * Load-more on scroll is attempted only while this exceeds start.
	 */
	private int totalCount = 0;
	private final int ROW_COUNT = 1000;
	/**
	 * start and end bound the current page of ROW_COUNT rows. After each successful fetch they
	 * move forward one page, e.g. from 0..999 to 1000..1999.
	 */
	private int start = 0;
	private int end = ROW_COUNT-1;
	private PositionDB positionDB;
	private LinearLayout layout01;
	private LinearLayout layout02;
	private FrameLayout fram_layout01;
	private FrameLayout fram_layout02;
	private Button add_button;
	private Button save_button;
	private Button del_button;
	private TextView tv_pile_no;
	
	/**
	 * Message codes for myHandler; the literal codes are 1000 no network, 1001 timeout, 1002
	 * exception in msg.obj, 1003 fetched list in msg.obj and 1004 failure text in msg.obj.
	 */
	private static final int DEL_PILE_SUCCESS = 2;
	private static final int DEL_PILE_FAIULE = 3;
	private static final int ADD_PILE = 4;
	private static final int REFRESH_LIST = 5;
	private static final int FORMAT_ERROR = 10;
	
	private List<PilePosition> del_list = new ArrayList<PilePosition>();//删除集合
	/**
	 * Filled by parseExcel or the add dialog and read by SaveTask and SaveTempTask, so each upload
	 * sends whatever was last put here.
	 */
	private List<PilePosition> add_list = new ArrayList<PilePosition>();//保存集合
	private String file_path;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The project extra must be read before getData runs, and views must exist before the
		// adapter and listeners are attached to them.
		super.onCreate(savedInstanceState);
		context = getApplicationContext();
		controller = Controller.getController(context);
		setContentView(R.layout.activity_add_pile_position);
		project = (Project)getIntent().getSerializableExtra("project");
		positionDB = new PositionDB(context);
		initViews();
		setAdapter();
		setListener();
		getData();
	}

	
	/**
	 * 初始化组件
	 */
	private void initViews() {
		back_button = (Button)findViewById(R.id.back_button);
		more_button = (Button)findViewById(R.id.more_button);
		listView = (PullToRefreshListview)findViewById(R.id.listView);
		loadMoreView = getLayoutInflater().inflate(R.layout.listview_footer, null);
	    loadMoreView.setClickable(false);  
	    loadMoreView.setEnabled(false);  
		foot_more = (TextView)loadMoreView.findViewById(R.id.listview_foot_more);
		foot_progress = (ProgressBar)loadMoreView.findViewById(R.id.listview_foot_progress);
		// The footer is added before setAdapter runs in onCreate; its position is later compared
		// with the last visible row to detect scrolling to the end.
		listView.addFooterView(loadMoreView);
		layout01 = (LinearLayout)findViewById(R.id.layout01);		
	}	

	/**
	 * 设置 Adapter
	 */
	private void setAdapter() {	
		// The adapter holds this same list instance, so every later mutation of list must be
		// followed by notifyDataSetChanged.
		list = new ArrayList<PilePosition>();
		adapter = new PileAdapter(AddPilePositionActivity.this, list);
		listView.setAdapter(adapter);
	}

	/**
	 * 设置组件监听事件
	 */
	private void setListener() {
		back_button.setOnClickListener(this);
		more_button.setOnClickListener(this);		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view ,int position, long id) {
				// Returning false leaves the long press unconsumed.
				return false;			
			}
		});		
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view ,int position, long id) {
				// The click position is shifted down by one before indexing list, e.g. position 1
				// opens list index 0. Positions outside list, such as the footer, are ignored.
				int pos = position-1;
				if(pos >= 0 && pos < list.size()){
					PilePosition data = list.get(pos);
					showMenuDialog(data);
				}
			}
		});		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				listView.onScrollStateChanged(view, scrollState);
				// Loads the next page only when no request is in flight and more rows are
				// expected, and only if the footer is the last visible row. If getPositionForView
				// throws, the list counts as not at the end.
				if(!isRequesting&&totalCount>start){
					boolean scrollEnd = false;
					try {
					      if (view.getPositionForView(loadMoreView) == view.getLastVisiblePosition())
					          scrollEnd = true;
					    } catch (Exception e) {
					      scrollEnd = false;
					      e.printStackTrace();
					    }
					if(scrollEnd){
						foot_more.setText(R.string.loading);
						foot_progress.setVisibility(View.VISIBLE);
						getData();
					}
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				listView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				
			}
		});	
		listView.setOnRefreshListener(new PullToRefreshListview.OnRefreshListener() {
			public void onRefresh() {
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				// With a connection, the list and the page window are reset to the first page
				// before refetching. Without one, message 1000 ends the refresh animation instead.
				if(NetworkUtils.isNetworkConnected(context)){
					layout01.setVisibility(View.GONE);
					tempList.clear();
					list.clear();
					adapter.notifyDataSetChanged();
					start = 0;
					end = ROW_COUNT-1;
					getData();
				}else{
					myHandler.sendEmptyMessage(1000);
				}
			}
		});
		listView.setItemsCanFocus(true);
	}
	
	
	/**
	 * Lets worker threads such as the Excel parser show a toast, since toast must run on the UI
	 * thread.
	 */
	private void showUIToast(final String text){
		runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				toast(text);
			}
		});
	}
	
	
	/**
	 * 获取单桩数据
	 */
	private void getData(){
		// The timeout is posted before the thread starts. Any message myHandler handles removes
		// it, so it fires only if no message has been handled within 30 seconds.
		if(NetworkUtils.isNetworkConnected(this)){			
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000L);
			new Thread(){
				@Override
				public void run() {
					super.run();
					// Defaults to 1004 with a connection error, so a null reply reaches the
					// handler as that failure without further assignment.
					Message msg = new Message();
					msg.what = 1004;
					msg.obj=getString(R.string.cannot_connection_server);
					try {
						Thread.sleep(100);
						String updateTime = CachePosition.getUpdateTime(context, project.getId());
						// The query time is taken before the request and shifted by the client's
						// time offset. It is stored only after success, so the next fetch asks for
						// changes made since this request began.
						String queryTime = TimeUtils.fromMilliseconds(System.currentTimeMillis() + Controller.getController(context).getClientContext().getErrorTime());
						String result = HttpPositionService.listByUpdateTime(Config.getUserId(context),Config.getToken(context), project.getId(), updateTime);
						if(result!=null){
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if(code==2){	
								List<PilePosition> tempList = new ArrayList<PilePosition>();
								JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
								for (int i=0; i < resArray.length(); i++) {
									JSONObject resObj = resArray.getJSONObject(i);
									PilePosition data = new PilePosition();
									data.setProjectId(project.getId());
									data.setId(resObj.getInt("id"));
									data.setPile_no(resObj.getString("no"));
									data.setStatus(resObj.getString("status"));
									data.setStartTime(resObj.getString("startTime"));
									data.setEndTime(resObj.getString("endTime"));
									data.setLen(resObj.getString("len"));
									data.setDeviation(resObj.getString("deviation"));
									data.setDescription(resObj.getString("description"));
									data.setMachineId(resObj.getString("pileDriverId"));
									data.setX(resObj.getString("x"));
									data.setY(resObj.getString("y"));
									data.setZ(resObj.getString("z"));
									data.setNx(resObj.getString("nx"));
									data.setNy(resObj.getString("ny"));
									data.setNz(resObj.getString("nz"));
									data.setSx(resObj.getString("sx"));
									data.setSy(resObj.getString("sy"));
									data.setSz(resObj.getString("sz"));
									data.setType(JsonUtils.getJSONInt(resObj, "type", 0));
									// A status of "-1" removes the pile from the local database
									// instead of saving it, so that pile is absent from the list
									// sent to the handler.
									if(("-1").equals(data.getStatus())){
										positionDB.delete(data.getProjectId(), data.getPile_no());
									}else{
										tempList.add(data);
									}
								}
								positionDB.saveAll(tempList);
								// Passes the whole cached set for the project, not just the
								// changes in this reply, to the handler, which appends it;
								// copyList later replaces entries with the same pile number.
								msg.obj = positionDB.getAll(project.getId());							
								CachePosition.setUpdateTime(context, project.getId(), queryTime);
								// The page window advances only on code 2; a failed fetch leaves
								// start and end unchanged.
								start = end + 1;
								end = end + ROW_COUNT;
								msg.what = 1003;
							}else{
								msg.obj = obj.getString("desc");
							}
						}else{
							msg.obj = context.getString(R.string.cannot_connection_server);
						}
					} catch (Exception e) {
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
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			finish();
			break;
		case R.id.more_button: //更多按钮
			Log.e("添加", "点击了");
			showMoreMenu();
			break;
		case R.id.add_button:
			 adapter.notifyDataSetChanged();
			 PilePosition data = new PilePosition();
			 list.add(data);
			 adapter.notifyDataSetChanged();
			break;
		case R.id.save_button:
			if(validate()){
				new SaveTask().execute();
			}else{
				toast(getString(R.string.data_canot_null));
			}
			break;
		default:
			break;
		}	
	}
	/**
	 * 校验列表数据合法性
	 * @return
	 */
	private boolean validate(){
		// Returns false as soon as any row lacks a pile number or one of x, y, z; an empty list
		// passes.
		for(PilePosition temp : list){
			if(TextUtils.isEmpty(temp.getPile_no())|| TextUtils.isEmpty(temp.getX()) ||
					TextUtils.isEmpty(temp.getY())||TextUtils.isEmpty(temp.getZ())){
				return false;
			}
		}
		return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode ==  RESULT_OK) {			
			switch (requestCode) {
			case 3:				
				if(data!=null){
					// Request 3 carries a chosen file path in the "path" extra. A path equal to
					// "/sdcard" is ignored, and only ".xls" is parsed, since the jxl library reads
					// only the older binary Excel format. Extensions are compared in lower case.
					file_path =	(String)data.getExtras().get("path");
					if(!file_path.equals("/sdcard")){
						if(file_path.toLowerCase().endsWith(".xls")){
							parseExcel(file_path);
						}else if(file_path.toLowerCase().endsWith(".xlsx")){
							toastInfo(getString(R.string.please_convert_format));
						}else{
							toastInfo(getString(R.string.file_select_hint));
						}						
					}
				}
				break;
			case 34://选择采集记录回调
				if(resultCode == RESULT_OK){
					// Only the project id of the first selected collection is used for the import.
					ArrayList<Collection> tempList = (ArrayList<Collection>)data.getSerializableExtra("selects");
					if(tempList.size()!=0){
						String projectId = tempList.get(0).getProject_id();
						new FromCollectImportTask().execute(new String[]{projectId});
						
					}
				}
				
				break;
			default:
				break;
			}
		}
	}
	
	
	/**
	 * 解析Execl
	 * 
	 * void
	 */
	private void parseExcel(final String path){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Workbook wb = null;
				try {
					// add_list is cleared first so rows from an earlier import are not uploaded
					// again.
					add_list.clear();
					File file = new File(path);
					Workbook workbook =	Workbook.getWorkbook(file);
					wb = workbook;
					Sheet sheet = workbook.getSheet(0);			    	
			    	int EveryColumn = sheet.getColumns();
			    	int EveryRow = sheet.getRows();
			    	// Row 0 is skipped as a header; every later row becomes a list of cell
			    	// strings, with empty cells as "".
			    	for(int everyRow=1; everyRow<EveryRow; everyRow++) {
			    		List<String> list = new ArrayList<String>();
			    		for(int everyColumn=0; everyColumn<EveryColumn; everyColumn++) {
			    			Cell cell = sheet.getCell(everyColumn, everyRow);
			    			Log.d(TAG, "cell type = "+cell.getType());
			    			Log.d(TAG, "cell content = "+cell.getContents());
			    			if(cell.getType() == CellType.EMPTY){
			    				list.add("");
			    			}else{
			    				list.add(cell.getContents());
			    			}
			    		}
			    		addRowData(list);
			    	}
			    	// Sent only when every row passed; myHandler then starts SaveTempTask to
			    	// upload add_list.
			    	myHandler.sendEmptyMessage(ADD_PILE); 
				}catch (DataFormatException e) {
					showUIToast(e.getMessage());	
				}catch (Exception e) {
					e.printStackTrace();
					myHandler.sendEmptyMessage(FORMAT_ERROR);
				}finally{
					// The workbook is closed on every path, including parse failures.
					if(wb!=null){
						wb.close();
					}					
				}
			}
		}).start();
	}

	/**
	 * Every entry in list and tempList must have a non-null pile number, since it is dereferenced
	 * for matching, isNumeric and both comparators.
	 */
	public void copyList(){
		//去重处理
		for(PilePosition temp : tempList){
			for(int i=0;i < list.size(); i++){
				if (temp.getPile_no().equals(list.get(i).getPile_no())) {
					list.remove(i);
					break;
				}
			}
		}
		// Digits-only pile numbers are ordered by numeric value and placed first; the rest follow
		// in plain string order. For example "10", "9", "A2", "A10" become 9, 10, A10, A2. An
		// empty pile number counts as numeric and sorts as zero.
		list.addAll(tempList);
		tempList.clear();
		List<PilePosition> list01 = new ArrayList<PilePosition>();
		List<PilePosition> list02 = new ArrayList<PilePosition>();
        for(int i=0;i<list.size();i++){
        	PilePosition data = list.get(i);
        	if(isNumeric(data.getPile_no())){
        		list01.add(data);
        	}else{
        		list02.add(data);
        	}
        }      
        Comparator comp01 = new Comparator<PilePosition>() {    	    
			@Override
			public int compare(PilePosition lhs, PilePosition rhs) {
				// BigInteger lets digit strings of any length compare without overflow.
				BigInteger pile_id01 = BigInteger.ZERO;
				if(!"".equals(lhs.getPile_no())){
					pile_id01 = new BigInteger(lhs.getPile_no());
				}
				BigInteger pile_id02 = BigInteger.ZERO;
				if(!"".equals(rhs.getPile_no())){
					pile_id02 = new BigInteger(rhs.getPile_no());
				}
				if (pile_id02.compareTo(pile_id01) < 0) {
					return 1;
				} else if (pile_id02.compareTo(pile_id01) == 0) {
					return 0;
				} else {
					return -1;
				}
			}
		};
    	Comparator comp02 = new Comparator<PilePosition>() {
			@Override
			public int compare(PilePosition o1, PilePosition o2) {
				return o1.getPile_no().compareTo(o2.getPile_no());
			}
		};
    	Collections.sort(list02, comp02);
    	Collections.sort(list01, comp01);
    	list.clear();
    	list.addAll(list01);
    	list.addAll(list02);
	}
	
	/**
	 * 将一行数据添加到每条集合
	 * @param list
	 */
	public void addRowData(List<String> list) throws DataFormatException{
		// Column 0 is ignored; column 1 is the pile number and columns 2 to 4 are x, y and z,
		// which must parse as numbers. An optional column 5 gives the type, with 0 passed as the
		// default. Example: "1","P3","10.5","20","3.2","1" gives pile P3 at 10.5, 20, 3.2 with
		// type 1.
		if(list.size()>=5){
			PilePosition data = new PilePosition();
			data.setPile_no(list.get(1));
			// Rows with fewer than five cells or a blank pile number are skipped silently rather
			// than rejected.
			if(!TextUtils.isEmpty(data.getPile_no())){
				if(StringUtils.isDouble(list.get(2)) && StringUtils.isDouble(list.get(3)) && StringUtils.isDouble(list.get(4))){
					data.setX(list.get(2));
					data.setY(list.get(3));
					data.setZ(list.get(4));
					if(list.size()>=6){
						data.setType(StringUtils.parseInt(list.get(5),0));
					}
					add_list.add(data);
				}else{
					// The pile number is prefixed so the user can find the bad row.
					throw new DataFormatException(list.get(1)+getString(R.string.pile_position_format_error));
				}
			}
		}
	}
	
	/**
	 * 去掉列表中的空行
	 */
	public void removeBlankRow(){
		// Walks backwards so a removal never shifts an index not yet visited; only rows with all
		// four fields empty are removed.
		for(int i=list.size()-1;i>=0;i--){
			PilePosition data = list.get(i);
			if(TextUtils.isEmpty(data.getPile_no())&&TextUtils.isEmpty(data.getX())
					&&TextUtils.isEmpty(data.getY())&&TextUtils.isEmpty(data.getZ())){
				list.remove(i);
			}
		}
	}
	
	
	/**
	 * 将文件名后缀转小写并去掉“.”
	 * 
	 * @param fileName
	 * @return  "" 表示没有文件类型
	 */
	public static String getFileType(String fileName) {
        // For example "Data.XLS" gives "xls" and "a.tar.gz" gives "gz"; null or a name without a
        // dot gives "".
        if (fileName != null) {
            int typeIndex = fileName.lastIndexOf(".");
            if (typeIndex != -1) {
                return fileName.substring(typeIndex + 1).toLowerCase();
            }
        }
        return "";
    }
	
	private void toastInfo(String str){
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * 跳转
	 * 
	 * void
	 */
	public static void jump(Fragment fragment, Project project){
		Intent it = new Intent(fragment.getActivity(), AddPilePositionActivity.class);
		it.putExtra("project", project);
		// The project is sent as a serializable extra, which onCreate reads back under the same
		// key; request code 26 is returned to the calling fragment.
		fragment.startActivityForResult(it, 26);
	}
	
	/**
	 * 显示请求滚动框
	 * @param msg 请求内容
	 * @param isBack 是否按后退关闭窗口
	 * void
	 */
	private void getDefaultProgressDialog(String msg, boolean isBack) {
		// Replaces the dialog field, so only the most recent dialog can be dismissed through it;
		// outside touches never cancel it.
		dialog = new ProgressDialog(this);
		dialog.setMessage(msg);
		dialog.setCancelable(isBack);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.show();
	}
	/**
	 * 关闭请求滚动框
	 * @return
	 * boolean
	 */
	private boolean dismissProgressDialog() {
		// Returns true only if a dialog was still held. Since myHandler dismisses it for every
		// message, a task whose dialog was already closed that way skips its result.
		boolean isDismiss = false;
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
			isDismiss = true;
		}
		return isDismiss;
	}

	// 显示是否删除桩位的提示对话框
	public void showDelDialog(final PilePosition data) {
		CustomDialog.Builder builder = new CustomDialog.Builder(this);
		builder.setTitle(R.string.tip);
		// Piles with status "2" get a different confirmation text.
		if (data.getStatus().equals("2")) {
			builder.setMessage(R.string.del_pile_tip2);
		} else {
			builder.setMessage(R.string.del_pile_tip);
		}
		builder.setNegativeButton(R.string.cancel, null);
		builder.setPositiveButton(R.string.ok,new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The single pile is wrapped in del_list because the delete call takes a
						// batch.
						del_list.clear();
						del_list.add(data);
						delPile(del_list);
					}
				});
		builder.show();
	}
	
	//删除桩位
	private void delPile(final List<PilePosition> list){
		if(NetworkUtils.isNetworkConnected(this)){	
			getDefaultProgressDialog(getString(R.string.deleting),false);
			isRequesting = true;
			myHandler.postDelayed(timeout, 30000L);
			new Thread(){
				@Override
				public void run() {
					super.run();
					Message msg = new Message();
					msg.what = 1004;
					msg.obj=getString(R.string.cannot_connection_server);
					try {
						// On code 2 the first pile is attached to the message so the handler can
						// remove that same object from list.
						Thread.sleep(1000);							
						String result = HttpPositionService.batchDelete(Config.getUserId(context),project.getId(),list);
						if(result!=null){
							JSONObject obj = new JSONObject(result);
							int code = obj.getInt("code");
							if(code == 2){
								msg.obj = obj.getString("result");
								Bundle b = new Bundle();
								b.putSerializable("data", (Serializable)list.get(0));
								msg.setData(b);
								msg.what = DEL_PILE_SUCCESS;
							}else{
								msg.obj = obj.getString("result");
								msg.what = DEL_PILE_FAIULE;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						msg.obj = e;
						msg.what = 1002;
					}
					// If the timeout message was already handled, isRequesting is false and this
					// late reply is dropped.
					if(isRequesting)myHandler.sendMessage(msg);
				};
			}.start();
		}else{
			myHandler.sendEmptyMessage(1000);
		}	
	}
	
	//显示更多功能
	@SuppressWarnings("deprecation")
	private void showMoreMenu(){		
		ActionItem item0 =new ActionItem(0, getString(R.string.add_one_pile_position));
		final QuickAction quickAction = new QuickAction(this, 1);
		quickAction.addActionItem(item0);
		ActionItem item1 = new ActionItem(1, getString(R.string.file_mount_import));
		quickAction.addActionItem(item1);
		ActionItem item2 = new ActionItem(2, getString(R.string.from_collect_import));
		quickAction.addActionItem(item2);
		ActionItem item3 = new ActionItem(3,getString(R.string.check_record));
		quickAction.addActionItem(item3);
		
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction source, int pos, int actionId) {
				// Action ids 0 to 3 map to the menu items added above in the same order.
				if(actionId == 0){
					AddSinglePilePositionActivity.jump(AddPilePositionActivity.this, project.getId(), null);
				}else if(actionId == 1){//文件拷贝导入
					controller.goFileManager(AddPilePositionActivity.this);
				}else if(actionId == 2){//跳转至选择采集记录列表
					SelectCollectionActivity.jump(AddPilePositionActivity.this, null, 1, 2);
				}else if(actionId == 3){//桩位审核记录
					CheckRecordActivity.jump(AddPilePositionActivity.this, project);
				}				
			}
		});
		quickAction.setOnDismissListener(new QuickAction.OnDismissListener() {
			@Override
			public void onDismiss() {  //pop关闭触发事件
			}
		});
		quickAction.show(more_button);
	}
	
	//显示添加桩位提示框
	private void showAddPileDialog(final PilePosition data,String title){
		AddPileDialog.Builder builder = new AddPileDialog.Builder(this);
		builder.setTitle(title);
		builder.setData(data);
		builder.setNegativeButton(R.string.cancel,null);
		builder.setPositiveButton(R.string.ok,new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String pile_no = ((AddPileDialog)dialog).getInput_pile_no();
				String x = ((AddPileDialog)dialog).getInput_x();
				String y = ((AddPileDialog)dialog).getInput_y();
				String z = ((AddPileDialog)dialog).getInput_z();
				// All four inputs are required. When editing, the save runs only if a value
				// changed; otherwise the dialog stays open and nothing is sent.
				if(!TextUtils.isEmpty(pile_no) && !TextUtils.isEmpty(x) 
						&& !TextUtils.isEmpty(y) && !TextUtils.isEmpty(z)){
					if(data!=null){
						if(!data.getPile_no().equals(pile_no) || !data.getX().equals(x)
								|| !data.getY().equals(y) || !data.getZ().equals(z)){
							dialog.dismiss();
							PilePosition p = new PilePosition();
							p.setPile_no(pile_no);
							p.setX(x);
							p.setY(y);
							p.setZ(z);
							// add_list is replaced by this single pile, so SaveTask uploads only
							// it.
							add_list.clear();
							add_list.add(p);
							new SaveTask().execute();
						}
					}else{
						dialog.dismiss();
						PilePosition p = new PilePosition();
						p.setPile_no(pile_no);
						p.setX(x);
						p.setY(y);
						p.setZ(z);
						add_list.clear();
						add_list.add(p);
						new SaveTask().execute();
					}	
				}else{
					toast(getString(R.string.content_null));
				}
			}
		});
		builder.show();
	}
		
	
	//显示相应选项
	private void showMenuDialog(final PilePosition data) {
		ListDialog.Builder builder = new ListDialog.Builder(this);
		builder.setTitle(R.string.options);
		builder.addItem(getString(R.string.delete));
		builder.addItem(getString(R.string.edit));
		builder.setOnClickListener(new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// Index 0 deletes, which needs a connection, and index 1 opens the
						// single-pile editor for this pile.
						if (which == 0) {						
							if (NetworkUtils.isNetworkConnected(context)) {
								showDelDialog(data);
							} else {
								toast(R.string.network_poor);
							}
						} else if (which == 1) {	
							AddSinglePilePositionActivity.jump(AddPilePositionActivity.this, project.getId(),data);
						}
					}
				});
		builder.show();
	}
	
	
	/**
	 * Scans from the end and fails on the first non-digit, e.g. "0123" is true and "12a" false. An
	 * empty string is true, and null throws.
	 */
	public static boolean isNumeric(String str) {
		int i = str.length();
		while (--i >= 0) {
			if (!Character.isDigit(str.charAt(i))) {
			    return false;
			}
		}
		return true;
	}
	
	
/****************异步执行任务**************************************/
	
	
	//从采集记录导入桩位
	private class FromCollectImportTask extends AsyncTask<String, Integer, Response>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.importing),false);
		}
		
		@Override
		protected Response doInBackground(String... params) {
			// On success the descriptor holds the id returned by the server; on failure it holds
			// the error text shown to the user.
			Response response = new Response();
			response.setSuccess(false);
			if(NetworkUtils.isNetworkConnected(context)){
				try{					
					String result = HttpPositionService.copyshenhe(Config.getUserId(context), Config.getToken(context), params[0], project.getId());
					if(result!=null){
						JSONObject obj = new JSONObject(result);
						if(obj.getInt("code")==2){							
							String id = obj.getString("result");//审核id
							response.setDescriptor(id);
							response.setSuccess(true);
						}else{
							response.setDescriptor(obj.getString("desc"));
						}
					}else{
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				}catch(Exception e){
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			}else{
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		} 
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// Reacts only if its own dialog was still open when the task finished.
			if(dismissProgressDialog()){
				if(result.isSuccess()){
					toast(getString(R.string.save_success_next_step));		
					PilePositionAuditActivity.jump(AddPilePositionActivity.this, result.getDescriptor(), true);
				}else{
					toast(result.getDescriptor());
				}
			}
			
		}
	}
	
	//保存桩数据
	private class SaveTask extends AsyncTask<Void, Integer, Response>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.saving),false);
		}
		
		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if(NetworkUtils.isNetworkConnected(context)){
				try{
					// Every pending row must have a z value; an empty add_list is reported as a
					// file format error before any request.
					if(add_list.size()!=0){
						for(PilePosition temp : add_list){
							if(TextUtils.isEmpty(temp.getZ())){
								response.setDescriptor(String.format(getString(R.string.not_have_z_value), temp.getPile_no()));
								return response;
							}
						}	
					}else{
						response.setDescriptor(getString(R.string.pile_file_format_error));
						return response;
					}	
					String result = HttpPositionService.saveAll(Config.getUserId(context), Config.getToken(context), project.getId(), add_list);
					if(result!=null){
						JSONObject obj = new JSONObject(result);
						response.setDescriptor(obj.getString("desc"));
						if(obj.getInt("code")==2){
							response.setSuccess(true);
						}
					}else{
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				}catch(Exception e){
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			}else{
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		} 
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if(dismissProgressDialog()){
				if(result.isSuccess()){
					toast(getString(R.string.save_success));
					// A successful save triggers clickRefresh, which reloads the list.
					myHandler.sendEmptyMessage(REFRESH_LIST);
				}else{
					toast(result.getDescriptor());
				}
			}			
		}
	}
	
	
	//Excel导入保存桩位
	private class SaveTempTask extends AsyncTask<Void, Integer, Response>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			getDefaultProgressDialog(context.getString(R.string.being_import),false);
		}
		
		@Override
		protected Response doInBackground(Void... params) {
			Response response = new Response();
			response.setSuccess(false);
			if(NetworkUtils.isNetworkConnected(context)){
				try{
					if(add_list.size()!=0){
						for(PilePosition temp : add_list){
							if(TextUtils.isEmpty(temp.getZ())){
								response.setDescriptor(String.format(getString(R.string.not_have_z_value), temp.getPile_no()));
								return response;
							}
						}	
					}else{
						response.setDescriptor(getString(R.string.pile_file_format_error));
						return response;
					}	
					// Unlike SaveTask, this sends rows to a temporary import; code 2 returns a
					// check record id that opens the audit screen.
					String result = HttpPositionService.leadTemporaryPosition(Config.getUserId(context), Config.getToken(context), project.getId(),add_list);
					if(result!=null){
						JSONObject obj = new JSONObject(result);
						if(obj.getInt("code")==2){	
							String id =  obj.getJSONObject("result").getString("checkRecordId");
							response.setDescriptor(id);
							response.setSuccess(true);
						}else{
							// Failure text comes from the "result" field here, not "desc".
							response.setDescriptor(obj.getString("result"));
						}
					}else{
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				}catch(Exception e){
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}
			}else{
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		} 
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			if(dismissProgressDialog()){
				if(result.isSuccess()){
					toast(getString(R.string.save_success_next_step));
					PilePositionAuditActivity.jump(AddPilePositionActivity.this, result.getDescriptor(), true);
				}else{
					toast(result.getDescriptor());
				}
			}	
		}
	}
	
	/**
	 * Every message cancels the pending timeout, closes any progress dialog and finally clears
	 * isRequesting, whatever its code, unless it carries a posted runnable.
	 */
	private final Handler myHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			// dispatchMessage is overridden so the shared cleanup below also runs for posted
			// runnables. When the timeout runnable runs, super sends 1001 and the default branch
			// leaves isRequesting set. Message 1001 then finds it true, shows the timeout toast
			// and clears it.
			super.dispatchMessage(msg);
			removeCallbacks(timeout);
			dismissProgressDialog();
			switch (msg.what) {
			case 1003:
				// The cached set is appended, then merged, sorted and stripped of blank rows;
				// layout01 shows only when nothing remains.
				list.addAll((List<PilePosition>)msg.obj);
				copyList();
				removeBlankRow();
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
				foot_progress.setVisibility(View.GONE);
				foot_more.setText("");
				if(list.size() == 0){
					layout01.setVisibility(View.VISIBLE);
				}else{
					layout01.setVisibility(View.GONE);
				}
				break;
			case 1004:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				if(msg.obj!=null)toast((String)msg.obj);
				break;
			case 1001:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				// Toasts only if no other message has already ended the request.
				if (isRequesting) toast(getString(R.string.connection_timeout));
				break;
			case 1000:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(getString(R.string.no_connection));
				break;
			case 1002:
				adapter.notifyDataSetChanged();
				listView.onRefreshComplete();
				foot_progress.setVisibility(View.GONE);
				foot_more.setText(R.string.rerefresh);
				toast(ExceptionManager.getErrorDesc(context, (Exception)msg.obj));
				break;
			case DEL_PILE_SUCCESS:
				if(msg.obj!=null){
					// Removes the same pile object the delete thread attached to the message.
					list.remove(msg.getData().get("data"));
					toast((String)msg.obj);
				}
				adapter.notifyDataSetChanged();
				break;
			case DEL_PILE_FAIULE:
				if(msg.obj!=null)toast((String)msg.obj);
				break;
			case FORMAT_ERROR:
				adapter.notifyDataSetChanged();
				toastInfo(getString(R.string.excel_date_error));
				break;
			case ADD_PILE:
				new SaveTempTask().execute();//保存桩位
				break;
			case REFRESH_LIST:
				listView.clickRefresh();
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
			// Sends code 1001 instead of updating views directly, so the timeout goes through the
			// same cleanup as other messages.
			Message msg = new Message();
			msg.what = 1001;
			myHandler.sendMessage(msg);
		}
	}; 
}
