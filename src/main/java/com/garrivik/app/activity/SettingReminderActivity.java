/*
 * Notification settings screen that keeps voice alert, vibrate alert, sleep mode and the sleep
 * start and end times in the "config" SharedPreferences. onCreate sets preferences before
 * initViews, which needs it to fill the switches and time labels and shows the time rows only
 * while sleep mode is on. setListeners then attaches a listener object per switch and click
 * handling for the two time rows. Each row opens a time picker whose SettingReminderTimeListener
 * gets index 0 for start or 1 for end; saveTime then reads the hour and minute from the shared
 * calendar field and stores them.
 */
package com.garrivik.app.activity;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrivik.app.base.BaseActivity;
import com.garrivik.app.service.ContactService;
import com.garrivik.widget.Switch;
import com.garrivik.yantuyun.CommonApp;
import com.garrivik.yantuyun.R;

import java.util.Calendar;

public class SettingReminderActivity extends BaseActivity implements View.OnClickListener{
	
	public static void start(Activity context) {
		context.startActivity(new Intent(context, SettingReminderActivity.class));
	}
	
	private Button backButton;
	private Switch voiceSwitch;
	private Switch vibrateSwitch;
	private Switch sleepSwitch;
	
	LinearLayout startTimeLayout;
	LinearLayout endTimeLayout;
	private TextView startTimeView;
	private TextView endTimeView;
	
	private ContactService dataManager;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed = false;
	SharedPreferences preferences;
	
	private void initViews() {
		backButton = (Button) findViewById(R.id.back_button);
		voiceSwitch = (Switch) findViewById(R.id.switch01);
		vibrateSwitch = (Switch) findViewById(R.id.switch02);
		sleepSwitch = (Switch) findViewById(R.id.switch03);
		
		startTimeLayout =(LinearLayout) findViewById(R.id.layout_start_time);
		endTimeLayout = (LinearLayout) findViewById(R.id.layout_end_time);
		startTimeView = (TextView) findViewById(R.id.start_time);
		endTimeView = (TextView) findViewById(R.id.end_time);
		
		// With no stored value, voice starts on and vibrate and sleep start off.
		voiceSwitch.setChecked(preferences.getBoolean("voice_alert", true));
		vibrateSwitch.setChecked(preferences.getBoolean("vibrate_alert", false));
		sleepSwitch.setChecked(preferences.getBoolean("sleep_module", false));
		
		// Stored times are loaded only when sleep mode is on, because the time rows are hidden
		// otherwise.
		if(preferences.getBoolean("sleep_module", false)){
			startTimeLayout.setVisibility(View.VISIBLE);
			endTimeLayout.setVisibility(View.VISIBLE);
			loadSavedTimes();
		}else{
			startTimeLayout.setVisibility(View.GONE);
			endTimeLayout.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * 设置监听
	 */
	private void setListeners() {
		backButton.setOnClickListener(this);
		startTimeLayout.setOnClickListener(this);
		endTimeLayout.setOnClickListener(this);
		voiceSwitch.setOnCheckedChangeListener(new VoiceSwitchListener(this));
		vibrateSwitch.setOnCheckedChangeListener(new VibrateSwitchListener(this));
		sleepSwitch.setOnCheckedChangeListener(new SleepSwitchListener(this));
	}
	
	/**
	 * 加载存储的时间
	 */
	final void loadSavedTimes(){
		// A missing time key yields "", which splits to [""] and makes parseInt throw; the
		// exception is caught and the labels keep their layout text.
		try {
			String start = preferences.getString("start_time", "");
			String end = preferences.getString("end_time", "");
			// Full-width colons are turned into ASCII colons so both separators split the same
			// way.
			start=start.replaceAll("：", ":");
			end=end.replaceAll("：", ":");
			String[] str1=start.split(":");
			String[] str2=end.split(":");
			//判断小时和分钟是否大于10
			str1[0]= Integer.parseInt(str1[0])>=10?str1[0]:"0"+str1[0];
			str2[0]= Integer.parseInt(str2[0])>=10?str2[0]:"0"+str2[0];
			str1[1]= Integer.parseInt(str1[1])>=10?str1[1]:"0"+str1[1];
			// Both hours are parsed before this line, so a bad end hour leaves both labels unset,
			// while a bad end minute still leaves the start shown.
			startTimeView.setText(str1[0]+":"+str1[1]);
			str2[1]= Integer.parseInt(str2[1])>=10?str2[1]:"0"+str2[1];
			endTimeView.setText(str2[0]+":"+str2[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 存储时间
	 */
	final void saveTime(int i){
		// The label is padded but the stored value is not: 9:05 shows as "09:05" and is saved as
		// "9:5", and loadSavedTimes pads it again on the next load.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		// Index 0 writes the start time; any other index writes the end time.
		if(i==0){
			startTimeView.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("start_time", hour+":"+minute);
			edit.commit();
		}else{
			endTimeView.setText((hour<10?"0"+hour:hour)+":"+(minute<10?"0"+minute:minute));
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString("end_time", hour+":"+minute);
			edit.commit();
		}
	}
	
	
	/**
	 * Starts at the current time and is shared between the picker callback and saveTime, so one
	 * calendar serves both start and end.
	 */
	Calendar calendar = Calendar.getInstance();
	/**
	 * 打开时间选择器
	 */
	private void showTimePicker(int i) {
		// The picker always opens at 10:00 in 24-hour mode, not at the stored time.
		TimePickerDialog dialog = new TimePickerDialog(this ,new SettingReminderTimeListener(this, i), 10, 0,true);
		dialog.setCancelable(true);
		dialog.setTitle(getString(R.string.select_time));
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	// 定义按钮响应事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back_button:// 后退
				finish();
				break;
			case R.id.layout_start_time:
				showTimePicker(0);
				break;
			case R.id.layout_end_time:
				showTimePicker(1);
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_reminder);
		// 把当前注册的activity加入程序栈
		CommonApp.getInstance().addActivity(this);
		// 服务器
		dataManager = ContactService.getInstance(getApplicationContext());
		preferences = getSharedPreferences("config", Context.MODE_PRIVATE);
		// 初始化试图
		initViews();
		// 设置监听
		setListeners();
			
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes the screen but is not consumed, so the default handling still runs.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		resumed = false;
		super.onPause();
	}

	@Override
	protected void onResume() {
		resumed = true;
		super.onResume();
	}

}
