/*
 * Shows a pull-to-refresh list of shared devices: ones the user shares when type is 1, ones
 * received otherwise. startLoading sets active, posts a 30-second timeout task and starts
 * MyEquipmentShareLoadThread, which reports to MyEquipmentShareHandler. The adapter is built over
 * the activity's equipments list, and the helper listeners, the handler and the thread all reach
 * the activity's paging fields and lists through their reference to it.
 */
package com.garrivik.app.activity;

import app.adapter.EquipmentAdapter2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.DeviceInfo;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.PullToRefreshListview;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

public class MyEquimpentShareActivity extends BaseActivity implements View.OnClickListener{
	private Button backButton;
	PullToRefreshListview listView;
	private String userId;
	Context context;
	private ContactService service;
	View footerView;
	TextView footerMoreText;
	ProgressBar footerProgress;
	int totalCount=0;
	/**
	 * Pages hold 20 items, so the first range is 0 to 19, both ends included.
	 */
	private final int pageSize =20;
	int rangeStart=0;
	int rangeEnd= pageSize-1;
	/**
	 * Set to true by startLoading before the load thread starts.
	 */
	boolean active =false;
	EquipmentAdapter2 adapter;
	List<DeviceInfo> equipments;
	private boolean initialized=false;
	List<DeviceInfo> pendingEquipments = new ArrayList<DeviceInfo>();
	private TextView titleView;
	int type;
	LinearLayout contentLayout;
	public static void start(Activity context, int type) {
		 Intent intent= new Intent(context, MyEquimpentShareActivity.class);
		 intent.putExtra("type", type);
		 context.startActivity(intent);
	}
	 
	 final Handler handler = new MyEquipmentShareHandler(this);
		
	final void startLoading() {
		active=true;
		handler.postDelayed(timeoutTask, 30000);
		new MyEquipmentShareLoadThread(this).start();
	}
	
	/**
	 * Built at field initialisation, so it already exists when onCreate calls startLoading.
	 */
	final Runnable timeoutTask = new MyEquipmentShareTimeoutTask(this);
	
	private void bindViews() {
		backButton = (Button)findViewById(R.id.back_button);
		listView = (PullToRefreshListview)findViewById(R.id.listView);
		footerView = getLayoutInflater().inflate(R.layout.listview_footer, null);
	    // The footer only shows the "more" text and the progress bar; it is disabled so taps on it
	    // do nothing.
	    footerView.setClickable(false);
	    footerView.setEnabled(false);
		footerMoreText = (TextView)footerView.findViewById(R.id.listview_foot_more);
		footerProgress = (ProgressBar) footerView.findViewById(R.id.listview_foot_progress);
		listView.addFooterView(footerView);
		contentLayout = (LinearLayout)findViewById(R.id.layout01);
		titleView = (TextView)findViewById(R.id.title_textView);
		// Type 1 gives the shared-by-me title; any other value gives the received-shares title.
		if(type==1) {
			titleView.setText(getString(R.string.my_share_equ));
		}else {
			titleView.setText(getString(R.string.received_equ_share));
		}
	}
	
	private void setupAdapter() {
		equipments = new ArrayList<DeviceInfo>();
		// The adapter holds the same list object as equipments, so code that changes equipments
		// and then notifies the adapter updates the view.
		adapter = new EquipmentAdapter2(context, equipments);
		listView.setAdapter(adapter);
	}
	
	private void setListeners() {
		backButton.setOnClickListener(this);
		
		listView.setOnItemClickListener(new MyEquipmentShareItemClickListener(this));
        
        listView.setOnScrollListener(new MyEquipmentShareScrollListener(this));
        
        listView.setOnRefreshListener(new MyEquipmentShareRefreshListener(this));
        listView.setItemsCanFocus(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from request 27 reloads the list through the pull-to-refresh path.
		if(requestCode==27 && resultCode==RESULT_OK) {
			System.out.println("10101010100000000000000");
			listView.refresh();
		}
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.back_button) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// context and type must be set before bindViews, which reads type for the title, and
		// before setupAdapter, which passes context to the adapter.
		context = getApplicationContext();
		service = ContactService.getInstance(context);
		type = getIntent().getExtras().getInt("type");
		userId = context.getSharedPreferences("config", MODE_PRIVATE).getString("userid", "");
		setContentView(R.layout.activity_my_equipment_share);
		bindViews();
		setupAdapter();
		setListeners();
		// Loading starts last, after the adapter and listeners are in place to receive results.
		startLoading();
	}
}
