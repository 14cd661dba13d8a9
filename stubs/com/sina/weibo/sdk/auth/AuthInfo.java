// Stand-in for the Weibo SDK (can't be had here): the app's Weibo key, callback address and scope.
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
	/** Nothing here signs in to Weibo, so nothing reads these. */
	public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
	}
}
