// Stand-in for the Weibo SDK (can't be had here): the Weibo user profile request (no Weibo server here).
package com.sina.weibo.sdk.openapi;

import android.content.Context;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.exception.WeiboException;

public class UsersAPI {
	public UsersAPI(Context context, String appKey, Oauth2AccessToken accessToken) {
	}

	/**
	 * Always throws, unlike the SDK, which requests the profile JSON.
	 */
	public String showSync(long uid) {
		throw new WeiboException("the Weibo server can't be reached from this device");
	}
}
