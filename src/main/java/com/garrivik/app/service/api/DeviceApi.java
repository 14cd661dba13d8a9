/*
 * Packs the seven values into JSON under the keys the server reads, such as data_title and
 * project_id. It URL-encodes that JSON into parmJson of a GET to CollectionService with method
 * addOrDellete, and returns the reply text. The status value alone chooses between adding and
 * removing, and userId goes both in the query and in the JSON.
 */
package com.garrivik.app.service.api;

import app.core.config.ChatConfig;
import app.util.FileUploadUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceApi {

	/**
	 * 收藏 (status "0") 或取消收藏 (status "1")
	 */
	public static String saveCollection(String status, String userId, String token, String title, String dataType, String id, String extra) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("status", status);
		params.put("userId", userId);
		params.put("data_title", title);
		params.put("data_type", dataType);
		params.put("project_id", id);
		params.put("data_extra", extra);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=CollectionService&method=addOrDellete&userId=")
				.append(userId).append("&token=").append(token).append(
						"&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}
}
