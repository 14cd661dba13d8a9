/*
 * Builds requests for activity posts, their comments and news lists on one fixed host and returns
 * the server's reply string unchanged. Each static method copies its arguments into a JSONObject
 * under fixed keys. It then either posts that object as a form field or URL-encodes it into a GET
 * query behind a serviceName and method prefix. No state is kept between calls, so the methods can
 * be called in any order. Failures from building the JSON, encoding or HttpUtils_2 reach the
 * caller as Exception.
 */
package com.garrivik.service.http;

import com.garrivik.bean.Attachment;
import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class HttpNewsService {
	private static String TAG = HttpDrawingService.class.getSimpleName();
	private static String HTTP = "http://";
	public static final String SERVICE = "/ytyserver/ytservice";
	/**
	 * Prefix for UserService calls: methods append the method name, then PARM_JSON and the encoded
	 * body, giving for example
	 * "...ytservice?serviceName=UserService&method=delActivity&parmJson=%7B...%7D".
	 */
	private static String USER_SERVICE_METHOD = SERVICE+"?serviceName=UserService&method=";
	/**
	 * Same shape as USER_SERVICE_METHOD but routed to NewsService; only getHotNewsActivity and
	 * getNews build their URLs from it.
	 */
	private static String SERVICE_METHOD = SERVICE+"?serviceName=NewsService&method=";
	private static String PARM_JSON = "&parmJson=";
	
	/**
	 * "type":动态类型
	 *"title":标题
	 *"place":地点
	 *"content":动态详细内容
	 *"d_time":开始时间
	 *"end_time":截止时间
	 *"user_id":用户id
	 *"files":"[{"type":文件的类型image audio其他},"url":"文件的路径"，file_name:"文件名"，"size":大小}]"
	 */
	public static String addNewsActivity(String user_id, String title, String place,
			String content, String d_time, String end_time,String type,
			ArrayList<Attachment>attachments)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("user_id", user_id);
		jsonObject.put("title", title);
		jsonObject.put("place", place);
		jsonObject.put("content", content);
		jsonObject.put("d_time", d_time);
		jsonObject.put("end_time", end_time);
		jsonObject.put("type", type);	
		JSONArray files = new JSONArray();
		// Each attachment becomes one object in the files array. An empty list sends "files":[],
		// while a null list throws NullPointerException here before any request is made.
		for(Attachment temp:attachments){
			JSONObject file = new JSONObject();
			file.put("type", temp.getType());
			file.put("url", temp.getUrl());
			file.put("file_name", temp.getName());
			file.put("size", temp.getSize());
			files.put(file);
		}
		jsonObject.put("files", files);
		
		// This method sends a POST to the bare service path instead of a GET. It passes
		// serviceName, method and the JSON as three separate form fields, so the JSON is not
		// URL-encoded here, and the call goes to UserService's addActivity.
		String url = HTTP+ "service.example:8080"+SERVICE;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("serviceName","UserService"));
		params.add(new BasicNameValuePair("method","addActivity"));
		params.add(new BasicNameValuePair("parmJson", jsonObject.toString()));
		return HttpUtils_2.postData(url, params, "UTF-8");
	}
	/**
	 * "type":动态类型
	 *"user_id":用户id
	 *"num":每页多少条
	 *"page":第几页
	 */
	public static String getNewsActivity(String type, String user_id,String num,String page)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", type);
		jsonObject.put("user_id", user_id);
		jsonObject.put("num", num);
		jsonObject.put("page", page);	
		// URL-encoding the JSON keeps braces, quotes and spaces legal inside the query; for
		// example {"page":"1"} becomes %7B%22page%22%3A%221%22%7D.
		String url = HTTP+ "service.example:8080"+USER_SERVICE_METHOD+"getActivityByType"
				+PARM_JSON+URLEncoder.encode(jsonObject.toString(),"UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * "ac_id":动态编号
	 *"user_id":用户id
	 */
	public static String delNewsActivity(String ac_id, String user_id)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("ac_id", ac_id);
		jsonObject.put("user_id", user_id);	
		String url = HTTP+ "service.example:8080"+USER_SERVICE_METHOD+"delActivity"
				+PARM_JSON+URLEncoder.encode(jsonObject.toString(),"UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * "activity_id":动态编号如3423262854237238260
	 *"d_time":评论时间如2012-01-12 10:23:23
	 *"content":评论内容如“pin!!!!”
	 *"writer_id":创建者id如5
	 */
	public static String addActivityComment(String activity_id, String d_time,
			String content, String writer_id)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("activity_id", activity_id);
		jsonObject.put("d_time", d_time);
		jsonObject.put("content", content);
		jsonObject.put("writer_id", writer_id);	
		// Comments go to the addReport method; deleting and listing them likewise use delReport
		// and getAllReport on the same UserService prefix.
		String url = HTTP+ "service.example:8080"+USER_SERVICE_METHOD+"addReport"
				+PARM_JSON+URLEncoder.encode(jsonObject.toString(),"UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * "id":评论id
	 */
	public static String delActivityComment(String id)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("id", id);
	
		String url = HTTP+ "service.example:8080"+USER_SERVICE_METHOD+"delReport"
				+PARM_JSON+URLEncoder.encode(jsonObject.toString(),"UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * "activity_id":动态编号
	 *"size":每页大小
	 *"page":第几页
	 */
	public static String getActivityCommenteport(String activity_id,
			String size, String page)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("activity_id", activity_id);
		jsonObject.put("size", size);
		jsonObject.put("page", page);
	
		// Paging keys here are size and page, whereas getNewsActivity sends num and page.
		String url = HTTP+ "service.example:8080"+USER_SERVICE_METHOD+"getAllReport"
				+PARM_JSON+URLEncoder.encode(jsonObject.toString(),"UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * "type":类型
	 * "ishot":是否热点
	 */
	public static String getHotNewsActivity(String type, String ishot)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("type", type);
		jsonObject.put("ishot", ishot);
	
		String url = HTTP+ "service.example:8080"+SERVICE_METHOD+"getHotNews"
				+PARM_JSON+URLEncoder.encode(jsonObject.toString(),"UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * Looks up one activity by ac_id, with user_id sent alongside it in the same body and no
	 * paging keys.
	 */
	public static String getActivityById(String user_id,String ac_id)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("user_id", user_id);
		jsonObject.put("ac_id", ac_id);
	
		String url = HTTP+ "service.example:8080"+USER_SERVICE_METHOD+"getActivityById"
				+PARM_JSON+URLEncoder.encode(jsonObject.toString(),"UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	
	}
	/**
	 * @param type 
	 * 新闻类型
	 * @param size 
	 * 每页大小
	 * @param page 
	 * 第几页
	 */
	public static String getNews(String page,String size,String type)throws Exception{
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("page", page);
		jsonObject.put("size", size);
		jsonObject.put("type", type);
		
		String url = HTTP+ "service.example:8080"+SERVICE_METHOD+"getNews"
				+PARM_JSON+URLEncoder.encode(jsonObject.toString(),"UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
}
