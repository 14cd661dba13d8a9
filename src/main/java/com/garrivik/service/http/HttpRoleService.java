/*
 * Builds GET requests for the RoleService endpoint and returns the raw response text. Each method
 * packs its arguments into a JSONObject, URL-encodes it as UTF-8 into the parmJson parameter, and
 * hands the URL to HttpUtils_2.getData. getMenber and getRefrenceProject also go through the
 * Controller cache, keyed by the URL's hash: when offline they read the cache, and when online
 * they fetch and then store the result. No userId or token query parameter is sent by any method
 * here.
 */
package com.garrivik.service.http;

import android.content.Context;

import com.garrivik.bean.Contact;
import com.garrivik.service.Controller;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.NetworkUtils;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpRoleService {

	private static final String TAG = HttpRoleService.class.getSimpleName();

	/**
	 * Ends in "method=", so each call appends its method name directly and then the parmJson
	 * fragment.
	 */
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=RoleService&method=";
	private static final String PARM_JSON = "&parmJson=";
	private static final String USER_ID = "&userId=";
	private static final String TOKEN = "&token=";
	private static final String HTTP = "http://";

	public static String getMenber(Context context, String projectId, String page, String rows) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("page", page);
		jo.put("rows", rows);
		// The whole JSON text is URL-encoded so that braces, quotes and commas travel as one query
		// value; for example, "{" becomes %7B.
		String url = HTTP + "service.app.example:8080" + SERVICE_METHOD + "getMenber" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		String result;
		if (!NetworkUtils.isNetworkConnected(context)) {
			// The cache key is String.valueOf(url.hashCode()). Only an earlier request with the
			// same projectId, page and rows maps to it, and a negative hash gives a key starting
			// with '-'.
			result = Controller.getController(context).getCache(String.valueOf(url.hashCode()));
		} else {
			result = HttpUtils_2.getData(url, "utf-8");
			// The new response replaces the cached one under the same key. If getData throws,
			// control leaves before this line and nothing is cached.
			Controller.getController(context).addCache(String.valueOf(url.hashCode()), result);
		}
		return result;
	}

	public static String delete(String userId, String projectId, String targetId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("projectId", projectId);
		jo.put("targetId", targetId);
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + SERVICE_METHOD + "delete" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	/**
	 * Sent as method saveAll. Each Contact contributes only its getId() as a targetId entry in
	 * "targets", so an empty list sends an empty array.
	 */
	public static String add(int role, String userId, String projectId, List<Contact> targetId, String extra) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("role", role);
		jo.put("userId", userId);
		jo.put("projectId", projectId);
		jo.put("extra", extra);
		JSONArray array = new JSONArray();
		for(int i = 0; i < targetId.size(); i ++) {
			JSONObject jo_array = new JSONObject();
			jo_array.put("targetId", targetId.get(i).getId());
			array.put(jo_array);
		}
		jo.put("targets", array);
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + SERVICE_METHOD + "saveAll" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	
	/**
	 * page and rows are ints here, so they appear in the JSON as numbers rather than the strings
	 * getMenber sends.
	 */
	public static String getRefrenceProject(Context context, String targetId, int page, int rows) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("targetId", targetId);
		jo.put("page", page);
		jo.put("rows", rows);
		String url = HTTP + "service.app.example:8080" + SERVICE_METHOD + "getRefrenceProject" + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		String result;
		if (!NetworkUtils.isNetworkConnected(context)) {
			result = Controller.getController(context).getCache(String.valueOf(url.hashCode()));
		} else {
			result = HttpUtils_2.getData(url, "utf-8");
			Controller.getController(context).addCache(String.valueOf(url.hashCode()), result);
		}
		return result;
	}
}
