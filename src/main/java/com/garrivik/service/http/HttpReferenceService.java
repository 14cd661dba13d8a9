/*
 * Builds requests for the ReferenceService endpoint in the same way as HttpProjectService. Each
 * method puts its arguments in a JSONObject, URL-encodes it as UTF-8 into the parmJson value,
 * appends the method name, userId and token, and returns the text from HttpUtils_2.getData. No
 * method here uses the Context-based cache, so every call reaches getData.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpReferenceService {
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=ReferenceService&method=";
	private static final String PARM_JSON = "&parmJson=";
	private static final String HTTP = "http://";
	private static final String SERVER = "api.host.example:8080";
	private static final String USER_ID = "&userId=";
	private static final String TOKEN = "&token=";
	private static final String TAG = HttpReferenceService.class.getSimpleName();
	
	/**
	 * Orders points by "point". isAsc is the JSON string "true" here, whereas
	 * HttpProjectService.getProjectWorkList sends a JSON boolean.
	 */
	public static String listProjectPoint(final String userId, final String token,final String projectId,final String page,final String rows) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", "point");
		jo.put("isAsc", "true");
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "listProjectPoint" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * All coordinate values, including b, h and l, are sent as the strings the caller passes, with
	 * no parsing or checking here.
	 */
	public static String saveProjectPoint(final String userId, final String token,final String projectId,final String point,final String name,final String x,final String y,final String z,final String b,final String h,final String l) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("point", point);
		jo.put("name", name);
		jo.put("x", x);
		jo.put("y", y);
		jo.put("z", z);
		jo.put("b", b);
		jo.put("h", h);
		jo.put("l", l);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "saveProjectPoint" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * userId appears twice in this request: once in the query string and again inside the JSON.
	 */
	public static String saveOrUpdate(final String userId, final String token,final String name,final String b,final String l,final String h,final String machineId,final String declination) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("name", name);
		jo.put("b", b);
		jo.put("l", l);
		jo.put("h", h);
		jo.put("machineId", machineId);
		jo.put("userId", userId);
		jo.put("declination", declination);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "saveOrUpdate" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String findBaseBLH(final String userId, final String token,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "findBaseBLH" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String orderReference(final String userId, final String token,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "orderReference" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * The doubles are converted with String.valueOf first, so 30.5 is sent as "30.5" and 0.00001
	 * as "1.0E-5".
	 */
	public static String listArroundReference(final String userId, final String token,final double b,final double l) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("b", String.valueOf(b));
		jo.put("l", String.valueOf(l));
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "listArroundReference" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String saveProjectReference(final String userId, final String token,final String projectId,final String referenceId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("referenceId", referenceId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "saveProjectReference" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Uses the uppercase keys "B", "L" and "H", while saveOrUpdate and saveProjectPoint send
	 * lowercase "b", "l" and "h" for parameters with the same names.
	 */
	public static String referenceMachineBLH(final String userId, final String token,final String machineId,final String b,final String l,final String h) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		jo.put("B", b);
		jo.put("L", l);
		jo.put("H", h);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "referenceMachineBLH" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String findProjectReference(final String userId, final String token,final String projectId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "findProjectReference" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Deletes by id through the server method "delete"; the id is the only JSON field.
	 */
	public static String delete(final String userId, final String token,final String id) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "delete" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Sends the same coordinate strings as listArroundReference, plus page, rows and type as JSON
	 * numbers.
	 */
	public static String listArroundReferencePaging(final String userId, final String token,final double b,final double l,final int page,final int rows,final int type) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("b", String.valueOf(b));
		jo.put("l", String.valueOf(l));
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("type", type);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "listArroundReferencePaging" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String getReferenceInformation(final String userId, final String token,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "getReferenceInformation" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	/**
	 * Sends the same single-machineId payload as getReferenceInformation, findBaseBLH,
	 * orderReference, sleep and fuwei; only the method name in the URL differs.
	 */
	public static String getworkInformation(final String userId, final String token,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "getworkInformation" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String sleep(final String userId, final String token,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "sleep" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String fuwei(final String userId, final String token,final String machineId) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "fuwei" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * Identifies the device by an "imei" field rather than machineId.
	 */
	public static String getStarNumber(final String userId, final String token,final String imei) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("imei", imei);
		return HttpUtils_2.getData(HTTP + SERVER + SERVICE_METHOD+ "getStarNumber" + USER_ID
				+ userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
}
