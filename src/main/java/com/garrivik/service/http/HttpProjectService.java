/*
 * Turns project operations into request URLs for the ProjectService endpoint and returns whatever
 * text HttpUtils_2.getData yields for them. Every method follows the same path: it packs its
 * arguments into a JSONObject, URL-encodes that JSON as UTF-8 into the parmJson value, and appends
 * it after the method name, userId and token. The class keeps no state of its own. list,
 * getKnownConditions2 and getProjectWorkList also use the Controller cache: they read from it when
 * NetworkUtils reports no connection, and write to it after each online fetch.
 */
package com.garrivik.service.http;

import android.content.Context;

import com.garrivik.bean.AddressData;
import com.garrivik.bean.Equipment;
import com.garrivik.service.Controller;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.NetworkUtils;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HttpProjectService {
	/**
	 * Ends with "method=", so each caller appends the server method name directly. For example,
	 * "save" gives "...&method=save", and USER_ID, TOKEN and PARM_JSON then add the remaining
	 * query pairs in that order.
	 */
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=ProjectService&method=";
	private static final String PARM_JSON = "&parmJson=";
	private static final String HTTP = "http://";
	private static final String SERVER = "api.host.example:8080";
	private static final String USER_ID = "&userId=";
	private static final String TOKEN = "&token=";
	private static final String TAG = HttpProjectService.class.getSimpleName();
	
	/**
	 * Creates a project through the server's "save" method. Unlike save below, it sends typeId and
	 * subType and no id.
	 */
	public static String add(String userId, String token, String name,
			String description,int typeId,int subType)throws Exception {
		
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("name", name);
		jo.put("description", description);
		jo.put("typeId", typeId);
		jo.put("subType", subType);
		// For userId "7" and token "t", the URL ends in "&method=save&userId=7&token=t&parmJson="
		// followed by the encoded JSON; the JSON is the part passed through URLEncoder.
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "save"+ USER_ID
				+ userId + TOKEN + token+ PARM_JSON+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	/**
	 * Calls the same server method as add, but with an id and without typeId or subType.
	 */
	public static String save(String userId,String token,String id,String name,String description) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("id", id);
		jo.put("name", name);
		jo.put("description", description);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "save" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Fetches one page of projects ordered by createTime descending (isAsc false), falling back to
	 * cached text when offline.
	 */
	public static String list(Context context,final String userId,final String token,final int page,final int rows) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", "createTime");
		jo.put("isAsc", false);
		// The cache key below is derived from this whole URL, so it covers userId, token, page and
		// rows. An offline read finds data only if this exact request was fetched online before.
		final String url = HTTP + SERVER + SERVICE_METHOD+ "list" + USER_ID + userId+ TOKEN +token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		String data = "";
		if (!NetworkUtils.isNetworkConnected(context)) {
			// Offline, the result is whatever getCache returns for String.valueOf(url.hashCode()).
			// A URL hashing like "abc" would give the key "96354", and a negative hash gives a
			// leading minus sign.
			data = Controller.getController(context).getCache(String.valueOf(url.hashCode()));
		} else {
			data = HttpUtils_2.getData(url, "utf-8");
			// The entry is stored only after getData returns, so an exception from the fetch
			// propagates and leaves the cache as it was.
			Controller.getController(context).addCache(String.valueOf(url.hashCode()),data);
		}
		return data;
	}
	
	public static String remove(String userId, String token,String id) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("id", id);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "remove" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Only the id goes into the JSON; userId reaches the server solely as a query parameter. For
	 * example, id "5" encodes to %7B%22id%22%3A%225%22%7D.
	 */
	public static String get(String userId, String token,String id) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "get" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String listMachines(String userId, String token,String id,int page,int rows) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		jo.put("page", page);
		jo.put("rows", rows);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "listMachines" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String removeMachine(final String userId, final String token,final String id,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "removeMachine" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Sends all machines in one request as a "data" array of {"machineId": ...} objects built from
	 * each Equipment's getId().
	 */
	public static String addMachines(final String userId, final String token,final String id,final List<Equipment> machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		JSONArray array = new JSONArray();
		// An empty list yields an empty array, while a null list throws NullPointerException here
		// before any request.
		for(int i=0;i<machineId.size();i++){
			JSONObject obj = new JSONObject();
			obj.put("machineId", machineId.get(i).getId());
			array.put(obj);
		}
		jo.put("data", array);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "addMachines" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Here page and rows are Strings, so they are sent as JSON strings, not the numbers that list
	 * and listMachines send.
	 */
	public static String getGeoloicalData(final String userId, final String token,final String projectId,final String page,final String rows) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("page", page);
		jo.put("rows", rows);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "getGeoloicalData" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Sends a new record to "saveGeoloicalData". All thirteen parameters are Strings, so the
	 * argument count alone decides between this overload and the next.
	 */
	public static String saveGeoloicalData(final String userId, final String token,final String projectId,final String name,final String x,final String y,final String z,final String firstName,final String firstHigh,final String secondName,final String secondHigh,final String thirdName,final String thirdHigh) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("name", name);
		jo.put("x", x);
		jo.put("y", y);
		jo.put("z", z);
		jo.put("firstName", firstName);
		jo.put("firstHigh", firstHigh);
		jo.put("secondName", secondName);
		jo.put("secondHigh", secondHigh);
		jo.put("thirdName", thirdName);
		jo.put("thirdHigh", thirdHigh);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "saveGeoloicalData" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	/**
	 * Sends the same request as the overload above plus an id. Passing fourteen arguments selects
	 * it, and a misplaced argument shifts every later field onto the wrong key.
	 */
	public static String saveGeoloicalData(final String userId, final String token,final String projectId,final String id,final String name,final String x,final String y,final String z,final String firstName,final String firstHigh,final String secondName,final String secondHigh,final String thirdName,final String thirdHigh) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("id", id);
		jo.put("name", name);
		jo.put("x", x);
		jo.put("y", y);
		jo.put("z", z);
		jo.put("firstName", firstName);
		jo.put("firstHigh", firstHigh);
		jo.put("secondName", secondName);
		jo.put("secondHigh", secondHigh);
		jo.put("thirdName", thirdName);
		jo.put("thirdHigh", thirdHigh);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "saveGeoloicalData" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String deleteGeoloicalData(final String userId, final String token,final String id) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "deleteGeoloicalData" + USER_ID
				+ userId + TOKEN + token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String getProjectInfomation2(final String userId, final String token,final String projectId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD
				+ "getProjectInfomation2" + USER_ID + userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	/**
	 * Uses the same fetch-or-cache flow as list. Online results are stored under the URL's hash
	 * string, and offline calls return the text stored for the identical URL.
	 */
	public static String getKnownConditions2(Context context, final String userId, final String token,final String projectId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		final String url =  HTTP + SERVER + SERVICE_METHOD+ "getKnownConditions2" + USER_ID + userId + TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8"); 
		String data = "";
		if(!NetworkUtils.isNetworkConnected(context)){
			data = Controller.getController(context).getCache(String.valueOf(url.hashCode()));
		}else{
			data = HttpUtils_2.getData(url, "utf-8");
			Controller.getController(context).addCache(String.valueOf(url.hashCode()), data);
		}
		return data;
	}
	
	public static String changePrecision(final String userId, final String token,final String projectId,final String value) throws Exception{
		JSONObject jo = new JSONObject();
		// The project id travels under the key "id" here, not "projectId".
		jo.put("id", projectId);
		jo.put("precisionctl", value);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "changePrecision" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Pages the work list ordered by id ascending, with the same cache fallback as list; isAsc is
	 * sent as a JSON boolean.
	 */
	public static String getProjectWorkList(Context context,final String userId, final String token,final String projectId,final int page,final int rows) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", "id");
		jo.put("isAsc", true);
		final String url = HTTP+ SERVER
				+ SERVICE_METHOD + "getProjectWorkList" + USER_ID+ userId+ TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		String data  = "";
		if(!NetworkUtils.isNetworkConnected(context)){
			data = Controller.getController(context).getCache(String.valueOf(url.hashCode()));
		}else{
			data = HttpUtils_2.getData(url, "utf-8");
			 Controller.getController(context).addCache(String.valueOf(url.hashCode()),data);
		}
		return data;
	}
	
	/**
	 * Sends the same JSON shape as addToProjectWorkList2 (projectId, machineId, userId); only the
	 * server method name differs.
	 */
	public static String deleteFromProjectWorkList2(final String userId, final String token,final String projectId,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("machineId", machineId);
		jo.put("userId", userId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "deleteFromProjectWorkList2" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String addToProjectWorkList2(final String userId, final String token,final String projectId,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("machineId", machineId);
		jo.put("userId", userId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "addToProjectWorkList2" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String updateAliasName(final String userId, final String token,final String projectId,final String machineId,final String aliasName) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("projectId", projectId);
		jo.put("machineId", machineId);
		jo.put("aliasName", aliasName);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "updateAliasName" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Maps each AddressData to the keys saveGeoloicalData uses, so getOne_supporting_name()
	 * becomes firstName and getOne_elevation() becomes firstHigh. All entries go in one request
	 * under "geoloicalDatas", and a null list throws before any request.
	 */
	public static String batchAddGeoloicalData(final String userId, final String token,final String projectId,final List<AddressData> list) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("userId", userId);
		JSONArray ja = new JSONArray();
		for(AddressData temp:list){
			JSONObject obj = new JSONObject();
			obj.put("name", temp.getName());
			obj.put("x", temp.getX());
			obj.put("y", temp.getY());
			obj.put("z", temp.getZ());
			obj.put("firstName", temp.getOne_supporting_name());
			obj.put("firstHigh", temp.getOne_elevation());
			obj.put("secondName", temp.getTwo_supporting_name());
			obj.put("secondHigh", temp.getTwo_elevation());
			obj.put("thirdName", temp.getThree_supporting_name());
			obj.put("thirdHigh", temp.getThree_elevation());
			ja.put(obj);
		}
		jo.put("geoloicalDatas", ja);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "batchAddGeoloicalData" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Sets tiltSet for the whole project; updateWorkstationTiltSet below adds machineId to target
	 * one machine in it.
	 */
	public static String updateTiltSet(final String userId, final String token,
			final String projectId, final int tiltSet) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("tiltSet", tiltSet);
		return HttpUtils_2.getData(HTTP+SERVER+SERVICE_METHOD+"updateTiltSet"+USER_ID+userId+TOKEN+token+PARM_JSON+URLEncoder.encode(jo.toString(),"UTF-8"),"UTF-8");
	}
	
	public static String updateWorkstationTiltSet(final String userId, final String token,
			final String projectId,final String machineId, final int tiltSet) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("machineId", machineId);
		jo.put("tiltSet", tiltSet);
		return HttpUtils_2.getData(HTTP+SERVER+SERVICE_METHOD+"updateWorkstationTiltSet"+USER_ID+userId+TOKEN+token+PARM_JSON+URLEncoder.encode(jo.toString(),"UTF-8"),"UTF-8");
	}
}
