/*
 * Runs on the UI thread after a failed chat-server login. It shows the failure message and
 * dismisses progress, but only while the activity still marks a login in progress.
 */
package com.garrivik.app.activity;

import com.garrivik.yantuyun.R;

class LoginFailRunnable implements Runnable {
	final LoginEmCallBack loginActivityHolder;
	LoginFailRunnable(LoginEmCallBack loginActivityHolder){
		this.loginActivityHolder=loginActivityHolder;
	}

	@Override
	public void run() {
		if(loginActivityHolder.activity.loggingIn){
			loginActivityHolder.activity.showMessage(loginActivityHolder.activity.getString(R.string.login_chat_server_failure));
			loginActivityHolder.activity.dismissProgress();
        } 
	}

}
