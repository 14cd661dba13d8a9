/*
 * Static client for a remote position service. Every method packs its arguments into a JSON
 * object, sends it as `parmJson` together with a service and method name, and returns
 * HttpUtils_2's response string unparsed. Most calls issue a GET whose query starts with
 * SERVICE_METHOD, followed by the method name, usually userId and token, and the URL-encoded JSON.
 * saveAll and leadTemporaryPosition instead POST form pairs to APPEND_URL. No state is shared
 * between calls beyond the constants, and JSON, encoding and transport exceptions all propagate to
 * the caller.
 */
package com.garrivik.service.http;

import android.util.Log;

import com.garrivik.bean.Coordinate;
import com.garrivik.bean.PilePosition;
import com.garrivik.utils.HttpUtils_2;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All methods are static and keep no per-instance data, so calls are independent of each other.
 */
public class HttpPositionService extends HttpService
{
	public static final String TAG = HttpPositionService.class.getSimpleName();

	/**
	 * Sent as the serviceName form field by leadTemporaryPosition; saveAll sends the same text as
	 * a literal, so both must change together.
	 */
	public static final String SERVICE = "PositionService";
	public static final String APPEND_URL = "/ytyserver/ytservice";
	/**
	 * Ends right after `method=`, so each caller appends its method name and then `&`-separated
	 * parameters. For example, list produces `...method=list&userId=...&token=...&parmJson=...`.
	 */
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=PositionService&method=";


	/**
	 * Sends every pile of the project in one request: each PilePosition becomes an object with no,
	 * x, y, z and type, in list order, under the key `positions`. An empty list still sends an
	 * empty array, and a null list throws before any request.
	 */
	public static String saveAll(String userId, String token, String projectId, List<PilePosition> piles) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		JSONArray ja = new JSONArray();
		JSONObject jsonTemp;
		for (PilePosition temp : piles)
		{
			jsonTemp = new JSONObject();
			jsonTemp.put("no", temp.getPile_no());
			jsonTemp.put("x", temp.getX());
			jsonTemp.put("y", temp.getY());
			jsonTemp.put("z", temp.getZ());
			jsonTemp.put("type", temp.getType());
			ja.put(jsonTemp);
		}
		json.put("positions", ja);
		// serviceName and method travel as form fields here rather than in the URL, so the whole
		// JSON goes in the POST body unencoded. The server has to accept both this and the
		// query-string form.
		String url = "http://service.vendor.example:8080" + APPEND_URL;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("serviceName", "PositionService"));
		params.add(new BasicNameValuePair("method", "saveAll"));
		params.add(new BasicNameValuePair("parmJson", json.toString()));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("token", token));
		return HttpUtils_2.postData(url, params, "UTF-8");
	}

	/**
	 * Fetches the positions of one project; the JSON holds only projectId, while the user and
	 * token go as plain query parameters.
	 */
	public static String list(String userId, String token, String projectId) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		// The JSON must be URL-encoded because its quotes, braces and colons would otherwise break
		// the query. For example, {"projectId":"7"} becomes %7B%22projectId%22%3A%227%22%7D.
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "list&userId=" + userId + "&token=" + token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"),
				"UTF-8");
	}
	/**
	 * Assigns a range of pile numbers to a machine; startNo and endNo are passed through as
	 * strings without any check that start is not after end.
	 */
	public static String addMachinePosition(String userId, String token, String projectId, String machineId,String startNo,String endNo) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("machineId", machineId);
		json.put("startNo", startNo);
		json.put("endNo", endNo);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "addMachinePosition&userId=" + userId + "&token=" + token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"),
				"UTF-8");
	}
	/**
	 * Pages through a machine's position numbers. page and rows go as strings, and the order is
	 * fixed to id ascending, so callers cannot change the sort.
	 */
	public static String getPositionNo(String userId, String token, String projectId,String machineId,String page,String rows) throws Exception
	{

		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("machineId", machineId);
		json.put("page", page);
		json.put("rows", rows);
		json.put("orderBy", "id");
		json.put("isAsc", true);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "getPositionNo&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	/**
	 * Same paging as getPositionNo but for the whole project, sorted by endTime, with the caller
	 * choosing the direction through isAsc, which is sent as a JSON boolean.
	 */
	public static String listProjectPositionRows(String userId, String token, String projectId,String page,String rows,boolean isAsc) throws Exception
	{

		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("page", page);
		json.put("rows", rows);
		json.put("orderBy", "endTime");
		json.put("isAsc", isAsc);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "listProjectPositionRows&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	/**
	 * Asks for positions changed relative to updatetime, sorted by number ascending. This is the
	 * only call that passes an extra argument to getData.
	 */
	public static String listByUpdateTime(String userId, String token, String projectId,String updatetime) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("updatetime", updatetime);
		json.put("orderBy", "no");
		json.put("isAsc", true);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "listByUpdateTime&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8", 120000);
	}

	/**
	 * Pages a single machine's rows of a project, sorted by endTime in the direction given by
	 * isAsc.
	 */
	public static String listMachinePositionRows(String userId, String token, String projectId, String machineId,String page,String rows,boolean isAsc) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("machineId", machineId);
		json.put("page", page);
		json.put("rows", rows);
		json.put("orderBy", "endTime");
		json.put("isAsc", isAsc);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "listMachinePositionRows&userId=" + userId + "&token=" + token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	/**
	 * Uploads one position row. Every value except status is put as a string exactly as given,
	 * while status is put as a JSON number. The argument order differs from the key order in the
	 * JSON, so callers must match parameters by name, not by position.
	 */
	public static String addPositionRow(String userId, String token,String projectId, String machineId,String no, String startTime,String endTime,String deviation,String len,String nx,String ny,String nz,String description,int status,String sx, String sy, String sz) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("machineId", machineId);
		json.put("startTime", startTime);
		json.put("endTime", endTime);
		json.put("deviation", deviation);
		json.put("no", no);
		json.put("len", len);
		json.put("nx", nx);
		json.put("ny", ny);
		json.put("nz", nz);
		json.put("description", description);
		json.put("status", status);
		json.put("sx", sx);
		json.put("sy", sy);
		json.put("sz", sz);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "addPositionRow&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	// 高斯坐标列表
	public static String listGaosi(String userId, String token, String projectId) throws Exception
	{
		// Needs only projectId in the JSON; the reply string is returned as is for the caller to
		// parse.
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "listGaosi&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	// 施工点
	public static String sendConstructionRecords(String userId, String token,String projectId, String machineId) throws Exception
	{
		// Sends the construction records request keyed by machineId, and it also repeats userId
		// inside the JSON.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		json.put("machineId", machineId);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "sendConstructionRecords&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	// 施工点
	public static String sendConstructionRecords2(String userId, String token, String projectId, String pileDriverId) throws Exception
	{
		// Differs from sendConstructionRecords only in the method name and in sending the driver
		// id under the key pileDriverId.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		json.put("pileDriverId", pileDriverId);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "sendConstructionRecords2&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	/**
	 * Only each pile's number is sent, under the key `list`, so x, y, z and type of the given
	 * objects are ignored. The query carries userId but no token.
	 */
	public static String batchDelete(String userId, String projectId, List<PilePosition> piles) throws Exception
	{
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		JSONArray ja = new JSONArray();
		JSONObject jsonTemp;
		for (PilePosition temp : piles)
		{
			jsonTemp = new JSONObject();
			jsonTemp.put("no", temp.getPile_no());
			ja.put(jsonTemp);
		}
		json.put("list", ja);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "batchDelete&userId=" + userId + "&parmJson="
				+ URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	/**
	 * 修改描述
	 * @param projectId
	 * @param no
	 * @param remarks
	 */
	public static String updatedescription(String projectId, String no, String remarks) throws Exception
	{
		// The remarks argument is stored under the key `description`. The method name goes out as
		// `Updatedescription` with a capital U, and it must stay spelled that way to reach the
		// same server method.
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("no", no);
		json.put("description", remarks);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "Updatedescription&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"),
				"UTF-8");
	}
	public static String deletePositionNo(String projectId, String machineId, String no) throws Exception
	{
		// The value passed as no is sent under the key `id`, not `no`. No user or token is added
		// to the query.
		JSONObject json = new JSONObject();
		json.put("projectId", projectId);
		json.put("machineId", machineId);
		json.put("id", no);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "deletePositionNo&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"),
				"UTF-8");
	}


	public static String sendPositionDeviation2(String userId, String token, String projectId, String machineId) throws Exception
	{
		// Although the parameter is called machineId, it is sent under the key pileDriverId, as in
		// sendConstructionRecords2.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		json.put("pileDriverId", machineId);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "sendPositionDeviation2&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	public static String copyPositon(String userId, String token, String projectId, String srcProjectId) throws Exception
	{
		// Sends the target as projectId and the source as srcProjectId; the method name is spelled
		// `copyPositon` in both the URL and the Java name.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		json.put("srcProjectId", srcProjectId);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "copyPositon&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	// 添加控制点
	public static String addStation(String userId, String token, String projectId, List<Coordinate> coords) throws Exception
	{
		// Each Coordinate's id is sent as `no`, and x, y and z are turned into strings with
		// String.valueOf. For example, a y of 12.5 is sent as "12.5". saveAll puts its coordinates
		// in without that conversion.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		JSONArray ja = new JSONArray();
		JSONObject jsonTemp;
		for (Coordinate temp : coords)
		{
			jsonTemp = new JSONObject();
			jsonTemp.put("no", temp.getId());
			jsonTemp.put("x", String.valueOf(temp.getX()));
			jsonTemp.put("y", String.valueOf(temp.getY()));
			jsonTemp.put("z", String.valueOf(temp.getZ()));
			ja.put(jsonTemp);
		}
		json.put("station", ja);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "addStation&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	// 解绑控制点
	public static String deleteStation(String userId, String token, String projectId, String no) throws Exception
	{
		// Removes one control point of the project by its number, which is sent as `no`.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		json.put("no", no);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "deleteStation&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}
	//控制点列表
	public static String listStation(String userId, String token, String projectId) throws Exception
	{
		// Lists the project's control points; userId goes both inside the JSON and in the query.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "listStation&userId=" + userId + "&token="
				+ token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	public static String searchPositionRows(String userId, String projectId, String machineId,String searchContent) throws Exception
	{
		// searchContent is sent as `keyword` together with project and machine. No token is added
		// to the query.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		json.put("machineId", machineId);
		json.put("keyword", searchContent);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "searchPositionRows&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	public static String leadTemporaryPosition(String userId, String token, String projectId, List<PilePosition> piles) throws Exception {
		// Builds exactly the same positions payload and POST form as saveAll and differs only in
		// the method name. It takes serviceName from SERVICE rather than from a literal.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("projectId", projectId);
		JSONArray ja = new JSONArray();
		JSONObject jsonTemp;
		for (PilePosition temp : piles)
		{
			jsonTemp = new JSONObject();
			jsonTemp.put("no", temp.getPile_no());
			jsonTemp.put("x", temp.getX());
			jsonTemp.put("y", temp.getY());
			jsonTemp.put("z", temp.getZ());
			jsonTemp.put("type", temp.getType());
			ja.put(jsonTemp);
		}
		json.put("positions", ja);
		String url = "http://service.vendor.example:8080" + APPEND_URL;
		List<NameValuePair> params = new ArrayList<>();
		params.add(new BasicNameValuePair("serviceName", SERVICE));
		params.add(new BasicNameValuePair("method", "leadTemporaryPosition"));
		params.add(new BasicNameValuePair("parmJson", json.toString()));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("token", token));
		return HttpUtils_2.postData(url, params, "UTF-8");
	}

	public static String changeCheckStatus(String userId, String token, String id, int status) throws Exception {
		// The caller's userId is sent as checkUserId, and id is sent as checkRecordId. status goes
		// as a JSON number.
		JSONObject json = new JSONObject();
		json.put("checkUserId", userId);
		json.put("checkRecordId", id);
		json.put("status", status);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "changeCheckStatus&userId=" + userId + "&token=" + token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	public static String getCheckRecord(String userId, String token, String id) throws Exception {
		// Fetches one check record; the record id is sent under the plain key `id`.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("id", id);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "getCheckRecord&userId=" + userId + "&token=" + token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	public static String getTemporaryPosition(String userId, String token, String checkRecordId) throws Exception {
		// Reads the temporary positions that belong to a check record, identified by
		// checkRecordId.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("checkRecordId", checkRecordId);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "getTemporaryPosition&userId=" + userId + "&token=" + token + "&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	public static String copyshenhe(String userId, String token, String shenheprojectId, String projectId) throws Exception {
		// The first project argument becomes srcProjectId and the second becomes targetProjectId,
		// so swapping them reverses the direction of the copy.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("srcProjectId", shenheprojectId);
		json.put("targetProjectId",projectId);
		return HttpUtils_2.getData("http://service.vendor.example:8080" + SERVICE_METHOD + "copyshenhe&userId=" + userId + "&token="+ token +"&parmJson=" + URLEncoder.encode(json.toString(), "UTF-8"), "UTF-8");
	}

	public static String getCheckRecordList(String userId, String page, String rows, String orderBy, String isAsc) throws Exception {
		// Unlike the other list calls, orderBy and isAsc come from the caller, and isAsc is a
		// String, so the JSON carries "true" as text rather than a boolean. The method name is
		// sent as `getcheckRecordlist`, and no token is added.
		JSONObject json = new JSONObject();
		json.put("userId", userId);
		json.put("page", page);
		json.put("rows", rows);
		json.put("orderBy", orderBy);
		json.put("isAsc", isAsc);
		String url = "http://service.vendor.example:8080" + SERVICE_METHOD + "getcheckRecordlist&parmJson="+ URLEncoder.encode(json.toString(), "UTF-8");

		// Writes the full request URL, including the encoded JSON, to the log at error level under
		// the tag "url" before the request is sent.
		Log.e("url", url);
		return HttpUtils_2.getData(url, "UTF-8");
	}
}
