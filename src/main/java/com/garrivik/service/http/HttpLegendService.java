/*
 * Sends legend requests to the PictureService on a fixed host. Each method packs its arguments
 * into a JSONObject and URL-encodes it as UTF-8. The encoded JSON is appended as parmJson after
 * the method name, and the response text from HttpUtils_2.getData is returned. Creating and
 * updating both call saveOrUpdateLegend, and only the presence of an id separates them.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 图例
 * 向后台服务请求图例数据。
 * 
 */
public class HttpLegendService {
	private static final String TAG = HttpLegendService.class.getSimpleName();
	private static final String HTTP = "http://";
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=PictureService&method=";
	private static final String PARM_JSON = "&parmJson=";
	
	/**
	 * 新建图例
	 * 
	 * @param project
	 *            项目
	 * @param legendname
	 *            图例名
	 * @param imageUrl
	 *            图片的url
	 * @param scale
	 *            地图比例尺
	 * @throws Exception
	 */
	public static String addNewLegend(String project, String legendname,
			String imageUrl, String scale) throws Exception {
		JSONObject jsonobject = new JSONObject();
		// The parameter names differ from the JSON keys: project is sent as projectId and
		// legendname as name.
		jsonobject.put("projectId", project);
		jsonobject.put("name", legendname);
		jsonobject.put("imageUrl", imageUrl);
		jsonobject.put("scale", scale);
		String json = URLEncoder.encode(jsonobject.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "saveOrUpdateLegend"
				+ PARM_JSON + json;
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * Fetches the legend of one project by sending only its projectId to getLegend.
	 */
	public static String loadLegend(String projectId) throws Exception {
		JSONObject jsonobject = new JSONObject();
		jsonobject.put("projectId", projectId);
		String json = URLEncoder.encode(jsonobject.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getLegend"
				+ PARM_JSON +json;
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * Deletes one legend, identified by both projectId and the legend id, through deteleLegend.
	 */
	public static String deleteLegend(String projectId,String id) throws Exception {
		JSONObject jsonobject = new JSONObject();
		jsonobject.put("projectId", projectId);
		jsonobject.put("id", id);
		String json = URLEncoder.encode(jsonobject.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "deteleLegend"
				+ PARM_JSON + json;
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * Sends the same fields as addNewLegend plus id to the same saveOrUpdateLegend method, so the
	 * extra id is what marks the request as an update.
	 */
	public static String updateLegend(String projectId,String name,String imageUrl,
			String scale,String id) throws Exception{
		JSONObject jsonobject = new JSONObject();
		jsonobject.put("projectId", projectId);
		jsonobject.put("name", name);
		jsonobject.put("imageUrl", imageUrl);
		jsonobject.put("scale", scale);
		jsonobject.put("id", id);
		String json = URLEncoder.encode(jsonobject.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "saveOrUpdateLegend"
				+ PARM_JSON + json;
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
}
