/*
 * Sends floor-plan requests to the PictureService on a fixed host. Each method packs its arguments
 * into a JSONObject and URL-encodes it as UTF-8. The result is appended as parmJson after the
 * method name, and the response text from HttpUtils_2.getData is returned. Adding and deleting
 * share one server method, and the server tells them apart only by which fields the payload holds.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * 平面图请求
 *
 */
public class HttpDrawingService {
	private static String TAG = HttpDrawingService.class.getSimpleName();
	private static String HTTP = "http://";
	private static String SERVICE_METHOD =  "/ytyserver/ytservice?serviceName=PictureService&method=";
	private static String PARM_JSON = "&parmJson=";
	
	/**
	 * 方案：addOrDelleteDrawing
	 * 说明：添加平面图
	 * @param name  方案名称
	 * @param imageUrl    方案图片
	 * @param type    方案类型
	 * @param projectId   所属项目
	 */
	public static String addDrawing(String name,String imageUrl,String type,String projectId)throws Exception{
		
		JSONObject jso = new JSONObject();
		// All four fields are sent as strings, and no id is included, which is what separates this
		// payload from a delete.
		jso.put("name", name);
		jso.put("imageUrl", imageUrl);
		jso.put("type", type);
		jso.put("projectId", projectId);
		      String json = URLEncoder.encode(jso.toString(),"UTF-8");
		String url = HTTP+"server.example:8080"+SERVICE_METHOD+"addOrDelleteDrawing"+PARM_JSON+json;
		
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 *方案：addOrDelleteDrawing
	 * 说明：删除平面图
	 * @param id   方案id值
	 */
	public static String deleteDrawing(String id)throws Exception{
		
		JSONObject jso = new JSONObject();
		// The payload holds only the id, and it is sent to the same addOrDelleteDrawing method
		// that addDrawing uses.
		jso.put("id", id);
		      String json = URLEncoder.encode(jso.toString(),"UTF-8");
		
		String url = HTTP+"server.example:8080"+SERVICE_METHOD+"addOrDelleteDrawing"+PARM_JSON+json;
		
		return HttpUtils_2.getData(url, "UTF-8");
	}

/**
 * 方案：listDrawing
 * 说明：列出指定项目的所有平面图
 * @param projectId
 * @throws Exception
 */
public static String loadDrawing(String projectId) throws Exception{
	JSONObject jso = new JSONObject();
	// Only the project id is sent, so the response covers every plan of that project.
	jso.put("projectId", projectId);
	      String json = URLEncoder.encode(jso.toString(),"UTF-8");
	
	String url = HTTP+ "server.example:8080"+SERVICE_METHOD+"listDrawing"+PARM_JSON+json;
	
	return HttpUtils_2.getData(url, "UTF-8");

}
	
/**
 * 方案：updateDrawing
 * 说明：更新平面图属性
 * @param id   方案id值
 * @param name  方案名称
 * @param imageUrl    方案图片
 * @param type    方案类型
 * @param projectId   所属项目
 */
public static String updateDrawing(String id, String name,
		String imageUrl, String type, String projectId) throws Exception{
	JSONObject json = new JSONObject();
	// Unlike addDrawing, this payload carries the id alongside all editable fields, and it targets
	// updateDrawing.
	json.put("id", id);
	json.put("name", name);
	json.put("imageUrl", imageUrl);
	json.put("type", type);
	json.put("projectId", projectId);
	String jsonString = URLEncoder.encode(json.toString(), "UTF-8");
	String url = HTTP+"server.example:8080"+SERVICE_METHOD+"updateDrawing"+PARM_JSON+jsonString;
	return HttpUtils_2.getData(url, "UTF-8");
}
}
