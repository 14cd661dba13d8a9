/*
 * Sends known-point requests to the ProjectService on a fixed host. Each method builds a
 * JSONObject and URL-encodes it as UTF-8. The encoded JSON is appended as parmJson after the
 * method name, and the response text from HttpUtils_2.getData is returned. Coordinates arrive as
 * doubles and are turned into strings before they are sent.
 */
package com.garrivik.service.http;

import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpGivenPointService {
	private static final String TAG = HttpLegendService.class.getSimpleName();

	private static final String HTTP = "http://";
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=ProjectService&method=";
	private static final String PARM_JSON = "&parmJson=";

	/**
	 * 新增已知点
	 * 
	 * @param projectId
	 * @param no
	 * @param x0
	 * @param y0
	 * @param z0
	 * @throws Exception
	 */
	public static String addGivenPoint(String projectId, String no,
			double x0, double y0, double z0) throws Exception {
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("no", no);
		// String.valueOf uses Double.toString, so 12.5 becomes "12.5", 3 becomes "3.0", and
		// 12345678.0 becomes "1.2345678E7" in scientific notation.
		json.put("x0", String.valueOf(x0));
		json.put("y0", String.valueOf(y0));
		json.put("z0", String.valueOf(z0));
		String jsonString = URLEncoder.encode(json.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "addKnowPointTest"
				+ PARM_JSON + jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 删除已知点
	 * 
	 * @param projectId
	 * @param no
	 * @throws Exception
	 */
	public static String deleteGivenPoint(String projectId, String no)
			throws Exception {
		JSONObject json = new JSONObject();
		// A point is identified by project id and point number, the same pair that addGivenPoint
		// sends.
		json.put("projectId", projectId);
		json.put("no", no);
		String jsonString = URLEncoder.encode(json.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "deteleKnowPointTest"
				+ PARM_JSON + jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 查询已知点
	 * 
	 * @param projectId
	 * @throws Exception
	 */
	public static String loadGivenPoint(String projectId) throws Exception {
		JSONObject json = new JSONObject();
		// Only projectId is sent, so the listing covers all known points of the project.
		json.put("projectId", projectId);
		String jsonString = URLEncoder.encode(json.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "listKnowPointTest"
				+ PARM_JSON + jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 修正点
	 * 
	 * @param projectId
	 * @param x0
	 * @param y0
	 * @param z0
	 * @throws Exception
	 */
	public static String updateGivenPoint(String projectId, double x0,
			double y0, double z0) throws Exception {
		JSONObject json = new JSONObject();
		// This payload carries no point number, only the project id and the three coordinates,
		// which go to updateCorrectPosition rather than to a known-point method.
		json.put("projectId", projectId);
		json.put("x0", String.valueOf(x0));
		json.put("y0", String.valueOf(y0));
		json.put("z0", String.valueOf(z0));
		String jsonString = URLEncoder.encode(json.toString(), "UTF-8");
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "updateCorrectPosition"
				+ PARM_JSON + jsonString;
		return HttpUtils_2.getData(url, "UTF-8");
	}

}
