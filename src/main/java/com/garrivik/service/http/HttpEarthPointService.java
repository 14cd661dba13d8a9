/*
 * Sends earthwork-point requests to the PictureService on a fixed host. Each method builds a
 * JSONObject from its string arguments and URL-encodes it as UTF-8. The encoded JSON is appended
 * as parmJson after the method name, and the response text from HttpUtils_2.getData is returned.
 * Adding and deleting both call addOrDelleteCutFillPoint, and both list queries call
 * listCutFillPoint. The payload fields decide which variant the server handles.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpEarthPointService {
	private static String TAG = HttpDrawingService.class.getSimpleName();
	private static String HTTP = "http://";
	private static String SERVICE_METHOD =  "/ytyserver/ytservice?serviceName=PictureService&method=";
	private static String PARM_JSON = "&parmJson=";
	/**
	 * 说明：添加土方点
	 * @param projectId 项目id
	 * @param no 土方点编号
	 * @param note 备注
	 * @param type 点类型
	 * @param isEdge 是否是四角点
	 * @param x  平面坐标x
	 * @param y   平面坐标y
	 * @param z 高程z
	 * @throws Exception
	 */
	public static String addEarthPoint(String projectId,String no,
			String note,String type,String isEdge,String x,String y,String z) throws Exception{
		JSONObject json = new JSONObject();
		// The coordinates and the isEdge flag are sent as the strings passed in, so any number
		// formatting must be done by the caller.
		json.put("projectId", projectId);
		json.put("no", no);
		json.put("note", note);
		json.put("type", type);
		json.put("isEdge", isEdge);
		json.put("x", x);
		json.put("y", y);
		json.put("z", z);
		String jsonString =URLEncoder.encode(json.toString(),"UTF-8");
		String url = HTTP+"server.example:8080"+SERVICE_METHOD+"addOrDelleteCutFillPoint"+PARM_JSON+jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * 说明：列出指定项目已设置的土方点
	 * @throws Exception
	 */
	public static String queryEarthPoint(String projectId) throws Exception{
		JSONObject json = new JSONObject();
		// This payload holds only projectId, so the result is not filtered by type.
		json.put("projectId", projectId);
		String jsonString = URLEncoder.encode(json.toString(),"UTF-8");
		String url = HTTP+"server.example:8080"+SERVICE_METHOD+"listCutFillPoint"+PARM_JSON+jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * 说明：按类型列出指定项目已设置的土方点
	 * @throws Exception
	 */
	public static String queryEarthPointByType(String projectId,String type) throws Exception{
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		// This query adds type to the same listCutFillPoint call that queryEarthPoint uses, which
		// narrows the listing.
		json.put("type", type);
		String jsonString = URLEncoder.encode(json.toString(),"UTF-8");
		String url = HTTP+"server.example:8080"+SERVICE_METHOD+"listCutFillPoint"+PARM_JSON+jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * 说明：删除指定项目已设置的土方点
	 * @param projectId 项目id
	 * @param no 土方点编号
	 * @param type 点类型
	 * @throws Exception
	 */
	public static String deleteEarthPoint(String projectId,String no,String type) throws Exception{
		JSONObject json = new JSONObject();
		// A delete sends only projectId, no and type, without note or coordinates, to the same
		// method addEarthPoint uses. The point is therefore identified by project, number and
		// type.
		json.put("projectId", projectId);
		json.put("no", no);
		json.put("type", type);
		String jsonString = URLEncoder.encode(json.toString(),"UTF-8");
		String url = HTTP+"server.example:8080"+SERVICE_METHOD+"addOrDelleteCutFillPoint"+PARM_JSON+jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * 说明：更新土方事物点的备注
	 * @param projectId 项目id
	 * @param no 土方点编号
	 * @param note 点备注
	 * @throws Exception
	 */
	public static String updateEarthPoint(String projectId,String no,String note) throws Exception{
		JSONObject json = new JSONObject();
		// Only the note is changed. The point is identified by projectId and no alone, and the
		// request goes to updateCutFillPointNote.
		json.put("projectId", projectId);
		json.put("no", no);
		json.put("note", note);
		
		String jsonString = URLEncoder.encode(json.toString(),"UTF-8");
		String url = HTTP+"server.example:8080"+SERVICE_METHOD+"updateCutFillPointNote"+PARM_JSON+jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}

}
