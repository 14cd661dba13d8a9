// Stand-in for the QQ sign-in SDK (can't be had here): the QQ user profile request (no QQ server here).
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {
	public UserInfo(Context context, QQToken token) {
	}

	/**
	 * Always reports an error, unlike the SDK, which queries QQ.
	 */
	public void getUserInfo(IUiListener listener) {
		listener.onError(new UiError(-1, "QQ server unreachable", "the QQ server can't be reached from this device"));
	}
}
