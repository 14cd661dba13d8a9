/*
 * Sends favourite requests to the CollectionService on a fixed host. Each method puts its
 * arguments into a JSONObject and URL-encodes the JSON text as UTF-8. The encoded text goes into
 * the parmJson query parameter after the method name. HttpUtils_2.getData then returns the
 * response text. Exceptions from JSON building, encoding or the request pass straight to the
 * caller.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Http请求，收藏
 * 
 */
public class HttpCollectionService {
	/** 收藏状态 */
	public static final int COLLECTION_STATE = 0;
	/** 取消收藏状态 */
	public static final int CANCLE_StATE = 1;
	private static final String TAG = HttpCollectionService.class
			.getSimpleName();
	/**
	 * The request URL is assembled from these pieces in this order: scheme, host and port,
	 * SERVICE_METHOD with the method name, then PARM_JSON with the encoded payload.
	 */
	private static final String HTTP = "http://";
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=CollectionService&method=";
	private static final String PARM_JSON = "&parmJson=";
	private static final String TOKEN = "&token=";
	private static final String USER_ID = "&userId=";

	/**
	 * @param status
	 *            状态（"0"为收藏；"1"为取消收藏）
	 * @param userId
	 *            用户ID
	 * @param data_title
	 *            收藏的标题
	 * @param data_type
	 *            收藏数据的类型
	 * @param project_id
	 *            项目ID
	 * @param data_extra
	 *            收藏内容ID
	 * @throws Exception
	 */
	public static String addOrDellete(String status, String userId,
			String data_title, String data_type, String project_id,
			String data_extra) throws Exception {
		JSONObject jo = new JSONObject();
		// Every field is sent as the string it was given, including status, where "0" means add
		// and "1" means remove.
		jo.put("status", status);
		jo.put("userId", userId);
		jo.put("data_title", data_title);
		jo.put("data_type", data_type);
		jo.put("project_id", project_id);
		jo.put("data_extra", data_extra);
		// Encoding is required because the JSON braces, quotes and any non-ASCII titles would
		// otherwise break the query string.
		String json = URLEncoder.encode(jo.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "addOrDellete"
				+ PARM_JSON + json;
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 获得Data：getState
	 * 
	 * @param userId
	 *            用户ID
	 * @param data_type
	 *            类型描述值
	 * @param project_id
	 *            项目ID
	 * @throws Exception
	 */
	public static String getstate(String userId, String data_type,
			String project_id) throws Exception {
		JSONObject jo = new JSONObject();
		// Unlike addOrDellete, this method parses each id to a long, so the ids go out as JSON
		// numbers. A non-numeric id throws NumberFormatException before any request is sent.
		jo.put("userId", Long.parseLong(userId));
		jo.put("data_type", Long.parseLong(data_type));
		jo.put("project_id", Long.parseLong(project_id));
		String json = URLEncoder.encode(jo.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getState"
				+ PARM_JSON + json;
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 获得数据：listData
	 * 
	 * @param userId
	 *            用户id
	 * @param page
	 *            页码
	 * @param rows
	 *            条数
	 * @throws Exception
	 */
	public static String listData(String userId, String page, String rows)
			throws Exception {
		JSONObject jo = new JSONObject();
		// Only userId is parsed to a long here. page and rows go out as JSON strings, for example
		// "1" and "20".
		jo.put("userId", Long.parseLong(userId));
		jo.put("page", page);
		jo.put("rows", rows);
		String json = URLEncoder.encode(jo.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "listData"
				+ PARM_JSON + json;
		return HttpUtils_2.getData(url, "UTF-8");
	}
}
