/*
 * Wraps PileDriverService calls for pile drivers, their calibration points, work-station binding
 * and construction position rows, returning each reply string unchanged. Most methods build a
 * JSONObject from their arguments and put userId and token into the query as separate parameters
 * before the URL-encoded JSON, then call HttpUtils_2.getData. The three list methods that take a
 * Context also go through Controller's cache. When offline they return what is stored under the
 * URL's hash; when online they fetch and overwrite that entry. The class itself holds no state,
 * but a cached list only exists after an online fetch of exactly the same URL.
 */
package com.garrivik.service.http;

import android.content.Context;
import android.text.TextUtils;

import com.garrivik.service.Controller;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.NetworkUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpPileDriverService {
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=PileDriverService&method=";
	private static final String HTTP = "http://";
	@SuppressWarnings("unused")
	private static final String TAG = HttpPileDriverService.class.getSimpleName();
	/**
	 * Query suffixes: most methods append USER_ID plus userId, then TOKEN plus token, then
	 * PARM_JSON plus the encoded body, directly after the method name.
	 */
	private static final String TOKEN = "&token=";
	private static final String USER_ID = "&userId=";
	private static final String PARM_JSON = "&parmJson=";
	/**
	 * 添加打桩机
	 * 
	 * @param userId
	 * @param token
	 * @param projectId
	 * @param name
	 * @param desc
	 * @param type
	 * @return
	 * @throws Exception
	 */
	public static String addPileDriver(String userId, String token, String projectId, String name, String desc,
			int type) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("projectId", projectId);
		jo.put("name", name);
		jo.put("desc", desc);
		// type is put as an int, so the JSON carries a number, while userId, projectId, name and
		// desc are strings.
		jo.put("type", type);
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "addPileDriver" + USER_ID + userId + TOKEN
				+ token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * Offline, this returns whatever the cache holds for this exact URL, so callers get list data
	 * only if a matching online call happened earlier.
	 */
	public static String listPileDrivers(Context context,String userId, String token, String projectId, int page, int rows) throws Exception{
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("projectId", projectId);
		jo.put("page", page);
		jo.put("rows", rows);
		// page and rows are ints here, so they appear as JSON numbers, unlike the String page and
		// rows of the position-row list methods.
		String url = HTTP + "service.example:8080"
				+ SERVICE_METHOD + "listPileDrivers"+ USER_ID +userId+ TOKEN +token+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		String result;
		// The cache key is String.valueOf(url.hashCode()), so it depends on every part of the URL.
		// A different page, rows, userId or token gives a different key and will not find an
		// earlier entry.
		if (!NetworkUtils.isNetworkConnected(context)) {
			result = Controller.getController(context).getCache(
					String.valueOf(url.hashCode()));
		} else {
			// Online, the fresh reply is stored under the same key before it is returned,
			// replacing any earlier entry. If getData throws, addCache is never reached and the
			// exception propagates.
			result = HttpUtils_2.getData(url, "utf-8");
			Controller.getController(context).addCache(
					String.valueOf(url.hashCode()), result);
		}
		return result;
		
	}
	/**
	 * 解除工位绑定
	 * 
	 * @param userId
	 * @param token
	 * @param pileDriverId
	 * @param machineId
	 * @return
	 * @throws Exception
	 */
	public static String unbindWorkStation(String userId, String token, String pileDriverId, String machineId)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("pileDriverId", pileDriverId);
		jo.put("machineId", machineId);

		// Takes the same arguments and builds the same body as bindWorkStation; only the method
		// name in the URL differs.
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "unbindWorkStation" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 绑定工位
	 * 
	 * @param userId
	 * @param token
	 * @param pileDriverId
	 * @param machineId
	 * @return
	 * @throws Exception
	 */
	public static String bindWorkStation(String userId, String token, String pileDriverId, String machineId)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("pileDriverId", pileDriverId);
		jo.put("machineId", machineId);

		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "bindWorkStation" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * 更新打桩机
	 * 
	 * @param userId
	 * @param token
	 * @param pileDriverId
	 * @param name
	 * @param desc
	 * @param type
	 * @param height1
	 * @param height2
	 * @param pitch
	 * @param roll
	 * @param heading
	 * @param tiltSet
	 * @return
	 * @throws Exception
	 */
	public static String updatePileDriver(String userId, String token, String pileDriverId,
			String name, String desc, int type, double height1, double height2, double pitch,
			double roll, double heading, int tiltSet) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("pileDriverId", pileDriverId);
		jo.put("name", name);
		jo.put("desc", desc);
		jo.put("type", type);
		// The doubles are turned into strings with String.valueOf before going into the JSON, so
		// 2.0 is sent as "2.0" and 1.0E7 as "1.0E7". type and tiltSet stay numeric.
		jo.put("height1", String.valueOf(height1));
		jo.put("height2", String.valueOf(height2));
		jo.put("pitch", String.valueOf(pitch));
		jo.put("roll", String.valueOf(roll));
		jo.put("heading", String.valueOf(heading));
		jo.put("tiltSet", tiltSet);
		
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "updatePileDriver" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * 更新标定
	 * 
	 * @param userId
	 * @param token
	 * @param pileDriverId
	 * @param x1
	 * @param y1
	 * @param z1
	 * @param a1
	 * @return
	 * @throws Exception
	 */
	public static String updatePileDriverPoint(String userId, String token,
			String pileDriverId, double x1, double y1, double z1, double a1,
			double x2, double y2, double z2, double a2, double x3,
			double y3, double z3, double a3) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("pileDriverId", pileDriverId);
		// The three points' x, y, z and a values are each converted with String.valueOf, so the
		// server receives strings such as "3.5" for all twelve fields.
		jo.put("x1", String.valueOf(x1));
		jo.put("x2", String.valueOf(x2));
		jo.put("x3", String.valueOf(x3));
		jo.put("y1", String.valueOf(y1));
		jo.put("y2", String.valueOf(y2));
		jo.put("y3", String.valueOf(y3));
		jo.put("z1", String.valueOf(z1));
		jo.put("z2", String.valueOf(z2));
		jo.put("z3", String.valueOf(z3));
		jo.put("a1", String.valueOf(a1));
		jo.put("a2", String.valueOf(a2));
		jo.put("a3", String.valueOf(a3));

		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "updatePileDriverPoint" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * 获取打桩机标定
	 * 
	 * @param userId
	 * @param token
	 * @param pileDriverId
	 * @return
	 * @throws Exception
	 */
	public static String getPileDriverPoint(String userId,String token,String pileDriverId) throws Exception {
		JSONObject jo = new JSONObject();
		// Only pileDriverId goes in the body; userId travels only as the query parameter.
		jo.put("pileDriverId", pileDriverId);
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "getPileDriverPoint" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * 获取打桩机
	 * 
	 * @param userId
	 * @param token
	 * @param projectId
	 * @param pileDriverId
	 * @return
	 * @throws Exception
	 */
	public static String getPileDriver(String userId,String token,String projectId,String pileDriverId) throws Exception {
		JSONObject jo = new JSONObject();
		// The body has projectId and pileDriverId but not userId, which is sent only in the query.
		jo.put("projectId", projectId);
		jo.put("pileDriverId", pileDriverId);
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "getPileDriver" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * 添加施工参数
	 * 
	 * @param userId
	 * @param token
	 * @param projectId
	 * @param pileDriverId
	 * @param no
	 * @param startTime
	 * @param endTime
	 * @param deviation
	 * @param len
	 * @param nx
	 * @param ny
	 * @param nz
	 * @param description
	 * @param status
	 * @param sx
	 * @param sy
	 * @param sz
	 * @return
	 * @throws Exception
	 */
	public static String addPositionRow(String userId, String token,
			String projectId,String pileDriverId,String no, String startTime, String endTime, String deviation, String len,
			String nx, String ny, String nz, String description, int status,
			String sx, String sy, String sz) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		// pileDriverId is left out of the body when it is null, empty or the string "0", since
		// TextUtils.isEmpty covers null and "". So "12" is sent, while "0" gives a body with no
		// pileDriverId key at all.
		if(!TextUtils.isEmpty(pileDriverId)&&!"0".equals(pileDriverId)){
			jo.put("pileDriverId", pileDriverId);
		}
		jo.put("startTime", startTime);
		jo.put("endTime", endTime);
		jo.put("deviation", deviation);
		jo.put("no", no);
		jo.put("len", len);
		jo.put("nx", nx);
		jo.put("ny", ny);
		jo.put("nz", nz);
		jo.put("description", description);
		// status is the only int field, so it is a JSON number; every other value is passed
		// through as a String, and userId stays out of the body.
		jo.put("status", status);
		jo.put("sx", sx);
		jo.put("sy", sy);
		jo.put("sz", sz);

		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "addPositionRow" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 添加施工记录：根据模板生成施工记录
	 * 
	 * @param userId
	 * @param token
	 * @param pileDriverId
	 * @param startNo
	 * @param endNo
	 * @return
	 * @throws Exception
	 */
	public static String addPileDriverPosition(String userId, String token,
			String projectId,String pileDriverId,String startNo, String endNo) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		// startNo and endNo are sent as given; this method does not check that one precedes the
		// other.
		jo.put("pileDriverId", pileDriverId);
		jo.put("startNo", startNo);
		jo.put("endNo", endNo);
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "addPileDriverPosition" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 获取工程项目里施工记录单号列表
	 * 
	 * @param userId
	 * @param token
	 * @param projectId
	 * @param pileDriverId
	 * @param page
	 * @param rows
	 * @return
	 * @throws Exception
	 */
	public static String getPositionNo(String userId, String token,
			String projectId, String pileDriverId, String page, String rows)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("pileDriverId", pileDriverId);
		jo.put("page", page);
		jo.put("rows", rows);
		// Sorting is fixed to ascending by id here, unlike the list methods that take an isAsc
		// argument from the caller.
		jo.put("orderBy", "id");
		jo.put("isAsc", true);
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "getPositionNo" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * 删除施工记录单
	 * 
	 * @param userId
	 * @param token
	 * @param projectId
	 * @param pileDriverId
	 * @param id
	 * @return
	 * @throws Exception
	 */
	public static String deletePositionNo(String userId, String token,
			String projectId, String pileDriverId, String id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("pileDriverId", pileDriverId);
		jo.put("id", id);

		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "deletePositionNo" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	
	/**
	 * 获取项目施工记录列表，无网络时读取缓存
	 * 
	 * @param context
	 * @param userId
	 * @param token
	 * @param projectId
	 * @param page 第几页
	 * @param rows 每页显示记录数
	 * @param isAsc 是否升序排列
	 * @return
	 * @throws Exception
	 */
	public static String listProjectPositionRows(Context context, String userId, String token,
			String projectId, String page, String rows, boolean isAsc) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("page", page);
		jo.put("rows", rows);
		// Orders by endTime with the caller's isAsc, which is a boolean and so is sent as JSON
		// true or false.
		jo.put("orderBy", "endTime");
		jo.put("isAsc", isAsc);
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "listProjectPositionRows" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		String result;
		// Same offline cache logic as listPileDrivers. Because isAsc is part of the encoded URL,
		// ascending and descending listings are cached under different keys.
		if (!NetworkUtils.isNetworkConnected(context)) {
			result = Controller.getController(context).getCache(
					String.valueOf(url.hashCode()));
		} else {
			result = HttpUtils_2.getData(url, "utf-8");
			Controller.getController(context).addCache(
					String.valueOf(url.hashCode()), result);
		}
		return result;
	}
	
	/**
	 * 
	 * @param context
	 * @param userId
	 * @param token
	 * @param pileDriverId 打桩机id
	 * @param projectId 项目id
	 * @return
	 * @throws Exception
	 */
	public static String listPileDriverPositionRows(Context context, String userId, String token, String projectId,
			String pileDriverId,String page,String rows,boolean isAsc) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		// Same body as listProjectPositionRows plus pileDriverId, which is sent here even when
		// empty or "0", unlike in addPositionRow.
		jo.put("pileDriverId", pileDriverId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("orderBy", "endTime");
		jo.put("isAsc", isAsc);
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "listPileDriverPositionRows" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		String result;
		// The cache key comes from the full URL, which includes pileDriverId, so each pile
		// driver's rows are cached separately.
		if (!NetworkUtils.isNetworkConnected(context)) {
			result = Controller.getController(context).getCache(
					String.valueOf(url.hashCode()));
		} else {
			result = HttpUtils_2.getData(url, "utf-8");
			Controller.getController(context).addCache(
					String.valueOf(url.hashCode()), result);
		}
		return result;
	}
	/**
	 * 按关键字搜索施工记录
	 * 
	 * @param userId
	 * @param projectId
	 * @param pileDriverId
	 * @param keyword
	 * @return
	 * @throws Exception
	 */
	public static String searchPositionRows(String userId,
			String projectId,String pileDriverId,String keyword) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("projectId", projectId);
		jo.put("pileDriverId", pileDriverId);
		jo.put("keyword", keyword);
		// This URL has no USER_ID or TOKEN query parameters; userId goes inside the JSON body
		// instead.
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "searchPositionRows"
				 + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
	/**
	 * 
	 * @param userId		用户id
	 * @param token
	 * @param projectId		项目id
	 * @param pileDriverId		打桩机id
	 * @return
	 * @throws Exception
	 */
	public static String deletePileDriver(String userId,String token,String projectId,String pileDriverId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("projectId", projectId);
		jo.put("pileDriverId", pileDriverId);
		// userId is sent twice, once in the body and once as the query parameter.
		String url = HTTP + "service.example:8080" + SERVICE_METHOD + "deletePileDriver" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}
}
