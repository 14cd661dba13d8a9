/*
 * Loads a project's pile positions from the server in a background task, parses the JSON reply
 * into a list and switches the screen between loading, reload-prompt, no-data and content states.
 * A 20-second timeout runnable and the task's completion both check and clear the shared
 * isRequesting flag, so whichever runs first updates the screen and the other does nothing.
 * Tapping the reload text starts a new task, the no-data button opens equipment settings, and the
 * left button closes the screen.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrivik.bean.Config;
import com.garrivik.bean.PilePosition;
import com.garrivik.app.bean.Project;
import com.garrivik.exception.ExceptionManager;
import com.garrivik.service.Controller;
import com.garrivik.service.http.HttpPositionService;
import com.garrivik.utils.NetworkUtils;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlaneGraphicActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Application context, used for strings, toasts, Config lookups and the network check.
	 */
	private Context context;
	private Controller controller;
	private Project project;
	private String userId;
	
	/**
	 * Set in onPreExecute and cleared by either the timeout or onPostExecute; it also blocks retry
	 * taps while a request is in flight.
	 */
	private boolean isRequesting = false;
	/**
	 * Appended to on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute.
	 */
	private List<PilePosition> list = new ArrayList<PilePosition>();
	private Handler handler = new Handler();
	
	//导航栏
	private Button leftButton;
	private Button rightButton;
	private TextView title;
	
	//提示
	private LinearLayout loadingLayout;
	private TextView loadingTextView;
	private ProgressBar loadingProgressBar;
	private RelativeLayout nodataLayout;
	private Button nodataButton;
	
	/**
	 * Posted 20 seconds after a request starts; if the request is still pending it ends it and
	 * shows the reload prompt.
	 */
	private final Runnable timeout = new Runnable() {
		@Override
		public void run() {
			if (isRequesting) {
				isRequesting = false;
				toast(getString(R.string.connection_timeout));
				showLoadFailure();
			}
		}
	};
	
	//错误提示
	private String errorDesc = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this.getApplicationContext();
		// The launching intent must carry extras with a Project under "project", since the request
		// uses its id.
		project = (Project) getIntent().getExtras().getSerializable("project");
		controller = Controller.getController(this);
		SharedPreferences userInfo = getSharedPreferences("config", 0);
		userId = userInfo.getString("userid", "");
		
		setContentView(R.layout.fragment_plane_graphic);
		initViews();
		setListener();
		
		// The list is always empty at this point on a fresh create, so a load starts.
		if(list.size() == 0){
			new LoadingTask().execute();
		}else{
			showPlaneGraphic();
		}
	}
	
	private void initViews(){
		leftButton = (Button) findViewById(R.id.leftButton);
		rightButton = (Button) findViewById(R.id.rightButton);
		rightButton.setBackgroundResource(R.drawable.titlebar_setting_selector);
		rightButton.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title);
		title.setText(context.getString(R.string.plane_grahic));
		loadingLayout = (LinearLayout) findViewById(R.id.loadingLayout);
		loadingTextView = (TextView) findViewById(R.id.loadingTextView);
		loadingProgressBar = (ProgressBar) findViewById(R.id.loadingProgressBar);
		nodataLayout = (RelativeLayout) findViewById(R.id.nodataLayout);
		nodataButton = (Button) findViewById(R.id.nodataButton);
		
		rightButton.setVisibility(View.GONE);
	}
	
	private void setListener(){
		leftButton.setOnClickListener(this);
		rightButton.setOnClickListener(this);
		loadingTextView.setOnClickListener(this);
		nodataButton.setOnClickListener(this);
	}
	
	private void showLoading(){
		loadingTextView.setText(R.string.loading);
		loadingProgressBar.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		nodataLayout.setVisibility(View.GONE);
	}
	
	private void showNoData(){
		loadingLayout.setVisibility(View.GONE);
		nodataLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Turns the loading text into a reload prompt, which onClick treats as a retry tap.
	 */
	private void showLoadFailure(){
		loadingProgressBar.setVisibility(View.GONE);
		loadingTextView.setText(R.string.click_reload);
		loadingLayout.setVisibility(View.VISIBLE);
	}
	
	private void showPlaneGraphic(){
		loadingLayout.setVisibility(View.GONE);
		nodataLayout.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.leftButton:
			finish();
			break;
		case R.id.loadingTextView:
			// Skips the retry while a request is still pending, so two tasks never run at once
			// from this tap.
			if(!isRequesting){
				new LoadingTask().execute();
			}
			break;
		case R.id.nodataButton:
			controller.goEquipmentSettingActivity(this, project);
			break;
		default:
			break;
		}
	}
	
	private class LoadingTask extends AsyncTask<Void, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			isRequesting = true;
			showLoading();
			// 20000 ms gives the request 20 seconds before the timeout runnable fires.
			handler.postDelayed(timeout, 20000);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean success = false;

			try {
				String serviceResponse = HttpPositionService.list(Config.getUserId(context), Config.getToken(context), project.getId());
				if (serviceResponse != null) {
					JSONObject obj = new JSONObject(serviceResponse);
					// Only code 2 is treated as success; any other code takes its message from
					// "desc".
					if (obj.getInt("code") == 2) {
						JSONArray resArray = obj.getJSONArray("result");
						// Each result entry becomes one PilePosition; a missing key throws and is
						// reported through the catch below.
						for(int i=0;i<resArray.length();i++){
							JSONObject resObj = resArray.getJSONObject(i);
							PilePosition data = new PilePosition();
							data.setPile_no(resObj.getString("no"));
							data.setX(resObj.getString("x"));
							data.setY(resObj.getString("y"));
							data.setZ(resObj.getString("z"));
							data.setLen(resObj.getString("len"));
							list.add(data);
						}
						success = true;
					} else {
						errorDesc = obj.getString("desc");
					}
				} else {
					// A null response is reported as an unreachable server rather than as an
					// exception.
					errorDesc = context.getString(R.string.cannot_connection_server);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Converts the exception into a user-facing message for onPostExecute to show.
				errorDesc = ExceptionManager.getErrorDesc(context, e);
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// If the timeout already fired, the flag is false and this result is not shown,
			// although any parsed entries are already in the list.
			if(isRequesting){
				isRequesting = false;
				// Cancels the pending timeout so it cannot show a failure after this result is
				// handled.
				handler.removeCallbacks(timeout);
				if(result){
					if(list.size() == 0){
						showNoData();
					}else{
						showPlaneGraphic();
					}
				}else{
					// When the device is offline, a poor-network message replaces the server or
					// exception message.
					if (NetworkUtils.isNetworkConnected(context)) {
						toast(errorDesc);
					} else {
						toast(getString(R.string.network_poor));
					}
					showLoadFailure();
				}
			}
		}
		
	}
	
	/**
	 * Uses the application context and a long duration so the message stays readable.
	 */
	public void toast(String t){
		Toast.makeText(context, t, Toast.LENGTH_LONG).show();
	}

}
