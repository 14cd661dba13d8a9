/*
 * Loads the user's workstations once, in onCreate, under a cancelable progress dialog, by starting
 * WorkstationLoadThread with this activity. The handler reports the outcome: it hides the progress
 * dialog, shows a toast for an exception (1002) or an error text (1004), and then always refreshes
 * the adapter built over workstations.
 */
package com.garrivik.app.activity;

import app.adapter.WorkstationAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.bean.AppPreferences;
import com.garrivik.app.bean.DetailedDevice;
import com.garrivik.yantuyun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's workstations, by project, that can work with the reference station.
 */
public class WorkstationListActivity extends BaseActivity {
	/**
	 * Set in onCreate from the stored user id.
	 */
	String userId;
	List<DetailedDevice> workstations = new ArrayList<DetailedDevice>();
	/**
	 * True between onStart and onStop.
	 */
	boolean visible = false;
	private WorkstationAdapter adapter;

	public static void start(Activity activity, String referenceId) {
		Intent intent = new Intent(activity, WorkstationListActivity.class);
		intent.putExtra("referenceId", referenceId);
		activity.startActivity(intent);
	}

	/**
	 * Created with the activity on the main thread, so its messages run there.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			hideProgress();
			switch (msg.what) {
			case 1002:
				showToast(getString(R.string.contection_excption) + ((Exception) msg.obj).getMessage());
				break;
			case 1004:
				showToast((String) msg.obj);
				break;
			}
			// Runs for every code, including those without a toast, so the list always reflects
			// workstations after any message.
			adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_workstation_list);
		userId = AppPreferences.getUserId(this);
		adapter = new WorkstationAdapter(this, workstations);
		((ListView) findViewById(R.id.listView)).setAdapter(adapter);
		findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		showProgress(getString(R.string.loading), true);
		new WorkstationLoadThread(this).start();
	}

	@Override
	protected void onStart() {
		super.onStart();
		visible = true;
	}

	@Override
	protected void onStop() {
		visible = false;
		super.onStop();
	}
}
