/*
 * Sends one GET to MachineService.update carrying the device id with its new name and description
 * as URL-encoded JSON, and returns the reply text. JSONObject.put with a null value removes the
 * key, so a null name or description is left out of the request.
 */
package com.garrivik.app.service.api;

import app.core.config.ChatConfig;
import app.util.FileUploadUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentApi {

	/** 修改设备名称和描述 */
	public static String updateInfo(String userId, String token, String id, String name, String description) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("userId", userId);
		params.put("id", id);
		params.put("name", name);
		params.put("description", description);
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=MachineService&method=update&userId=")
				.append(userId).append("&token=").append(token).append(
						"&parmJson=").append(
						URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

}
