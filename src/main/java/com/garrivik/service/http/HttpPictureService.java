/*
 * Sends listPictureDianwei and addOrDelleteDianwei requests to PictureService and returns the
 * reply string unchanged. Each method puts its arguments into a JSONObject, URL-encodes it after
 * the shared method prefix and calls HttpUtils_2.getData; nothing is cached or kept between calls.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpPictureService {
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=PictureService&method=";
	private static final String HTTP = "http://";
	@SuppressWarnings("unused")
	private static final String TAG = HttpPictureService.class.getSimpleName();
	@SuppressWarnings("unused")
	private static final String TOKEN = "&token=";
	@SuppressWarnings("unused")
	private static final String USER_ID = "&userId=";
	private static final String PARM_JSON = "&parmJson=";
	
	/**
	 * listPictureDianwei
	 * 
	 * @param projectId
	 *            	项目id
	 * @throws Exception
	 */
	public static String listPictureDianwei(String projectId, String drawingId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("drawingId", drawingId);
		String url = HTTP
				+ "service.example:8080"
				+ SERVICE_METHOD
				+ "listPictureDianwei"
				+ PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * addOrDelleteDianwei
	 * 
	 * @param drawingId
	 *            图纸id
	 * @param machineId
	 *            机器id
	 * @param x
	 *            坐标x
	 * @param y
	 *            坐标y
	 * @throws Exception
	 */
	public static String addOrDelleteDianwei(String name,String projectId,String drawingId,String machineId,String legendId,
			String px,String py,String pz,String x, String y, String z) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("name", name);
		jo.put("projectId", projectId);
		jo.put("drawingId", drawingId);
		jo.put("machineId", machineId);
		jo.put("legendId", legendId);
		jo.put("px", px);
		jo.put("py", py);
		jo.put("pz", pz);
		jo.put("x", x);
		jo.put("y", y);
		jo.put("z", z);
		String url = HTTP
				+ "service.example:8080"
				+ SERVICE_METHOD
				+ "addOrDelleteDianwei"
				+ PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * addOrDelleteDianwei
	 * id
	 * @throws Exception
	 */
	public static String addOrDelleteDianwei(String id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		String url = HTTP
				+ "service.example:8080"
				+ SERVICE_METHOD
				+ "addOrDelleteDianwei"
				+ PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
}
