/*
 * Each public method packs its arguments into JSON and hands it, with a ReferenceService method
 * name, to call, which builds the GET and returns the reply text. call adds userId and token only
 * for a non-null userId, which lets searchStations and getWorkstationList send requests without a
 * session. The JSON always goes URL-encoded in parmJson.
 */
package com.garrivik.app.service.api;

import app.core.config.ChatConfig;
import app.util.FileUploadUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基准站相关接口 (ReferenceService)
 */
public class ReferenceStationApi {

	private static String call(String method, String userId, String token, JSONObject params) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder().append("http://")
				.append(ChatConfig.serverHost).append("/ytyserver/ytservice?serviceName=ReferenceService&method=").append(method);
		// A null user id drops both fields; a user id with a null token sends the text null as the
		// token.
		if (userId != null) {
			sb.append("&userId=").append(userId).append("&token=").append(token);
		}
		sb.append("&parmJson=").append(URLEncoder.encode(params.toString(), "UTF-8"));
		return FileUploadUtil.httpGet(sb.toString(), "UTF-8");
	}

	/** 附近的基准站 */
	public static String getNearbyStations(String userId, String token, double latitude, double longitude) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		// Latitude goes as b and longitude as l; only the first page of up to 100 stations is
		// asked for, with type fixed at 0.
		params.put("b", latitude);
		params.put("l", longitude);
		params.put("page", 1);
		params.put("rows", 100);
		params.put("type", 0);
		return call("listArroundReferencePaging", userId, token, params);
	}

	/** 按名称或IMEI搜索基准站 */
	public static String searchStations(String keyword) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("keyword", keyword);
		return call("searchReference", null, null, params);
	}

	/** 项目的参考基站 */
	public static String getProjectReferences(String userId, String token, String projectId) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("projectId", projectId);
		return call("findProjectReference", userId, token, params);
	}

	/** 设置项目的参考基站，空id为取消 */
	public static String setProjectReferenceStation(String userId, String token, String projectId, String referenceId) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("projectId", projectId);
		// JSONObject.put removes the key for a null referenceId, so referenceId is then absent
		// from the request.
		params.put("referenceId", referenceId);
		return call("saveProjectReference", userId, token, params);
	}

	public static String deleteStation(String userId, String token, String id) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("id", id);
		return call("delete", userId, token, params);
	}

	/** 更换基准站的设备 */
	public static String changeDevice(String userId, String token, String id, String machineId) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("id", id);
		params.put("machineId", machineId);
		return call("changeDevice", userId, token, params);
	}

	/** 修改基准站的使用密码 */
	public static String updateTitle(String userId, String token, String id, String title) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("id", id);
		params.put("title", title);
		return call("updateTitle", userId, token, params);
	}

	/** 使用该基准站的项目中的设备 */
	public static String getReferenceDevices(String userId, String token, String referenceId) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("referenceId", referenceId);
		return call("listReferenceDevice", userId, token, params);
	}

	/** 用户各项目的工作站 */
	public static String getWorkstationList(String userId) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		// The user id travels only inside the JSON here, since call receives null for it.
		params.put("userId", userId);
		return call("getWorkstationList", null, null, params);
	}

	/** 上报设备位置 */
	public static String submitLocation(String userId, String token, String deviceId, String latitude, String longitude, String address,
			String deviceToken, String altitude, int accuracy, String extra) throws UnsupportedEncodingException, JSONException {
		JSONObject params = new JSONObject();
		params.put("machineId", deviceId);
		params.put("b", latitude);
		params.put("l", longitude);
		params.put("address", address);
		// deviceToken goes in the JSON under token, apart from the session token in the query.
		params.put("token", deviceToken);
		params.put("h", altitude);
		// accuracy is sent as a JSON number, while the coordinates and the altitude h stay
		// strings.
		params.put("accuracy", accuracy);
		params.put("extra", extra);
		return call("submitLocation", userId, token, params);
	}
}
