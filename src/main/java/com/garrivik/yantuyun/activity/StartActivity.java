/*
 * Sends the launch to the main screen when Config reports a login and to the login screen
 * otherwise, then finishes so back never returns here.
 */
package com.garrivik.yantuyun.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garrivik.app.activity.MainActivity;
import com.garrivik.bean.Config;

/**
 * 启动界面：已登录进入主界面，否则进入登录界面
 */
public class StartActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Config.isLogined(this)) {
			startActivity(new Intent(this, MainActivity.class));
		} else {
			startActivity(new Intent(this, LoginActivity.class));
		}
		finish();
	}
}
