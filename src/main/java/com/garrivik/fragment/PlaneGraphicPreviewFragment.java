/*
 * Shows a project's pile positions on a PlaneView, after syncing them from the server into a local
 * PositionDB. LoadingTask does the work off the UI thread. It fetches the piles changed since the
 * cached update time, merges them into the database and reloads the full stored set into list. It
 * then fetches temporary points into newList. showPlaneGraphic then draws both lists with
 * different status codes. The screen is kept on between onStart and onStop. A failed load leaves a
 * tappable retry message that starts the task again.
 */
package com.garrivik.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrivik.base.BaseFragment;
import com.garrivik.bean.CachePosition;
import com.garrivik.bean.Config;
import com.garrivik.bean.PilePosition;
import com.garrivik.app.bean.Project;
import com.garrivik.bean.Response;
import com.garrivik.db.PositionDB;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.planeview.OnPlaneViewListener;
import com.garrivik.planeview.PlaneView;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.JsonUtils;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.utils.TimeUtils;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaneGraphicPreviewFragment extends BaseFragment implements View.OnClickListener, OnPlaneViewListener {

	private final static String TAG = PlaneGraphicPreviewFragment.class.getSimpleName();
	
	/**
	 * Cleared by the timeout runnable and by cancelling the progress dialog; the timeout only acts
	 * while this is true.
	 */
	private boolean isRequesting = false;
	private Button leftButton;
	private TextView title;
	private Button rightButton;
	private TextView empty;
	private Project project;
	
	private LinearLayout loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private RelativeLayout nodataLayout;
	private Button nodataButton;
	private PlaneView planeView;	
	private View workView;
	private Button workButton;
	private TextView workTextView;
	
	private Controller controller;
	private PositionDB positionDB;
	
	/**
	 * Held by the fragment instance rather than the view, so they survive view recreation;
	 * onCreateView uses list's size to decide whether a reload is needed.
	 */
	private List<PilePosition> list = new ArrayList<PilePosition>();
	private List<PilePosition> newList = new ArrayList<PilePosition>();
	
	private boolean isLoadedPilePosition = true;
	private boolean isShowAll = false;
	
	/**
	 * Use this to create the fragment: onCreate reads the project back from the "project" argument
	 * key, and getArguments() is null without it.
	 */
	public static PlaneGraphicPreviewFragment newInstance(Project project){
		PlaneGraphicPreviewFragment newFragment = new PlaneGraphicPreviewFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable("project", project);
		newFragment.setArguments(bundle);
		return newFragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getActivity();
		project = (Project) getArguments().getSerializable("project");
		controller = Controller.getController(context);
		positionDB = new PositionDB(context);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Paired with the clearFlags call in onStop so the keep-screen-on flag only applies while
		// the fragment is started.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onStop() {
		super.onStop();
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_plane_graphic, container, false);
		leftButton = (Button) view.findViewById(R.id.leftButton);
		empty = (TextView) view.findViewById(R.id.empty);
		rightButton = (Button) view.findViewById(R.id.rightButton);
		rightButton.setBackgroundResource(R.drawable.collect_normal);
		title = (TextView) view.findViewById(R.id.title);
		title.setText(context.getString(R.string.pile_position_check_preview));
		loadingLayout = (LinearLayout) view.findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) view.findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) view.findViewById(R.id.loadingProgressBar);
		nodataLayout = (RelativeLayout) view.findViewById(R.id.nodataLayout);
		nodataButton = (Button) view.findViewById(R.id.nodataButton);
		planeView = (PlaneView) view.findViewById(R.id.planeView);
		workView = view.findViewById(R.id.workView);
		workButton = (Button) view.findViewById(R.id.workButton);
		workTextView = (TextView) view.findViewById(R.id.workTextView);
		setListener();
		
		//init
		if(list.size() == 0){
			new LoadingTask().execute();
		}else{
			// Already-loaded data is redrawn by a posted runnable, which runs after this method
			// has returned the view rather than inline.
			handler.postDelayed(new Runnable() {
				public void run() {
					showPlaneGraphic();
				}
			}, 100);
		}
		
		view.setOnTouchListener(this);
		return view;
	}
	
	private void setListener(){
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		nodataButton.setOnClickListener(this);
		planeView.setOnPlaneViewListener(this);
		workButton.setOnClickListener(this);
	}
	
	private void showLoading(){
		loadingTextView.setText(R.string.loading);
		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);	
		nodataLayout.setVisibility(View.GONE);
	}
	
	private void showNoData(){
		loadingLayout.setVisibility(View.GONE);
		nodataLayout.setVisibility(View.GONE);
		planeView.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Keeps the loading layout visible but swaps the spinner for a reload prompt; onClick restarts
	 * LoadingTask when that text is tapped.
	 */
	private void showLoadFailure(){
		loadingProgressBar.setVisibility(View.GONE);
		loadingTextView.setText(R.string.click_reload);
		loadingLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Can be called more than once for the same fragment, both after a load and on view
	 * recreation, and it adds every pile from both lists each time.
	 */
	private void showPlaneGraphic(){
		loadingLayout.setVisibility(View.GONE);
		nodataLayout.setVisibility(View.GONE);
		planeView.setVisibility(View.VISIBLE);
		for(PilePosition temp : list){
			// Stored positions are drawn with status 2 and temporary points with status 1.
			int status = 2;
			planeView.addPile(temp.getPile_no(), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()), Double.parseDouble(temp.getZ()), status);
		}
		for(PilePosition temp : newList){
			int status = 1;
			planeView.addPile(temp.getPile_no(), Double.parseDouble(temp.getX()), Double.parseDouble(temp.getY()), Double.parseDouble(temp.getZ()), status);
		}
		// Centering happens after all piles are added so it can take the full set into account.
		planeView.moveToCenter();								
		isLoadedPilePosition = true;
	}
	
	@Override
	@SuppressLint("NewApi")
	public void onClick(View v) {
		// Only the back button and the reload text are handled; the other views given this
		// listener fall through with no action.
		switch (v.getId()) {
		case R.id.leftButton:
			onBackPressed();
			break;
		case R.id.loadingTextView:
			new LoadingTask().execute();
			break;
		}
	}
	
	/**
	 * A load succeeds only if both requests return code 2; any other outcome yields a failed
	 * Response whose descriptor is shown as a toast.
	 */
	private class LoadingTask extends AsyncTask<Void, Integer, Response> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}
		
		@Override
		protected Response doInBackground(Void... params) {
			
			// Starts as a failure, and every early return or error path keeps it so; only a fully
			// successful temporary-point request sets it to true.
			Response response = new Response();
			response.setSuccess(false);
			if(NetworkUtils.isNetworkConnected(context)){
				// Incremental sync: only records changed since the last stored update time for
				// this project are requested.
				String startTime = CachePosition.getUpdateTime(context, project.getId());
				// The new watermark is taken before the request is sent, shifted by the client
				// context's error time, and only stored after the first list has been saved.
				String endTime = TimeUtils.fromMilliseconds(System.currentTimeMillis() + Controller.getController(context).getClientContext().getErrorTime());
				try {
					String result = HttpPositionService.listByUpdateTime(Config.getUserId(context), 
							Config.getToken(context), 
							project.getId(), 
							startTime);
					if(result != null){
						JSONObject obj = new JSONObject(result);
						int code = obj.getInt("code");
						if(code == 2){ 	
							//加载成功
							List<PilePosition> tempList = new ArrayList<PilePosition>();
							JSONArray resArray = obj.getJSONObject("result").getJSONArray("list");
							for(int i = 0; i < resArray.length(); i++){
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
								// A status of "-1" removes the pile from the database by project
								// id and pile number instead of saving it. For example, 3 records
								// with one "-1" save 2 and delete 1.
								if("-1".equals(data.getStatus())){
									positionDB.delete(data.getProjectId(), data.getPile_no());
								}else{
									tempList.add(data);
								}
							}
							// The reload reads everything stored for the project, so list also
							// holds piles cached by earlier syncs that this response did not
							// include.
							positionDB.saveAll(tempList);
							list.clear();
							list.addAll(positionDB.getAll(project.getId()));
							// Reached only after the save, so a parse or request failure above
							// leaves the old start time and the next attempt fetches the same
							// window again.
							CachePosition.setUpdateTime(context, project.getId(), endTime);	
							
							//请求临时点
							result = HttpPositionService.getTemporaryPosition(Config.getUserId(context),Config.getToken(context), project.getExtra());
							if(result != null){
								obj = new JSONObject(result);
								code = obj.getInt("code");
								if(code == 2){
									resArray = obj.getJSONArray("result");
									for(int i = 0; i < resArray.length(); i++){
										JSONObject resObj = resArray.getJSONObject(i);
										PilePosition data = new PilePosition();
										data.setProjectId(project.getId());
										data.setPile_no(resObj.getString("no"));
										data.setX(resObj.getString("x"));
										data.setY(resObj.getString("y"));
										data.setZ(resObj.getString("z"));
										data.setType(JsonUtils.getJSONInt(resObj, "type", 0));
										// Temporary points carry only number, coordinates and
										// type, and are kept in memory only, never written to
										// PositionDB.
										newList.add(data);
									}								
									response.setSuccess(true);
									return response;									
								}else {
									response.setDescriptor(obj.getString("result"));
									return response;
								}
							}else {
								response.setDescriptor(context.getString(R.string.cannot_connection_server));
								return response;
							}							
						}else {
							// For a non-success code the server's "result" field is used as the
							// message shown to the user.
							response.setDescriptor(obj.getString("result"));
						}
					}else {
						response.setDescriptor(context.getString(R.string.cannot_connection_server));
					}
				} catch (Exception e) {
					e.printStackTrace();
					response.setDescriptor(ExceptionManager.getErrorDesc(context, e));
				}		
			}else {
				response.setDescriptor(context.getString(R.string.network_poor));
			}
			return response;
		}
		
		@Override
		protected void onPostExecute(Response result) {
			super.onPostExecute(result);
			// The task can finish after the fragment is detached, so the UI is only touched while
			// it is still added.
			if(isAdded()){
				if(result.isSuccess()){
					showPlaneGraphic();
				}else {
					toast(result.getDescriptor());
					showLoadFailure();
				}
			}			
		}
	}
		
	@Override
	public void onSelectPileMachine() {
	}
	
	@Override
	public void onSelectPilePosition() {
	}
	
	/**
	 * Builds a dialog that cannot be dismissed by an outside touch; if cancelable and cancelled,
	 * isRequesting is cleared.
	 */
	private void getDefaultProgressDialog(String msg, boolean cancelable){
		dialog = new ProgressDialog(context);
		dialog.setMessage(msg);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				isRequesting = false;
			}
		});
		dialog.show();
	}
	
	/**
	 * Returns true only if a dialog was showing; nulling the field makes a second call a no-op
	 * returning false.
	 */
	private boolean dismissProgressDialog(){
		boolean is = false;
		if(dialog != null){
			dialog.dismiss();
			is = true;
			dialog = null;
		}
		return is;
	}
	
	/**
	 * Acts once per request: clearing isRequesting first means a repeated run does nothing.
	 */
	private final Runnable timeout = new Runnable() {
		public void run() {
			if(isRequesting){
				isRequesting = false;
				toast(R.string.connection_timeout);
				showLoadFailure();
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	private Handler handler = new Handler();
	ProgressDialog dialog;

	@Override
	public void onClickDrill(String no) {
	}

	@Override
	public void onSelectPoint() {
		
	}

	@Override
	public void onLongClickPoint(String no) {
		
	}

	@Override
	public void onLongClickPilePosition(String no) {
		
	}
}
