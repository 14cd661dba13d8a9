// Stand-in for the QQ sign-in SDK (can't be had here): the signed-in QQ user's token and open id.
package com.tencent.connect.auth;

public class QQToken {
	private String accessToken;
	private String openId;
	private long expireTime;

	/** expiresIn is in seconds from now. */
	public void setAccessToken(String accessToken, String expiresIn) {
		this.expireTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
		this.accessToken = accessToken;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public String getOpenId() {
		return openId;
	}

	public boolean isSessionValid() {
		return accessToken != null && accessToken.length() > 0 && System.currentTimeMillis() < expireTime;
	}

	public void clear() {
		accessToken = null;
		openId = null;
		expireTime = 0;
	}
}
