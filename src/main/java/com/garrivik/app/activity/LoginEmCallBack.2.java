/*
 * Receives the chat-server login result for LoginUJActivity. Success and error are both handed to
 * the UI thread as runnables, error only after a debug log of its code and message. Progress
 * reports are ignored.
 */
package com.garrivik.app.activity;

import android.util.Log;

import com.easemob.EMCallBack;

class LoginEmCallBack implements EMCallBack {
	final LoginUJActivity activity;
	LoginEmCallBack(LoginUJActivity activity){
		this.activity=activity;
	}
	@Override
	public void onSuccess() {
		activity.runOnUiThread(new LoginSuccessRunnable(this));
	}
	@Override
	public void onError(int code, String message) {
		Log.d("LoginUJActivity", "login em onError "+ code + " message"+message);
		activity.runOnUiThread(new LoginFailRunnable(this));
	}
	@Override
	public void onProgress(int arg0, String arg1) {}
}
