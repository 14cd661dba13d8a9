/*
 * Builds requests for the user-account web service and returns each raw response body as a String
 * for the caller to parse. Login, third-party login, SMS code, password reset and registration
 * call dedicated /ytyserver paths with plain query parameters. The remaining calls go to a single
 * dispatch endpoint, which names the operation in method= and packs its arguments into a JSON
 * object sent as the URL-encoded parmJson parameter. All members are static and keep no state
 * between calls. login and getContactList return fixed JSON instead of contacting the server while
 * TestData.TEST_DATA is set, and any network or encoding failure is thrown to the caller.
 */
package com.garrivik.service.http;

import com.garrivik.test.TestData;
import com.garrivik.utils.HttpUtils_2;
import com.garrivik.utils.MD5Utils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method is static and returns only after HttpUtils_2 hands back the response text; nothing
 * is parsed or checked here, so the meaning of the returned JSON is left entirely to callers.
 */
public class HttpUserService extends HttpService {

	/**
	 * Query prefix that ends in "method=", so callers append the operation name and then their own
	 * "&..." pairs; for example, SERVICE_METHOD + "exitLogin" + "&userId=7" gives
	 * "/ytyserver/ytservice?serviceName=UserService&method=exitLogin&userId=7", which is then
	 * followed by token and parmJson.
	 */
	public static final String SERVICE_METHOD = "/ytyserver/ytservice?serviceName=UserService&method=";
	private static final String TAG = "HttpUserService";

	public static String login(String account, String password)
			throws Exception {

		// The password bytes are passed through MD5Utils.getMD5Encoding, and that result is sent
		// as psw, while account is appended unencoded. password.getBytes() uses the platform
		// default charset, and a null password throws NullPointerException before any request is
		// made.
		String url = "http://service.app.example:8080/ytyserver/login" + "?username=" + account + "&psw="
				+ MD5Utils.getMD5Encoding(password.getBytes());

		// While the test flag is on, no request is sent and a fixed success-shaped JSON string is
		// returned, so the url built above is discarded.
		if (TestData.TEST_DATA) {
			return "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"result\":{\"id\":\"0\",\"name\":\"guest\",\"imgurl\":\"\"},\"logincode\":\"1\"}}";
		} else {
			return HttpUtils_2.getData(url, "UTF-8");
		}
	}

	public static String loginqQQ(String openid, String nickname)
			throws Exception {

		// The nickname is URL-encoded because it can contain spaces, '&' or non-ASCII text. For
		// example, "a&b" becomes "a%26b" and cannot split into a new parameter. The openid is
		// appended as given.
		return HttpUtils_2.getData("http://service.app.example:8080" + "/ytyserver/login_qq?openid="
				+ openid + "&name=" + URLEncoder.encode(nickname, "UTF-8"),
				"UTF-8");
	}

	/**
	 * Same request shape as loginqQQ against login_wb; the Weibo uid travels in the openid
	 * parameter.
	 */
	public static String loginqWB(String uid, String name) throws Exception {
		return HttpUtils_2.getData("http://service.app.example:8080" + "/ytyserver/login_wb?openid="
				+ uid + "&name=" + URLEncoder.encode(name, "UTF-8"), "UTF-8");
	}

	public static String sendVerifyCode(String mobile) throws Exception {
		// mobile is appended without encoding, so it must already be URL-safe (plain digits are).
		return HttpUtils_2.getData("http://service.app.example:8080"
				+ "/ytyserver/sendVerifyCode?mobile=" + mobile, "UTF-8");
	}

	public static String findPassord(String mobile, String newPassword,
			String verifyCode) throws Exception {
		// Only newPassword is URL-encoded; mobile and verifyCode are appended as given.
		return HttpUtils_2.getData("http://service.app.example:8080" + "/ytyserver/findpsw?repsw="
				+ URLEncoder.encode(newPassword, "UTF-8") + "&mobile=" + mobile + "&code=" + verifyCode,
				"UTF-8");
	}

	/**
	 * verifyCode: the SMS code the mobile (= username) was verified with; null when there was none.
	 */
	public static String register(String username, String password, String name,
			String verifyCode) throws Exception {
		// The code pair is added only when verifyCode is non-null. For example, verifyCode "1234"
		// appends "&code=1234", while null leaves the URL ending at the encoded name. A null
		// password or name throws NullPointerException from URLEncoder.
		return HttpUtils_2.getData(
				"http://service.app.example:8080" + "/ytyserver/register?username=" + username
						+ "&psw=" + URLEncoder.encode(password, "UTF-8") + "&name="
						+ URLEncoder.encode(name, "UTF-8")
						+ (verifyCode == null ? "" : "&code=" + verifyCode), "UTF-8");
	}

	public static String readaccess(String userId, String accesskey,
			String projectId, String proj_code, String data_code)
			throws Exception {
		// Only proj_code is URL-encoded. This is the one call that uses the three-argument getData
		// overload, passing 120000 where every other method relies on the two-argument form.
		return HttpUtils_2
				.getData(
						"http://service.app.example:8080" + "/ytyserver/readaccess?userId=" + userId
								+ "&accesskey=" + accesskey + "&projectId="
								+ projectId + "&proj_code="
								+ URLEncoder.encode(proj_code, "UTF-8")
								+ "&data_code=" + data_code, "UTF-8", 120000);
	}

	public static String logout(String userId, String token) throws Exception {

		// The dispatch endpoint receives the user both as the userId query parameter and as
		// user_id inside parmJson; the method calls below follow the same convention.
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "exitLogin" + "&userId="
						+ userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String bindBaiduAccount(String userId, String token,
			String baiduUserId, String channelId, String apiKey)
			throws Exception {

		// Key names differ from the parameters: MUID carries this app's userId, while the JSON key
		// "userId" carries baiduUserId. Keep this mapping when editing.
		JSONObject jo = new JSONObject();
		jo.put("MUID", userId);
		jo.put("userId", baiduUserId);
		jo.put("channelId", channelId);
		jo.put("apikey", apiKey);

		// The charset is passed as "utf-8" here; Java charset names are case-insensitive, so this
		// matches "UTF-8".
		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "bindBaiduAccount"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "utf-8");
	}

	public static String getContactList(String userId, String token)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		
		//TODO 测试数据
		String url = "http://service.app.example:8080" + SERVICE_METHOD + "getAllLinkMan"
				+ "&userId=" + userId + "&token=" + token
				+ "&parmJson="
				+ URLEncoder.encode(jo.toString(), "UTF-8");
		
		// In test mode a fixed three-contact list is returned and the server is not called.
		if (TestData.TEST_DATA) {
			return "{\"code\":2,\"desc\":\"服务调用成功\",\"result\":{\"total\":3,\"result\":[{\"contact_id\":\"50\",\"contact_name\":\"张三\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"12345678901\"},{\"contact_id\":\"53\",\"contact_name\":\"666666\",\"type\":\"false\",\"imgurl\":\"\",\"mobile\":\"13900000000\"},{\"contact_id\":\"16\",\"contact_name\":\"88888888\",\"type\":\"true\",\"imgurl\":\"\",\"mobile\":\"13700000000\"}]}}";
		} else {
			return HttpUtils_2.getData(url,"UTF-8");
		}
	}

	/**
	 * 查找联系人
	 * 
	 * @param str
	 *            可以为用户id或者昵称,手机号
	 */
	public static String findLinkMan(String userId, String token, String str)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("str", str);
		// page and num are fixed at 1 and 200, so a search returns at most the first page of up to
		// 200 matches.
		jo.put("page", 1);
		jo.put("num", 200);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "findLinkMan" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String requsetAddFriend(String userId, String token,
			String targetId, String postscript) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("contact_id", targetId);
		// postscript travels as "say"; org.json drops a key whose value is null, so a null
		// postscript sends no "say" field.
		jo.put("say", postscript);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "addLinkManAsk"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String agreeAddFriend(String userId, String token,
			String targetId, int agree, String reply) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("contact_id", targetId);
		// agree is sent as a string, so 1 becomes "1" and 0 becomes "0" in the JSON.
		jo.put("reply", String.valueOf(agree));
		jo.put("repMessage", reply);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "addLinkManReply"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String getUserDetail(String userId, String token,
			String targetId) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("target_id", targetId);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "userDetail" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateImgurl(String userId, String token, String imgurl)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("imgurl", imgurl);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateImgurl"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateName(String userId, String token, String newName)
			throws Exception {

		// The update* methods below all share one pattern: user_id plus a single new value in
		// parmJson, with the operation name in method=.
		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newName", newName);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateName" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateUserName(String userId, String token,
			String newUserName) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newUserName", newUserName);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateUserName"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateAge(String userId, String token, String newAge)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newAge", newAge);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateAge" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateSex(String userId, String token, String newSex)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newSex", newSex);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateSex" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateBloodType(String userId, String token,
			String newBType) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newBType", newBType);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateBloodType"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String modifyPassword(String userId, String token,
			String password, String newPassword) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		// The current and new passwords are both carried inside parmJson as psw and repsw;
		// URLEncoder encodes the whole JSON text, so any characters in them are preserved.
		jo.put("psw", password);
		jo.put("repsw", newPassword);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "changepsw" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String addFeedback(String userId, String token, String content)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("content", content);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "addFeedback" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String deleteContact(String userId, String token,
			String targetId) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("contact_id", targetId);

		// Sends the same method name and JSON fields as delLinkMan, so the two produce identical
		// requests for the same arguments.
		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "delLinkMan" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String delLinkMan(String userId, String token, String targetId)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("contact_id", targetId);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "delLinkMan" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String invite(String userId, String token, String mobile)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("mobile", mobile);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "invite" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String invites(String userId, String token,
			JSONArray json) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("list", json);

		// Unlike the other dispatch calls, this one POSTs to the bare ytservice path and carries
		// serviceName, method, userId, token and parmJson as form pairs instead of in the query
		// string.
		String url = "http://service.app.example:8080" + "/ytyserver/ytservice";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("serviceName", "UserService"));
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("token", token));
		params.add(new BasicNameValuePair("method", "invites"));
		// parmJson is added as raw JSON text here, not through URLEncoder, because it is handed to
		// postData as a name-value pair rather than concatenated into a URL.
		params.add(new BasicNameValuePair("parmJson", jo.toString()));

		return HttpUtils_2.postData(url, params, "UTF-8");
	}

	public static String getOffLine(String userId, String token)
			throws Exception {

		JSONObject jo = new JSONObject();
		// Only user_id is sent, so the server identifies whose offline data to return from that
		// key together with the token.
		jo.put("user_id", userId);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "getOffLine" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateEmail(String userId, String token, String newEmail)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newEmail", newEmail);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateEmail" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateInformation(String userId, String token,
			String newInformation) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newInformation", newInformation);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateInformation"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateProCity(String userId, String token,
			String province, String city) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("province", province);
		// Province and city are written together in one request, so one cannot be changed without
		// sending a value for the other.
		jo.put("city", city);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateProCity"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String updateMobile(String userId, String token,
			String newMobile, String verifyCode) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("newMobile", newMobile);
		// org.json removes a key whose value is null, so a null verifyCode produces parmJson
		// without a "code" field.
		jo.put("code", verifyCode);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "updateMobile"
						+ "&userId=" + userId + "&token=" + token
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	public static String addLinkMan(String userId, String token, String targetId)
			throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("contact_id", targetId);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + SERVICE_METHOD + "addLinkMan" + "&userId="
						+ userId + "&token=" + token + "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}

	/**
	 * 按id搜索联系人或群组
	 * 
	 * @param type
	 *            查询类型 type=1 user(返回: { "id": "用户id", "name": "用户昵称", "imgurl":
	 *            "用户名图片url" }) type=2 group (返回: { "id": "群id", "name": "群昵称",
	 *            "imgurl": "群图片url" }) type=3 (返回: {"type":"user | group"})
	 */
	public static String getUserOrGroup(String userId, String token,
			String id, int type) throws Exception {

		// id stays a JSON string while type is written as a number; for example, id "2" with type
		// 2 gives {"id":"2","type":2}. Unlike the SERVICE_METHOD calls, the query holds only
		// serviceName, method and parmJson.
		JSONObject jo = new JSONObject();
		jo.put("id", id);
		jo.put("type", type);

		// serviceName=UserService&method=getUserOrGroup&parmJson={"id":"2","type":2}

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + "/ytyserver/ytservice?serviceName=UserService&method=getUserOrGroup"
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	
	/**
	 * 获得私聊、群聊天记录
	 */
	public static String getMyChatMessage(String userId, String token,
			String targetId, int type, long timestamp, int size) throws Exception {

		JSONObject jo = new JSONObject();
		jo.put("user_id", userId);
		jo.put("targetId", targetId);
		jo.put("type", type);
		// timestamp is written as a JSON number from the long, and size as an int, together with
		// targetId and type.
		jo.put("timestamp", timestamp);
		jo.put("size", size);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + "/ytyserver/ytservice?serviceName=UserService&method=getMyChatMessage"
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * 列出所有帮助条目
	 */
	public static String listHelp(String userId, String token,
			String category, int page, int rows) throws Exception {
		JSONObject jo = new JSONObject();
		jo.put("category", category);
		// page and rows go into parmJson as numbers next to category; only parmJson follows method
		// in the query.
		jo.put("page", page);
		jo.put("rows", rows);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + "/ytyserver/ytservice?serviceName=UserService" + "&method=listHelp"
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	/**
	 * 搜索帮助条目
	 */
	public static String keywordHelp(String userId, String token,
			String keyword) throws Exception {
		JSONObject jo = new JSONObject();
		// The keyword reaches the server only inside parmJson, so URLEncoder's encoding of the
		// whole JSON text also covers any spaces or non-ASCII characters in it.
		jo.put("keyword", keyword);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + "/ytyserver/ytservice?serviceName=UserService" + "&method=keywordHelp"
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
	
	public static String savePoleHight(String userId, String token,
			float poleHight) throws Exception {
		
		JSONObject jo = new JSONObject();
		// This call uses the key "userId" rather than the "user_id" used by the other UserService
		// calls, and stores poleHight as a JSON number.
		jo.put("userId", userId);
		jo.put("poleHight", poleHight);

		return HttpUtils_2.getData(
				"http://service.app.example:8080" + "/ytyserver/ytservice?serviceName=UserService" + "&method=savePoleHight"
						+ "&parmJson="
						+ URLEncoder.encode(jo.toString(), "UTF-8"), "UTF-8");
	}
}
