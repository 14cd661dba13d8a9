/*
 * Chat SDK login callback for LoginActivity: success and error are logged under the LoginActivity
 * tag, then a LoginEmSuccessTask or LoginEmErrorTask holding this callback is posted to the
 * activity's UI thread. Progress reports are ignored.
 */
package com.garrivik.app.activity;

import android.util.Log;

import com.easemob.EMCallBack;

class LoginEmCallback implements EMCallBack {

    final LoginActivity loginActivity;
    LoginEmCallback(LoginActivity loginActivity1) {
        loginActivity = loginActivity1;
    }
    @Override
    public void onSuccess() {
        Log.d("LoginActivity",
                "login em onSuccess");
        loginActivity.runOnUiThread(new LoginEmSuccessTask(this));
    }

    @Override
    public void onError(int code, String error) {
        Log.d("LoginActivity",
                "login em onError " + code + " message" + error);
        loginActivity.runOnUiThread(new LoginEmErrorTask(this));
    }
    @Override
    public void onProgress(int progress, String status) {
    }
}
