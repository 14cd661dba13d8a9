/*
 * Turns every outcome of the login SDK's IUiListener callbacks into one call to
 * LoginActivity.onLoginResult with the open id from the shared tencent instance. Only onComplete
 * can supply a nickname, read from the result as a JSON object; cancel, error and a null result
 * pass an empty string.
 */
package com.garrivik.app.activity;

import app.util.JsonUtils;
import app.util.Logger;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

class QqLoginListener implements IUiListener {
    final LoginActivity activity;

    QqLoginListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        activity.onLoginResult(LoginActivity.tencent.getOpenId(), "");
    }

    @Override
    public void onComplete(Object o) {
        String nick = "";
        if (null != o) {
            Logger.logDebug("LoginActivity", "loginQQ:" + o.toString());

            JSONObject obj = (JSONObject) o;
            nick = JsonUtils.optString(obj, "nickname");
        }

        activity.onLoginResult(LoginActivity.tencent.getOpenId(), nick);
    }

    @Override
    public void onError(UiError uiError) {
        if (null != uiError) {
            Logger.logDebug("LoginActivity", "loginQQ:" + uiError.toString());
        }
        activity.onLoginResult(LoginActivity.tencent.getOpenId(), "");
    }
}
