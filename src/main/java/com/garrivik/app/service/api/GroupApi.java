/*
 * Sends one GET to MessageService.sendGroupMessage with the project id and message text as
 * URL-encoded JSON, so any characters in the content survive the query string, and returns the
 * reply text. The user id travels only in the query, not in the JSON.
 */
package com.garrivik.app.service.api;

import app.core.config.ChatConfig;
import app.util.FileUploadUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupApi {

	/** 向项目群发送一条消息 */
	public static String sendGroupMessage(String userId, String token, String projectId, String content) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("projectId", projectId);
		params.put("content", content);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=MessageService&method=sendGroupMessage&userId=")
				.append(userId).append("&token=").append(token).append(
						"&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
}
