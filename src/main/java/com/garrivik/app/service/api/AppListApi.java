/*
 * Sends one GET to AppService.getAppList and returns the reply text from FileUploadUtil.httpGet.
 * The user id and token go into the query as they are, and the JSON parameters, here just user_id,
 * are URL-encoded into parmJson.
 */
package com.garrivik.app.service.api;

import app.core.config.ChatConfig;
import app.util.FileUploadUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class AppListApi {

	/**
	 * 获取工作台应用列表
	 */
	public static String getAppList(String userId, String token) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("user_id", userId);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=AppService&method=getAppList&userId=")
				.append(userId).append("&token=").append(token).append(
						"&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
}
