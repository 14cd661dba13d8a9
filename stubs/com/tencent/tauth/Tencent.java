// Stand-in for the QQ sign-in SDK (can't be had here): no QQ app is on this device, so login fails.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import java.util.HashMap;
import java.util.Map;

/** One instance per app id, so a logout anywhere clears the session the login screen holds. */
public class Tencent {
	private static final Map<String, Tencent> instances = new HashMap<String, Tencent>();

	private final QQToken token = new QQToken();

	private Tencent() {
	}

	public static synchronized Tencent createInstance(String appId, Context context) {
		Tencent tencent = instances.get(appId);
		if (tencent == null) {
			tencent = new Tencent();
			instances.put(appId, tencent);
		}
		return tencent;
	}

	/**
	 * Always reports an error, unlike the QQ SDK, which starts a QQ login.
	 */
	public void login(Activity activity, String scope, IUiListener listener) {
		listener.onError(new UiError(-1, "QQ is not installed", "QQ is not installed on this device"));
	}

	/** login() starts no QQ screen, so no result is for this SDK. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSessionValid() {
		return token.isSessionValid();
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		token.setAccessToken(accessToken, expiresIn);
	}

	public void setOpenId(String openId) {
		token.setOpenId(openId);
	}

	public String getOpenId() {
		return token.getOpenId();
	}

	public QQToken getQQToken() {
		return token;
	}

	public void logout(Context context) {
		token.clear();
	}
}
