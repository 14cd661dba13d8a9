/*
 * Queries ShareMachineService for shared-machine listings from both sides: lookGet filters by
 * targetId and lookPut by fromId. Both put paging and ordering into JSON, append it as parmJson
 * after the userId and token query parameters, and return HttpUtils_2.getData's raw response
 * without caching.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpShareMachineService {

	private static final String TAG = HttpShareMachineService.class.getSimpleName();
	public static final String MESSAGE_SERVICE_METHOD = "/ytyserver/ytservice?serviceName=ShareMachineService&method=" ;
	private static final String PARM_JSON = "&parmJson=";
	private static final String USER_ID = "&userId=";
	private static final String TOKEN = "&token=";
	private static final String HTTP = "http://";
	

	public static String lookGet(String userId, String token,String targetId, String page, String rows, String orderBy) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("targetId", targetId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", orderBy);
		// isAsc is fixed, so callers choose the sort column through orderBy but never the
		// direction.
		jo.put("isAsc", true);
		// Query order is method, userId, token, then parmJson; only the JSON value passes through
		// URLEncoder.
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + MESSAGE_SERVICE_METHOD + "lookGet" + USER_ID + userId + TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String lookPut(String userId, String token,String fromId, String page, String rows, String orderBy) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("fromId", fromId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", orderBy);
		jo.put("isAsc", true);
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + MESSAGE_SERVICE_METHOD + "lookPut" + USER_ID + userId + TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
}
