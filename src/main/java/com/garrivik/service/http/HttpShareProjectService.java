/*
 * Calls ShareProjectService for project-sharing records. save and delete change shares that link a
 * sender, recipients, a project and a machine. lookPut and lookGet list shares sent or received by
 * the caller, sorted by p.name. lookFriendShare lists shares for one project and machine. Every
 * call carries userId and token in the query and returns the raw response uncached.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpShareProjectService {

	private static final String TAG = HttpShareProjectService.class.getSimpleName();
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=ShareProjectService&method=" ;
	private static final String PARM_JSON = "&parmJson=";
	private static final String USER_ID = "&userId=";
	private static final String TOKEN = "&token=";
	private static final String HTTP = "http://";
	
	

	/**
	 * The caller's userId doubles as fromId. Each id in targetIds becomes its own {targetId}
	 * object, so sharing with three users sends one request with three entries, and an empty list
	 * sends an empty array.
	 */
	public static String save(String userId,String token,List<String> targetIds,String projectId,String machineId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("fromId", userId);
		jo.put("projectId", projectId);
		jo.put("machineId", machineId);
		JSONArray jsons = new JSONArray();
		for(String id:targetIds){
			JSONObject object = new JSONObject();
			object.put("targetId", id);
			jsons.put(object);
		}
		jo.put("targetIds", jsons);
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + SERVICE_METHOD + "save" + USER_ID + userId + TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	/**
	 * fromId is a separate argument from userId, so the sender in the JSON need not be the caller
	 * named in the query.
	 */
	public static String delete(String userId,String token,String fromId,String targetId,String projectId,String machineId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("fromId", fromId);
		jo.put("targetId", targetId);
		jo.put("projectId", projectId);
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + SERVICE_METHOD + "delete" + USER_ID + userId + TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * userId is sent as fromId, so the server filters on the sending side; page and rows go in as
	 * numbers.
	 */
	public static String lookPut(String userId,String token,int page,int rows) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("fromId", userId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", "p.name");
		jo.put("isAsc", true);
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + SERVICE_METHOD + "lookPut" + USER_ID + userId + TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Mirrors lookPut, but the same userId goes in as targetId instead, filtering on the receiving
	 * side.
	 */
	public static String lookGet(String userId,String token,int page,int rows) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("targetId", userId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", "p.name");
		jo.put("isAsc", true);
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + SERVICE_METHOD + "lookGet" + USER_ID + userId + TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Orders by "name" rather than "p.name" and puts no user id in the JSON, so the user appears
	 * only in the query's userId.
	 */
	public static String lookFriendShare(String userId,String token,String projectId, int page,int rows,String machineId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", "name");
		jo.put("isAsc", true);
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + "service.app.example:8080" + SERVICE_METHOD + "lookFriendShare" + USER_ID + userId + TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
}
