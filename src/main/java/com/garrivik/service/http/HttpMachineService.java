/*
 * Builds GET request URLs for the server's machine service and returns the raw response text, with
 * one static method per remote operation. Every method takes the same path: its parameters go into
 * a JSONObject, the JSON is URL-encoded as the parmJson value after the method name, userId and
 * token, and HttpUtils_2.getData fetches the URL on the calling thread. list and
 * getProjectWorkStationLatestBLH also go through the Controller cache: when online they fetch and
 * store the reply, and when offline they return the stored copy. No state is kept between calls,
 * and all URL pieces come from the string constants.
 */
package com.garrivik.service.http;

import android.content.Context;

import com.garrivik.service.Controller;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.NetworkUtils;

import java.net.URLEncoder;

import org.json.JSONObject;

public class HttpMachineService {
	private static final String TAG = HttpMachineService.class.getSimpleName();
	private static final String HTTP = "http://";
	/**
	 * Ends with method=, so each request appends the remote method name directly after it. It is
	 * public, so other classes can read it.
	 */
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=MachineService&method=";
	private static final String USER_ID = "&userId=";
	private static final String TOKEN = "&token=";
	/**
	 * Always appended last, followed by the URL-encoded JSON parameters.
	 */
	private static final String PARM_JSON = "&parmJson=";

	/**
	 * Returns one page of machines for userId, filtered by type. page, rows and type are sent as
	 * the strings given, and this call works offline through the cache.
	 */
	public static String list(Context context, String userId, String token, String page, String rows, String type)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("page", page);
		jo.put("rows", rows);
		jo.put("type", type);

		// Only the JSON is percent-encoded. userId and token are concatenated as given, so they
		// must not contain & or = of their own.
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "list" + USER_ID + userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		String result = null;
		if (!NetworkUtils.isNetworkConnected(context)) {
			// The cache key is the decimal hashCode of the full URL, so it depends on userId,
			// token, page, rows and type together. Page "1" and page "2" give different URLs and
			// therefore separate entries, and a different token makes earlier entries unreachable
			// under the new key.
			result = Controller.getController(context).getCache(String.valueOf(url.hashCode()));
		} else {
			result = HttpUtils_2.getData(url, "utf-8");

			// Stores whatever getData returned without inspecting it, so any reply, whatever its
			// content, is what an offline call later gets back.
			Controller.getController(context).addCache(String.valueOf(url.hashCode()), result);

		}
		return result;
	}

	/**
	 * Sends name and imei together with userId. There is no cache fallback, so offline calls still
	 * go straight to getData.
	 */
	public static String add(String userId, String token, String name, String imei) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("name", name);
		jo.put("userId", userId);
		jo.put("imei", imei);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "add" + USER_ID + userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * Looks up a single machine by id; the JSON holds only the id.
	 */
	public static String get(String userId, String token, String id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id", id);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "get" + USER_ID + userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	public static String share(String userId, String token, String shareUserId, String machineId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("shareUserId", shareUserId);
		jo.put("machineId", machineId);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "share" + USER_ID + userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * The JSON field userId carries belongId, while the URL's userId parameter carries the
	 * caller's userId; the two are set independently.
	 */
	public static String cancelShare(String userId, String token, String belongId, String shareUserId, String machineId,
			String content, String type) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", belongId);
		jo.put("shareUserId", shareUserId);
		jo.put("machineId", machineId);
		jo.put("content", content);
		jo.put("type", type);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "cancelShare" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * Sends both id and userId in the JSON in addition to the userId already in the URL.
	 */
	public static String delete(String userId, String token, String id) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		jo.put("userId", userId);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "delete" + USER_ID + userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	public static String update(String userId, String token, String id, String name, String description)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("id", id);
		jo.put("name", name);
		jo.put("description", description);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "update" + USER_ID + userId + TOKEN + token + PARM_JSON
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * Same as update, plus five length values and a direction, all passed through unchanged as
	 * strings.
	 */
	public static String updatePileDriver(String userId, String token, String id, String name, String description,
			String length1, String length2, String length3, String length4, String length5, String direction)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("userId", userId);
		jo.put("id", id);
		jo.put("name", name);
		jo.put("description", description);
		jo.put("length1", length1);
		jo.put("length2", length2);
		jo.put("length3", length3);
		jo.put("length4", length4);
		jo.put("length5", length5);
		jo.put("direction", direction);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "updatePileDriver" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * getPileBLH, getPileXyz, listOnePileBLH and getPileDriverPoint all send only machineId and
	 * differ solely in the remote method name.
	 */
	public static String getPileBLH(String userId, String token, String machineId) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getPileBLH" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * Fetches only the first page of at most 1000 rows, ordered by id ascending. Here page and
	 * rows are JSON numbers, unlike the strings that list sends.
	 */
	public static String listAllPileBLH(String userId, String token, String projectId) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("page", 1);
		jo.put("rows", 1000);
		jo.put("orderBy", "id");
		jo.put("isAsc", true);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "listAllPileBLH" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");
		return HttpUtils_2.getData(url, "UTF-8");
	}

	public static String getPileXyz(String userId, String token, String machineId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getPileXyz" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * Uses the same fixed paging and ordering as listAllPileBLH, but for the Xyz records.
	 */
	public static String listAllPileXyz(String userId, String token, String projectId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("page", 1);
		jo.put("rows", 1000);
		jo.put("orderBy", "id");
		jo.put("isAsc", true);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "listAllPileXyz" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	public static String listOnePileBLH(String userId, String token, String machineId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "listOnePileBLH" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * no is forwarded as a string together with projectId and machineId.
	 */
	public static String coordinatesCalibration(String userId, String token, String projectId, String machineId,
			String no) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("machineId", machineId);
		jo.put("no", no);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "coordinatesCalibration" + USER_ID + userId + TOKEN
				+ token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * Uses the same cache-backed flow as list. Because projectId, validLoacation and validAngle
	 * are part of the encoded URL, each combination gets its own cache entry.
	 */
	public static String getProjectWorkStationLatestBLH(Context context, String userId, String token, String projectId,
			int validLoacation, int validAngle) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("validLoacation", validLoacation);
		jo.put("validAngle", validAngle);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getProjectWorkStationLatestBLH" + USER_ID + userId
				+ TOKEN + token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		String result = null;
		if (!NetworkUtils.isNetworkConnected(context)) {
			result = Controller.getController(context).getCache(String.valueOf(url.hashCode()));
		} else {
			result = HttpUtils_2.getData(url, "utf-8");

			Controller.getController(context).addCache(String.valueOf(url.hashCode()), result);

		}
		return result;
	}

	/**
	 * Parameters arrive grouped by point (x1, y1, z1, a1, then x2 and so on) but are written
	 * grouped by letter; the order of the puts does not change the JSON object's content.
	 */
	public static String savePileDriverPoint(String userId, String token, String machineId, double x1, double y1,
			double z1, double a1, double x2, double y2, double z2, double a2, double x3, double y3, double z3,
			double a3) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		// JSONObject rejects NaN and infinite doubles, so any such coordinate throws here, before
		// a URL is built or a request is made.
		jo.put("x1", x1);
		jo.put("x2", x2);
		jo.put("x3", x3);

		jo.put("y1", y1);
		jo.put("y2", y2);
		jo.put("y3", y3);

		jo.put("z1", z1);
		jo.put("z2", z2);
		jo.put("z3", z3);

		jo.put("a1", a1);
		jo.put("a2", a2);
		jo.put("a3", a3);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "savePileDriverPoint" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	public static String getPileDriverPoint(String userId, String token, String machineId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getPileDriverPoint" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * Unlike getProjectWorkStationLatestBLH, this one also sends machineId and takes no Context,
	 * so it never reads or writes the cache.
	 */
	public static String getWorkStationLatestBLH(String userId, String token, String projectId, String machineId,
			int validLoacation, int validAngle) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("projectId", projectId);
		jo.put("machineId", machineId);
		jo.put("validLoacation", validLoacation);
		jo.put("validAngle", validAngle);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "getWorkStationLatestBLH" + USER_ID + userId + TOKEN
				+ token + PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	/**
	 * Sends the new imei for machineId. unbindImei below sends the same fields without imei.
	 */
	public static String changeBindingImei(String userId, String token, String machineId, String imei)
			throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		jo.put("userId", userId);
		jo.put("imei", imei);
		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "changeBindingImei" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}

	public static String unbindImei(String userId, String token, String machineId) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("machineId", machineId);
		jo.put("userId", userId);

		String url = HTTP + "server.example:8080" + SERVICE_METHOD + "unbindImei" + USER_ID + userId + TOKEN + token
				+ PARM_JSON + URLEncoder.encode(jo.toString(), "UTF-8");

		return HttpUtils_2.getData(url, "UTF-8");
	}
}
