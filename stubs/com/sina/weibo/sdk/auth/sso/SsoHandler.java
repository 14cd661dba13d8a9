// Stand-in for the Weibo SDK (can't be had here): no Weibo app is on this device, so sign-in fails.
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {
	public SsoHandler(Activity activity, AuthInfo authInfo) {
	}

	/**
	 * Always fails here, unlike the Weibo SDK, which starts a sign-in.
	 */
	public void authorize(WeiboAuthListener listener) {
		listener.onWeiboException(new WeiboException("Weibo is not installed on this device"));
	}

	/** authorize() starts no Weibo screen, so no result is for this SDK. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
